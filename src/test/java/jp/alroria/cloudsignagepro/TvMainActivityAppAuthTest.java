package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.EMAIL;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.account;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.clickWebSignIn;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.config;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.expireSavedState;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.signInControlsShown;
import static jp.alroria.cloudsignagepro.MainActivityAppAuthTest.startDecliningGoogleSignIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import google.server.GoogleServer;

import java.util.ArrayList;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.TokenRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Web sign-in on the TV: WebAppAuthActivity's WebView, its client catches the redirect. */
@RunWith(RobolectricTestRunner.class)
public class TvMainActivityAppAuthTest {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    GoogleServer server;

    @Before
    public void start() throws Exception {
        server = GoogleServer.start(drive.getRoot());
        Host.startProcess();
    }

    @After
    public void stop() {
        server.stop();
    }

    // The WebView's navigation to the redirect, as the page hands it to the client.
    static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    // The web sign-in button, the sign-in page in WebAppAuthActivity, and its result back to
    // webAuthLauncher. redirect: null = the user presses Back, "" = the user consents, else the
    // URL the page is sent to. Returns the page's address.
    static String signIn(TvMainActivity activity, String redirect) throws Exception {
        Intent launched = clickWebSignIn(activity);
        assertEquals(WebAppAuthActivity.class.getName(), launched.getComponent().getClassName());
        WebAppAuthActivity page = Robolectric.buildActivity(WebAppAuthActivity.class, launched).setup().get();
        WebView view = page.findViewById(R.id.webview);
        String address = shadowOf(view).getLastLoadedUrl();
        if (redirect == null) {
            page.getOnBackPressedDispatcher().onBackPressed();
        } else {
            String url = redirect.isEmpty() ? MainActivityAppAuthTest.consent(address, EMAIL) : redirect;
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, navigation(url)));
        }
        assertTrue(page.isFinishing());
        ShadowActivity result = shadowOf(page);
        shadowOf(activity).receiveResult(launched, result.getResultCode(), result.getResultIntent());
        return address;
    }

    @Test
    public void signInThroughTheWebViewSavesTheStateAndStartsSync() throws Exception {
        drive.newFile("photo.jpg");
        TvMainActivity activity = startDecliningGoogleSignIn(TvMainActivity.class);
        Uri page = Uri.parse(signIn(activity, ""));
        assertEquals(EMAIL, account(activity));

        AuthState saved = AuthState.jsonDeserialize(config().getString("authState", null));
        assertTrue(saved.isAuthorized());
        assertNotNull(saved.getRefreshToken());
        // The code is exchanged, and later refreshed, as the client the page signed in for.
        TokenRequest exchange = saved.getLastTokenResponse().request;
        assertEquals(page.getQueryParameter("client_id"), exchange.clientId);
        assertEquals(page.getQueryParameter("redirect_uri"), exchange.redirectUri.toString());
        assertEquals(exchange.clientId, saved.getLastAuthorizationResponse().request.clientId);
        assertTrue(config().getBoolean("webAppAuthMode", false));
        assertTrue(activity.contentsManager.checkSyncActive);
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<>();
        activity.contentsManager.listDriveFiles(0, "root", files);
        assertEquals("photo.jpg", files.get(0).getName());
    }

    @Test
    public void refusedRefreshClearsTheStateAndShowsSignIn() throws Exception {
        TvMainActivity first = startDecliningGoogleSignIn(TvMainActivity.class);
        signIn(first, "");
        account(first);
        server.revoke(expireSavedState());

        TvMainActivity next = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        assertTrue(signInControlsShown(next));
        assertFalse(config().contains("authState"));
        assertNotNull(clickWebSignIn(next));
    }

    @Test
    public void cancelledOrRefusedLoginLetsTheUserTryAgain() throws Exception {
        TvMainActivity activity = startDecliningGoogleSignIn(TvMainActivity.class);
        for (String redirect : new String[] {null, "jp.alroria.cloudsignagepro:/oauth2callback?code=unknown"}) {
            signIn(activity, redirect);
            assertTrue(redirect, signInControlsShown(activity));
            assertFalse(config().contains("authState"));
        }
        signIn(activity, "");
        assertEquals(EMAIL, account(activity));
    }
}
