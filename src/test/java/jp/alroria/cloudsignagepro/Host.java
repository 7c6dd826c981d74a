package jp.alroria.cloudsignagepro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The part of the device that is not the app, for the tests and the start command: what Android
 * does at process start, the Google account that Play services keeps, the sign-in screen's
 * answer, a browser, and a process end that leaves the JVM running.
 */
public final class Host {
    public static final String DRIVE_SCOPE = "oauth2: https://www.googleapis.com/auth/drive.readonly";

    /**
     * Thrown where the app ends its process (Runtime.exit), so that the JVM goes on. An Error, as
     * the app's own catch (Exception) blocks must not go on after an exit that never returns.
     */
    public static final class ProcessExit extends Error {
        public final int status;

        ProcessExit(int status) {
            super("process exit " + status);
            this.status = status;
        }
    }

    private Host() {}

    // Installed for each test, as each Robolectric sandbox has its own ProcessExit class.
    @SuppressWarnings("removal")
    private static void trapProcessExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                // Only the app's own exits; the test runner ends its JVM as usual.
                boolean fromApp = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                        frame -> !frame.getClassName().startsWith("org.apache.maven.")
                                && !frame.getClassName().startsWith("java.")
                                && !frame.getClassName().startsWith("jp.alroria.cloudsignagepro.Host")));
                if (fromApp) {
                    throw new ProcessExit(status);
                }
            }
        });
    }

    /**
     * Android names the app's main process after the package and starts the manifest's content
     * providers (androidx.startup: WorkManager, lifecycle).
     */
    public static void startProcess() {
        trapProcessExit();
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = "jp.alroria.cloudsignagepro";
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.alroria.cloudsignagepro.androidx-startup");
    }

    /** The device's Google account with the Drive token Play services would hand out for it. */
    public static void addGoogleAccount(String email) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(email, "com.google");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, DRIVE_SCOPE, "local-" + email);
    }

    /** What the Google sign-in screen hands back when the user picks this account. */
    public static Intent signInResult(String email) {
        return new Intent().putExtra("google_sign_in_email", email)
                .putExtra("google_sign_in_id", "id-" + email)
                .putExtra("google_sign_in_id_token", idToken(email));
    }

    /** An unsigned id token (JWT) naming the account, as the sign-in screen's token would. */
    public static String idToken(String email) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"sub\":\"id-" + email + "\",\"email\":\"" + email + "\"}";
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(payload.getBytes()) + ".";
    }

    /** A browser for http and https links, as the device has (AppAuth accepts it too). */
    public static void installBrowser() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        packages.installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, "org.example.browser.Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** Runs the main thread's handlers for the given time while the app's worker threads run. */
    public static void run(Duration duration) {
        for (long left = duration.toMillis(); left > 0; left -= 100) {
            try {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (ProcessExit exit) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Writes the activity's window as a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first shown view of that type in the tree, in layout order. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the user sees, one per line, in layout order. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
