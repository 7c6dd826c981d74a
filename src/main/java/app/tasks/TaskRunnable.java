package app.tasks;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Button;

import androidx.fragment.app.I_2;
import androidx.recyclerview.widget.s_2;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.core.ActivityScope;
import com.google.firebase.firestore.core.FirestoreClient;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

import app.billing.SkuItem;
import app.callbacks.ContentsManager;
import app.dispatch.Dispatcher;
import app.execution.TaskFuture;
import app.execution.Token;
import app.executors.Request;
import app.executors.SerialExecutor;
import app.futures.CancelledValue;
import app.futures.SettableFuture;
import app.handlers.HandlerFactory;
import app.listeners.Listener;
import app.logging.LogTags;
import app.profiles.ProfileInstallTask;
import app.registry.Registry;
import app.results.CancellationError;
import app.sessions.Session;
import app.video.TextureHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.TvLicenseActivity;

/**
 * Runs one of several deferred actions, selected by kind, on the given target and argument.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Which branch run() takes is fixed by kind. Target and argument must have the types that
     * branch casts to, or run() throws ClassCastException. Any kind outside 0 to 19 takes the
     * default branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // This branch expects a Runnable in target and a SerialExecutor in argument. Kind 17
            // expects the same pair the other way round.
            default: {
                Runnable command = (Runnable) this.target;
                SerialExecutor executor = (SerialExecutor) this.argument;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                break;
            }
            case 0:
                ((FontLoadCallback) this.target).onFontRetrieved((Typeface) this.argument);
                break;
            case 1: {
                TaskFuture taskFuture = (TaskFuture) this.target;
                ListenableFuture innerFuture = (ListenableFuture) this.argument;
                Object state = taskFuture.state.value;
                // Cancellation passes one way only. When the outer state holds a CancelledValue,
                // the inner future is cancelled with interruption. Any other state leaves the
                // inner future alone.
                if (state instanceof CancelledValue) {
                    innerFuture.cancel(true);
                }
                break;
            }
            case 2: {
                Session session = (Session) this.target;
                Token token = (Token) this.argument;
                ((Dispatcher) session.dispatcher).dispatch(token, 3);
                break;
            }
            case 3: {
                List listenersList = (List) this.target;
                Registry registry = (Registry) this.argument;
                Iterator iterator = listenersList.iterator();

                // Listeners are called in list order, each with the same registry payload. An
                // exception from one listener ends the loop, so the listeners after it are not
                // called.
                while (iterator.hasNext()) {
                    Listener listener = (Listener) iterator.next();
                    listener.onEvent(registry.payload);
                }
                break;
            }
            case 4: {
                Request request = (Request) this.target;
                SettableFuture future = (SettableFuture) this.argument;
                Object pendingState = request.pending.value;
                // A cancelled request cancels the future without reading request.source.
                // source.get() is called only when the pending state is not a CancelledValue.
                if (!(pendingState instanceof CancelledValue)) {
                    future.set(request.source.get());
                } else {
                    future.cancel(true);
                }
                break;
            }
            case 5: {
                ConstraintTrackingWorker worker = (ConstraintTrackingWorker) this.target;
                ListenableFuture innerFuture = (ListenableFuture) this.argument;
                // The check of worker.g and the completion of worker.i happen under the monitor of
                // worker.f. They cannot interleave with other code synchronized on that same
                // object.
                synchronized (worker.f) {
                    // When worker.g is set, worker.i fails with a CancellationError and
                    // innerFuture is not forwarded.
                    if (worker.g) {
                        SettableFuture future = worker.i;
                        String tag = LogTags.TAG;
                        CancellationError error = new CancellationError();

                        future.setException(error);
                    } else {
                        worker.i.set(innerFuture);
                    }
                }
                break;
            }
            case 6: {
                ContentsManager contentsManager = (ContentsManager) this.target;
                TaskCompletionSource completionSource = (TaskCompletionSource) this.argument;
                Log.d("ContentsManager", "logo download start");
                // The download runs synchronously on the thread executing this task, and its
                // Boolean result completes the source. setResult throws if the
                // TaskCompletionSource was already completed.
                Boolean downloaded = contentsManager.downloadFile(contentsManager.logoFile);
                completionSource.setResult(downloaded);
                break;
            }
            case 7: {
                ArrayList skuList = LicenseActivity.SKU_LIST;
                LicenseActivity activity = (LicenseActivity) this.target;
                // Each item fills the activity field and the button for its sku type. Unrecognised
                // types are skipped, and a repeated type overwrites the earlier item. Views are
                // changed directly, so this must run on the activity's UI thread, which the
                // thread-name log helps confirm.
                for (SkuItem skuItem : (List<SkuItem>) this.argument) {
                    Log.i("LicenseActivity", "skuDetail: " + skuItem.skuType);
                    Log.i("Checking thread", "Thread: " + Thread.currentThread().getName());
                    String skuType = skuItem.skuType;
                    if (skuType.equals("permanent")) {
                        activity.permanentProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362200);
                        // The label is a prefix, then " (", the price, a suffix and ")". Permanent
                        // and enterprise share one suffix; enterprise5 and enterprise20 each use
                        // their own.
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise")) {
                        activity.enterpriseProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362197);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise5")) {
                        activity.enterprise5Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362199);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886274) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise20")) {
                        activity.enterprise20Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362198);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886273) + ")");
                        button.setEnabled(true);
                    }
                }
                break;
            }
            case 8: {
                ArrayList licenseTypes = TvLicenseActivity.LICENSE_TYPES;
                TvLicenseActivity activity = (TvLicenseActivity) this.target;
                // This is the same handling as kind 7, applied to the TV license activity with the
                // same view and string ids.
                for (SkuItem skuItem : (List<SkuItem>) this.argument) {
                    Log.i("LicenseActivity", "skuDetail: " + skuItem.skuType);
                    Log.i("Checking thread", "Thread: " + Thread.currentThread().getName());
                    String skuType = skuItem.skuType;
                    if (skuType.equals("permanent")) {
                        activity.permanentProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362200);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise")) {
                        activity.enterpriseProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362197);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise5")) {
                        activity.enterprise5Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362199);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886274) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise20")) {
                        activity.enterprise20Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362198);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getPricing().price + activity.getString(2131886273) + ")");
                        button.setEnabled(true);
                    }
                }
                break;
            }
            // Kinds 9 to 16 only unpack target and argument and pass both to a static helper of
            // the target's class.
            case 9: {
                JobInfoSchedulerService service = (JobInfoSchedulerService) this.target;
                JobParameters parameters = (JobParameters) this.argument;
                JobInfoSchedulerService.a(service, parameters);
                break;
            }
            case 10: {
                RemovalListener listener = (RemovalListener) this.target;
                RemovalNotification notification = (RemovalNotification) this.argument;
                RemovalListeners.a(listener, notification);
                break;
            }
            case 11: {
                I_2 fragmentActivity = (I_2) this.target;
                Runnable callback = (Runnable) this.argument;
                ActivityScope.a(fragmentActivity, callback);
                break;
            }
            case 12: {
                Activity activity = (Activity) this.target;
                Runnable callback = (Runnable) this.argument;
                ActivityScope.b(activity, callback);
                break;
            }
            case 13: {
                FirestoreClient client = (FirestoreClient) this.target;
                TaskCompletionSource completionSource = (TaskCompletionSource) this.argument;
                FirestoreClient.s(client, completionSource);
                break;
            }
            case 14: {
                FirestoreClient client = (FirestoreClient) this.target;
                User user = (User) this.argument;
                FirestoreClient.t(client, user);
                break;
            }
            case 15: {
                FirestoreClient client = (FirestoreClient) this.target;
                List items = (List) this.argument;
                FirestoreClient.q(client, items);
                break;
            }
            case 16: {
                CameraInstance cameraInstance = (CameraInstance) this.target;
                CameraParametersCallback callback = (CameraParametersCallback) this.argument;
                CameraInstance.d(cameraInstance, callback);
                break;
            }
            case 17: {
                SerialExecutor executor = (SerialExecutor) this.target;
                Runnable command = (Runnable) this.argument;

                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                break;
            }
            case 18: {
                TextureHolder holder = (TextureHolder) this.target;
                SurfaceTexture newTexture = (SurfaceTexture) this.argument;
                SurfaceTexture oldTexture = holder.surfaceTexture;
                Surface oldSurface = holder.surface;
                // The new Surface wraps the new texture, and both are stored in the holder before
                // anything old is released.
                Surface newSurface = new Surface(newTexture);
                holder.surfaceTexture = newTexture;
                holder.surface = newSurface;
                Iterator iterator = holder.listeners.iterator();
                if (iterator.hasNext()) {
                    s_2.q(iterator.next());
                    throw null;
                } else {
                    // The previous texture and surface are released only after the holder points
                    // at the new pair. Either may be null, and then nothing is released for it.
                    if (oldTexture != null) {
                        oldTexture.release();
                    }

                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    break;
                }
            }
            case 19: {
                Context context = (Context) this.argument;
                Handler handler;
                // Both branches post to the main looper. Only API 28 and above go through
                // HandlerFactory.createAsync.
                if (Build.VERSION.SDK_INT >= 28) {
                    Looper mainLooper = Looper.getMainLooper();
                    handler = HandlerFactory.createAsync(mainLooper);
                } else {
                    Looper mainLooper = Looper.getMainLooper();
                    handler = new Handler(mainLooper);
                }

                int maxJitter = 1000;
                Random random = new Random();
                // Math.max keeps the bound at least 1, because Random.nextInt throws for a bound
                // of zero or less. jitter falls in 0 to 999.
                int jitter = random.nextInt(Math.max(maxJitter, 1));
                ProfileInstallTask installTask = new ProfileInstallTask(context, 1);
                // The install task runs 5000 to 5999 ms after posting; for example, a jitter of
                // 250 gives 5250 ms.
                int delay = jitter + 5000;
                handler.postDelayed(installTask, delay);
                break;
            }
        }
    }
}
