package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import google.server.GoogleServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Web sign-in on the phone: AppAuth opens the browser, the redirect comes back through authLauncher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAppAuthTest {
    static final String EMAIL = "ann@example.com";

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    GoogleServer server;

    @Before
    public void start() throws Exception {
        server = GoogleServer.start(drive.getRoot());
        Host.startProcess();
        Host.installBrowser();
    }

    @After
    public void stop() {
        server.stop();
    }

    // The consent screen: the user picks the account (login_hint); Google redirects to the app.
    static String consent(String page, String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page + "&login_hint=" + email).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    // Starts the app; the user tries Google sign-in and backs out, which offers the web sign-in.
    static <T extends Activity> T startDecliningGoogleSignIn(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        activity.findViewById(R.id.button_sign_in).performClick();
        Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(google, Activity.RESULT_CANCELED, null);
        return activity;
    }

    // The web sign-in button, as the user taps it.
    static Intent clickWebSignIn(Activity activity) {
        View button = activity.findViewById(R.id.button);
        assertTrue(button.isShown());
        button.performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    // The web sign-in, then AppAuth's own activities between the app and the browser as Android
    // runs them; redirect: null = the user leaves the browser with Back, "" = the user consents,
    // else the redirect Google sends. The result goes to authLauncher.
    static void signIn(MainActivity activity, String redirect) throws Exception {
        Intent launched = clickWebSignIn(activity);
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, launched).setup();
        Intent browser = shadowOf(management.get()).getNextStartedActivity();
        assertEquals("org.example.browser", browser.getPackage());
        management.pause().stop();
        if (redirect != null) {
            Uri back = Uri.parse(redirect.isEmpty() ? consent(browser.getDataString(), EMAIL)
                    : redirect + "&state=" + browser.getData().getQueryParameter("state"));
            Intent view = new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE);
            // The manifest's redirect scheme is the one the request names.
            assertEquals(RedirectUriReceiverActivity.class.getName(),
                    activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, view).create().get();
            management.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        management.restart().start().resume();
        ShadowActivity result = shadowOf(management.get());
        shadowOf(activity).receiveResult(launched, result.getResultCode(), result.getResultIntent());
    }

    // Runs the main looper while the app's worker threads and the server answer.
    static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Host.run(Duration.ofMillis(100));
        }
    }

    static String account(Activity activity) {
        runUntil(() -> activity.findViewById(R.id.accountName) != null);
        return String.valueOf(((TextView) activity.findViewById(R.id.accountName)).getText());
    }

    static boolean signInControlsShown(Activity activity) {
        runUntil(() -> activity.findViewById(R.id.layout_sign_in).isShown());
        return activity.findViewById(R.id.layout_sign_in).isShown() && activity.findViewById(R.id.button).isShown()
                && activity.findViewById(R.id.text_sign_in).isShown();
    }

    static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firebase_config", 0);
    }

    // The saved state as after an hour: the access token has expired, the refresh token is kept.
    static String expireSavedState() throws Exception {
        JSONObject state = new JSONObject(config().getString("authState", null));
        state.getJSONObject("mLastTokenResponse").put("expires_at", 0L);
        config().edit().putString("authState", state.toString()).commit();
        return state.getString("refreshToken");
    }

    @Test
    public void signInThroughTheBrowserSavesTheStateAndStartsSync() throws Exception {
        drive.newFile("photo.jpg");
        MainActivity activity = startDecliningGoogleSignIn(MainActivity.class);
        signIn(activity, "");
        assertEquals(EMAIL, account(activity));

        AuthState saved = AuthState.jsonDeserialize(config().getString("authState", null));
        assertTrue(saved.isAuthorized());
        assertNotNull(saved.getRefreshToken());
        assertTrue(config().getBoolean("webAppAuthMode", false));
        assertTrue(activity.contentsManager.checkSyncActive);
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<>();
        activity.contentsManager.listDriveFiles(0, "root", files);
        assertEquals("photo.jpg", files.get(0).getName());
    }

    @Test
    public void savedStateRefreshesAndSyncsOnTheNextStartWithoutTheBrowser() throws Exception {
        MainActivity first = startDecliningGoogleSignIn(MainActivity.class);
        signIn(first, "");
        account(first);
        expireSavedState();
        File show = drive.newFolder("show");
        Files.write(new File(show, "photo.jpg").toPath(), new byte[] {1});
        RuntimeEnvironment.getApplication().getSharedPreferences("contents_config", 0).edit()
                .putString("folder_id", "c2hvdw").putString("folder_name", "show").commit();

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> next.contentsManager.pendingFiles.containsKey("photo.jpg"));
        assertTrue(next.contentsManager.pendingFiles.containsKey("photo.jpg"));
        assertNull(shadowOf(next).getNextStartedActivity());
        assertFalse(AuthState.jsonDeserialize(config().getString("authState", null)).getNeedsTokenRefresh());
        assertEquals(EMAIL, account(next));
    }

    @Test
    public void onlyARefusedRefreshClearsTheState() throws Exception {
        MainActivity first = startDecliningGoogleSignIn(MainActivity.class);
        signIn(first, "");
        account(first);
        String refreshToken = expireSavedState();

        // Offline: the state is kept, and the web sign-in button tries the refresh again.
        server.stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(signInControlsShown(next));
        assertTrue(config().contains("authState"));
        server = GoogleServer.start(drive.getRoot());
        server.revoke(refreshToken);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        next.findViewById(R.id.button).performClick();
        assertTrue(signInControlsShown(next));
        assertNull(shadowOf(next).getNextStartedActivity());

        // Refused: the state is gone and the next tap opens the browser.
        assertFalse(config().contains("authState"));
        assertNull(next.contentsManager.appAuthState);
        assertNotNull(clickWebSignIn(next));
    }

    @Test
    public void cancelledDeniedOrRefusedLoginLetsTheUserTryAgain() throws Exception {
        MainActivity activity = startDecliningGoogleSignIn(MainActivity.class);
        String redirect = "jp.alroria.cloudsignagepro:/oauth2callback?";
        for (String back : new String[] {null, redirect + "error=access_denied", redirect + "code=unknown"}) {
            signIn(activity, back);
            assertTrue(back, signInControlsShown(activity));
            assertFalse(config().contains("authState"));
        }
        signIn(activity, "");
        assertEquals(EMAIL, account(activity));
    }
}
