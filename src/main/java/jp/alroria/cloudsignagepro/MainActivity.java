package jp.alroria.cloudsignagepro;

import callback.OverlayPermissionCallback;

import support.ProcessRestarter;

import app.callbacks.ActionClickListener;
import app.callbacks.ActivityClickListener;
import app.callbacks.CachedContent;
import app.callbacks.CallbackDispatcher;
import app.callbacks.ChoiceSelectListener;
import app.callbacks.ConsumeTouchListener;
import app.callbacks.ContentsManager;
import app.callbacks.DialogItemClickListener;
import app.callbacks.DialogShowListener;
import app.callbacks.DialogShowListener2;
import app.callbacks.DriveItem;
import app.callbacks.DriveItemAdapter;
import app.callbacks.FadeInListener;
import app.callbacks.FaqAdapter;
import app.callbacks.FaqItem;
import app.callbacks.FileListTask;
import app.callbacks.FinishOnDismissListener;
import app.callbacks.LicenseClickListener;
import app.callbacks.ListItemProvider;
import app.callbacks.MainActivityCallback;
import app.callbacks.MainActivityTask;
import app.callbacks.NoOpClickListener;
import app.callbacks.NumberSettingListener;
import app.callbacks.ScreenTouchListener;
import app.callbacks.SettingChoiceListener;
import app.callbacks.StringArrayAccessor;
import app.callbacks.TaskResultHandler;
import app.callbacks.TaskResultRunnable;
import app.callbacks.TokenRefreshHandler;
import app.callbacks.WebAppViewClient;

import helpers.ViewHelper;

import util.DeviceIdProvider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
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
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;

