package app.callbacks;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Calendar;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import helpers.ViewHelper;

/**
 * TokenRefreshHandler — トークン更新の結果を受け取り、Drive と Firebase の認証を初期化する。
 * ex が null なら成功、そうでなければ再ログイン用の画面を表示する。
 *
 * パラメータ:
 *   activity — MainActivity または TvMainActivity
 *   variant  — 0=MainActivity, それ以外=TvMainActivity
 */
public final class TokenRefreshHandler implements AuthState.AuthStateAction {

    public final int variant;
    public final AppCompatActivity activity;

    public TokenRefreshHandler(AppCompatActivity activity, int variant) {
        this.variant  = variant;
        this.activity = activity;
    }

    /**
     * Runs on a refresh result: a null ex means success, so Drive, sync and the Firebase sign-in
     * are set up. Any other ex shows the Drive login controls. In both cases driveInitStarted is
     * reset at the end.
     */
    public final void execute(String accessToken, String idToken, AuthorizationException ex) {
        if (variant == 0) {
            MainActivity mainActivity = (MainActivity) activity;
            if (ex == null) {
                Log.i("MainActivity", "tryInitDrive ok");
                // The current appAuthState is stored back before its refreshToken is read below,
                // so the token just refreshed is the one kept.
                mainActivity.contentsManager.setAppAuth(mainActivity.contentsManager.appAuthState);
                String refreshToken = mainActivity.contentsManager.appAuthState.getRefreshToken();
                ClientParametersAuthentication clientAuth = new ClientParametersAuthentication(
                    "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com",
                    null
                );
                // The Credential holds both tokens and the token endpoint, which lets the Drive
                // client refresh the access token on its own.
                final Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                    .setTransport(mainActivity.httpTransport)
                    .setJsonFactory(mainActivity.jsonFactory)
                    .setClientAuthentication(clientAuth)
                    .setTokenServerUrl(new GenericUrl("https://oauth2.googleapis.com/token"))
                    .build()
                    .setAccessToken(accessToken)
                    .setRefreshToken(refreshToken);
                final Drive driveService = new Drive.Builder(mainActivity.httpTransport, mainActivity.jsonFactory, credential)
                    .setApplicationName(mainActivity.getString(R.string.app_name))
                    .build();
                // The Drive client must be stored before syncInit runs, because the sync work
                // uses this field.
                mainActivity.contentsManager.driveService = driveService;
                // 30 秒後の時刻を新しい Calendar に設定する（その Calendar は保持されない）
                long nextValidFrom = ((Calendar.getInstance().getTimeInMillis() / 1000L) + 30L) * 1000L;
                Calendar.getInstance().setTimeInMillis(nextValidFrom);
                mainActivity.contentsManager.syncInit();
                Log.i("MainActivity", "signInWithCredential");
                mainActivity.firebaseAuth = FirebaseAuth.getInstance();
                AuthCredential firebaseCredential =
                    GoogleAuthProvider.getCredential(idToken, null);
                // The sign-in is asynchronous. The result goes to MainActivityCallback with code
                // 13, tied to the activity's lifecycle.
                mainActivity.firebaseAuth.signInWithCredential(firebaseCredential)
                    .addOnCompleteListener(mainActivity, new MainActivityCallback(mainActivity, 13));
                // Setting webAppAuthMode=true is saved asynchronously with apply(), so it may not
                // be on disk yet when the next line runs.
                mainActivity.getSharedPreferences("firebase_config", Context.MODE_PRIVATE)
                    .edit().putBoolean("webAppAuthMode", true).apply();
                Log.i("MainActivity", "webAppMode saved");
                // The field follows the saved flag, so a sign-out or revoke in this session takes
                // the AppAuth path instead of the Google sign-in client, which was never made.
                mainActivity.webAppAuthMode = true;
                mainActivity.driveReady = true;
                // While an auto start is pending the home screen is not shown, so it does not
                // cover that flow.
                if (!mainActivity.autoStart) mainActivity.showSettings();
            } else {
                Log.i("MainActivity", "tryInitDrive ng");
                // An OAuth token error is handled as a refresh token that can no longer be used.
                // Only in this case is the stored auth cleared.
                if (ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
                    Log.e("AppAuth", "Refresh token is invalid or expired. Re-authentication required.");
                    // Gracefully handle invalid/expired tokens by clearing the AuthState and prompting re-authentication
                    mainActivity.contentsManager.setAppAuth(null);
                    if (!mainActivity.autoStart) {
                        ViewHelper.setVisibilities(mainActivity, 2131362540, 0, 2131362542, 0);
                        mainActivity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                        mainActivity.findViewById(R.id.button_sign_in).requestFocus();
                    }
                } else {
                    // Log other errors and show the login button for re-authentication
                    Log.e("AppAuth", "Token refresh failed due to network or other error", ex);
                    if (!mainActivity.autoStart) {
                        ViewHelper.setVisibilities(mainActivity, 2131362540, 0, 2131362542, 0);
                        mainActivity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                        mainActivity.findViewById(R.id.button_sign_in).requestFocus();
                    }
                }
            }
            // This flag is reset on both success and failure, so a later init attempt is not
            // blocked.
            mainActivity.driveInitStarted = false;
        } else {
            TvMainActivity tvActivity = (TvMainActivity) activity;
            if (ex == null) {
                Log.i("TvMainActivity", "tryInitDrive ok");
                // This mirrors the MainActivity branch. The order is the
                // same: store auth, read the refresh token, then build the client.
                tvActivity.contentsManager.setAppAuth(tvActivity.contentsManager.appAuthState);
                String refreshToken = tvActivity.contentsManager.appAuthState.getRefreshToken();
                ClientParametersAuthentication clientAuth = new ClientParametersAuthentication(
                    "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com",
                    null
                );
                final Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                    .setTransport(tvActivity.httpTransport)
                    .setJsonFactory(tvActivity.jsonFactory)
                    .setClientAuthentication(clientAuth)
                    .setTokenServerUrl(new GenericUrl("https://oauth2.googleapis.com/token"))
                    .build()
                    .setAccessToken(accessToken)
                    .setRefreshToken(refreshToken);
                final Drive driveService = new Drive.Builder(tvActivity.httpTransport, tvActivity.jsonFactory, credential)
                    .setApplicationName(tvActivity.getString(R.string.app_name))
                    .build();
                // The Drive client is stored before syncInit, as in the MainActivity branch.
                tvActivity.contentsManager.driveService = driveService;
                // 30 秒後の時刻を新しい Calendar に設定する（その Calendar は保持されない）
                long nextValidFrom = ((Calendar.getInstance().getTimeInMillis() / 1000L) + 30L) * 1000L;
                Calendar.getInstance().setTimeInMillis(nextValidFrom);
                tvActivity.contentsManager.syncInit();
                Log.i("TvMainActivity", "signInWithCredential");
                tvActivity.firebaseAuth = FirebaseAuth.getInstance();
                AuthCredential firebaseCredential =
                    GoogleAuthProvider.getCredential(idToken, null);
                // The completion goes to TvMainCallback with code 8.
                tvActivity.firebaseAuth.signInWithCredential(firebaseCredential)
                    .addOnCompleteListener(tvActivity, new TvMainCallback(tvActivity, 8));
                tvActivity.getSharedPreferences("firebase_config", Context.MODE_PRIVATE)
                    .edit().putBoolean("webAppAuthMode", true).apply();
                Log.i("TvMainActivity", "webAppMode saved");
                tvActivity.webAppAuthMode = true;
                tvActivity.driveReady = true;
                // When autoStart is true the main screen is not filled in here.
                if (!tvActivity.autoStart) tvActivity.showSettings();
            } else {
                Log.i("TvMainActivity", "tryInitDrive ng");
                // For an OAuth token error the stored auth is cleared before the login controls
                // are shown. Other errors keep it.
                if (ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
                    Log.e("AppAuth", "Refresh token is invalid or expired. Re-authentication required.");
                    // Gracefully handle invalid/expired tokens by clearing the AuthState and prompting re-authentication
                    tvActivity.contentsManager.setAppAuth(null);
                    if (!tvActivity.autoStart) {
                        ViewHelper.setVisibilities(tvActivity, 2131362540, 0, 2131362542, 0);
                        tvActivity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                        tvActivity.findViewById(R.id.button_sign_in).requestFocus();
                    }
                } else {
                    // Log other errors and show the login button for re-authentication
                    Log.e("AppAuth", "Token refresh failed due to network or other error", ex);
                    if (!tvActivity.autoStart) {
                        ViewHelper.setVisibilities(tvActivity, 2131362540, 0, 2131362542, 0);
                        tvActivity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                        tvActivity.findViewById(R.id.button_sign_in).requestFocus();
                    }
                }
            }
            // This flag is always reset, whatever the result.
            tvActivity.driveInitStarted = false;
        }
    }
}
