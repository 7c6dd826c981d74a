/*
 * Runs a TV signage player. At launch it restores the stored sign-in state and licence, then
 * either shows the sign-in screen or starts playback on its own. After Google or web sign-in,
 * Drive is set up and a settings screen opens; its dialogs edit ContentsManager defaults, and
 * startSignage switches to the playback layout. Playback is a polling loop: checkSignageChange
 * picks a schedule entry from the playback clock, prepareNext builds the next item invisibly
 * behind the shown one, and a fade brings it forward, using the current* and next* fields as two
 * slots. Loop failures, low memory, the timer boundary or the restart interval relaunch the
 * activity with a CrashedRestart extra.
 */
package jp.alroria.cloudsignagepro;

import app.callbacks.ActivityClickListener;
import app.callbacks.CachedContent;
import app.callbacks.CallbackDispatcher;
import app.callbacks.ChoiceSelectListener;
import app.callbacks.ConsumeTouchListener;
import app.callbacks.ContentsManager;
import app.callbacks.DialogActionListener;
import app.callbacks.DialogItemClickListener;
import app.callbacks.DriveItem;
import app.callbacks.DriveItemAdapter;
import app.callbacks.FadeInListener;
import app.callbacks.FaqAdapter;
import app.callbacks.FaqItem;
import app.callbacks.FileListTask;
import app.callbacks.FinishOnDismissListener;
import app.callbacks.NoOpClickListener;
import app.callbacks.PickerConfirmListener;
import app.callbacks.PointerOverlay;
import app.callbacks.SettingsClickListener;
import app.callbacks.TaskResultHandler;
import app.callbacks.TaskResultRunnable;
import app.callbacks.TimeSettingListener;
import app.callbacks.TokenRefreshHandler;
import app.callbacks.TvLicenseClickListener;
import app.callbacks.TvMainActionRunner;
import app.callbacks.TvMainCallback;
import app.callbacks.WebAppViewClient;
import app.callbacks.WindowFlags;

import callback.OverlayPermissionCallback;

import support.ProcessRestarter;

import util.DeviceIdProvider;

import android.app.KeyguardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.videolan.libvlc.MediaPlayer;