import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.io.FileInputStream;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;
import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends AppCompatActivity implements DefaultLifecycleObserver {
    public NetHttpTransport httpTransport;
    public Handler signInRetryHandler;
    public GsonFactory jsonFactory;
    /**
     * Deadline for trial playback, set by startSignage to three hours after start, rounded down to
     * a whole second; checkSignageChange stops playback once the current time is past it.
     */
    public Calendar trialEndTime;
    /**
     * Read from the "firebase_config" preferences in onCreate. When true, sign-in goes through the
     * AppAuth browser flow instead of the Google sign-in client, and sign-out and revoke both
     * clear local state only.
     */
    public boolean webAppAuthMode;
    /**
     * Starts as the saved ContentsManager setting, is forced false when no folder is chosen or
     * settings were unlocked by passcode, and forced true after a crash restart. initDrive skips
     * showing settings while it is true.
     */
    public boolean autoStart;
    /**
     * Time at which checkSignageChange calls restartApp. It is only set when the display timer is
     * on: the timer end while inside the on-hours window, the timer start while off hours.
     */
    public Calendar restartAt;
    public boolean smoothPlayback;
    /**
     * Guards both sign-in flows so a second tap or call cannot launch another sign-in activity
     * while one is pending.
     */
    public boolean signInInProgress;
    public ArrayList faqItems;
    public FaqItem troubleshootingInfo;
    public ListView faqListView;
    public FaqAdapter faqAdapter;
    public ListView folderPickerList;
    public DriveItemAdapter folderAdapter;
    /**
     * Path of DriveItems from the root entry down to the folder now listed in the picker. The last
     * entry is always the folder being shown; listParentFolder pops it and selectFolder saves it.
     */
    public ArrayList folderStack;
    public AnimationDrawable loadingAnimation;
    public String logoFileId;
    public String logoFileName;
    public AnimationDrawable progressAnimation;
    public Bitmap customLogoBitmap;
    /**
     * Carries the repeating checkSignageChange tick; onDestroy removes the pending post.
     */
    public Handler signageHandler;
    public FrameLayout logoLayout;
    public String deviceLicense;
    public ImageView logoImageView;
    public WorkManager workManager;
    /**
     * Two players are created per startSignage call and shared by prepareNext: the one without
     * media takes the next video item.
     */
    public VLCTextureView videoViewA;
    public PeriodicWorkRequest watchdogRequest;
    public VLCTextureView videoViewB;
    /**
     * Set to -1 in onCreate, which is MATCH_PARENT for the LayoutParams built in prepareNext.
     */
    public int matchParentSize;
    /**
     * Full display size in pixels, read in onCreate. Quarter-turn rotations swap these two so
     * rotated views still cover the screen.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * The view currently shown; the trial-expiry branch removes it from the content container and
     * the fade-out branch animates it.
     */
    public View currentView;
    public ActivityResultLauncher<Intent> signInLauncher;
    public WebView currentWebView;
    public ContentsManager contentsManager;
    public FrameLayout nextLayout;
    public GoogleSignInClient signInClient;
    public WebView nextWebView;
    public GoogleSignInAccount signedInAccount;
    public FirebaseAuth firebaseAuth;
    public Handler entryButtonHandler;
    public Handler menuHideHandler;
    public Handler secondTapHandler;
    public ActivityResultLauncher<Intent> authLauncher;
    public AuthState authState;
    public Handler passcodeHandler;
    public AuthorizationServiceConfiguration authConfig;
    public Handler autoStartHandler;
    public AuthorizationService authService;
    public boolean driveInitStarted = false;
    public boolean webMaintenance = false;
    public boolean driveReady = false;
    public boolean folderBusy = false;
    public boolean folderListFailed = false;
    public boolean folderPickerVisible = false;
    public boolean logoSelectMode = false;
    /**
     * The task that runs the playback tick. It is posted on signageHandler every 50 or 200 ms by
     * checkSignageChange itself.
     */
    public final MainActivityTask checkSignageRunnable = new MainActivityTask(this, 0);
    public CachedContent currentContent = null;
    public Bitmap currentBitmap = null;
    public VLCTextureView currentVideoView = null;
    /**
     * Full schedule id of the prepared item, suffix included. While it is non-null
     * checkSignageChange prepares nothing new; releaseNextContent sets it back to null.
     */
    public String nextContentId = null;
    /**
     * Entry from ContentsManager.activeFiles for the item being prepared, looked up with the
     * suffix removed.
     */
    public CachedContent nextContent = null;
    public Bitmap nextBitmap = null;
    public VLCTextureView nextVideoView = null;
    public final MainActivityTask entryButtonRunnable = new MainActivityTask(this, 1);
    public final MainActivityTask menuHideRunnable = new MainActivityTask(this, 2);
    public final MainActivityTask secondTapRunnable = new MainActivityTask(this, 3);
    public final MainActivityTask passcodeRunnable = new MainActivityTask(this, 4);
    public final MainActivityTask autoStartRunnable = new MainActivityTask(this, 5);
    public final MainActivityTask signInRetryRunnable = new MainActivityTask(this, 6);
    /**
     * Set for the two-tap menu handling with secondTapRunnable on secondTapHandler; onDestroy
     * clears the pending post.
     */
    public boolean awaitingSecondTap = false;
    /**
     * Set by startSignage when the display timer says the screen should be off. Playback, the logo
     * and the trial deadline are then all skipped, and only pending schedules are applied.
     */
    public boolean offHours = false;
    /**
     * Defaults to 86400 seconds (24 hours). startSignage replaces it with the restartInterval
     * setting in hours times 3600, so a setting of 12 gives 43200.
     */
    public Integer restartIntervalSeconds = 86400;
    /**
     * Stays -1 until the first setLayout call. onResume compares it with the settings layout id to
     * decide whether to re-check the licence.
     */
    public int currentLayoutId = -1;
    /**
     * Schedule position from ContentsManager, refreshed each tick while content is scheduled.
     * onTrimMemory restarts the process only when it is above 60, so a fresh session under memory
     * pressure only sets a flag.
     */
    public int playbackSeconds = -1;
    public boolean lowMemoryFlag = false;
    public boolean criticalMemoryFlag = false;
    /**
     * Registered in a field initializer, during construction and before onCreate. The activity
     * result API allows registration at that point, because it must happen before the activity is
     * started.
     */
    public final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new OverlayPermissionCallback(this, 19));

    /**
     * Deletes depth-first: each subdirectory is emptied and removed before its parent, then the
     * given file or directory itself goes, so a call on the cache directory also removes the
     * directory. Failures are only logged and the walk goes on. A null listing (not a directory,
     * or an I/O error) skips straight to deleting the file.
     */
    public static void deleteTempFiles(File file) {
        Log.i("MainActivity", "deleteTempFiles");
        Log.i("MainActivity", file.getName());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else if (child.delete()) {
                        Log.d("MainActivity", "file deleted: " + child.getAbsolutePath());
                    } else {
                        Log.d("MainActivity", "file delete failed: " + child.getAbsolutePath());
                    }
                }
            }
        }
        if (file.delete()) {
            Log.d("MainActivity", "dir deleted: " + file.getAbsolutePath());
        } else {
            Log.d("MainActivity", "dir delete failed: " + file.getAbsolutePath());
        }
    }

    /**
     * Starts an asynchronous listing of one Drive folder for the picker; it does nothing until
     * contentsManager exists. The loading view is shown and the list and error views hidden before
     * the work starts.
     */
    public final void listFiles(String folderId) {
        if (this.contentsManager != null) {
            Log.i("MainActivity", "List files.");
            try {
                findViewById(2131362081).setVisibility(0);
                findViewById(2131362221).setVisibility(4);
                findViewById(2131362082).setVisibility(4);
                // In logo-select mode the chosen-logo controls are hidden and the select button is
                // shown but disabled, until an image is tapped.
                if (logoSelectMode) {
                    findViewById(2131362059).setVisibility(8);
                    findViewById(2131362058).setVisibility(8);
                    findViewById(2131362413).setVisibility(8);
                    findViewById(2131361912).setVisibility(0);
                    findViewById(2131361912).setEnabled(false);
                }
                // This empty list is handed to the success handler, which receives the task result
                // on the main thread, because Play services tasks run listeners there when no
                // executor is given.
                ArrayList list = new ArrayList<>();
                ContentsManager manager = this.contentsManager;
                TaskCompletionSource source = new TaskCompletionSource<>();
                // A new single-thread pool is created for each call and ends after its listing.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                // FileListTask runs on the pool thread and completes the TaskCompletionSource. Its
                // failures reach MainActivityCallback through the failure listener, not the catch
                // blocks below, which only cover setting up the call.
                executor.execute(new FileListTask(manager, folderId, source, 0));
                executor.shutdown();
                source.getTask().addOnSuccessListener(new TaskResultHandler(5, this, list))
                        .addOnFailureListener(new MainActivityCallback(this, 14));
            } catch (Exception e) {
                Log.e("MainActivity", "list Exception", e);
                triggerRebirthByCrash();
            } catch (OutOfMemoryError e) {
                Log.e("MainActivity", "list OutOfMemoryError", e);
                triggerRebirthByCrash();
            }
        }
    }

    /**
     * Goes up one level in the picker. It is ignored at the root and while a listing is in flight.
     * folderBusy also blocks clickFolderPickerItem and onClickRetryList until the listing is
     * handled.
     */
    public final void listParentFolder() {
        if (folderStack.size() > 1 && !folderBusy) {
            folderBusy = true;
            folderListFailed = false;
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(4);
            loadingAnimation.start();
            ArrayList list = folderStack;
            // The current folder is dropped and the new last entry is listed; for example [root,
            // A, B] becomes [root, A] and A is listed again.
            list.remove(list.size() - 1);
            listFiles(((DriveItem) ViewHelper.fromEnd(1, folderStack)).id);
        }
    }

    /**
     * Builds the next item in an invisible layer behind the current content so it can later be
     * faded in. The content type chooses the branch: images become an ImageView, text/x-url files
     * become an RTSP video or a WebView, and video files are bound to a VLC player. Any other type
     * leaves nextContent and nextContentId set but no layer, and checkSignageChange then never
     * switches to it.
     */
    public final void prepareNext(String contentId) {
        Log.i("MainActivity", "PREPARE NEXT");
        ContentsManager manager = this.contentsManager;
        // A fixed suffix on the schedule id is removed to get the activeFiles key, while the
        // unchanged id is kept in nextContentId so it still matches the schedule pair. A key
        // missing from activeFiles leaves nextContent null, and the mimeType read below throws
        // into the caller's catch.
        String key = contentId.endsWith("#8EE922B87B524B08A2BC9A370F2625B4")
                ? contentId.replace("#8EE922B87B524B08A2BC9A370F2625B4", "") : contentId;
        this.nextContent = (CachedContent) manager.activeFiles.get(key);
        this.nextContentId = contentId;
        // All next-item references are reset first, so only the branch that runs sets its own
        // view.
        nextBitmap = null;
        this.nextVideoView = null;
        nextLayout = null;
        this.nextWebView = null;
        hideSystemBars();
        if (this.nextContent.mimeType.startsWith("image/")) {
            FrameLayout layout = new FrameLayout(getApplicationContext());
            layout.setBackgroundResource(2131099711);
            layout.setAlpha(0.0F);
            // Each layer starts fully transparent and fills its parent; the fade-in at switch time
            // animates this alpha.
            layout.setLayoutParams(new FrameLayout.LayoutParams(matchParentSize, matchParentSize));
            ImageView view = new ImageView(getApplicationContext());
            String fileName = this.nextContent.fileName;
            // Decodes at a power-of-two reduction within the pixel limit. A failed decode returns
            // null and leaves the image view empty, but the layer is still added.
            view.setImageBitmap(nextBitmap = loadScaledBitmap(this.contentsManager.getMaxImagePixels(), fileName));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParentSize, matchParentSize);
            // Gravity 17 centres the view in its layer.
            params.gravity = 17;
            view.setLayoutParams(params);
            // Per-item rotation, falling back to the default rotation when the item has none.
            int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
            view.setRotation(rotation);
            // For quarter turns the view's width and height are swapped before rotation, so on a
            // 1920x1080 screen the view is laid out 1080 wide and 1920 high and covers the screen
            // once turned.
            if (rotation == 90 || rotation == 270) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = screenHeight;
                layoutParams.height = this.screenWidth;
                view.setLayoutParams(layoutParams);
            }
            // Scale mode "c" crops to fill the screen; any other value fits the whole image inside
            // it.
            if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            layout.addView(view);
            ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
            nextLayout = layout;
            findViewById(2131362534).bringToFront();
        } else if (this.nextContent.mimeType.startsWith("text/x-url")) {
            FrameLayout layout = new FrameLayout(getApplicationContext());
            layout.setBackgroundResource(2131099711);
            layout.setAlpha(0.0F);
            layout.setLayoutParams(new FrameLayout.LayoutParams(matchParentSize, matchParentSize));
            String url = DeviceIdProvider.readUrlFile(getApplicationContext(), this.nextContent.fileName);
            if (url.toLowerCase().startsWith("rtsp://")) {
                CachedContent content = this.nextContent;
                // Marking the item as video makes the rest of the app treat the stream like a
                // video file.
                content.isVideo = true;
                int rotation = content.rotationOr(this.contentsManager.defaultRotation);
                // Two players alternate: whichever one holds no media takes the next item. This
                // keeps the outgoing content running while the new one loads.
                if (!videoViewA.hasMedia()) {
                    this.nextVideoView = videoViewA;
                } else {
                    this.nextVideoView = videoViewB;
                }
                try {
                    Uri uri = Uri.parse(url);
                    this.nextVideoView.setMedia(uri);
                    VLCTextureView videoView = this.nextVideoView;
                    MediaPlayer player = videoView.mediaPlayer;
                    // Playback only starts when the player and its surface both exist, muted
                    // before and after play. Otherwise only the media is set.
                    if (player != null && videoView.surface != null) {
                        player.setVolume(0);
                        videoView.mediaPlayer.play();
                        videoView.mediaPlayer.setVolume(0);
                    }
                } catch (Exception e) {
                    Log.i("MainActivity", "prepare rtsp video failed");
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParentSize, matchParentSize);
                params.gravity = 17;
                this.nextVideoView.setLayoutParams(params);
                if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                    // Mode 1 is used for crop and mode 0 for fit, the same choice the image branch
                    // makes with scale types.
                    this.nextVideoView.setAspectRatioMode(1);
                } else {
                    this.nextVideoView.setAspectRatioMode(0);
                }
                ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
                nextLayout = layout;
                this.nextVideoView.setRotation(rotation);
                layout.addView(this.nextVideoView);
                this.nextVideoView.setAlpha(0.0F);
                if (rotation == 90 || rotation == 270) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextVideoView.getLayoutParams();
                    layoutParams.width = screenHeight;
                    layoutParams.height = this.screenWidth;
                    this.nextVideoView.setLayoutParams(layoutParams);
                }
                findViewById(2131362534).bringToFront();
            } else {
                (this.nextWebView = new WebView(getApplicationContext())).setClickable(false);
                this.nextWebView.setLongClickable(false);
                this.nextWebView.getSettings().setJavaScriptEnabled(true);
                this.nextWebView.getSettings().setAllowFileAccess(true);
                this.nextWebView.setOnTouchListener(new ConsumeTouchListener(0));
                this.nextWebView.setWebViewClient(new WebAppViewClient(this, 0));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParentSize, matchParentSize);
                params.gravity = 17;
                this.nextWebView.setLayoutParams(params);
                int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
                this.nextWebView.setRotation(rotation);
                int width;
                int height;
                // The box before fitting is the screen, or the screen with sides swapped for
                // quarter turns.
                if (rotation != 90 && rotation != 270) {
                    width = this.screenWidth;
                    height = screenHeight;
                } else {
                    width = screenHeight;
                    height = this.screenWidth;
                }
                // ページの縦横比に合わせて WebView のサイズを決める
                CachedContent content = this.nextContent;
                int defaultWidth = this.contentsManager.defaultWebPageWidth;
                int webWidth = content.pageWidth;
                // A page width or height of 0 or less falls back to the manager's default page
                // size.
                int pageWidth = webWidth > 0 ? webWidth : defaultWidth;
                int defaultHeight = this.contentsManager.defaultWebPageHeight;
                int webHeight = this.nextContent.pageHeight;
                float pageWidthF = pageWidth;
                // Worked example: on a 1920x1080 screen with a 1000x1000 page (ratio 1), crop
                // makes the box 1920x1920, overflowing vertically, while fit makes it 1080x1080
                // with bars at the sides.
                float ratio = pageWidthF / (webHeight > 0 ? webHeight : defaultHeight);
                float widthF;
                float heightF;
                if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                    widthF = width;
                    heightF = height;
                    if (widthF / heightF >= ratio) {
                        height = (int) (widthF / ratio);
                    } else {
                        width = (int) (heightF * ratio);
                    }
                } else {
                    widthF = width;
                    heightF = height;
                    if (!(widthF / heightF >= ratio)) {
                        height = (int) (widthF / ratio);
                    } else {
                        width = (int) (heightF * ratio);
                    }
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextWebView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                this.nextWebView.setLayoutParams(layoutParams);
                // The initial scale is a percentage that maps the page width onto the box width,
                // rounded up: a 1920-wide box over a 1000-wide page gives 192, a 1080-wide box
                // gives 108.
                int initialScale = (int) Math.ceil(layoutParams.width * 100.0F / pageWidthF);
                this.nextWebView.setInitialScale(initialScale);
                layout.addView(this.nextWebView);
                ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
                // When renewExpiry returns true the live URL is loaded with the default cache
                // mode; otherwise the saved archive is loaded from disk with cache mode 3.
                if (this.nextContent.renewExpiry(this.contentsManager.defaultWebPageReloadMinutes)) {
                    Log.i("MainActivity", "webLoad:".concat(url));
                    this.nextWebView.getSettings().setCacheMode(-1);
                    // Image URLs are wrapped in a small HTML page so the picture is centred at
                    // full height. The URL is HTML-encoded first, so quotes in it cannot end the
                    // src attribute.
                    if (ContentsManager.getMimeType(url).startsWith("image/")) {
                        Log.i("MainActivity", "webLoad_type: image");
                        String html = "<html style=\"height: 100%;\"><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=0.1\"><title></title></head><body style=\"margin: 0px; height: 100%\"><img style=\"-webkit-user-select: none;max-width: 100%;margin: auto;\" src=\""
                                + TextUtils.htmlEncode(url) + "\"></body></html>";
                        this.nextWebView.loadData(html, "text/html", "utf-8");
                    } else {
                        this.nextWebView.loadUrl(url);
                    }
                } else {
                    Log.i("MainActivity", "webLoad_archive:" + this.nextContent.savedPath);
                    // Cache mode 3 marks this view as an archive load; checkSignageChange reads
                    // the cache mode to decide whether the shown page should be saved as an
                    // archive.
                    this.nextWebView.getSettings().setCacheMode(3);
                    this.nextWebView.loadUrl("file://" + this.nextContent.savedPath);
                }
                nextLayout = layout;
                findViewById(2131362534).bringToFront();
            }
        } else if (this.nextContent.mimeType.startsWith("video/")) {
            FrameLayout layout = new FrameLayout(getApplicationContext());
            layout.setBackgroundResource(2131099711);
            layout.setAlpha(0.0F);
            layout.setLayoutParams(new FrameLayout.LayoutParams(matchParentSize, matchParentSize));
            int rotation = this.nextContent.rotationOr(this.contentsManager.defaultRotation);
            if (!videoViewA.hasMedia()) {
                this.nextVideoView = videoViewA;
            } else {
                this.nextVideoView = videoViewB;
            }
            try {
                String separator = File.separator;
                // Video files live in the app's files directory under the item's file name. A
                // missing file is only logged, and its URI is still handed to the player.
                File file = new File(getApplicationContext().getFilesDir().getCanonicalPath()
                        + separator + this.nextContent.fileName);
                Log.i("MainActivity", getApplicationContext().getFilesDir().getCanonicalPath() + separator + this.nextContent.fileName);
                if (file.exists()) {
                    Log.i("MainActivity", "EXISTS");
                } else {
                    Log.i("MainActivity", "NOT EXISTS");
                }
                Uri uri = Uri.fromFile(file);
                // With smooth playback on, the player is started and paused at once at volume 0
                // while hidden; without it only the media is set.
                if (smoothPlayback) {
                    this.nextVideoView.setMedia(uri);
                    VLCTextureView videoView = this.nextVideoView;
                    MediaPlayer player = videoView.mediaPlayer;
                    if (player != null && videoView.surface != null) {
                        player.setVolume(0);
                        videoView.mediaPlayer.play();
                        videoView.mediaPlayer.pause();
                        videoView.mediaPlayer.setVolume(0);
                    }
                } else {
                    this.nextVideoView.setMedia(uri);
                }
            } catch (Exception e) {
                Log.i("MainActivity", "prepare video failed");
            }
            // The layout steps match the RTSP branch: centred, crop or fit mode, quarter-turn size
            // swap, and the layer inserted behind the current content.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParentSize, matchParentSize);
            params.gravity = 17;
            this.nextVideoView.setLayoutParams(params);
            if (this.nextContent.scaleModeOr(this.contentsManager.defaultScale).equals("c")) {
                this.nextVideoView.setAspectRatioMode(1);
            } else {
                this.nextVideoView.setAspectRatioMode(0);
            }
            ((ViewGroup) findViewById(2131362535)).addView(layout, 0);
            nextLayout = layout;
            this.nextVideoView.setRotation(rotation);
            layout.addView(this.nextVideoView);
            this.nextVideoView.setAlpha(0.0F);
            if (rotation == 90 || rotation == 270) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.nextVideoView.getLayoutParams();
                layoutParams.width = screenHeight;
                layoutParams.height = this.screenWidth;
                this.nextVideoView.setLayoutParams(layoutParams);
            }
            findViewById(2131362534).bringToFront();
        }
    }

    /**
     * A saved AppAuth state skips the browser and goes straight to token refresh and Drive setup.
     * Without one, a browser authorization is launched at most once while signInInProgress is set;
     * its result comes back through authLauncher, registered in onCreate.
     */
    public final void requestSignInAppAuth() {
        try {
            if (contentsManager.appAuthState != null) {
                Log.i("MainActivity", "requestSignInAppAuth tryInitDrive");
                tryInitDrive();
            } else {
                Log.i("MainActivity", "requestSignInAppAuth open Web");
                if (!signInInProgress) {
                    signInInProgress = true;
                    // The request asks for an authorization code with OpenID profile and email
                    // scopes plus read-only Drive access, and the redirect goes to the app's own
                    // package scheme.
                    AuthorizationRequest request = new AuthorizationRequest.Builder(authConfig,
                            "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com", ResponseTypeValues.CODE,
                            Uri.parse("jp.alroria.cloudsignagepro:/oauth2callback"))
                            .setScope("openid profile email https://www.googleapis.com/auth/drive.readonly").build();
                    // The service from onCreate is reused: a second one would hold its own
                    // browser binding that onDestroy never disposes.
                    authLauncher.launch(authService.getAuthorizationRequestIntent(request));
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * The Google sign-in client is rebuilt on each call with an ID token request, email and
     * read-only Drive scope. With no remembered account the sign-in activity is launched, and its
     * result reaches MainActivityCallback through signInLauncher. With an account already present,
     * the flag is cleared at once because no activity result will arrive, and Firebase sign-in and
     * Drive setup run directly.
     */
    public final void requestSignIn() {
        if (!signInInProgress) {
            signInInProgress = true;
            Log.i("MainActivity", "Requesting sign-in");
            GoogleSignInClient client = signInClient = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.readonly")).build());
            GoogleSignInAccount account = this.signedInAccount;
            if (account == null) {
                signInLauncher.launch(client.getSignInIntent());
            } else {
                signInInProgress = false;
                signInWithCredential(account);
                initDrive(this.signedInAccount);
            }
        }
    }

    /**
     * Called for the whole process, because onCreate registers the activity with
     * ProcessLifecycleOwner; it only logs. The other process callbacks do nothing, except onStop.
     */
    @Override
    public final void onStart(LifecycleOwner owner) {
        Log.i("MainActivity", "app foreground");
    }

    /**
     * Undoes prepareNext so the next tick can prepare again. The bitmap is recycled if still live,
     * the player view is taken out of its layer and stopped, and the layer is removed from the
     * container; a web view leaves together with its layer.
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
                // The player view must leave the layer before the layer is removed, because the
                // same two player views are re-added to new layers later.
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
        nextContent = null;
        nextContentId = null;
    }

    /**
     * Relaunches through ProcessRestarter with CrashedRestart set, so onCreate auto-starts
     * signage; it is used for the timer boundary and the restart interval.
     */
    public final void restartApp() {
        Log.i("MainActivity", "restartApp");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(268468224);
        intent.putExtra("CrashedRestart", true);
        ProcessRestarter.restart(this, intent);
    }

    /**
     * The layout id is recorded so onResume can tell whether the settings screen is showing.
     */
    public final void setLayout(int layoutId) {
        setContentView(layoutId);
        currentLayoutId = layoutId;
    }

    /**
     * Fills the settings screen from ContentsManager, then runs the in-app review check, and then
     * loads the FAQ list in the background. It expects contentsManager to be set and the settings
     * layout to contain every view it looks up.
     */
    public final void showSettings() {
        setLayout(2131558533);
        ((TextView) findViewById(2131362421)).setText(this.contentsManager.folderName);
        // With no folder chosen, a different icon and a placeholder label are shown and the start
        // button is disabled.
        if (this.contentsManager.folderId.equals("")) {
            ImageView driveIcon = (ImageView) findViewById(2131362077);
            Resources resources = getResources();
            driveIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, 2131231080, null));
            ((TextView) findViewById(2131362421)).setText(getString(2131886449));
            findViewById(2131362536).setEnabled(false);
        }
        ((TextView) findViewById(2131362509)).setText(String.valueOf(this.contentsManager.defaultDisplaySeconds.intValue()));
        ((TextView) findViewById(2131362510)).setText(String.valueOf(this.contentsManager.defaultFadeInSeconds.intValue()));
        ((TextView) findViewById(2131362511)).setText(String.valueOf(this.contentsManager.defaultFadeOutSeconds.intValue()));
        ((TextView) findViewById(2131362517)).setText(String.valueOf(this.contentsManager.defaultRotation.intValue()));
        TextView scaleView = (TextView) findViewById(2131362518);
        ContentsManager manager = this.contentsManager;
        boolean fit = manager.defaultScale.equals("f");
        Context context = manager.context;
        // Scale "f" shows the fit label; any other value shows the crop label.
        scaleView.setText(fit ? context.getString(2131886465) : context.getString(2131886464));
        ((TextView) findViewById(2131361840)).setText(this.contentsManager.accountEmail);
        Integer startHour = this.contentsManager.timerStartHour;
        // A negative start hour means the timer is off. Otherwise times are zero-padded, so 9:05
        // to 18:00 shows as "09:05 - 18:00".
        if (startHour.intValue() < 0) {
            ((TextView) findViewById(2131362520)).setText(getString(2131886471));
        } else {
            ContentsManager timerManager = this.contentsManager;
            Integer startMinute = timerManager.timerStartMinute;
            Integer endHour = timerManager.timerEndHour;
            Integer endMinute = timerManager.timerEndMinute;
            String start = String.format("%02d:%02d", startHour, startMinute);
            String end = String.format("%02d:%02d", endHour, endMinute);
            ((TextView) findViewById(2131362520)).setText(start + " - " + end);
        }
        ((TextView) findViewById(2131362514)).setText(String.valueOf(this.contentsManager.maxImagePixel.intValue()));
        ((TextView) findViewById(2131362508)).setText(this.contentsManager.getAutoStartLabel());
        ((TextView) findViewById(2131362512)).setText(this.contentsManager.getLaunchOnBootLabel());
        ((TextView) findViewById(2131362513)).setText(this.contentsManager.getInsertedLogoLabel());
        if (this.contentsManager.insertedLogo.equals("c")) {
            ContentsManager logoManager = this.contentsManager;
            String fileName = logoManager.logoFile.fileName;
            // The custom logo is decoded once here and kept in customLogoBitmap, which
            // startSignage reuses instead of decoding again.
            customLogoBitmap = loadScaledBitmap(logoManager.getMaxImagePixels(), fileName);
            ((ImageView) findViewById(2131362120)).setImageBitmap(customLogoBitmap);
            findViewById(2131362120).setVisibility(0);
        }
        ((TextView) findViewById(2131362519)).setText(this.contentsManager.getSmoothVideoPlaybackLabel());
        ((TextView) findViewById(2131362515)).setText(this.contentsManager.getPseudoSyncLabel());
        ((TextView) findViewById(2131362521)).setText(String.valueOf(this.contentsManager.updateInterval.intValue()));
        ((TextView) findViewById(2131362522)).setText(String.valueOf(this.contentsManager.getUpdateIntervalRandomizationLabel()));
        ((TextView) findViewById(2131362516)).setText(String.valueOf(this.contentsManager.restartInterval.intValue()));
        ((TextView) findViewById(2131362523)).setText(getString(2131886503));
        ((TextView) findViewById(2131362524)).setText("V.2.7.4");
        ((TextView) findViewById(2131362459)).setText(Build.MODEL);
        // progressAnimation is later started by sign-out, revoke and logo selection, so it must be
        // taken from this layout first.
        progressAnimation = (AnimationDrawable) ((ImageView) findViewById(2131362460)).getDrawable();
        Log.i("MainActivity", "checkAndCallInAppReview");
        // A review is requested once for each band of days since the first recorded launch: 1, 7,
        // 30, 60 and 90 days or more. Only the highest band reached is checked, so at 45 days the
        // day-30 flag is tested and set, and an unused day-7 prompt is skipped. Day 0, a band
        // already used, or an unparseable date all lead to no review.
        SharedPreferences sharedPreferences = getSharedPreferences("in_app_review_config", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DeviceIdProvider.getLocale());
        String firstLaunchedAt = sharedPreferences.getString("first_launched_at", "");
        Log.i("Util", "firstLaunchedAtStr:" + firstLaunchedAt);
        Calendar launchedAt = Calendar.getInstance();
        reviewCheck: {
            noReview: {
                if (!firstLaunchedAt.equals("")) {
                    try {
                        Date date = format.parse(firstLaunchedAt);
                        Objects.requireNonNull(date);
                        launchedAt.setTime(date);
                        Calendar now = Calendar.getInstance();
                        long days = Duration.between(launchedAt.toInstant(),
                                now.toInstant()).toDays();
                        Log.i("Util", "diffDays:" + days);
                        if (days >= 90L) {
                            if (sharedPreferences.getBoolean("first_launched_at_day5", false)) {
                                break noReview;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("first_launched_at_day5", true);
                            editor.apply();
                        } else if (days >= 60L) {
                            if (sharedPreferences.getBoolean("first_launched_at_day4", false)) {
                                break noReview;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("first_launched_at_day4", true);
                            editor.apply();
                        } else if (days >= 30L) {
                            if (sharedPreferences.getBoolean("first_launched_at_day3", false)) {
                                break noReview;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("first_launched_at_day3", true);
                            editor.apply();
                        } else if (days >= 7L) {
                            if (sharedPreferences.getBoolean("first_launched_at_day2", false)) {
                                break noReview;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("first_launched_at_day2", true);
                            editor.apply();
                        } else {
                            if (days < 1L || sharedPreferences.getBoolean("first_launched_at_day1", false)) {
                                break noReview;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("first_launched_at_day1", true);
                            editor.apply();
                        }
                    } catch (ParseException e) {
                        break noReview;
                    }
                    Log.i("MainActivity", "isTimingForInAppReview yes");
                    ReviewManager reviewManager = ReviewManagerFactory.create(this);
                    reviewManager.requestReviewFlow().addOnCompleteListener(new TaskResultHandler(3, this, reviewManager));
                    // When a review flow is requested, applyLicenseState is not called here; it
                    // runs only on the no-review path.
                    break reviewCheck;
                }
                // On the first visit the current time is stored as the first launch, and no review
                // is asked for.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("first_launched_at", format.format(Long.valueOf(launchedAt.getTimeInMillis())));
                editor.apply();
            }
            Log.i("MainActivity", "isTimingForInAppReview no");
            applyLicenseState();
        }
        (faqAdapter = new FaqAdapter(this, new ArrayList())).add(troubleshootingInfo);
        (faqListView = (ListView) findViewById(2131362299)).setAdapter(faqAdapter);
        faqListView.setItemsCanFocus(true);
        TaskCompletionSource source = new TaskCompletionSource<>();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new TaskResultRunnable(0, source));
        executor.shutdown();
        source.getTask().addOnSuccessListener(new MainActivityCallback(this, 4)).addOnFailureListener(new CallbackDispatcher(2));
    }

    /**
     * Sets up the playback screen in order: start the playback clock, load the signage layout,
     * apply the display timer, set the trial deadline, choose the logo, rotate the layers, create
     * both players, attach touch handling, hide the system bars, then run the first tick.
     */
    public final void startSignage() {
        this.contentsManager.startPlaybackClock();
        setLayout(2131558534);
        Calendar now = Calendar.getInstance();
        // getTimerStart and getTimerEnd are taken relative to now. A start later than the end is
        // treated as being inside the on-hours window, so the restart falls at the end; otherwise
        // the screen is dimmed to zero brightness and the restart falls at the next start.
        if (this.contentsManager.timerStartHour.intValue() >= 0) {
            Calendar start = this.contentsManager.getTimerStart(now);
            Calendar end = this.contentsManager.getTimerEnd(now);
            Locale locale = DeviceIdProvider.getLocale();
            Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            Log.i("MainActivity", "Timer start: " + format.format(Long.valueOf(start.getTimeInMillis())));
            Log.i("MainActivity", "Timer end: " + format.format(Long.valueOf(end.getTimeInMillis())));
            if (start.after(end)) {
                restartAt = end;
                Log.i("MainActivity",
                        "Current time is on hour, restartAt: " + format.format(Long.valueOf(restartAt.getTimeInMillis())));
            } else {
                offHours = true;
                restartAt = start;
                Log.i("MainActivity",
                        "Current time is off hour, restartAt: " + format.format(Long.valueOf(restartAt.getTimeInMillis())));
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.screenBrightness = 0.0F;
                getWindow().setAttributes(attributes);
            }
        }
        getWindow().addFlags(128);
        // The restart interval setting is in hours; 24 gives 86400 seconds.
        restartIntervalSeconds = this.contentsManager.restartInterval.intValue() * 3600;
        // This relies on deviceLicense not being null here. onCreate sets it through
        // confirmDeviceLicense before any path can reach startSignage. A licence still being
        // looked up ("") gets the deadline too, so a lookup that ends in "trial" after the start
        // still stops playback.
        if ((deviceLicense.equals("trial") || deviceLicense.equals("")) && !offHours) {
            // Whole seconds are kept and three hours (10800 s) added, so a start at 12:00:00.750
            // gives a deadline of 15:00:00.000.
            long endMillis = (now.getTimeInMillis() / 1000L + 10800L) * 1000L;
            (trialEndTime = Calendar.getInstance()).setTimeInMillis(endMillis);
        }
        // Logo "n" means no logo and is hidden, as is any logo off hours. "c" shows the custom
        // bitmap and hides the default one; any other value keeps the default logo view.
        if (!this.contentsManager.insertedLogo.equals("n") && !offHours) {
            if (this.contentsManager.insertedLogo.equals("c")) {
                if (customLogoBitmap == null) {
                    ContentsManager manager = this.contentsManager;
                    String fileName = manager.logoFile.fileName;
                    customLogoBitmap = loadScaledBitmap(manager.getMaxImagePixels(), fileName);
                }
                ((ImageView) findViewById(2131362532)).setImageBitmap(customLogoBitmap);
                findViewById(2131362532).setVisibility(0);
                findViewById(2131362537).setVisibility(8);
            }
        } else {
            findViewById(2131362537).setVisibility(8);
        }
        int rotation = this.contentsManager.defaultRotation;
        // Rotation is applied to the background and touch layers as a whole, on top of any
        // per-item rotation in prepareNext.
        View background = (FrameLayout) findViewById(2131362538);
        float rotationF = rotation;
        background.setRotation(rotationF);
        View touchLayer = (FrameLayout) findViewById(2131362534);
        touchLayer.setRotation(rotationF);
        // The background and touch layers share one LayoutParams object with width and
        // height swapped for quarter turns. The logo layer later copies the background's params.
        if (rotation == 90 || rotation == 270) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) touchLayer.getLayoutParams();
            layoutParams.width = screenHeight;
            layoutParams.height = screenWidth;
            background.setLayoutParams(layoutParams);
            touchLayer.setLayoutParams(layoutParams);
        }
        // A separate logo layer is built with the background's rotation and size. The custom logo
        // uses the custom view's params with centre crop; the default drawable is drawn at 40%
        // opacity and fit inside.
        logoLayout = new FrameLayout(this);
        this.logoImageView = new ImageView(this);
        if (this.contentsManager.insertedLogo.equals("c")) {
            this.logoImageView.setImageBitmap(customLogoBitmap);
            this.logoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.logoImageView.setLayoutParams(findViewById(2131362532).getLayoutParams());
            logoLayout.addView(this.logoImageView);
        } else if (!this.contentsManager.insertedLogo.equals("n")) {
            ImageView logoView = this.logoImageView;
            Resources resources = getResources();
            logoView.setImageDrawable(ResourcesCompat.getDrawable(resources, 2131231019, null));
            this.logoImageView.setAlpha(0.4F);
            this.logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.logoImageView.setLayoutParams(findViewById(2131362537).getLayoutParams());
            this.logoImageView.setAdjustViewBounds(true);
            logoLayout.addView(this.logoImageView);
        }
        logoLayout.setRotation(rotationF);
        logoLayout.setLayoutParams(background.getLayoutParams());
        smoothPlayback = this.contentsManager.smoothVideoPlayback;
        // Fresh players are made on every start. prepareNext alternates between them, and
        // onDestroy releases them.
        videoViewA = new VLCTextureView(getApplicationContext());
        videoViewB = new VLCTextureView(getApplicationContext());
        touchLayer.setOnClickListener(new ActivityClickListener(0, this, touchLayer));
        // Touch handling for the passcode is only attached when a passcode is set. onDestroy and
        // onStop check passcodeHandler for null because of this.
        if (!this.contentsManager.lockPasscode.equals("")) {
            passcodeHandler = new Handler(Looper.getMainLooper());
            touchLayer.setOnTouchListener(new ScreenTouchListener(this));
        }
        hideSystemBars();
        // The first tick runs at once, and every later one is posted by checkSignageChange itself.
        checkSignageChange();
    }

    public final void triggerRebirthByCrash() {
        Log.i("MainActivity", "triggerRebirthByCrash");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(268468224);
        intent.putExtra("CrashedRestart", true);
        ProcessRestarter.restart(this, intent);
    }

    /**
     * Runs at most once per activity instance, because driveInitStarted stays set. It asks the
     * saved AppAuth state for fresh tokens, which TokenRefreshHandler receives.
     */
    public final void tryInitDrive() {
        if (!driveInitStarted) {
            driveInitStarted = true;
            Log.i("MainActivity", "tryInitDrive run");
            contentsManager.appAuthState.performActionWithFreshTokens(authService, new TokenRefreshHandler(this, 0));
        }
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {}

    @Override
    public final void onResume(LifecycleOwner owner) {}

    /**
     * Removes the inflated picker from its parent and leaves logo-select mode; the folder stack
     * stays as it was until the picker is opened again.
     */
    public void cancelSelectFolder(View view) {
        folderPickerVisible = false;
        View picker = findViewById(2131362085);
        ((ViewGroup) picker.getParent()).removeView(picker);
        logoSelectMode = false;
    }

    /**
     * The tapped row's list position is read from a TextView inside the row and used to index the
     * adapter's items. Folders and shortcuts are opened as folders. In logo mode an image file
     * becomes the chosen logo and the confirm controls appear; any other file is logged and
     * ignored, with folderBusy cleared again.
     */
    public void clickFolderPickerItem(View view) {
        if (!folderBusy) {
            folderBusy = true;
            folderListFailed = false;
            int position = Integer.parseInt(((TextView) view.findViewById(2131362389)).getText().toString());
            DriveItem item = (DriveItem) folderAdapter.items.get(position);
            boolean isFolder = item.mimeType.equals("application/vnd.google-apps.folder");
            String itemId = item.id;
            if (!isFolder) {
                String mimeType = item.mimeType;
                if (!mimeType.equals("application/vnd.google-apps.shortcut")) {
                    folderBusy = false;
                    if (logoSelectMode && mimeType.startsWith("image/")) {
                        logoFileId = itemId;
                        logoFileName = item.title;
                        Log.d("MainActivity", "logoCustomizationFileId: " + logoFileId);
                        Log.d("MainActivity", "logoCustomizationFileName: " + logoFileName);
                        ((TextView) findViewById(2131362058)).setText(logoFileName);
                        findViewById(2131362059).setVisibility(0);
                        ViewHelper.setVisibilities(this, 2131362058, 0, 2131362413, 0);
                        findViewById(2131361912).setVisibility(8);
                        return;
                    }
                    Log.e("error", itemId);
                    return;
                }
            }
            loadingAnimation.start();
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(4);
            // The item is pushed before listing so back navigation and selectFolder see it as the
            // current folder.
            folderStack.add(item);
            Log.i("MainActivity", itemId);
            listFiles(itemId);
        }
    }

    /**
     * Opens the URL held in the row's text view in an external viewer.
     */
    public void clickNews(View view) {
        String url = ((TextView) view.findViewById(2131362302)).getText().toString();
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    public void clickTroubleshooting(View view) {
        String url = troubleshootingInfo.url;
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    @Override
    public final void onPause(LifecycleOwner owner) {}

    /**
     * With the picker open: after a failed listing back closes it, inside a subfolder back goes up
     * a level, and at the root back closes it unless a listing is in flight. Otherwise the default
     * back handling runs.
     */
    @Override
    public final void onBackPressed() {
        if (folderPickerVisible) {
            if (folderListFailed) {
                cancelSelectFolder(null);
            } else if (folderStack.size() > 1) {
                listParentFolder();
            } else if (!folderBusy) {
                cancelSelectFolder(null);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels the pending five-second auto-start and hides its countdown view, then starts the
     * sign-in flow that fits the current mode instead.
     */
    public void onClickAutoStartCancel(View view) {
        autoStartHandler.removeCallbacks(autoStartRunnable);
        findViewById(2131361889).setVisibility(8);
        autoStart = false;
        if (webAppAuthMode) {
            requestSignInAppAuth();
        } else {
            requestSignIn();
        }
    }

    public void onClickListParentChildren(View view) {
        listParentFolder();
    }

    /**
     * The picker index is the position of the current label among the three labels, and the
     * formatter shows labels in place of indices. The OK button has no listener of its own;
     * DialogShowListener receives the picker, dialog and labels once the dialog is shown.
     */
    public void onClickOpenAutoStartDialog(View view) {
        String[] labels = {getString(2131886428), getString(2131886429), getString(2131886430)};
        ArrayList list = new ArrayList<>(Arrays.asList(labels));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(2);
        picker.setValue(list.indexOf(contentsManager.getAutoStartLabel()));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(11, labels));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(2131886474)).setView(picker)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(new DialogShowListener(0, picker, dialog, this, labels));
        dialog.show();
    }

    /**
     * Display time runs from 1 to 99 with wrap-around; NumberSettingListener applies the chosen
     * value when OK is pressed.
     */
    public void onClickOpenDisplayTimeDialog(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(1);
        picker.setMaxValue(99);
        picker.setValue(contentsManager.defaultDisplaySeconds);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        new AlertDialog.Builder(this).setTitle(getString(2131886476)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new NumberSettingListener(this, picker, 3)).show();
    }

    /**
     * Fade durations run from 0 to 10. The same range holds for fade-out, and both are used by
     * checkSignageChange as seconds times 1000 for animation length.
     */
    public void onClickOpenFadeInDurationDialog(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(10);
        picker.setValue(contentsManager.defaultFadeInSeconds);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        new AlertDialog.Builder(this).setTitle(getString(2131886478)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new NumberSettingListener(this, picker, 1)).show();
    }

    public void onClickOpenFadeOutDurationDialog(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(10);
        picker.setValue(contentsManager.defaultFadeOutSeconds);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        new AlertDialog.Builder(this).setTitle(getString(2131886479)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new NumberSettingListener(this, picker, 2)).show();
    }

    public void onClickOpenFolderPicker(View view) {
        (folderStack = new ArrayList<>()).add(new DriveItem("root", getString(2131886390), "", false, null, false));
        ViewGroup group = (ViewGroup) findViewById(2131362353);
        getLayoutInflater().inflate(2131558460, group);
        folderPickerList = (ListView) findViewById(2131362078);
        if (logoSelectMode) {
            ViewHelper.setVisibilities(this, 2131362416, 8, 2131362414, 0);
        }
        AnimationDrawable drawable = loadingAnimation = (AnimationDrawable) ((ImageView) findViewById(2131362080)).getDrawable();
        folderBusy = true;
        folderListFailed = false;
        folderPickerVisible = true;
        drawable.start();
        listFiles(((DriveItem) ViewHelper.fromEnd(1, folderStack)).id);
    }

    /**
     * Only the "enterprise" licence can change the logo; other licences get an explanation dialog
     * whose OK goes to LicenseClickListener. The values "d", "n" and "c" are the ones startSignage
     * tests, and the picker shows their labels by index.
     */
    public void onClickOpenInsertedLogoDialog(View view) {
        if (!deviceLicense.equals("enterprise")) {
            new AlertDialog.Builder(this).setTitle(getString(2131886401)).setMessage(getString(2131886267))
                    .setPositiveButton(getString(android.R.string.ok), new LicenseClickListener(this, view, 0))
                    .setNeutralButton(getString(android.R.string.cancel), null).show();
        } else {
            String[] values = {"d", "n", "c"};
            String[] labels = {getString(2131886460), getString(2131886461), getString(2131886458)};
            ArrayList list = new ArrayList<>(Arrays.asList(values));
            NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(0);
            picker.setMaxValue(2);
            picker.setValue(list.indexOf(contentsManager.insertedLogo));
            picker.setBackgroundColor(-1);
            picker.setDividerColor(-3355444);
            picker.setTextColor(-16777216);
            picker.setWrapSelectorWheel(false);
            picker.setFormatter(new StringArrayAccessor(4, labels));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(2131886482)).setView(picker)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnShowListener(new DialogShowListener2(picker, view, dialog, this, values, labels));
            dialog.show();
        }
    }

    /**
     * Launch on boot is limited to the "enterprise" licence in the same way, with a two-label
     * picker.
     */
    public void onClickOpenLaunchOnBootDialog(View view) {
        if (!deviceLicense.equals("enterprise")) {
            new AlertDialog.Builder(this).setTitle(getString(2131886401)).setMessage(getString(2131886267))
                    .setPositiveButton(getString(android.R.string.ok), new LicenseClickListener(this, view, 1))
                    .setNeutralButton(getString(android.R.string.cancel), null).show();
        } else {
            String[] labels = {getString(2131886450), getString(2131886451)};
            ArrayList list = new ArrayList<>(Arrays.asList(labels));
            NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(0);
            picker.setMaxValue(1);
            picker.setValue(list.indexOf(contentsManager.getLaunchOnBootLabel()));
            picker.setBackgroundColor(-1);
            picker.setDividerColor(-3355444);
            picker.setTextColor(-16777216);
            picker.setWrapSelectorWheel(false);
            picker.setFormatter(new StringArrayAccessor(7, labels));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(2131886481)).setView(picker)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnShowListener(new DialogShowListener(2, picker, dialog, this, labels));
            dialog.show();
        }
    }

    /**
     * The maximum image pixel setting runs from 1 to 20 with wrap-around.
     */
    public void onClickOpenMaxPixelDialog(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(1);
        picker.setMaxValue(20);
        picker.setValue(contentsManager.maxImagePixel);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        new AlertDialog.Builder(this).setTitle(getString(2131886483)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new NumberSettingListener(this, picker, 0)).show();
    }

    public void onClickOpenPseudoSyncDialog(View view) {
        String[] labels = {getString(2131886462), getString(2131886463)};
        ArrayList list = new ArrayList<>(Arrays.asList(labels));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(list.indexOf(contentsManager.getPseudoSyncLabel()));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(2, labels));
        new AlertDialog.Builder(this).setTitle(getString(2131886484)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, picker, labels, 2)).show();
    }

    /**
     * Values are restart intervals in hours. The stored value is looked up as a string, so a
     * setting of 12 opens at index 8; a value not in the list gives index -1.
     */
    public void onClickOpenRestartIntervalDialog(View view) {
        String[] values = {"1", "2", "3", "4", "5", "6", "8", "10", "12", "16", "20", "24", "36", "48", "72", "96"};
        ArrayList list = new ArrayList<>(Arrays.asList(values));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(15);
        picker.setValue(list.indexOf(String.valueOf(contentsManager.restartInterval.intValue())));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(8, values));
        new AlertDialog.Builder(this).setTitle(getString(2131886485)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, values, picker, 5)).show();
    }

    /**
     * indexOf on boxed Integers compares by value, so a default rotation of 270 selects index 3.
     */
    public void onClickOpenRotationDialog(View view) {
        Integer[] rotations = {0, 90, 180, 270};
        ArrayList list = new ArrayList<>(Arrays.asList(rotations));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(3);
        Integer rotation = contentsManager.defaultRotation;
        picker.setValue(list.indexOf(rotation));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        picker.setFormatter(new ListItemProvider(2, list));
        new AlertDialog.Builder(this).setTitle(getString(2131886486)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new ChoiceSelectListener(this, list, picker, 1)).show();
    }

    /**
     * Scale values "f" and "c" are the ones prepareNext and showSettings test; the picker shows
     * their labels.
     */
    public void onClickOpenScaleDialog(View view) {
        String[] values = {"f", "c"};
        String[] labels = {getString(2131886465), getString(2131886464)};
        ArrayList list = new ArrayList<>(Arrays.asList(values));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(list.indexOf(contentsManager.defaultScale));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        picker.setFormatter(new StringArrayAccessor(10, labels));
        new AlertDialog.Builder(this).setTitle(getString(2131886487)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new DialogItemClickListener(this, list, picker, labels, 1)).show();
    }

    /**
     * A one-entry picker whose only value, "s", is handed to DialogItemClickListener along with
     * the tapped view; cancel does nothing.
     */
    public void onClickOpenSignOutDialog(View view) {
        String[] values = {"s"};
        String[] labels = {getString(2131886512)};
        ArrayList list = new ArrayList<>(Arrays.asList(values));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(0);
        picker.setValue(0);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(true);
        picker.setFormatter(new StringArrayAccessor(9, labels));
        new AlertDialog.Builder(this).setView(picker).setPositiveButton(getString(android.R.string.ok), new DialogItemClickListener(this, list, picker, view, 0))
                .setNeutralButton(getString(android.R.string.cancel), new NoOpClickListener(0)).show();
    }

    public void onClickOpenSmoothVideoPlaybackDialog(View view) {
        String[] labels = {getString(2131886466), getString(2131886467)};
        ArrayList list = new ArrayList<>(Arrays.asList(labels));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(list.indexOf(contentsManager.getSmoothVideoPlaybackLabel()));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(3, labels));
        new AlertDialog.Builder(this).setTitle(getString(2131886488)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, picker, labels, 3)).show();
    }

    /**
     * The picker opens on "off" when the timer start hour is negative and on "on" otherwise;
     * DialogShowListener handles the result.
     */
    public void onClickOpenTimerDialog(View view) {
        String[] labels = {getString(2131886472), getString(2131886471)};
        ArrayList list = new ArrayList<>(Arrays.asList(labels));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        ContentsManager manager = this.contentsManager;
        int startHour = manager.timerStartHour;
        Context context = manager.context;
        picker.setValue(list.indexOf(startHour < 0 ? context.getString(2131886471) : context.getString(2131886472)));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(6, labels));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(2131886489)).setView(picker)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(new DialogShowListener(1, picker, dialog, this, labels));
        dialog.show();
    }

    /**
     * Update interval values are looked up as strings in the same way as restart intervals; 60
     * opens at index 3.
     */
    public void onClickOpenUpdateIntervalDialog(View view) {
        String[] values = {"5", "10", "30", "60", "90", "120", "180", "240", "360", "480", "720", "1440"};
        ArrayList list = new ArrayList<>(Arrays.asList(values));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(11);
        picker.setValue(list.indexOf(String.valueOf(contentsManager.updateInterval.intValue())));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(1, values));
        new AlertDialog.Builder(this).setTitle(getString(2131886491)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, values, picker, 1)).show();
    }

    public void onClickOpenUpdateIntervalRandomizationDialog(View view) {
        String[] labels = {getString(2131886501), getString(2131886502)};
        ArrayList list = new ArrayList<>(Arrays.asList(labels));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(list.indexOf(contentsManager.getUpdateIntervalRandomizationLabel()));
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(5, labels));
        new AlertDialog.Builder(this).setTitle(getString(2131886492)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, picker, labels, 4)).show();
    }

    /**
     * The picker starts from the in-memory webMaintenance flag, not from ContentsManager.
     */
    public void onClickOpenWebMaintenanceDialog(View view) {
        int selected = webMaintenance ? 1 : 0;
        String[] labels = {getString(2131886503), getString(2131886504)};
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setValue(selected);
        picker.setBackgroundColor(-1);
        picker.setDividerColor(-3355444);
        picker.setTextColor(-16777216);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new StringArrayAccessor(0, labels));
        new AlertDialog.Builder(this).setTitle(getString(2131886493)).setView(picker)
                .setPositiveButton(getString(android.R.string.ok), new SettingChoiceListener(this, picker, labels, 0)).show();
    }

    /**
     * Repeats the listing of the current folder after a failure, with the same busy guard and UI
     * reset as a folder tap.
     */
    public void onClickRetryList(View view) {
        if (!folderBusy) {
            folderBusy = true;
            folderListFailed = false;
            loadingAnimation.start();
            findViewById(2131361913).setEnabled(false);
            findViewById(2131362415).setEnabled(false);
            findViewById(2131362075).setVisibility(4);
            listFiles(((DriveItem) ViewHelper.fromEnd(1, folderStack)).id);
        }
    }

    public void onClickRevokeAccess(View view) {
        // A web (AppAuth) sign-in has no Google sign-in client to revoke, so it is cleared
        // locally as a sign-out.
        if (webAppAuthMode) {
            onClickSignOut(view);
            return;
        }
        // The progress view is shown while the revoke runs; MainActivityCallback receives the
        // outcome tied to this activity.
        findViewById(2131362461).setVisibility(0);
        progressAnimation.start();
        signInClient.revokeAccess().addOnCompleteListener(this, new MainActivityCallback(this, 1));
    }

    public void onClickShowLicensePage(View view) {
        startActivity(new Intent(this, LicenseActivity.class));
    }

    /**
     * The section's state is taken from the button text: showing the "show" label means the
     * section is hidden, so it is expanded and the label switched.
     */
    public void onClickShowOrHideExtendedSettings(View view) {
        TextView button = (Button) findViewById(2131362051);
        if (button.getText().equals(getString(2131886216))) {
            button.setText(getString(2131886215));
            findViewById(2131362050).setVisibility(0);
            ViewHelper.setVisibilities(this, 2131362047, 0, 2131362048, 0);
            ViewHelper.setVisibilities(this, 2131362049, 0, 2131362054, 0);
            ViewHelper.setVisibilities(this, 2131362055, 0, 2131362053, 0);
            ViewHelper.setVisibilities(this, 2131362056, 0, 2131362052, 0);
        } else {
            button.setText(getString(2131886216));
            findViewById(2131362050).setVisibility(8);
            ViewHelper.setVisibilities(this, 2131362047, 8, 2131362048, 8);
            ViewHelper.setVisibilities(this, 2131362049, 8, 2131362054, 8);
            ViewHelper.setVisibilities(this, 2131362055, 8, 2131362053, 8);
            ViewHelper.setVisibilities(this, 2131362056, 8, 2131362052, 8);
        }
    }

    public void onClickShowOrHideSeparateSettings(View view) {
        TextView button = (Button) findViewById(2131362431);
        if (button.getText().equals(getString(2131886419))) {
            button.setText(getString(2131886418));
            findViewById(2131362423).setVisibility(0);
        } else {
            button.setText(getString(2131886419));
            findViewById(2131362423).setVisibility(8);
        }
    }

    /**
     * The sign-in views are hidden before the Google flow starts, so they cannot be tapped twice.
     */
    public void onClickSignIn(View view) {
        ViewHelper.setVisibilities(this, 2131362540, 4, 2131362542, 4);
        findViewById(2131362544).setVisibility(4);
        requestSignIn();
    }

    public void onClickSignInAppAuth(View view) {
        ViewHelper.setVisibilities(this, 2131362540, 4, 2131362542, 4);
        findViewById(2131362544).setVisibility(4);
        requestSignInAppAuth();
    }

    /**
     * In AppAuth mode sign-out is local and synchronous: the folder, auto-start, launch-on-boot
     * and saved auth state are cleared, the mode preference is saved as false, and the sign-in
     * layout is rebuilt as onCreate builds it. In Google mode the client signs out asynchronously
     * and MainActivityCallback takes over.
     */
    public void onClickSignOut(View view) {
        findViewById(2131362461).setVisibility(0);
        progressAnimation.start();
        if (webAppAuthMode) {
            contentsManager.clearFolder();
            contentsManager.setAutoStart(false);
            contentsManager.setLaunchOnBoot(false);
            contentsManager.setAppAuth(null);
            getSharedPreferences("firebase_config", 0).edit().putBoolean("webAppAuthMode", false).apply();
            Log.i("MainActivity", "webAppMode saved");
            findViewById(2131362461).setVisibility(4);
            progressAnimation.stop();
            setLayout(2131558535);
            ((TextView) findViewById(2131362544))
                    .setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(2131886234) + "</font></u>"));
            ((TextView) findViewById(2131362543))
                    .setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(2131886511) + "</font></u>"));
            ((TextView) findViewById(2131362546)).setText("V.2.7.4");
            ((TextView) findViewById(2131362541)).setText(Build.MODEL);
            findViewById(2131362540).setVisibility(0);
        } else {
            signInClient.signOut().addOnCompleteListener(this, new MainActivityCallback(this, 5));
        }
    }

    public void onClickStartSignage(View view) {
        startSignage();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            // Firebase must be initialized before confirmDeviceLicense below uses
            // FirebaseFunctions.
            FirebaseApp.initializeApp(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            // The cache directory is cleared on every launch, so nothing cached there lasts
            // between runs.
            deleteTempFiles(getCacheDir());
            matchParentSize = -1;
            // On API 30 and later the window bounds are used; earlier versions read the real
            // display size, which includes the system bars.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics currentWindowMetrics = getWindowManager().getCurrentWindowMetrics();
                screenWidth = currentWindowMetrics.getBounds().width();
                screenHeight = currentWindowMetrics.getBounds().height();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }
            Log.d("MainActivity", Build.PRODUCT);
            Log.d("MainActivity", Build.MODEL);
            Log.d("MainActivity", Build.MANUFACTURER);
            webAppAuthMode = getSharedPreferences("firebase_config", 0).getBoolean("webAppAuthMode", false);
            httpTransport = new NetHttpTransport();
            jsonFactory = GsonFactory.getDefaultInstance();
            AuthState savedState = null;
            authConfig = new AuthorizationServiceConfiguration(Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                    Uri.parse("https://oauth2.googleapis.com/token"), null, null);
            authService = new AuthorizationService(this);
            String savedJson = getSharedPreferences("firebase_config", 0).getString("authState", null);
            // Saved AppAuth state that fails to parse is treated like no saved state.
            readState: {
                if (savedJson != null) {
                    try {
                        Log.i("MainActivity", "authState read");
                        savedState = AuthState.jsonDeserialize(savedJson);
                        break readState;
                    } catch (JSONException e) {
                        Log.i("MainActivity", "JSONException:" + e.getMessage());
                    }
                }
                Log.i("MainActivity", "authState not found");
            }
            authState = savedState;
            // The licence is read, or its lookup started, before any path below can reach
            // startSignage, which reads deviceLicense.
            confirmDeviceLicense();
            troubleshootingInfo = new FaqItem(getString(2131886234));
            entryButtonHandler = new Handler(Looper.getMainLooper());
            menuHideHandler = new Handler(Looper.getMainLooper());
            secondTapHandler = new Handler(Looper.getMainLooper());
            signageHandler = new Handler(Looper.getMainLooper());
            autoStartHandler = new Handler(Looper.getMainLooper());
            signInRetryHandler = new Handler(Looper.getMainLooper());
            // Both launchers are registered during onCreate, before any call below can launch
            // them.
            signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 6));
            authLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 8));
            ContentsManager manager = contentsManager = new ContentsManager(this);
            AuthState state = authState;
            Log.i("ContentsManager", "setAppAuth");
            manager.appAuthState = state;
            setLayout(2131558535);
            ((TextView) findViewById(2131362544))
                    .setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(2131886234) + "</font></u>"));
            ((TextView) findViewById(2131362543))
                    .setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(2131886511) + "</font></u>"));
            ((TextView) findViewById(2131362546)).setText("V.2.7.4");
            ((TextView) findViewById(2131362541)).setText(Build.MODEL);
            signInInProgress = false;
            autoStart = contentsManager.autoStart;
            // Auto-start needs a chosen folder; without one the sign-in screen is shown instead.
            if (contentsManager.folderId.equals("")) {
                autoStart = false;
            }
            Intent intent = getIntent();
            boolean crashedRestart = intent.getBooleanExtra("CrashedRestart", false);
            boolean unlockedByPasscode = intent.getBooleanExtra("SettingsUnlockedByPasscode", false);
            // A crash or scheduled restart always goes straight to playback, whatever the folder,
            // passcode or auto-start setting.
            if (crashedRestart) {
                autoStart = true;
                autoStartSignage();
            } else {
                if (unlockedByPasscode) {
                    autoStart = false;
                }
                // Without a passcode a countdown view is shown and playback starts after five
                // seconds unless cancelled. With a passcode playback starts at once and there is
                // no cancel button.
                if (autoStart) {
                    if (contentsManager.lockPasscode.equals("")) {
                        findViewById(2131361889).setVisibility(0);
                        autoStartHandler.postDelayed(autoStartRunnable, 5000L);
                    } else {
                        autoStartSignage();
                    }
                } else if (webAppAuthMode) {
                    if (authState != null) {
                        requestSignInAppAuth();
                    } else {
                        ViewHelper.setVisibilities(this, 2131362540, 0, 2131362544, 0);
                        findViewById(2131362539).requestFocus();
                    }
                } else if (contentsManager.folderId.equals("")) {
                    ViewHelper.setVisibilities(this, 2131362540, 0, 2131362544, 0);
                    findViewById(2131362539).requestFocus();
                } else {
                    requestSignIn();
                }
            }
            // A periodic WatchdogWorker is scheduled at WorkManager's minimum interval and flex
            // with no constraints; onDestroy cancels all work again.
            WorkManager instance = WorkManager.getInstance(this);
            workManager = instance;
            instance.cancelAllWork();
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(WatchdogWorker.class,
                    PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS,
                    PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS);
            Constraints constraints = Constraints.NONE;
            builder.setConstraints(constraints);
            PeriodicWorkRequest request = watchdogRequest = builder.build();
            // All work was cancelled just above, so KEEP always enqueues this request.
            workManager.enqueueUniquePeriodicWork("MainActivity", ExistingPeriodicWorkPolicy.KEEP, request);
            // Status changes of the watchdog request are observed for this activity's lifetime by
            // MainActivityCallback.
            workManager.getWorkInfoByIdLiveData(watchdogRequest.getId()).observe(this, new MainActivityCallback(this, 12));
            try {
                // Updates the security provider through Google Play services; a repairable failure
                // shows a toast, and an unavailable service is only logged.
                ProviderInstaller.installIfNeeded(getApplicationContext());
                Log.i("MainActivity", "Security Provider update ok");
            } catch (GooglePlayServicesRepairableException e) {
                Toast.makeText(getApplicationContext(), "Google Play services need to be updated", 0).show();
                Log.w("MainActivity", "Google Play services need to be updated", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e("MainActivity", "Google Play services need to be updated but currently not available", e);
            }
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(this);
            // A non-zero status means Play services are not ready; an error dialog is shown only
            // when the user can resolve the problem.
            if (status != 0 && availability.isUserResolvableError(status)) {
                availability.getErrorDialog(this, status, 9000).show();
            }
        } catch (Throwable thrown) {
            // Errors during startup are rethrown unchanged, so they still end the activity.
            throw rethrow(thrown);
        }
    }

    /**
     * Tears everything down and then ends the process with exit(0), so no state outlives the
     * activity. The next launch starts fresh in onCreate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity", "onDestroy");
        AuthorizationService service = authService;
        if (service != null) {
            // The AppAuth service keeps a browser binding until disposed, so it is released first
            // and the field cleared.
            service.dispose();
            authService = null;
            Log.i("MainActivity", "authService disposed");
        }
        finishAndRemoveTask();
        VLCTextureView viewA = this.videoViewA;
        if (viewA != null) {
            viewA.releasePlayer();
            this.videoViewA = null;
        }
        VLCTextureView viewB = this.videoViewB;
        if (viewB != null) {
            viewB.releasePlayer();
            this.videoViewB = null;
        }
        WorkManager instance = workManager;
        // Cancelling all work also removes the watchdog scheduled in onCreate.
        instance.cancelAllWork();
        signageHandler.removeCallbacks(checkSignageRunnable);
        menuHideHandler.removeCallbacks(menuHideRunnable);
        secondTapHandler.removeCallbacks(secondTapRunnable);
        autoStartHandler.removeCallbacks(autoStartRunnable);
        signInRetryHandler.removeCallbacks(signInRetryRunnable);
        // passcodeHandler exists only when a passcode was set at signage start.
        Handler handler = this.passcodeHandler;
        if (handler != null) {
            handler.removeCallbacks(passcodeRunnable);
        }
        entryButtonHandler.removeCallbacks(entryButtonRunnable);
        // The cache is kept through configuration changes and cleared otherwise.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * System bars are hidden again once playback has started. On the settings screen the licence
     * state is re-checked, which can change labels and settings after the user returns from
     * another screen.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Log.i("MainActivity", "onResume");
        ContentsManager manager = this.contentsManager;
        if (manager != null && manager.playbackStarted) {
            hideSystemBars();
        }
        if (currentLayoutId == 2131558533) {
            applyLicenseState();
        }
    }

    /**
     * At the running-low and running-critical levels, a long session with more than 60 seconds
     * restarts the process. Shorter sessions only set a flag.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("MainActivity", "onTrimMemory: " + level);
        switch (level) {
            // Only the running-low and running-critical levels change state; every other level is
            // only logged.
            case 5:
                Log.i("MainActivity", "TRIM_MEMORY_RUNNING_MODERATE");
                break;
            case 10:
                Log.i("MainActivity", "TRIM_MEMORY_RUNNING_LOW");
                if (playbackSeconds > 60) {
                    triggerRebirthByCrash();
                } else {
                    lowMemoryFlag = true;
                }
                break;
            case 15:
                Log.i("MainActivity", "TRIM_MEMORY_RUNNING_CRITICAL");
                if (playbackSeconds > 60) {
                    triggerRebirthByCrash();
                } else {
                    criticalMemoryFlag = true;
                }
                break;
            case 20:
                Log.i("MainActivity", "TRIM_MEMORY_UI_HIDDEN");
                break;
            case 40:
                Log.i("MainActivity", "TRIM_MEMORY_BACKGROUND");
                break;
            case 60:
                Log.i("MainActivity", "TRIM_MEMORY_MODERATE");
                break;
            case 80:
                Log.i("MainActivity", "TRIM_MEMORY_COMPLETE");
                break;
        }
    }

    /**
     * Playback starts before sign-in, so cached content can play while Drive is still connecting.
     * The retry is armed for 60 s later.
     */
    public final void autoStartSignage() {
        startSignage();
        if (webAppAuthMode) {
            requestSignInAppAuth();
        } else {
            requestSignIn();
        }
        signInRetryHandler.postDelayed(signInRetryRunnable, 60000L);
    }

    /**
     * One tick of playback. It stops for an expired trial, restarts at restartAt, applies pending
     * schedules off hours, and otherwise moves through the schedule by playback position. It then
     * reposts itself after 50 ms with pseudoSync or 200 ms without. Any exception or
     * OutOfMemoryError restarts the process and no repost happens.
     */
    public final void checkSignageChange() {
        boolean fastCheck;
        try {
            Calendar now = Calendar.getInstance();
            // An expired trial removes the current and next layers and shows a dialog with
            // FinishOnDismissListener on dismissal; no repost follows, so the tick loop stops.
            if (deviceLicense.equals("trial") && now.after(trialEndTime)) {
                if (this.currentView != null) {
                    ((ViewGroup) findViewById(2131362535)).removeView(this.currentView);
                }
                if (nextLayout != null) {
                    ((ViewGroup) findViewById(2131362535)).removeView(nextLayout);
                }
                new AlertDialog.Builder(this).setTitle(getString(2131886285)).setMessage(getString(2131886286))
                        .setPositiveButton(getString(android.R.string.ok), null).setOnDismissListener(new FinishOnDismissListener(this, 0))
                        .show();
                return;
            }
            Calendar restart = restartAt;
            if (restart != null && now.after(restart)) {
                Log.i("MainActivity", "now is restartAt");
                restartApp();
                return;
            }
            // Off hours nothing is played; a schedule that has become ready is still applied.
            if (offHours) {
                ContentsManager manager = this.contentsManager;
                if (manager.scheduleReady) {
                    manager.applySchedule();
                }
            } else {
                ContentsManager manager = this.contentsManager;
                // With no active files the schedule size is taken as 0, even if a schedule list
                // exists.
                int contentCount = manager.activeFiles.size();
                int scheduleSize;
                if (contentCount > 0) {
                    scheduleSize = manager.activeSchedule.size();
                } else {
                    scheduleSize = 0;
                }
                playbackSeconds = this.contentsManager.getPlaybackSeconds();
                // Whole seconds since the playback clock started. A negative value, for example
                // from a start time set ahead, is clamped to -1 so it never reaches the restart
                // interval.
                int elapsed = (int) ((SystemClock.elapsedRealtime() - this.contentsManager.playbackStartMillis) / 1000L);
                if (elapsed < 0) {
                    elapsed = -1;
                }
                // With nothing to play, the restart interval is checked on every tick and a ready
                // schedule is applied.
                if (scheduleSize <= 0) {
                    if (!offHours && elapsed >= restartIntervalSeconds.intValue()) {
                        restartApp();
                    }
                    ContentsManager updateManager = this.contentsManager;
                    if (updateManager.scheduleReady) {
                        updateManager.applySchedule();
                    }
                } else {
                    // playbackSeconds wraps around the schedule. For example, with playbackSeconds 7 and a
                    // schedule of 3, the entry at index 1 is used.
                    int index = playbackSeconds % scheduleSize;
                    Pair pair = this.contentsManager.getScheduleEntry(index);
                    if (pair != null) {
                        // A pair with an empty first element marks the fade-out step. It fades the
                        // current view and prepares the content named by the second element. Only
                        // one preparation is made, because nextContentId stays set until the
                        // switch happens or releaseNextContent runs.
                        if (((String) pair.first).equals("")) {
                            // 表示中のコンテンツをフェードアウト
                            View view = this.currentView;
                            if (view != null && view.getAlpha() == 1.0F) {
                                CachedContent content = this.currentContent;
                                int defaultFadeOut = this.contentsManager.defaultFadeOutSeconds;
                                int fadeOut = content.fadeOutSeconds;
                                int duration = fadeOut >= 0 ? fadeOut : defaultFadeOut;
                                this.currentView.setAlpha(0.9999F);
                                this.currentView.animate().setStartDelay(0L).alpha(0.0F).setDuration(duration * 1000).setListener(null);
                            }
                            if (nextContentId == null) {
                                prepareNext(nextContentId = (String) pair.second);
                            }
                        } else if (this.nextContent != null && ((String) pair.first).equals(nextContentId)) {
                            if (elapsed >= restartIntervalSeconds.intValue()) {
                                restartApp();
                            }
                            ContentsManager updateManager = this.contentsManager;
                            // A pending update replaces the prepared content instead of showing
                            // it. When pseudoSync is not set, the schedule is also reset so it
                            // matches the new content set.
                            if (updateManager.scheduleReady) {
                                if (updateManager.pseudoSync) {
                                    this.contentsManager.applySchedule();
                                    releaseNextContent();
                                } else {
                                    this.contentsManager.applySchedule();
                                    releaseNextContent();
                                    this.contentsManager.startPlaybackClock();
                                }
                            } else if (nextLayout != null) {
                                WebView webView = this.currentWebView;
                                // A live web page (any cache mode other than the archive's 3) is
                                // saved as an archive before it is covered, so later showings can
                                // load from disk.
                                if (webView != null && webView.getSettings().getCacheMode() != 3) {
                                    this.currentContent.saveArchive(getApplicationContext(), this.currentWebView, this.contentsManager.defaultWebPageReloadMinutes);
                                }
                                Log.i("MainActivity", "NEXT:" + nextContentId);
                                // After the log, nextContentId holds the pair's second element,
                                // and the layer is raised and faded in; FadeInListener gets the
                                // fade length and the pair for the rest of the switch.
                                nextContentId = (String) pair.second;
                                nextLayout.bringToFront();
                                CachedContent content = this.nextContent;
                                int fadeIn = this.contentsManager.defaultFadeInSeconds;
                                int contentFadeIn = content.fadeInSeconds;
                                // The item's own fade-in applies when it is 0 or more; a negative
                                // value falls back to the default.
                                if (contentFadeIn >= 0) {
                                    fadeIn = contentFadeIn;
                                }
                                int visible = fadeIn > 0 ? 1 : 0;
                                nextLayout.animate().setStartDelay(0L).alpha(visible * 1.0F).setDuration(fadeIn * 1000)
                                        .setListener(new FadeInListener(this, fadeIn, pair, 0));
                            }
                        } else if (nextContentId == null) {
                            // Any other entry prepares the item it names, but only when nothing is
                            // prepared yet.
                            prepareNext(nextContentId = (String) pair.second);
                        }
                    } else {
                        Log.i("MainActivity", "currentSignageSchedule null");
                    }
                }
            }
            fastCheck = this.contentsManager.pseudoSync;
        } catch (Exception e) {
            Log.e("MainActivity", "checkSignageChange Exception", e);
            triggerRebirthByCrash();
            return;
        } catch (OutOfMemoryError e) {
            Log.e("MainActivity", "checkSignageChange OutOfMemoryError", e);
            triggerRebirthByCrash();
            return;
        }
        // The task is reposted outside the first try so a failure in posting is also caught and
        // turns into a restart.
        MainActivityTask task = checkSignageRunnable;
        try {
            if (fastCheck) {
                signageHandler.postDelayed(task, 50L);
                return;
            }
            signageHandler.postDelayed(task, 200L);
        } catch (Exception e) {
            Log.e("MainActivity", "checkSignageChange Exception", e);
            triggerRebirthByCrash();
        } catch (OutOfMemoryError e) {
            Log.e("MainActivity", "checkSignageChange OutOfMemoryError", e);
            triggerRebirthByCrash();
        }
    }

    /**
     * Re-reads the licence, which may start an asynchronous lookup, and then adjusts the settings
     * screen. "trial" or an unknown licence adds a suffix to the start button and shows a dialog.
     * Non-enterprise licences have launch-on-boot turned off and the logo reset to "d", with any
     * custom logo cleared. Enterprise on API 29 and later loses launch-on-boot when overlay
     * permission is missing. It needs the settings layout, because it looks up its views.
     */
    public final void applyLicenseState() {
        confirmDeviceLicense();
        if (!deviceLicense.equals("trial") && !deviceLicense.equals("")) {
            String label = getString(2131886507);
            ((Button) findViewById(2131362536)).setText(label);
        } else {
            String label = getString(2131886507) + " " + getString(2131886287);
            ((Button) findViewById(2131362536)).setText(label);
            new AlertDialog.Builder(this).setTitle(getString(2131886285)).setMessage(getString(2131886286))
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNeutralButton(getString(2131886269), new ActionClickListener(this, 1)).show();
        }
        if (deviceLicense.equals("enterprise")) {
            if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
                this.contentsManager.setLaunchOnBoot(false);
                ((TextView) findViewById(2131362512)).setText(this.contentsManager.getLaunchOnBootLabel());
            }
        } else {
            ContentsManager manager = this.contentsManager;
            if (manager != null) {
                manager.setLaunchOnBoot(false);
                ((TextView) findViewById(2131362512)).setText(this.contentsManager.getLaunchOnBootLabel());
                this.contentsManager.setInsertedLogo("d");
                ((TextView) findViewById(2131362513)).setText(this.contentsManager.getInsertedLogoLabel());
                ((ImageView) findViewById(2131362120)).setImageBitmap(null);
                customLogoBitmap = null;
                findViewById(2131362120).setVisibility(8);
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. Any exception returns null, so callers must accept a missing
     * bitmap.
     */
    public final Bitmap loadScaledBitmap(int maxPixels, String fileName) {
        Bitmap bitmap = null;
        try {
            FileInputStream stream = getApplicationContext().openFileInput(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(stream.getFD(), null, options);
            int outHeight = options.outHeight;
            int outWidth = options.outWidth;
            // 画素数が上限以下になるまで縮小率を倍にする
            for (; outHeight * outWidth > maxPixels; outHeight /= 2, outWidth /= 2) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            Log.i("MainActivity", "inSampleSize:" + options.inSampleSize);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, options);
            stream.close();
        } catch (Exception e) {}
        return bitmap;
    }

    /**
     * Closes the picker and leaves logo mode before the upload starts. insertLogo uses the id and
     * name saved when the image was tapped, and MainActivityCallback handles success and failure
     * separately.
     */
    public void selectFile(View view) {
        folderPickerVisible = false;
        findViewById(2131362461).setVisibility(0);
        progressAnimation.start();
        logoSelectMode = false;
        View picker = findViewById(2131362085);
        ((ViewGroup) picker.getParent()).removeView(picker);
        contentsManager.insertLogo(logoFileId, logoFileName).addOnSuccessListener(new MainActivityCallback(this, 2)).addOnFailureListener(new MainActivityCallback(this, 3));
    }

    /**
     * The folder choice is saved and the cache cleared. The start button stays disabled until
     * entryButtonRunnable runs 1 s later.
     */
    public void selectFolder(View view) {
        folderPickerVisible = false;
        // The saved folder is the one open in the picker, the last entry of the stack, not a
        // tapped row.
        String folderId = ((DriveItem) ViewHelper.fromEnd(1, folderStack)).id;
        String folderName = ((DriveItem) ViewHelper.fromEnd(1, folderStack)).title;
        // The choice is saved and a sync started at once; the start button is relabelled and
        // disabled, the folder label and icon updated, and the picker removed.
        contentsManager.setFolder(folderId, folderName);
        contentsManager.syncNow();
        Button button = (Button) findViewById(2131362536);
        button.setText(getString(2131886515));
        button.setEnabled(false);
        entryButtonHandler.postDelayed(entryButtonRunnable, 1000L);
        ((TextView) findViewById(2131362421)).setText(folderName);
        ImageView folderIcon = (ImageView) findViewById(2131362077);
        Resources resources = getResources();
        folderIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, 2131230960, null));
        View picker = findViewById(2131362085);
        ((ViewGroup) picker.getParent()).removeView(picker);
    }

    /**
     * On API 30 and later the status and navigation bars are hidden through the insets controller,
     * and a swipe shows them only briefly. Earlier versions use the legacy system UI flags.
     */
    public final void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            getWindow().getInsetsController()
                    .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Runs when the whole process goes to the background; a pending passcode callback is dropped
     * so it cannot fire while the app is hidden.
     */
    @Override
    public final void onStop(LifecycleOwner owner) {
        Log.i("MainActivity", "app background");
        Handler handler = this.passcodeHandler;
        if (handler != null) {
            handler.removeCallbacks(passcodeRunnable);
        }
    }

    /**
     * Builds a Drive client from the signed-in account's credential with read-only scope, gives it
     * to ContentsManager and starts syncInit. The settings screen follows only when playback was
     * not auto-started. Any failure while building the client shows the sign-in buttons again. The
     * log lines read signedInAccount while the rest uses the argument; requestSignIn passes that
     * same field.
     */
    public final void initDrive(GoogleSignInAccount account) {
        Log.i("MainActivity", "firebase id:" + signedInAccount.getId());
        Log.i("MainActivity", "firebase id token:" + (signedInAccount.getIdToken() != null ? "present" : "null"));
        this.contentsManager.setAccountEmail(account.getEmail());
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
        credential.setSelectedAccount(account.getAccount());
        try {
            NetHttpTransport transport = new NetHttpTransport();
            GsonFactory defaultInstance = GsonFactory.getDefaultInstance();
            Drive drive = new Drive.Builder(transport, defaultInstance, credential)
                    .setApplicationName(getString(2131886109)).build();
            ContentsManager manager = this.contentsManager;
            manager.driveService = drive;
            manager.syncInit();
            driveReady = true;
            if (!autoStart) {
                showSettings();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "2 Unable to sign in.", e);
            ViewHelper.setVisibilities(this, 2131362540, 0, 2131362542, 0);
            findViewById(2131362544).setVisibility(0);
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {}

    /**
     * A licence cached in preferences is used as is, with no network call. An empty one leaves
     * deviceLicense as "" and calls the confirmDeviceLicense cloud function with this device's id.
     * TaskResultHandler gets the preferences to store the result, and a failure goes to
     * MainActivityCallback.
     */
    public final void confirmDeviceLicense() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("firebase_config", 0);
        if ((deviceLicense = sharedPreferences.getString("device_license_state", "")).equals("")) {
            String deviceId = DeviceIdProvider.getDeviceId();
            HashMap map = new HashMap<>();
            map.put("device_id", deviceId);
            FirebaseFunctions.getInstance().getHttpsCallable("confirmDeviceLicense").call(map)
                    .addOnSuccessListener(new TaskResultHandler(4, this, sharedPreferences))
                    .addOnFailureListener(new MainActivityCallback(this, 9));
        } else {
            Log.d("MainActivity", "device license loaded");
        }
    }

    /**
     * The Google ID token becomes a Firebase credential. The completion listener is registered
     * with this activity, so the task library removes it when the activity stops.
     */
    public final void signInWithCredential(GoogleSignInAccount account) {
        Log.i("MainActivity", "signInWithCredential");
        firebaseAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new MainActivityCallback(this, 0));
    }

    /**
     * Because of type erasure the cast is unchecked, so any Throwable, checked ones included, is
     * thrown without being declared or wrapped. The RuntimeException return type lets callers
     * write "throw rethrow(x)" to satisfy flow analysis; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