public class TvMainActivity extends AppCompatActivity implements DefaultLifecycleObserver {
    public NetHttpTransport httpTransport;
    public GsonFactory jsonFactory;
    public Handler signInRetryHandler;
    /**
     * Read from the "webAppAuthMode" preference in onCreate and cleared by web sign-out. When
     * true, sign-in goes through the AppAuth web flow instead of the Google sign-in client.
     */
    public boolean webAppAuthMode;
    /**
     * Set by startSignage to a time three hours after playback starts. checkSignageChange stops
     * playback once a "trial" licence passes it.
     */
    public Calendar trialExpiry;
    public boolean autoStart;
    public boolean smoothPlayback;
    /**
     * The timer boundary (window end or next window start) after which checkSignageChange calls
     * restartApp; null when no daily timer is set.
     */
    public Calendar restartAt;
    /**
     * Set while a sign-in screen is launching so a second request cannot launch another one.
     * requestSignIn clears it when a cached account is reused.
     */
    public boolean signInInProgress;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public ArrayList faqItems;
    public FaqItem troubleshootingInfo;
    public ListView faqListView;
    public FaqAdapter faqAdapter;
    public ListView folderListView;
    public DriveItemAdapter folderAdapter;
    /**
     * Path of DriveItems from the root (index 0) to the folder being listed, which is always the
     * last entry. listParentFolder never pops below one entry, so the root stays.
     */
    public ArrayList folderStack;
    public AnimationDrawable loadingAnimation;
    public String logoFileId;
    public String logoFileName;
    public AnimationDrawable progressAnimation;
    public Bitmap logoBitmap;
    public Handler signageHandler;
    /**
     * Licence string from preferences: "" while unknown or still being looked up; this code
     * compares it with "trial" and "enterprise".
     */
    public String licenseState;
    public FrameLayout logoLayout;
    public WorkManager workManager;
    public ImageView logoImageView;
    public PeriodicWorkRequest watchdogRequest;
    public VLCTextureView videoViewA;
    /**
     * Set to -1 in onCreate, the value Android uses for MATCH_PARENT in layout params.
     */
    public int matchParentSize;
    public VLCTextureView videoViewB;
    /**
     * Real display size in pixels from onCreate. Views rotated 90 or 270 degrees get these two
     * values swapped as their width and height.
     */
    public int screenHeight;
    public int screenWidth;
    public ActivityResultLauncher<Intent> signInLauncher;
    public View currentView;
    public ContentsManager contentsManager;
    public WebView currentWebView;
    public GoogleSignInClient signInClient;
    public FrameLayout nextLayout;
    public GoogleSignInAccount signedInAccount;
    public WebView nextWebView;
    public FirebaseAuth firebaseAuth;
    public Handler entryButtonHandler;
    public Handler menuHideHandler;
    public ActivityResultLauncher<Intent> webAuthLauncher;
    public Handler secondTapHandler;
    public AuthState appAuthState;
    public Handler passcodeHandler;
    public AuthorizationServiceConfiguration authServiceConfig;
    public AuthorizationService authService;
    public Handler autoStartHandler;
    /**
     * Makes tryInitDrive run its token refresh at most once per activity instance.
     */
    public boolean driveInitStarted = false;
    public boolean webMaintenance = false;
    public boolean driveReady = false;
    /**
     * True between a center-key down and up. Auto-repeat sends more ACTION_DOWN events while the
     * key is held, and this flag keeps the 5 s passcode runnable from being posted again.
     */
    public boolean keyHeld = false;
    /**
     * True while a folder listing is in flight. Item clicks, retry and back presses check it so
     * only one listing runs at a time.
     */
    public boolean folderLoadPending = false;
    public boolean folderListFailed = false;
    /**
     * True while the Drive folder picker is inflated; onBackPressed uses it to move through
     * folders instead of leaving the activity.
     */
    public boolean folderPickerOpen = false;
    /**
     * When true, the picker chooses an image file for the custom logo instead of a content folder.
     */
    public boolean logoSelectMode = false;
    public final TvMainActionRunner checkSignageRunnable = new TvMainActionRunner(this, 0);
    /**
     * The current slot, shown on screen; the next* fields below form the slot being prepared for
     * the next fade-in.
     */
    public CachedContent currentContent = null;
    public Bitmap currentBitmap = null;
    public VLCTextureView currentVideoView = null;
    /**
     * Full schedule key of the prepared item, marker included; checkSignageChange compares
     * schedule entries against it to know when to show the prepared item.
     */
    public String nextContentId = null;
    public CachedContent nextContent = null;
    public Bitmap nextBitmap = null;
    public VLCTextureView nextVideoView = null;
    public final TvMainActionRunner entryButtonRunnable = new TvMainActionRunner(this, 1);
    public final TvMainActionRunner menuHideRunnable = new TvMainActionRunner(this, 2);
    public final TvMainActionRunner secondTapRunnable = new TvMainActionRunner(this, 3);
    public final TvMainActionRunner passcodeRunnable = new TvMainActionRunner(this, 4);
    public final TvMainActionRunner autoStartRunnable = new TvMainActionRunner(this, 5);
    public final TvMainActionRunner signInRetryRunnable = new TvMainActionRunner(this, 6);
    public boolean awaitingSecondTap = false;
    public boolean offHours = false;
    /**
     * Default of 86400 s, or 24 hours; startSignage replaces it with the configured restart
     * interval in seconds.
     */
    public Integer restartIntervalSeconds = 86400;
    /**
     * Stays -1 until setLayout runs; onResume compares it with the settings layout to decide
     * whether to refresh the licence UI.
     */
    public int currentLayoutId = -1;
    /**
     * Elapsed playback seconds from the last loop pass; -1 before the first pass. onTrimMemory
     * restarts only once this exceeds 60.
     */
    public int playbackSeconds = -1;
    /**
     * Set by onTrimMemory under memory pressure during the first minute of playback, when it
     * records the event instead of restarting.
     */
    public boolean lowMemoryFlag = false;
    public boolean criticalMemoryFlag = false;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    public final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new OverlayPermissionCallback(this, 20));

    /**
     * Deletes depth-first: subdirectories recurse, files are deleted, then the argument itself is
     * deleted. A plain file skips the listing and is just deleted. Failures are only logged, never
     * thrown.
     */
    public static void deleteTempFiles(File file) {
        Log.i("TvMainActivity", "deleteTempFiles");
        Log.i("TvMainActivity", file.getName());
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles() returns null on an I/O error; the directory delete below is still tried
            // and fails if anything remains inside.
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else if (f.delete()) {
                        Log.d("TvMainActivity", "file deleted: " + f.getAbsolutePath());
                    } else {
                        Log.d("TvMainActivity", "file delete failed: " + f.getAbsolutePath());
                    }
                }
            }
        }
        if (file.delete()) {
            Log.d("TvMainActivity", "dir deleted: " + file.getAbsolutePath());
        } else {
            Log.d("TvMainActivity", "dir delete failed: " + file.getAbsolutePath());
        }
    }

    /**
     * Starts an asynchronous Drive listing of folderId; does nothing until contentsManager exists.
     * The result arrives later through the task listeners, not as a return value.
     */
    public final void listFiles(String folderId) {
        if (this.contentsManager != null) {
            Log.i("TvMainActivity", "List files.");
            try {
                // Shows the loading view and hides the item list and the error view while the
                // listing runs.
                findViewById(2131362081).setVisibility(View.VISIBLE);
                findViewById(2131362221).setVisibility(View.INVISIBLE);
                findViewById(2131362082).setVisibility(View.INVISIBLE);
                // In logo mode the selected-file widgets are hidden and the select-file button is
                // shown but disabled until clickFolderPickerItem picks an image.
                if (this.logoSelectMode) {
                    findViewById(2131362059).setVisibility(View.GONE);
                    findViewById(2131362058).setVisibility(View.GONE);
                    findViewById(2131362413).setVisibility(View.GONE);
                    findViewById(2131361912).setVisibility(View.VISIBLE);
                    findViewById(2131361912).setEnabled(false);
                }
                ArrayList items = new ArrayList<>();
                ContentsManager manager = this.contentsManager;
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
                // A one-thread executor runs FileListTask off the UI thread. shutdown() right
                // after execute() lets the thread end once the task finishes, without blocking
                // here.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new FileListTask(manager, folderId, taskCompletionSource, 0));
                executor.shutdown();
                // The task is completed from the worker thread. Listeners added after completion
                // still run, so attaching them after execute() does not miss the result; items is
                // handed to the success handler to fill.
                taskCompletionSource.getTask().addOnSuccessListener(new TaskResultHandler(8, this, items))
                        .addOnFailureListener(new TvMainCallback(this, 2));
            } catch (Exception e) {
                Log.e("TvMainActivity", "list Exception", e);
                triggerRebirthByCrash();
            } catch (OutOfMemoryError e) {
                Log.e("TvMainActivity", "list OutOfMemoryError", e);
                triggerRebirthByCrash();
            }
        }
    }

    /**
     * Goes up one level. It needs at least two stack entries and no listing in flight. Example:
     * [root, A, B] becomes [root, A] and A is listed.
     */
    public final void listParentFolder() {
        if (this.folderStack.size() > 1 && !this.folderLoadPending) {
            this.folderLoadPending = true;
            this.folderListFailed = false;
            // Disables the picker's buttons and restores the list view until the new listing
            // returns.
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_listitems).setVisibility(View.VISIBLE);
            this.loadingAnimation.start();
            this.folderStack.remove(this.folderStack.size() - 1);
            listFiles(((DriveItem) this.folderStack.get(this.folderStack.size() - 1)).id);
        }
    }

    /**
     * Encodes the text as a 400x400 QR bitmap and shows it with the text in a dialog. Encoding
     * errors are logged and no dialog appears.
     */
    public final void showQrCode(String text) {
        try {
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 400, 400);
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(bitmap);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_qr_responsivity);
            builder.setMessage(text);
            AlertDialog alertDialog = builder.setView(imageView).setPositiveButton(getString(android.R.string.ok), null).create();
            alertDialog.show();
            // Focus goes to OK so the remote's center key closes the dialog.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        } catch (Exception e) {
            Log.w("TvMainActivity", "Error generating QR code", e);
        }
    }

    /**
     * Builds the next item off screen by its type: images, rtsp streams, web pages (including
     * image URLs) and local videos; other types leave nextLayout null. A key not in activeFiles
     * leaves nextContent null, so the mimeType read throws, and from checkSignageChange that leads
     * to triggerRebirthByCrash.
     */
    public final void prepareNext(String contentId) {
        Log.i("TvMainActivity", "PREPARE NEXT");
        ContentsManager manager = this.contentsManager;
        // Schedule keys may carry a trailing marker; the file id is the key without it
        String fileId = contentId.endsWith("#8EE922B87B524B08A2BC9A370F2625B4")
                ? contentId.replace("#8EE922B87B524B08A2BC9A370F2625B4", "") : contentId;
        // activeFiles is keyed by the bare file id, but nextContentId keeps the full key so it
        // still matches schedule entries.
        this.nextContent = (CachedContent) manager.activeFiles.get(fileId);
        this.nextContentId = contentId;
        // Clears the slot references first; any slot resources must already have been freed by
        // releaseNextContent.
        this.nextBitmap = null;
        this.nextVideoView = null;
        this.nextLayout = null;
        this.nextWebView = null;
        hideSystemBars();
        // Each branch builds a fully transparent FrameLayout and inserts it at index 0 of
        // container 2131362535, below the shown item, so nothing changes on screen until the
        // fade-in raises its alpha.
        if (this.nextContent.mimeType.startsWith("image/")) {
            FrameLayout layout = new FrameLayout(getApplicationContext());
            layout.setBackgroundResource(2131099711);
            layout.setAlpha(0.0F);
            layout.setLayoutParams(new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize));
            ImageView imageView = new ImageView(getApplicationContext());
            String fileName = this.nextContent.fileName;
            // Decodes with power-of-two subsampling limited by the max-pixel setting; the result
            // is null if decoding fails.
            imageView.setImageBitmap(this.nextBitmap = loadScaledBitmap(this.contentsManager.getMaxImagePixels(), fileName));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
            imageView.setRotation(rotation);
            // A view turned 90 or 270 degrees needs its width and height swapped to cover the
            // screen. Example: on a 1920x1080 screen the view becomes 1080x1920 and, once rotated,
            // fills 1920x1080.
            if (rotation == 90 || rotation == 270) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = this.screenHeight;
                layoutParams.height = this.screenWidth;
                imageView.setLayoutParams(layoutParams);
            }
            // Scale "c" crops to cover the screen; any other value fits the whole image inside it.
            if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            layout.addView(imageView);
            ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
            this.nextLayout = layout;
            // View 2131362534 is the one startSignage gives the click listener; bringing it to the
            // front keeps it above the new layout so taps still reach it.
            findViewById(2131362534).bringToFront();
        } else if (this.nextContent.mimeType.startsWith("text/x-url")) {
            String url = DeviceIdProvider.readUrlFile(getApplicationContext(), this.nextContent.fileName);
            if (url.toLowerCase().startsWith("rtsp://")) {
                FrameLayout layout = new FrameLayout(getApplicationContext());
                layout.setBackgroundResource(2131099711);
                layout.setAlpha(0.0F);
                layout.setLayoutParams(new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize));
                CachedContent content = this.nextContent;
                // Marks the content as video so later code treats the stream like a video item.
                content.isVideo = true;
                int rotation = content.rotationOr(this.contentsManager.defaultRotation);
                // The two video views alternate: the one with no media becomes the next slot,
                // while the other is normally still playing as the current item.
                if (!this.videoViewA.hasMedia()) {
                    this.nextVideoView = this.videoViewA;
                } else {
                    this.nextVideoView = this.videoViewB;
                }
                try {
                    Uri uri = Uri.parse(url);
                    this.nextVideoView.setMedia(uri);
                    VLCTextureView videoView = this.nextVideoView;
                    MediaPlayer mediaPlayer = videoView.mediaPlayer;
                    // Playback starts only when both the player and its surface exist. Volume is
                    // set to 0 before and after play(), so the stream stays muted.
                    if (mediaPlayer != null && videoView.surface != null) {
                        mediaPlayer.setVolume(0);
                        videoView.mediaPlayer.play();
                        videoView.mediaPlayer.setVolume(0);
                    }
                } catch (Exception e) {
                    Log.i("TvMainActivity", "prepare rtsp video failed");
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize);
                params.gravity = Gravity.CENTER;
                this.nextVideoView.setLayoutParams(params);
                if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                    // Aspect mode 1 is used for the cover scale "c", mode 0 otherwise.
                    this.nextVideoView.setAspectRatioMode(1);
                } else {
                    this.nextVideoView.setAspectRatioMode(0);
                }
                ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
                this.nextLayout = layout;
                this.nextVideoView.setRotation(rotation);
                layout.addView(this.nextVideoView);
                // The video view itself also starts transparent, in addition to its layout.
                this.nextVideoView.setAlpha(0.0F);
                if (rotation == 90 || rotation == 270) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextVideoView.getLayoutParams();
                    layoutParams.width = this.screenHeight;
                    layoutParams.height = this.screenWidth;
                    this.nextVideoView.setLayoutParams(layoutParams);
                }
                findViewById(2131362534).bringToFront();
            } else {
                FrameLayout layout;
                // In web maintenance mode the page is wrapped in a PointerOverlay instead of a
                // plain FrameLayout.
                if (this.webMaintenance) {
                    layout = new PointerOverlay(getApplicationContext());
                } else {
                    layout = new FrameLayout(getApplicationContext());
                }
                layout.setBackgroundResource(2131099711);
                layout.setAlpha(0.0F);
                layout.setLayoutParams(new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize));
                this.nextWebView = new WebView(getApplicationContext());
                this.nextWebView.setClickable(false);
                this.nextWebView.setLongClickable(false);
                this.nextWebView.getSettings().setJavaScriptEnabled(true);
                this.nextWebView.getSettings().setAllowFileAccess(true);
                this.nextWebView.setOnTouchListener(new ConsumeTouchListener(1));
                this.nextWebView.setWebViewClient(new WebAppViewClient(this, 1));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize);
                params.gravity = Gravity.CENTER;
                this.nextWebView.setLayoutParams(params);
                int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
                this.nextWebView.setRotation(rotation);
                int width;
                int height;
                // The available box is the screen, with sides swapped for 90 or 270 degree
                // rotation.
                if (rotation != 90 && rotation != 270) {
                    width = this.screenWidth;
                    height = this.screenHeight;
                } else {
                    width = this.screenHeight;
                    height = this.screenWidth;
                }
                int defaultWidth = this.contentsManager.defaultWebPageWidth;
                // Page width and height fall back to the manager defaults when the item's value is
                // 0 or less; aspect is page width over page height.
                int contentWidth = this.nextContent.pageWidth > 0 ? this.nextContent.pageWidth : defaultWidth;
                int defaultHeight = this.contentsManager.defaultWebPageHeight;
                int contentHeight = this.nextContent.pageHeight;
                float contentWidthF = contentWidth;
                float aspect = contentWidthF / (contentHeight > 0 ? contentHeight : defaultHeight);
                // Fit the page box to the screen, covering it for "c" and containing it otherwise
                if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                    float w = width;
                    float h = height;
                    // Example: screen 1920x1080 (ratio 1.78) with a 1280x1024 page (aspect 1.25).
                    // Cover keeps width 1920 and raises height to 1536. Contain, in the else
                    // branch, keeps height 1080 and sets width to 1350.
                    if (w / h >= aspect) {
                        height = (int) (w / aspect);
                    } else {
                        width = (int) (h * aspect);
                    }
                } else {
                    float w = width;
                    float h = height;
                    if (!(w / h >= aspect)) {
                        height = (int) (w / aspect);
                    } else {
                        width = (int) (h * aspect);
                    }
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextWebView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                this.nextWebView.setLayoutParams(layoutParams);
                // Scale percent that fits the page's layout width to the view width, rounded up:
                // 1350 px for a 1280 px page gives ceil(105.47) = 106; 1920 px gives 150.
                int initialScale = (int) Math.ceil(layoutParams.width * 100.0F / contentWidthF);
                this.nextWebView.setInitialScale(initialScale);
                layout.addView(this.nextWebView);
                ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
                // When renewExpiry reports the reload period has passed, the live URL loads with
                // cache mode -1 (LOAD_DEFAULT). Otherwise the saved archive at savedPath loads
                // with mode 3 (LOAD_CACHE_ONLY), the mode checkSignageChange looks for when
                // deciding to archive.
                if (this.nextContent.renewExpiry(this.contentsManager.defaultWebPageReloadMinutes)) {
                    Log.i("TvMainActivity", "webLoad:".concat(url));
                    this.nextWebView.getSettings().setCacheMode(-1);
                    // An image URL is wrapped in a minimal full-height HTML page that centers the
                    // image and caps its width at 100%, instead of loading the image directly.
                    if (ContentsManager.getMimeType(url).startsWith("image/")) {
                        Log.i("TvMainActivity", "webLoad_type image");
                        String html = "<html style=\"height: 100%;\"><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=0.1\"><title></title></head><body style=\"margin: 0px; height: 100%\"><img style=\"-webkit-user-select: none;max-width: 100%;margin: auto;\" src=\""
                                + url + "\"></body></html>";
                        this.nextWebView.loadData(html, "text/html", "utf-8");
                    } else {
                        this.nextWebView.loadUrl(url);
                    }
                } else {
                    Log.i("TvMainActivity", "webLoad_archive:" + this.nextContent.savedPath);
                    this.nextWebView.getSettings().setCacheMode(3);
                    this.nextWebView.loadUrl("file://" + this.nextContent.savedPath);
                }
                this.nextLayout = layout;
                findViewById(2131362534).bringToFront();
            }
        } else if (this.nextContent.mimeType.startsWith("video/")) {
            FrameLayout layout = new FrameLayout(getApplicationContext());
            layout.setBackgroundResource(2131099711);
            layout.setAlpha(0.0F);
            layout.setLayoutParams(new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize));
            int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
            if (!this.videoViewA.hasMedia()) {
                this.nextVideoView = this.videoViewA;
            } else {
                this.nextVideoView = this.videoViewB;
            }
            try {
                // Local videos live in the app's files directory under their saved file name; a
                // missing file is only logged, and setMedia is still called.
                File file = new File(getApplicationContext().getFilesDir().getCanonicalPath()
                        + File.separator + this.nextContent.fileName);
                Log.i("TvMainActivity",
                        getApplicationContext().getFilesDir().getCanonicalPath() + File.separator + this.nextContent.fileName);
                if (file.exists()) {
                    Log.i("TvMainActivity", "EXISTS");
                } else {
                    Log.i("TvMainActivity", "NOT EXISTS");
                }
                Uri fileUri = Uri.fromFile(file);
                // With smooth playback the muted player is started and paused at once, so the
                // media is already opened before the fade-in; otherwise only the media is set.
                if (this.smoothPlayback) {
                    this.nextVideoView.setMedia(fileUri);
                    VLCTextureView videoView = this.nextVideoView;
                    MediaPlayer mediaPlayer = videoView.mediaPlayer;
                    if (mediaPlayer != null && videoView.surface != null) {
                        mediaPlayer.setVolume(0);
                        videoView.mediaPlayer.play();
                        videoView.mediaPlayer.pause();
                        videoView.mediaPlayer.setVolume(0);
                    }
                } else {
                    this.nextVideoView.setMedia(fileUri);
                }
            } catch (Exception e) {
                Log.i("TvMainActivity", "prepare video failed");
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.matchParentSize, this.matchParentSize);
            params.gravity = Gravity.CENTER;
            this.nextVideoView.setLayoutParams(params);
            if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                this.nextVideoView.setAspectRatioMode(1);
            } else {
                this.nextVideoView.setAspectRatioMode(0);
            }
            ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
            this.nextLayout = layout;
            this.nextVideoView.setRotation(rotation);
            layout.addView(this.nextVideoView);
            this.nextVideoView.setAlpha(0.0F);
            if (rotation == 90 || rotation == 270) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextVideoView.getLayoutParams();
                layoutParams.width = this.screenHeight;
                layoutParams.height = this.screenWidth;
                this.nextVideoView.setLayoutParams(layoutParams);
            }
            findViewById(2131362534).bringToFront();
        }
    }

    /**
     * Uses the stored AppAuth state when there is one. Otherwise it opens the web sign-in activity
     * once; its result goes to the webAuthLauncher callback registered in onCreate.
     */
    public final void requestSignInAppAuth() {
        if (this.contentsManager.appAuthState != null) {
            Log.i("TvMainActivity", "requestSignInAppAuth tryInitDrive");
            tryInitDrive();
        } else {
            Log.i("TvMainActivity", "requestSignInAppAuth open Web");
            if (!this.signInInProgress) {
                this.signInInProgress = true;
                this.webAuthLauncher.launch(new Intent(this, WebAppAuthActivity.class));
            }
        }
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        Log.i("TvMainActivity", "app foreground");
    }

    /**
     * Builds a Google sign-in client asking for an ID token, the email and read-only Drive access.
     * The ID token is what signInWithCredential later passes to Firebase.
     */
    public final void requestSignIn() {
        if (!this.signInInProgress) {
            this.signInInProgress = true;
            Log.i("TvMainActivity", "Requesting sign-in");
            this.signInClient = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                            .requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.readonly")).build());
            // With no cached account the sign-in screen launches and its result goes to the
            // signInLauncher callback. A cached account skips the UI and goes straight to Firebase
            // sign-in and Drive setup.
            if (this.signedInAccount == null) {
                this.signInLauncher.launch(this.signInClient.getSignInIntent());
                return;
            }
            this.signInInProgress = false;
            signInWithCredential(this.signedInAccount);
            initDrive(this.signedInAccount);
        }
    }

    /**
     * Frees the prepared slot: recycles its bitmap, detaches and stops its video view, and removes
     * its layout from the container. Each step checks for null, so an empty slot is left
     * unchanged.
     */
    public final void releaseNextContent() {
        Bitmap bitmap = this.nextBitmap;
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                this.nextBitmap.recycle();
            }
            this.nextBitmap = null;
        }
        VLCTextureView videoView = this.nextVideoView;
        if (videoView != null) {
            ViewGroup layout = this.nextLayout;
            if (layout != null) {
                // The video view is detached from the next layout before that layout is removed.
                // Stopping its media makes hasMedia() false, so prepareNext can choose this view
                // again.
                layout.removeView(videoView);
            }
            if (this.nextVideoView.hasMedia()) {
                this.nextVideoView.stopMedia();
            }
            this.nextVideoView = null;
        }
        if (this.nextLayout != null) {
            ((ViewGroup) findViewById(2131362535)).removeView(this.nextLayout);
            this.nextLayout = null;
        }
        this.nextContent = null;
        this.nextContentId = null;
    }

    /**
     * Relaunches this activity in a cleared task with CrashedRestart set; onCreate reads that
     * extra and auto-starts playback.
     */
    public final void restartApp() {
        Log.i("TvMainActivity", "restartApp");
        Intent intent = new Intent(this, TvMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("CrashedRestart", true);
        ProcessRestarter.restart(this, intent);
    }

    /**
     * Records the layout id because onResume uses it to decide whether to refresh the licence UI.
     */
    public final void setLayout(int layoutId) {
        setContentView(layoutId);
        this.currentLayoutId = layoutId;
    }

    /**
     * Rebuilds the settings screen from the ContentsManager defaults, refreshes licence-dependent
     * items, fills the FAQ list and starts a background task.
     */
    public final void showSettings() {
        setLayout(R.layout.activity_main_tv);
        ((TextView) findViewById(R.id.Status)).setText(this.contentsManager.folderName);
        // An empty folderId means no folder is set, so the Drive icon shows a stop state, the
        // status shows a failure and the entry button 2131362536 is disabled.
        if (this.contentsManager.folderId.equals("")) {
            ImageView driveIcon = (ImageView) findViewById(R.id.googledrive_icon);
            driveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_google_drive_stop, null));
            ((TextView) findViewById(R.id.Status)).setText(getString(R.string.status_loading_failed));
            findViewById(2131362536).setEnabled(false);
        }
        ((TextView) findViewById(R.id.textDisplayDuration)).setText(String.valueOf(this.contentsManager.defaultDisplaySeconds.intValue()));
        ((TextView) findViewById(R.id.textFadeInDuration)).setText(String.valueOf(this.contentsManager.defaultFadeInSeconds.intValue()));
        ((TextView) findViewById(R.id.textFadeOutDuration)).setText(String.valueOf(this.contentsManager.defaultFadeOutSeconds.intValue()));
        ((TextView) findViewById(R.id.textRotation)).setText(String.valueOf(this.contentsManager.defaultRotation.intValue()));
        TextView scaleText = (TextView) findViewById(R.id.textScale);
        ContentsManager manager = this.contentsManager;
        // Scale "f" shows the linear label; any other value, including "c", shows the nonlinear
        // one.
        boolean linear = manager.defaultScale.equals("f");
        Context context = manager.context;
        scaleText.setText(linear ? context.getString(R.string.text_linear_scale) : context.getString(R.string.text_nonlinear_scale));
        ((TextView) findViewById(R.id.accountName)).setText(this.contentsManager.accountEmail);

        Integer startHour = this.contentsManager.timerStartHour;
        // A negative start hour means the timer is off and the screen says "always". Otherwise the
        // window is zero-padded: 9:0 to 18:30 shows "09:00 - 18:30".
        if (startHour.intValue() < 0) {
            ((TextView) findViewById(R.id.textTimer)).setText(getString(R.string.radio_button_timer_always));
        } else {
            ContentsManager timerManager = this.contentsManager;
            Integer startMinute = timerManager.timerStartMinute;
            Integer endHour = timerManager.timerEndHour;
            Integer endMinute = timerManager.timerEndMinute;
            String startStr = String.format("%02d:%02d", startHour, startMinute);
            String endStr = String.format("%02d:%02d", endHour, endMinute);
            ((TextView) findViewById(R.id.textTimer)).setText(startStr + " - " + endStr);
        }

        ((TextView) findViewById(R.id.textResolution)).setText(String.valueOf(this.contentsManager.maxImagePixel.intValue()));
        ((TextView) findViewById(R.id.textAutoStart)).setText(this.contentsManager.getAutoStartLabel());
        ((TextView) findViewById(R.id.textLaunchOnBoot)).setText(this.contentsManager.getLaunchOnBootLabel());
        ((TextView) findViewById(R.id.textLogo)).setText(this.contentsManager.getInsertedLogoLabel());
        // A custom logo ("c") gets a preview decoded with the same pixel limit as the content. The
        // bitmap is cached in logoBitmap, and startSignage reuses it.
        if (this.contentsManager.insertedLogo.equals("c")) {
            ContentsManager logoManager = this.contentsManager;
            String logoFileName = logoManager.logoFile.fileName;
            this.logoBitmap = loadScaledBitmap(logoManager.getMaxImagePixels(), logoFileName);
            ((ImageView) findViewById(R.id.logoPreviewImage)).setImageBitmap(this.logoBitmap);
            findViewById(R.id.logoPreviewImage).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.textLowlatency)).setText(this.contentsManager.getSmoothVideoPlaybackLabel());
        ((TextView) findViewById(R.id.textPseudoSync)).setText(this.contentsManager.getPseudoSyncLabel());
        ((TextView) findViewById(R.id.textUpdateInterval)).setText(String.valueOf(this.contentsManager.updateInterval.intValue()));
        ((TextView) findViewById(R.id.textUpdateIntervalRandomization)).setText(String.valueOf(this.contentsManager.getUpdateIntervalRandomizationLabel()));
        ((TextView) findViewById(R.id.textRestartInterval)).setText(String.valueOf(this.contentsManager.restartInterval.intValue()));

        ((TextView) findViewById(R.id.textResponsivity)).setText(getString(R.string.radio_button_web_maintenance_1));
        ((TextView) findViewById(2131362524)).setText("V.2.7.4");
        ((TextView) findViewById(2131362459)).setText(Build.MODEL);

        this.progressAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.image_progressbar)).getDrawable();

        // Reloads the licence; it can show the trial dialog and turn off enterprise-only settings,
        // which overwrites labels set above.
        refreshLicenseUi();

        findViewById(R.id.button_initial_entry).requestFocus();
        this.faqAdapter = new FaqAdapter(this, new ArrayList());
        // The FAQ list starts with just the troubleshooting item built in onCreate.
        this.faqAdapter.add(this.troubleshootingInfo);
        this.faqListView = (ListView) findViewById(R.id.faqListView);
        this.faqListView.setAdapter(this.faqAdapter);
        this.faqListView.setItemsCanFocus(true);

        // Same one-thread executor and TaskCompletionSource pattern as listFiles; the result
        // reaches TvMainCallback and failures go to CallbackDispatcher.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new TaskResultRunnable(1, taskCompletionSource));
        executor.shutdown();
        taskCompletionSource.getTask().addOnSuccessListener(new TvMainCallback(this, 5)).addOnFailureListener(new CallbackDispatcher(6));
    }

    /**
     * Switches to the playback layout and sets screen, lock and power behaviour from the daily
     * timer. It sets the restart and trial deadlines, logos and rotation, creates the two video
     * views, and makes the first checkSignageChange pass.
     */
    public final void startSignage() {
        // The playback clock starts first, so checkSignageChange measures elapsed seconds and the
        // restart interval from this point.
        this.contentsManager.startPlaybackClock();
        setLayout(2131558534);
        Calendar now = Calendar.getInstance();
        if (this.contentsManager.timerStartHour.intValue() >= 0) {
            Calendar timerStart = this.contentsManager.getTimerStart(now);
            Calendar timerEnd = this.contentsManager.getTimerEnd(now);
            Locale locale = DeviceIdProvider.getLocale();
            Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            Log.i("TvMainActivity", "Timer start: " + format.format(Long.valueOf(timerStart.getTimeInMillis())));
            Log.i("TvMainActivity", "Timer end: " + format.format(Long.valueOf(timerEnd.getTimeInMillis())));
            // If the computed start is after the computed end, the current time is taken as inside
            // the window, as the log says. Playback then runs until the window end, when the app
            // restarts.
            if (timerStart.after(timerEnd)) {
                this.restartAt = timerEnd;
                Log.i("TvMainActivity",
                        "Current time is on hour, restartAt: " + format.format(Long.valueOf(this.restartAt.getTimeInMillis())));
                // The screen is kept on and woken. On API 27+ the WindowFlags helpers and a
                // keyguard dismiss request are used, and the legacy window flags below are added
                // on every version.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (Build.VERSION.SDK_INT >= 27) {
                    Log.i("TvMainActivity", "setTurnScreenOn");
                    WindowFlags.showOverLockScreen(this);
                    WindowFlags.turnScreenOn(this);
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager != null) {
                        keyguardManager.requestDismissKeyguard(this, null);
                    }
                }
                Log.i("TvMainActivity", "FLAG_TURN_SCREEN_ON");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            } else {
                // Off hours: no playback happens (checkSignageChange only applies schedule
                // updates), brightness goes to 0 and the app restarts at the next start.
                this.offHours = true;
                this.restartAt = timerStart;
                Log.i("TvMainActivity",
                        "Current time is off hour, restartAt: " + format.format(Long.valueOf(this.restartAt.getTimeInMillis())));
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.screenBrightness = 0.0F;
                getWindow().setAttributes(attributes);
                // The screen is kept on if the setting asks for it, and always below API 27.
                // Otherwise a partial wake lock and a high-performance Wi-Fi lock keep the CPU and
                // network running while the display may sleep; onDestroy releases both.
                if (this.contentsManager.displayOnDuringOffHours) {
                    Log.i("TvMainActivity", "FLAG_KEEP_SCREEN_ON");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (Build.VERSION.SDK_INT < 27) {
                    Log.i("TvMainActivity", "FLAG_KEEP_SCREEN_ON");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    Log.i("TvMainActivity", "PARTIAL_WAKE_LOCK");
                    this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jp.alroria.cloudsignagepro::wakelock");
                    this.wakeLock.acquire();
                    Log.i("TvMainActivity", "WIFI_MODE_FULL_HIGH_PERF");
                    this.wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "jp.alroria.cloudsignagepro::wifiLock");
                    this.wifiLock.acquire();
                }
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 27) {
                Log.i("TvMainActivity", "setTurnScreenOn");
                WindowFlags.showOverLockScreen(this);
                WindowFlags.turnScreenOn(this);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    keyguardManager.requestDismissKeyguard(this, null);
                }
            }
            Log.i("TvMainActivity", "FLAG_TURN_SCREEN_ON");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // The configured interval is in hours: 24 becomes 86400 s, the same as the field's
        // default.
        this.restartIntervalSeconds = this.contentsManager.restartInterval.intValue() * 3600;
        // A licence still being looked up ("") gets the deadline too, so a lookup that ends in
        // "trial" after the start still stops playback
        if ((this.licenseState.equals("trial") || this.licenseState.equals("")) && !this.offHours) {
            // Trial playback stops three hours after start
            long expiryMillis = (now.getTimeInMillis() / 1000L + 10800L) * 1000L;
            this.trialExpiry = Calendar.getInstance();
            this.trialExpiry.setTimeInMillis(expiryMillis);
        }
        // Custom logo ("c") during on hours shows the cached or freshly decoded bitmap in
        // 2131362532 and hides view 2131362537. "n" or off hours hide 2131362537, and "d" leaves
        // it as in the layout.
        if (!this.contentsManager.insertedLogo.equals("n") && !this.offHours) {
            if (this.contentsManager.insertedLogo.equals("c")) {
                if (this.logoBitmap == null) {
                    ContentsManager manager = this.contentsManager;
                    String logoFileName = manager.logoFile.fileName;
                    this.logoBitmap = loadScaledBitmap(manager.getMaxImagePixels(), logoFileName);
                }
                ((ImageView) findViewById(2131362532)).setImageBitmap(this.logoBitmap);
                findViewById(2131362532).setVisibility(View.VISIBLE);
                findViewById(2131362537).setVisibility(View.GONE);
            }
        } else {
            findViewById(2131362537).setVisibility(View.GONE);
        }
        // The whole signage root and the touch layer turn by the default rotation. For 90 or 270
        // degrees both get one shared params object with swapped width and height.
        int rotation = this.contentsManager.defaultRotation;
        View signageRoot = (FrameLayout) findViewById(2131362538);
        float rotationF = rotation;
        signageRoot.setRotation(rotationF);
        View touchLayer = (FrameLayout) findViewById(2131362534);
        touchLayer.setRotation(rotationF);
        if (rotation == 90 || rotation == 270) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) touchLayer.getLayoutParams();
            layoutParams.width = this.screenHeight;
            layoutParams.height = this.screenWidth;
            signageRoot.setLayoutParams(layoutParams);
            touchLayer.setLayoutParams(layoutParams);
        }
        // A separate logo layout is built with the same rotation and size as the signage root. A
        // custom logo is cropped to fill; the default drawable is drawn at 40% opacity and fitted.
        this.logoLayout = new FrameLayout(this);
        this.logoImageView = new ImageView(this);
        if (this.contentsManager.insertedLogo.equals("c")) {
            this.logoImageView.setImageBitmap(this.logoBitmap);
            this.logoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.logoImageView.setLayoutParams(findViewById(2131362532).getLayoutParams());
            this.logoLayout.addView(this.logoImageView);
        } else if (!this.contentsManager.insertedLogo.equals("n")) {
            this.logoImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131231019, null));
            this.logoImageView.setAlpha(0.4F);
            this.logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.logoImageView.setLayoutParams(findViewById(2131362537).getLayoutParams());
            this.logoImageView.setAdjustViewBounds(true);
            this.logoLayout.addView(this.logoImageView);
        }
        this.logoLayout.setRotation(rotationF);
        this.logoLayout.setLayoutParams(signageRoot.getLayoutParams());
        // Smooth playback is read once here, so a later change to the setting takes effect only
        // after the next startSignage.
        this.smoothPlayback = this.contentsManager.smoothVideoPlayback;
        // Two fresh VLC views are created; prepareNext alternates between them by checking which
        // one has no media.
        this.videoViewA = new VLCTextureView(getApplicationContext());
        this.videoViewB = new VLCTextureView(getApplicationContext());
        touchLayer.setOnClickListener(new ActivityClickListener(1, this, touchLayer));
        touchLayer.requestFocus();
        hideSystemBars();
        // First pass of the polling loop; each normal pass ends by posting checkSignageRunnable.
        checkSignageChange();
    }

    /**
     * Builds the same CrashedRestart relaunch intent as restartApp; used from exception handlers
     * and under memory pressure.
     */
    public final void triggerRebirthByCrash() {
        Log.i("TvMainActivity", "triggerRebirthByCrash");
        Intent intent = new Intent(this, TvMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("CrashedRestart", true);
        ProcessRestarter.restart(this, intent);
    }

    /**
     * Asks AppAuth for fresh tokens, refreshing them if they have expired, and passes them to
     * TokenRefreshHandler. The driveInitStarted flag makes this happen at most once.
     */
    public final void tryInitDrive() {
        if (!this.driveInitStarted) {
            this.driveInitStarted = true;
            Log.i("TvMainActivity", "tryInitDrive run");
            // Assumes contentsManager.appAuthState is set; requestSignInAppAuth only calls this
            // after checking that.
            this.contentsManager.appAuthState.performActionWithFreshTokens(this.authService, new TokenRefreshHandler(this, 1));
        }
    }

    @Override
    public final void onCreate(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public final void onResume(LifecycleOwner lifecycleOwner) {
    }

    /**
     * Closes the picker without choosing anything: the picker buttons return, the inflated picker
     * view is removed from its parent, and logo mode ends. The view argument is unused, so
     * onBackPressed passes null.
     */
    public void cancelSelectFolder(View view) {
        this.folderPickerOpen = false;
        findViewById(R.id.button_select_folder).setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
        View inlineContentView = findViewById(R.id.inlineContentView);
        ((ViewGroup) inlineContentView.getParent()).removeView(inlineContentView);
        this.logoSelectMode = false;
    }

    /**
     * Reads the row index from a hidden TextView in the clicked row and uses it as an index into
     * the adapter items. Folders and shortcuts are pushed on folderStack and listed; other files
     * only matter in logo mode.
     */
    public void clickFolderPickerItem(View view) {
        if (!this.folderLoadPending) {
            this.folderLoadPending = true;
            this.folderListFailed = false;
            int position = Integer.parseInt(((TextView) view.findViewById(2131362389)).getText().toString());
            DriveItem item = (DriveItem) this.folderAdapter.items.get(position);
            boolean isFolder = item.mimeType.equals("application/vnd.google-apps.folder");
            String itemId = item.id;
            // Only a non-folder, non-shortcut item reaches the inner branch. It clears the pending
            // flag, because no listing starts for it.
            if (!isFolder) {
                String mimeType = item.mimeType;
                if (!mimeType.equals("application/vnd.google-apps.shortcut")) {
                    this.folderLoadPending = false;
                    // An image picked in logo mode is remembered and its name shown, and the
                    // select-file controls become visible. Any other file is logged and ignored.
                    if (this.logoSelectMode && mimeType.startsWith("image/")) {
                        this.logoFileId = itemId;
                        this.logoFileName = item.title;
                        Log.d("TvMainActivity", "logoCustomizationFileId: " + this.logoFileId);
                        Log.d("TvMainActivity", "logoCustomizationFileName: " + this.logoFileName);
                        ((TextView) findViewById(2131362058)).setText(this.logoFileName);
                        findViewById(2131362059).setVisibility(View.VISIBLE);
                        findViewById(2131362058).setVisibility(View.VISIBLE);
                        findViewById(2131362413).setVisibility(View.VISIBLE);
                        findViewById(2131361912).setVisibility(View.GONE);
                        return;
                    }
                    Log.e("error", itemId);
                    return;
                }
            }
            this.loadingAnimation.start();
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_listitems).setVisibility(View.VISIBLE);
            this.folderStack.add(item);
            Log.i("TvMainActivity", itemId);
            listFiles(itemId);
        }
    }

    /**
     * Shows the clicked FAQ row's URL as a QR code so it can be opened on a phone.
     */
    public void clickNews(View view) {
        showQrCode(((TextView) view.findViewById(R.id.faq_url)).getText().toString());
    }

    public void clickTroubleshooting(View view) {
        showQrCode(this.troubleshootingInfo.url);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        ContentsManager manager = this.contentsManager;
        // Holding the center key for five seconds unlocks the settings while a passcode is set
        if (manager != null && manager.playbackStarted && !manager.lockPasscode.equals("") && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                if (!this.keyHeld) {
                    Log.i("TvMainActivity", "Key down, code " + event.getKeyCode());
                    // The passcode runnable fires only if the key stays down for 5000 ms; an
                    // earlier key-up removes it.
                    this.passcodeHandler.postDelayed(this.passcodeRunnable, 5000L);
                    this.keyHeld = true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("TvMainActivity", "Key up, code " + event.getKeyCode());
                this.passcodeHandler.removeCallbacks(this.passcodeRunnable);
                this.keyHeld = false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onPause(LifecycleOwner lifecycleOwner) {
    }

    /**
     * Back inside the picker: a failed listing closes it, a subfolder goes up one level, and the
     * root closes it unless a listing is still loading, in which case back is ignored. Outside the
     * picker the default back handling runs.
     */
    @Override
    public final void onBackPressed() {
        if (this.folderPickerOpen) {
            if (this.folderListFailed) {
                cancelSelectFolder(null);
            } else if (this.folderStack.size() > 1) {
                listParentFolder();
            } else if (!this.folderLoadPending) {
                cancelSelectFolder(null);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels the 5 s auto-start countdown posted by onCreate, hides its panel and signs in
     * normally, so the settings screen opens instead of playback.
     */
    public void onClickAutoStartCancel(View view) {
        this.autoStartHandler.removeCallbacks(this.autoStartRunnable);
        findViewById(R.id.layout_autostart).setVisibility(View.GONE);
        this.autoStart = false;
        if (this.webAppAuthMode) {
            requestSignInAppAuth();
        } else {
            requestSignIn();
        }
    }

    public void onClickListParentChildren(View view) {
        listParentFolder();
    }

    /**
     * The single-choice dialogs below start with no item checked (-1), and their listeners store
     * the chosen option.
     */
    public void onClickOpenAutoStartDialog(View view) {
        String[] options = {getString(R.string.radio_button_auto_start_0), getString(R.string.radio_button_auto_start_1), getString(R.string.radio_button_auto_start_2)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_auto_start)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 8)).show();
    }

    public void onClickOpenDisplayTimeDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_picker, null, false);
        NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // Display time can be 1 to 99. Blocking descendant focus stops the picker's text field
        // from taking input, so the remote can only step the value; a click on the picker confirms
        // it.
        numberPicker.setMaxValue(99);
        numberPicker.setMinValue(1);
        numberPicker.setValue(this.contentsManager.defaultDisplaySeconds.intValue());
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_display_time)).setView(dialogView).create();
        numberPicker.setOnClickListener(new PickerConfirmListener(this, dialog, numberPicker, 2));
        dialog.setView(dialogView);
        dialog.show();
    }

    public void onClickOpenFadeInDurationDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_picker, null, false);
        NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // Fade-in can be 0 to 10, where 0 means no fade.
        numberPicker.setMaxValue(10);
        numberPicker.setMinValue(0);
        numberPicker.setValue(this.contentsManager.defaultFadeInSeconds.intValue());
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_fade_duration)).setView(dialogView).create();
        numberPicker.setOnClickListener(new PickerConfirmListener(this, dialog, numberPicker, 3));
        dialog.setView(dialogView);
        dialog.show();
    }

    public void onClickOpenFadeOutDurationDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_picker, null, false);
        NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // Fade-out can be 0 to 10, the same range as fade-in.
        numberPicker.setMaxValue(10);
        numberPicker.setMinValue(0);
        numberPicker.setValue(this.contentsManager.defaultFadeOutSeconds.intValue());
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_fadeout_duration)).setView(dialogView).create();
        numberPicker.setOnClickListener(new PickerConfirmListener(this, dialog, numberPicker, 0));
        dialog.setView(dialogView);
        dialog.show();
    }

    public void onClickOpenFolderPicker(View view) {
        findViewById(R.id.button_select_folder).setVisibility(View.INVISIBLE);
        findViewById(R.id.linearLayout4).setVisibility(View.INVISIBLE);
        this.folderStack = new ArrayList<>();
        this.folderStack.add(new DriveItem("root", getString(R.string.drive_root_name), "", false, null, false));
        ViewGroup container = (ViewGroup) findViewById(2131362353);
        getLayoutInflater().inflate(R.layout.folder_listview, container);
        this.folderListView = (ListView) findViewById(R.id.layout_listitems);
        this.folderListView.setItemsCanFocus(true);
        if (this.logoSelectMode) {
            findViewById(R.id.button_cancel_select_folder).setVisibility(View.GONE);
            findViewById(R.id.button_select_file).setVisibility(View.VISIBLE);
        }
        this.loadingAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.image_loading)).getDrawable();
        // The picker opens at the root and starts in the pending state, so back presses and clicks
        // wait until the first listing returns.
        this.folderLoadPending = true;
        this.folderListFailed = false;
        this.folderPickerOpen = true;
        this.loadingAnimation.start();
        listFiles(((DriveItem) this.folderStack.get(this.folderStack.size() - 1)).id);
    }

    public void onClickOpenInsertedLogoDialog(View view) {
        // Logo choice is enterprise-only; other licences see a dialog explaining this. Its OK
        // listener receives the clicked view.
        if (!this.licenseState.equals("enterprise")) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_enterprise)).setMessage(getString(R.string.dialog_description_enterprise))
                    .setPositiveButton(getString(android.R.string.ok), new TvLicenseClickListener(this, view, 0))
                    .setNeutralButton(getString(android.R.string.cancel), null).show();
        } else {
            // Stored codes match startSignage: "d" default logo, "n" no logo, "c" custom logo
            // picked from Drive.
            String[] values = {"d", "n", "c"};
            String[] labels = {getString(R.string.radio_button_show_sologo), getString(R.string.radio_button_show_nologo), getString(R.string.radio_button_show_customlogo)};
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_appearance)).setSingleChoiceItems(labels, -1, new DialogItemClickListener(this, values, labels, view, 2)).show();
        }
    }

    public void onClickOpenLaunchOnBootDialog(View view) {
        // Launch on boot is also enterprise-only; refreshLicenseUi turns it off for other
        // licences.
        if (!this.licenseState.equals("enterprise")) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_enterprise)).setMessage(getString(R.string.dialog_description_enterprise))
                    .setPositiveButton(getString(android.R.string.ok), new TvLicenseClickListener(this, view, 1))
                    .setNeutralButton(getString(android.R.string.cancel), null).show();
        } else {
            String[] options = {getString(R.string.radio_button_launch_on_boot_0), getString(R.string.radio_button_launch_on_boot_1)};
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_launch_on_boot)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 5)).show();
        }
    }

    public void onClickOpenMaxPixelDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_picker, null, false);
        NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // The max-pixel setting ranges from 1 to 20; getMaxImagePixels turns it into the pixel
        // limit used by loadScaledBitmap.
        numberPicker.setMaxValue(20);
        numberPicker.setMinValue(1);
        numberPicker.setValue(this.contentsManager.maxImagePixel.intValue());
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_max_pixel)).setView(dialogView).create();
        numberPicker.setOnClickListener(new PickerConfirmListener(this, dialog, numberPicker, 1));
        dialog.setView(dialogView);
        dialog.show();
    }

    public void onClickOpenPseudoSyncDialog(View view) {
        String[] options = {getString(R.string.radio_button_pseudo_sync_sync), getString(R.string.radio_button_pseudo_sync_1)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_pseudo_sync)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 6)).show();
    }

    public void onClickOpenRestartIntervalDialog(View view) {
        // startSignage treats the stored restart interval as hours and multiplies it by 3600, so
        // "96" means 345600 s.
        String[] options = {"1", "2", "3", "4", "5", "6", "8", "10", "12", "16", "20", "24", "36", "48", "72", "96"};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_restart_interval)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 2)).show();
    }

    public void onClickOpenRotationDialog(View view) {
        // Only 90 and 270 lead to width and height swaps in the layout code; 180 rotates in place.
        String[] values = {"0", "90", "180", "270"};
        String[] labels = {"0°", "90°", "180°", "270°"};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_rotation)).setSingleChoiceItems(labels, -1, new SettingsClickListener(this, values, 0)).show();
    }

    public void onClickOpenScaleDialog(View view) {
        // "f" fits the content inside the screen and "c" covers the screen, matching the checks in
        // prepareNext and showSettings.
        String[] values = {"f", "c"};
        String[] labels = {getString(R.string.text_linear_scale), getString(R.string.text_nonlinear_scale)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_scale)).setSingleChoiceItems(labels, -1, new ChoiceSelectListener(this, values, labels, 4)).show();
    }

    public void onClickOpenSignOutDialog(View view) {
        String[] values = {"s"};
        String[] labels = {getString(R.string.radio_button_sign_out)};
        // A one-element array shared by the choice listener and the OK listener, starting at "s"
        // to match the pre-checked item 0.
        String[] selected = {"s"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(labels, 0, new DialogActionListener(selected, values));
        builder.setPositiveButton(getString(android.R.string.ok), new ChoiceSelectListener(this, selected, view, 3));
        builder.setNeutralButton(getString(android.R.string.cancel), new NoOpClickListener(1));
        builder.show();
    }

    public void onClickOpenSmoothVideoPlaybackDialog(View view) {
        String[] options = {getString(R.string.radio_button_smooth_playback_1), getString(R.string.radio_button_smooth_playback_0)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_lowlatency)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 1)).show();
    }

    public void onClickOpenTimerDialog(View view) {
        String[] options = {getString(R.string.radio_button_timer_on), getString(R.string.radio_button_timer_always)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_timer)).setSingleChoiceItems(options, -1, new TimeSettingListener(this, 0)).show();
    }

    public void onClickOpenUpdateIntervalDialog(View view) {
        String[] options = {"5", "10", "30", "60", "90", "120", "180", "240", "360", "480", "720", "1440"};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_update_interval)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 7)).show();
    }

    public void onClickOpenUpdateIntervalRandomizationDialog(View view) {
        String[] options = {getString(R.string.radio_button_update_interval_randomization_2), getString(R.string.radio_button_update_interval_randomization_1)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_update_interval_randomization)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 4)).show();
    }

    public void onClickOpenWebMaintenanceDialog(View view) {
        String[] options = {getString(R.string.radio_button_web_maintenance_1), getString(R.string.radio_button_web_maintenance_0)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_web_maintenance)).setSingleChoiceItems(options, -1, new SettingsClickListener(this, options, 3)).show();
    }

    /**
     * Retries the listing of the folder at the top of the stack after a failure, unless one is
     * already running.
     */
    public void onClickRetryList(View view) {
        if (!this.folderLoadPending) {
            this.folderLoadPending = true;
            this.folderListFailed = false;
            this.loadingAnimation.start();
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_listitems).setVisibility(View.VISIBLE);
            listFiles(((DriveItem) this.folderStack.get(this.folderStack.size() - 1)).id);
        }
    }

    /**
     * Resets the stored folder, auto start, launch on boot and AppAuth state in ContentsManager,
     * then rebuilds the sign-in screen without signing out of the Google client.
     */
    public void onClickRevokeAccess(View view) {
        findViewById(R.id.signout_loading_indicator).setVisibility(View.VISIBLE);
        this.contentsManager.clearFolder();
        this.contentsManager.setAutoStart(false);
        this.contentsManager.setLaunchOnBoot(false);
        this.contentsManager.setAppAuth(null);
        findViewById(R.id.signout_loading_indicator).setVisibility(View.INVISIBLE);
        setLayout(R.layout.activity_sign_in);
        ((TextView) findViewById(R.id.text_sign_in)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_license_page) + "</font></u>"));
        ((TextView) findViewById(R.id.text_revoke)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_parameter_initialize) + "</font></u>"));
        ((TextView) findViewById(R.id.versionName)).setText("V.2.7.4");
        ((TextView) findViewById(R.id.deviceModelText)).setText(Build.MODEL);

        findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
        findViewById(R.id.button_sign_in).requestFocus();
    }

    public void onClickShowLicensePage(View view) {
        startActivity(new Intent(this, TvLicenseActivity.class));
    }

    /**
     * The button's own text holds the toggle state: when it reads the first string, the extended
     * rows appear and the text swaps to the second string; otherwise the rows hide.
     */
    public void onClickShowOrHideExtendedSettings(View view) {
        TextView toggleButton = (Button) findViewById(2131362051);
        if (toggleButton.getText().equals(getString(2131886216))) {
            toggleButton.setText(getString(2131886215));
            findViewById(2131362050).setVisibility(View.VISIBLE);
            findViewById(2131362047).setVisibility(View.VISIBLE);
            findViewById(2131362048).setVisibility(View.VISIBLE);
            findViewById(2131362049).setVisibility(View.VISIBLE);
            findViewById(2131362054).setVisibility(View.VISIBLE);
            findViewById(2131362055).setVisibility(View.VISIBLE);
            findViewById(2131362053).setVisibility(View.VISIBLE);
            findViewById(2131362056).setVisibility(View.VISIBLE);
            findViewById(2131362052).setVisibility(View.VISIBLE);
        } else {
            toggleButton.setText(getString(2131886216));
            findViewById(2131362050).setVisibility(View.GONE);
            findViewById(2131362047).setVisibility(View.GONE);
            findViewById(2131362048).setVisibility(View.GONE);
            findViewById(2131362049).setVisibility(View.GONE);
            findViewById(2131362054).setVisibility(View.GONE);
            findViewById(2131362055).setVisibility(View.GONE);
            findViewById(2131362053).setVisibility(View.GONE);
            findViewById(2131362056).setVisibility(View.GONE);
            findViewById(2131362052).setVisibility(View.GONE);
        }
    }

    /**
     * Same text-as-state toggle as the extended settings, for one section.
     */
    public void onClickShowOrHideSeparateSettings(View view) {
        TextView toggleButton = (Button) findViewById(2131362431);
        if (toggleButton.getText().equals(getString(2131886419))) {
            toggleButton.setText(getString(2131886418));
            findViewById(2131362423).setVisibility(View.VISIBLE);
        } else {
            toggleButton.setText(getString(2131886419));
            findViewById(2131362423).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the sign-in controls before the sign-in screen launches; initDrive shows them again if
     * Drive setup fails.
     */
    public void onClickSignIn(View view) {
        findViewById(R.id.layout_sign_in).setVisibility(View.INVISIBLE);
        findViewById(2131362542).setVisibility(View.INVISIBLE);
        findViewById(R.id.text_sign_in).setVisibility(View.INVISIBLE);
        requestSignIn();
    }

    public void onClickSignInAppAuth(View view) {
        findViewById(R.id.layout_sign_in).setVisibility(View.INVISIBLE);
        findViewById(2131362542).setVisibility(View.INVISIBLE);
        findViewById(R.id.text_sign_in).setVisibility(View.INVISIBLE);
        requestSignInAppAuth();
    }

    /**
     * In web mode, sign-out clears the stored state and saves webAppAuthMode false, so the next
     * launch uses Google sign-in. Otherwise the Google client signs out; signInClient is assigned
     * only in requestSignIn, so that must have run first.
     */
    public void onClickSignOut(View view) {
        findViewById(R.id.signout_loading_indicator).setVisibility(View.VISIBLE);
        if (this.webAppAuthMode) {
            this.contentsManager.clearFolder();
            this.contentsManager.setAutoStart(false);
            this.contentsManager.setLaunchOnBoot(false);
            this.contentsManager.setAppAuth(null);
            getSharedPreferences("firebase_config", MODE_PRIVATE)
                    .edit().putBoolean("webAppAuthMode", false).apply();
            Log.i("TvMainActivity", "webAppMode saved");
            findViewById(R.id.signout_loading_indicator).setVisibility(View.INVISIBLE);
            setLayout(R.layout.activity_sign_in);
            ((TextView) findViewById(R.id.text_sign_in)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_license_page) + "</font></u>"));
            ((TextView) findViewById(R.id.text_revoke)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_parameter_initialize) + "</font></u>"));
            ((TextView) findViewById(R.id.versionName)).setText("V.2.7.4");
            ((TextView) findViewById(R.id.deviceModelText)).setText(Build.MODEL);

            findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.button_sign_in).requestFocus();
        } else {
            this.signInClient.signOut().addOnCompleteListener(this, new TvMainCallback(this, 1));
        }
    }

    public void onClickStartSignage(View view) {
        startSignage();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Firebase must be initialized before loadDeviceLicense below calls a Firebase function.
        FirebaseApp.initializeApp(this);
        // Registers this activity for process lifecycle events, so the LifecycleOwner overloads
        // such as onStart(LifecycleOwner) report the whole app going to the foreground or
        // background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Leftover cache files from an earlier run are deleted at every launch.
        deleteTempFiles(getCacheDir());

        this.matchParentSize = -1; // match_parent
        // API 30+ reads the current window bounds; older versions read the real display metrics,
        // which include system bar areas.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            this.screenWidth = windowMetrics.getBounds().width();
            this.screenHeight = windowMetrics.getBounds().height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
        }

        Log.d("TvMainActivity", Build.PRODUCT);
        Log.d("TvMainActivity", Build.MODEL);
        Log.d("TvMainActivity", Build.MANUFACTURER);

        this.webAppAuthMode = getSharedPreferences("firebase_config", MODE_PRIVATE).getBoolean("webAppAuthMode", false);
        this.httpTransport = new NetHttpTransport();
        this.jsonFactory = GsonFactory.getDefaultInstance();

        AuthState authState = null;
        this.authServiceConfig = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                Uri.parse("https://oauth2.googleapis.com/token"),
                null,
                null);

        this.authService = new AuthorizationService(this);

        // The AppAuth state is saved as JSON in preferences. Unparsable JSON is logged and treated
        // the same as no saved state.
        String authStateJson = getSharedPreferences("firebase_config", MODE_PRIVATE).getString("authState", null);
        if (authStateJson != null) {
            try {
                Log.i("TvMainActivity", "authState read");
                authState = AuthState.jsonDeserialize(authStateJson);
            } catch (JSONException e) {
                Log.i("TvMainActivity", "JSONException:" + e.getMessage());
            }
        }
        if (authState == null) {
            Log.i("TvMainActivity", "authState not found");
        }
        this.appAuthState = authState;

        // Reads the cached licence, or starts an asynchronous lookup when none is stored.
        loadDeviceLicense();

        this.troubleshootingInfo = new FaqItem(getString(R.string.text_license_page));
        this.entryButtonHandler = new Handler(Looper.getMainLooper());
        this.menuHideHandler = new Handler(Looper.getMainLooper());
        this.secondTapHandler = new Handler(Looper.getMainLooper());
        this.signageHandler = new Handler(Looper.getMainLooper());
        this.autoStartHandler = new Handler(Looper.getMainLooper());
        this.signInRetryHandler = new Handler(Looper.getMainLooper());
        this.passcodeHandler = new Handler(Looper.getMainLooper());

        // Both sign-in launchers are registered here, before the activity starts, which
        // registerForActivityResult requires.
        this.signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TvMainCallback(this, 12));
        this.webAuthLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TvMainCallback(this, 13));

        // The manager is created only after the launchers, and receives the same AppAuth state
        // read above.
        ContentsManager manager = this.contentsManager = new ContentsManager(this);
        AuthState storedAuthState = this.appAuthState;
        Log.i("ContentsManager", "setAppAuth");
        manager.appAuthState = storedAuthState;

        setLayout(R.layout.activity_sign_in);
        ((TextView) findViewById(R.id.text_sign_in)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_license_page) + "</font></u>"));
        ((TextView) findViewById(R.id.text_revoke)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.text_parameter_initialize) + "</font></u>"));
        ((TextView) findViewById(R.id.versionName)).setText("V.2.7.4");
        ((TextView) findViewById(R.id.deviceModelText)).setText(Build.MODEL);

        this.signInInProgress = false;
        this.autoStart = this.contentsManager.autoStart;
        // Auto start needs a chosen folder; with none stored it is turned off.
        if (this.contentsManager.folderId.equals("")) {
            this.autoStart = false;
        }

        Intent intent = getIntent();
        boolean crashedRestart = intent.getBooleanExtra("CrashedRestart", false);
        boolean unlockedByPasscode = intent.getBooleanExtra("SettingsUnlockedByPasscode", false);

        // A CrashedRestart launch always starts playback at once, with no countdown. A passcode
        // unlock always opens settings instead of auto-starting.
        if (crashedRestart) {
            this.autoStart = true;
            autoStartSignage();
        } else {
            if (unlockedByPasscode) {
                this.autoStart = false;
            }
            if (this.autoStart) {
                // Without a passcode, a 5 s countdown panel lets the viewer cancel auto start.
                // With a passcode, playback starts at once so the settings cannot be reached by
                // cancelling.
                if (this.contentsManager.lockPasscode.equals("")) {
                    findViewById(R.id.layout_autostart).setVisibility(View.VISIBLE);
                    this.autoStartHandler.postDelayed(this.autoStartRunnable, 5000L);
                } else {
                    autoStartSignage();
                }
            } else if (this.webAppAuthMode) {
                if (this.appAuthState != null) {
                    requestSignInAppAuth();
                } else {
                    findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                    findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_sign_in).requestFocus();
                }
            } else if (this.contentsManager.folderId.equals("")) {
                findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                findViewById(R.id.button_sign_in).requestFocus();
            } else {
                requestSignIn();
            }
        }

        WorkManager instance = WorkManager.getInstance(this);
        this.workManager = instance;
        // All of the app's WorkManager work is cancelled before the watchdog is enqueued again.
        instance.cancelAllWork();
        // WorkManager's minimum period (15 minutes) and minimum flex (5 minutes) make the watchdog
        // run as often as the library allows, with no constraints.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(WatchdogWorker.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS,
                PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS);
        Constraints constraints = Constraints.NONE;
        builder.setConstraints(constraints);
        this.watchdogRequest = builder.build();
        this.workManager.enqueueUniquePeriodicWork("TvMainActivity", ExistingPeriodicWorkPolicy.KEEP, this.watchdogRequest);
        // Watchdog status changes are observed for as long as this activity is alive.
        this.workManager.getWorkInfoByIdLiveData(this.watchdogRequest.getId()).observe(this, new TvMainCallback(this, 0));
        try {
            // Updates the Play Services security provider. A repairable failure shows a toast, an
            // unavailable one is only logged, and startup continues in both cases.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            Log.i("TvMainActivity", "Security Provider update ok");
        } catch (GooglePlayServicesRepairableException e) {
            Toast.makeText(getApplicationContext(), "Google Play services need to be updated", Toast.LENGTH_SHORT).show();
            Log.w("TvMainActivity", "Google Play services need to be updated", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("TvMainActivity", "Google Play services need to be updated but currently not available", e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("TvMainActivity", "onDestroy");
        // The wake lock and Wi-Fi lock exist only if startSignage took the off-hours lock path, so
        // each is checked before release.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (this.authService != null) {
            this.authService.dispose();
            this.authService = null;
            Log.i("TvMainActivity", "authService disposed");
        }
        // The task is removed from recents as part of teardown.
        finishAndRemoveTask();

        if (this.videoViewA != null) {
            this.videoViewA.releasePlayer();
            this.videoViewA = null;
        }
        if (this.videoViewB != null) {
            this.videoViewB.releasePlayer();
            this.videoViewB = null;
        }
        // Pending callbacks are removed from all seven handlers so none runs against this
        // destroyed activity.
        this.signageHandler.removeCallbacks(this.checkSignageRunnable);
        this.menuHideHandler.removeCallbacks(this.menuHideRunnable);
        this.secondTapHandler.removeCallbacks(this.secondTapRunnable);
        this.autoStartHandler.removeCallbacks(this.autoStartRunnable);
        this.signInRetryHandler.removeCallbacks(this.signInRetryRunnable);
        this.passcodeHandler.removeCallbacks(this.passcodeRunnable);
        this.entryButtonHandler.removeCallbacks(this.entryButtonRunnable);

        // On a configuration change the cache is kept; otherwise the temp files are deleted.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }

        // Ends the whole process after teardown, so a later launch starts a fresh process.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("TvMainActivity", "onResume");
        ContentsManager manager = this.contentsManager;
        // During playback the system bars are hidden again on every resume.
        if (manager != null && manager.playbackStarted) {
            hideSystemBars();
        }
        // Only the settings screen shows licence-dependent items, so the licence UI is refreshed
        // only there.
        if (this.currentLayoutId == R.layout.activity_main_tv) {
            refreshLicenseUi();
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("TvMainActivity", "onTrimMemory: " + level);
        // Only RUNNING_LOW and RUNNING_CRITICAL act. After more than 60 s of playback they
        // relaunch the process; earlier, including before the first loop pass (-1), they only set
        // a flag.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                Log.i("TvMainActivity", "TRIM_MEMORY_RUNNING_MODERATE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.i("TvMainActivity", "TRIM_MEMORY_RUNNING_LOW");
                if (this.playbackSeconds > 60) {
                    triggerRebirthByCrash();
                } else {
                    this.lowMemoryFlag = true;
                }
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Log.i("TvMainActivity", "TRIM_MEMORY_RUNNING_CRITICAL");
                if (this.playbackSeconds > 60) {
                    triggerRebirthByCrash();
                } else {
                    this.criticalMemoryFlag = true;
                }
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Log.i("TvMainActivity", "TRIM_MEMORY_UI_HIDDEN");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                Log.i("TvMainActivity", "TRIM_MEMORY_BACKGROUND");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Log.i("TvMainActivity", "TRIM_MEMORY_MODERATE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Log.i("TvMainActivity", "TRIM_MEMORY_COMPLETE");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the playback screen before sign-in finishes, then signs in by the active mode and
     * posts the sign-in retry runnable for 60 s later.
     */
    public final void autoStartSignage() {
        startSignage();
        if (this.webAppAuthMode) {
            requestSignInAppAuth();
        } else {
            requestSignIn();
        }
        this.signInRetryHandler.postDelayed(this.signInRetryRunnable, 60000L);
    }

    /**
     * One pass of the playback loop. It handles trial expiry and timer restarts, picks the
     * schedule entry for the current second, fades the current item out or the prepared item in,
     * applies new schedules, and posts the next pass.
     */
    public final void checkSignageChange() {
        try {
            Calendar now = Calendar.getInstance();
            // An expired trial removes both slots' views and shows a dialog; this path returns
            // without posting again, so the loop ends. Calendar.after(null) is false, so a trial
            // with no trialExpiry, as after an off-hours start, is never stopped here.
            if (this.licenseState.equals("trial") && now.after(this.trialExpiry)) {
                if (this.currentView != null) {
                    ((ViewGroup) findViewById(2131362535)).removeView(this.currentView);
                }
                if (this.nextLayout != null) {
                    ((ViewGroup) findViewById(2131362535)).removeView(this.nextLayout);
                }
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_trial_period)).setMessage(getString(2131886286))
                        .setPositiveButton(getString(android.R.string.ok), null).setOnDismissListener(new FinishOnDismissListener(this, 1))
                        .create();
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                return;
            }
            Calendar restart = this.restartAt;
            // Passing the timer boundary restarts the app, which recomputes the window; this path
            // also returns without posting again.
            if (restart != null && now.after(restart)) {
                Log.i("TvMainActivity", "now is restartAt");
                restartApp();
                return;
            }
            // Off hours play nothing; a ready schedule is still applied so content stays current.
            if (this.offHours) {
                ContentsManager manager = this.contentsManager;
                if (manager.scheduleReady) {
                    manager.applySchedule();
                }
            } else {
                ContentsManager manager = this.contentsManager;
                int scheduleSize;
                // With no active files the schedule counts as empty even if it has entries.
                if (manager.activeFiles.size() > 0) {
                    scheduleSize = manager.activeSchedule.size();
                } else {
                    scheduleSize = 0;
                }
                this.playbackSeconds = this.contentsManager.getPlaybackSeconds();
                // Seconds since the playback clock started. A negative value is clamped to -1 so
                // the restart checks stay below any interval.
                int secondsSinceStart = (int) ((SystemClock.elapsedRealtime() - this.contentsManager.playbackStartMillis) / 1000L);
                if (secondsSinceStart < 0) {
                    secondsSinceStart = -1;
                }
                // With nothing to play, the restart interval and pending schedule updates are
                // still handled.
                if (scheduleSize <= 0) {
                    if (!this.offHours && secondsSinceStart >= this.restartIntervalSeconds.intValue()) {
                        restartApp();
                    }
                    ContentsManager emptyManager = this.contentsManager;
                    if (emptyManager.scheduleReady) {
                        emptyManager.applySchedule();
                    }
                } else {
                    // The schedule repeats with one entry per elapsed second: with 30 entries,
                    // second 95 reads entry 5.
                    int scheduleIndex = this.playbackSeconds % scheduleSize;
                    Pair schedule = this.contentsManager.getScheduleEntry(scheduleIndex);
                    if (schedule != null) {
                        // An entry with an empty first element is a gap: the shown item fades out
                        // and the entry's second element is prepared if nothing is.
                        if (((String) schedule.first).equals("")) {
                            View shownLayout = this.currentView;
                            if (shownLayout != null && shownLayout.getAlpha() == 1.0F) {
                                int defaultFadeOut = this.contentsManager.defaultFadeOutSeconds;
                                int itemFadeOut = this.currentContent.fadeOutSeconds;
                                int fadeOut = itemFadeOut >= 0 ? itemFadeOut : defaultFadeOut;
                                // Dropping alpha just below 1.0 makes the check above fail on
                                // later passes, so the fade-out starts only once. The item's own
                                // fade-out wins when it is 0 or more.
                                this.currentView.setAlpha(0.9999F);
                                this.currentView.animate().setStartDelay(0L).alpha(0.0F).setDuration(fadeOut * 1000).setListener(null);
                            }
                            if (this.nextContentId == null) {
                                prepareNext(this.nextContentId = (String) schedule.second);
                            }
                        } else if (this.nextContent != null && ((String) schedule.first).equals(this.nextContentId)) {
                            if (secondsSinceStart >= this.restartIntervalSeconds.intValue()) {
                                restartApp();
                            }
                            ContentsManager updateManager = this.contentsManager;
                            // When a new schedule is ready it is applied and the prepared item
                            // dropped, to be prepared again from the new schedule. With pseudo
                            // sync the clock keeps running; otherwise it restarts at 0.
                            if (updateManager.scheduleReady) {
                                if (updateManager.pseudoSync) {
                                    this.contentsManager.applySchedule();
                                    releaseNextContent();
                                } else {
                                    this.contentsManager.applySchedule();
                                    releaseNextContent();
                                    this.contentsManager.startPlaybackClock();
                                }
                            } else if (this.nextLayout != null) {
                                WebView shownWebView = this.currentWebView;
                                // A live web page (cache mode other than 3) is archived before it
                                // is covered, so later showings within the reload period load the
                                // saved copy.
                                if (shownWebView != null && shownWebView.getSettings().getCacheMode() != 3) {
                                    this.currentContent.saveArchive(getApplicationContext(), this.currentWebView, this.contentsManager.defaultWebPageReloadMinutes);
                                }
                                Log.i("TvMainActivity", "NEXT:" + this.nextContentId);
                                // The entry's second element becomes the new nextContentId before
                                // the fade; nextContent still holds the item being faded in.
                                this.nextContentId = (String) schedule.second;
                                this.nextLayout.bringToFront();
                                findViewById(2131362534).bringToFront();
                                int fadeIn = this.contentsManager.defaultFadeInSeconds;
                                int itemFadeIn = this.nextContent.fadeInSeconds;
                                if (itemFadeIn >= 0) {
                                    fadeIn = itemFadeIn;
                                }
                                // The item's own fade-in wins when it is 0 or more. A positive
                                // fade animates to alpha 1 over fadeIn seconds (2 s is 2000 ms); a
                                // zero fade animates to alpha 0 in 0 ms, leaving the rest to
                                // FadeInListener.
                                int visible = fadeIn > 0 ? 1 : 0;
                                this.nextLayout.animate().setStartDelay(0L).alpha(visible * 1.0F).setDuration(fadeIn * 1000)
                                        .setListener(new FadeInListener(this, fadeIn, schedule, 1));
                            }
                        } else if (this.nextContentId == null) {
                            prepareNext(this.nextContentId = (String) schedule.second);
                        }
                    } else {
                        Log.i("TvMainActivity", "currentSignageSchedule null");
                    }
                }
            }
            // Pseudo sync polls every 50 ms for tighter timing; otherwise every 200 ms.
            if (this.contentsManager.pseudoSync) {
                this.signageHandler.postDelayed(this.checkSignageRunnable, 50L);
            } else {
                this.signageHandler.postDelayed(this.checkSignageRunnable, 200L);
            }
        } catch (Exception e) {
            Log.e("TvMainActivity", "checkSignageChange Exception", e);
            triggerRebirthByCrash();
        } catch (OutOfMemoryError e) {
            Log.e("TvMainActivity", "checkSignageChange OutOfMemoryError", e);
            triggerRebirthByCrash();
        }
    }

    /**
     * Reloads the licence and updates licence-dependent settings. A "trial" or still-unknown
     * licence labels the entry button as trial and shows the trial dialog each time this runs, for
     * example on each resume of the settings screen.
     */
    public final void refreshLicenseUi() {
        loadDeviceLicense();
        if (!this.licenseState.equals("trial") && !this.licenseState.equals("")) {
            String text = getString(R.string.initial_entry_button);
            ((Button) findViewById(2131362536)).setText(text);
        } else {
            String text = getString(R.string.initial_entry_button) + " " + getString(R.string.trial_suffix);
            ((Button) findViewById(2131362536)).setText(text);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_trial_period)).setMessage(getString(R.string.dialog_description_trial_period_tv))
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNeutralButton(getString(R.string.dialog_description_trial_period_button), new TimeSettingListener(this, 1)).create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }
        if (this.licenseState.equals("enterprise")) {
            // Enterprise launch on boot needs overlay permission on API 29+; without it the
            // setting is turned off.
            if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
                this.contentsManager.setLaunchOnBoot(false);
                ((TextView) findViewById(R.id.textLaunchOnBoot)).setText(this.contentsManager.getLaunchOnBootLabel());
            }
        } else {
            // Other licences lose launch on boot and the custom logo: the logo goes back to "d",
            // and the preview and cached bitmap are cleared.
            ContentsManager manager = this.contentsManager;
            if (manager != null) {
                manager.setLaunchOnBoot(false);
                ((TextView) findViewById(R.id.textLaunchOnBoot)).setText(this.contentsManager.getLaunchOnBootLabel());
                this.contentsManager.setInsertedLogo("d");
                ((TextView) findViewById(R.id.textLogo)).setText(this.contentsManager.getInsertedLogoLabel());
                ((ImageView) findViewById(R.id.logoPreviewImage)).setImageBitmap(null);
                this.logoBitmap = null;
                findViewById(R.id.logoPreviewImage).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decodes a saved file with the smallest power-of-two sample size whose reduced pixel count
     * fits maxPixelCount. Any exception returns null.
     */
    public final Bitmap loadScaledBitmap(int maxPixelCount, String savedFileName) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = getApplicationContext().openFileInput(savedFileName);
            FileDescriptor fd = fis.getFD();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            int inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            // The first pass reads only the dimensions. If they cannot be read, both are -1, their
            // product is 1, and the sample stays 1.
            BitmapFactory.decodeFileDescriptor(fd, null, opts);
            int height = opts.outHeight;
            int width = opts.outWidth;
            // Each doubling halves both sides. Example: 4000x3000 (12M) with a 2M limit goes to
            // 2000x1500 (3M), then 1000x750 (750k), so inSampleSize is 4.
            while (true) {
                if (height * width <= maxPixelCount) {
                    break;
                }
                inSampleSize *= 2;
                height /= 2;
                width /= 2;
            }
            opts.inSampleSize = inSampleSize;
            Log.i("TvMainActivity", "inSampleSize:" + opts.inSampleSize);
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);

            fis.close();
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Confirms the picked logo image: closes the picker, shows progress and asks ContentsManager
     * to insert it. Success and failure are handled by TvMainCallback.
     */
    public void selectFile(View view) {
        this.folderPickerOpen = false;
        findViewById(R.id.button_select_folder).setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
        findViewById(R.id.signout_loading_indicator).setVisibility(View.VISIBLE);
        this.progressAnimation.start();
        this.logoSelectMode = false;
        View inlineContentView = findViewById(R.id.inlineContentView);
        ((ViewGroup) inlineContentView.getParent()).removeView(inlineContentView);
        this.contentsManager.insertLogo(this.logoFileId, this.logoFileName)
                .addOnSuccessListener(new TvMainCallback(this, 3)).addOnFailureListener(new TvMainCallback(this, 4));
    }

    /**
     * The folder at the top of the stack becomes the content folder, is saved and synced at once.
     * The entry button shows a reflecting label and is disabled, and entryButtonRunnable is posted
     * for 1 s later.
     */
    public void selectFolder(View view) {
        this.folderPickerOpen = false;
        findViewById(R.id.button_select_folder).setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
        String folderId = ((DriveItem) this.folderStack.get(this.folderStack.size() - 1)).id;
        String folderName = ((DriveItem) this.folderStack.get(this.folderStack.size() - 1)).title;
        this.contentsManager.setFolder(folderId, folderName);
        this.contentsManager.syncNow();
        Button button = (Button) findViewById(2131362536);
        button.setText(getString(R.string.button_reflecting));
        button.setEnabled(false);
        this.entryButtonHandler.postDelayed(this.entryButtonRunnable, 1000L);

        ((TextView) findViewById(R.id.Status)).setText(folderName);
        ((ImageView) findViewById(R.id.googledrive_icon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_google_drive, null));
        View inlineContentView = findViewById(R.id.inlineContentView);
        ((ViewGroup) inlineContentView.getParent()).removeView(inlineContentView);
    }

    /**
     * API 30+ hides the status and navigation bars with the insets controller, and they reappear
     * briefly on a swipe. Older versions use the immersive-sticky fullscreen flags.
     */
    public final void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        Log.i("TvMainActivity", "app background");
    }

    /**
     * Reads signedInAccount for its logs before using the account argument, so that field must be
     * set first. It then builds a read-only Drive client for the account, gives it to
     * ContentsManager and starts the first sync.
     */
    public final void initDrive(GoogleSignInAccount account) {
        Log.d("TvMainActivity", "firebase id:" + this.signedInAccount.getId());
        Log.d("TvMainActivity", "firebase id token present:" + (this.signedInAccount.getIdToken() != null));
        this.contentsManager.setAccountEmail(account.getEmail());
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
        credential.setSelectedAccount(account.getAccount());
        try {
            Drive drive = new Drive.Builder(this.httpTransport, this.jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name)).build();
            ContentsManager manager = this.contentsManager;
            manager.driveService = drive;
            manager.syncInit();
            this.driveReady = true;
            // During auto start playback is already on screen, so settings are shown only for a
            // manual launch.
            if (!this.autoStart) {
                showSettings();
            }
        } catch (Exception e) {
            Log.e("TvMainActivity", "2 Unable to sign in.", e);
            findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
            findViewById(2131362542).setVisibility(View.VISIBLE);
            findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.button_sign_in).requestFocus();
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
    }

    /**
     * Reads the cached licence from preferences. If none is cached, it starts an asynchronous
     * lookup by device id, and the success handler gets the preferences to store the result.
     * licenseState stays "" until then.
     */
    public final void loadDeviceLicense() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("firebase_config", MODE_PRIVATE);
        this.licenseState = sharedPreferences.getString("device_license_state", "");
        if (this.licenseState.equals("")) {
            String id = DeviceIdProvider.getDeviceId();
            HashMap inputData = new HashMap<>();
            inputData.put("device_id", id);
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("confirmDeviceLicense")
                    .call(inputData)
                    .addOnSuccessListener(new TaskResultHandler(9, this, sharedPreferences))
                    .addOnFailureListener(new TvMainCallback(this, 11));
        } else {
            Log.d("TvMainActivity", "device license loaded");
        }
    }

    /**
     * Turns the Google ID token into a Firebase credential and signs in. The completion listener
     * is tied to this activity, so it is removed when the activity stops.
     */
    public final void signInWithCredential(GoogleSignInAccount account) {
        Log.i("TvMainActivity", "signInWithCredential");
        this.firebaseAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        this.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new TvMainCallback(this, 6));
    }
}
