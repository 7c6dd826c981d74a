package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import org.json.JSONObject;

/**
 * One callback class serves several asynchronous sources; the kind given at construction picks
 * which branch each interface method runs, so a kind value must match the listener slot it was
 * registered on.
 */
public final class TvMainCallback
        implements Observer, OnCompleteListener, OnFailureListener, OnSuccessListener, z2.l_2, e.b_2 {
    public final int kind;

    public final TvMainActivity activity;

    public TvMainCallback(TvMainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void b(Object result) {
        TvMainActivity activity = this.activity;
        // Kind 12 handles the Google Sign-In activity result; every other kind is treated as the
        // web-style authorization result carrying an AUTH_CODE extra.
        switch (kind) {
            case 12: {
                e.a_2 activityResult = (e.a_2) result;
                Intent resultData;
                // A result code other than -1 (RESULT_OK), or a missing data intent, counts as a
                // cancelled or failed sign-in.
                if (activityResult.a != -1 || (resultData = activityResult.b) == null) {
                    // When settings are locked the error guidance and settings entry stay hidden,
                    // so a locked device cannot be steered into the settings screen from here.
                    if (!activity.settingsLocked) {
                        q0.a_2.r(activity, R.id.errorGuidance, 0, R.id.button, 0);
                        activity.findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.signInButton).requestFocus();
                    }
                } else {
                    Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);
                    // Success continues as kind 9, which falls to the default branch of onSuccess;
                    // failure goes to kind 10 in onFailure.
                    getAccountTask
                            .addOnSuccessListener(new TvMainCallback(activity, 9))
                            .addOnFailureListener(new TvMainCallback(activity, 10));
                }
                // This is cleared even though the account lookup is still pending, so a second
                // sign-in attempt is allowed while it completes.
                activity.signInInProgress = false;
                break;
            }
            default:
                e.a_2 result2 = (e.a_2) result;
                // Web型認証に対応
                Log.i("TvMainActivity", "handleWebAppAuthActivityResult result.getResultCode()" + result2.a);
                Intent resultData2 = result2.b;
                Log.i("TvMainActivity", "handleWebAppAuthActivityResult result.getData()" + resultData2);
                // RESULT_OK is -1, the same test as the kind 12 branch; this path also clears the
                // in-progress flag before leaving the switch.
                if (result2.a != Activity.RESULT_OK ||resultData2==null) {
                    Log.e("TvMainActivity", "handleWebAppAuthActivityResult result data missing");
                    activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
                    q0.a_2.r(activity, R.id.button, 0, R.id.settingsButton, 0);
                    activity.findViewById(R.id.signInButton).requestFocus();
                    activity.signInInProgress = false;
                    break;
                }
                // 認可コードの受け取り
                String authorizationCode = resultData2.getStringExtra("AUTH_CODE");
                if (authorizationCode != null) {
                    Log.i("TvMainActivity", "handleWebAppAuthActivityResult Authorization Code received");
                    // The redirect URI passed here must match the one in the token request below,
                    // or the token endpoint rejects the code exchange.
                    z2.h_2 builder = new z2.h_2(
                            activity.authServiceConfig,
                            Uri.parse("com.example.player:/oauth2callback")
                    );
                    builder.b();
                    z2.i request = builder.a();
                    // The authorization response is built locally from the code alone; its state,
                    // token and expiry fields are left null because only the code came back.
                    LinkedHashMap responseParameters = new LinkedHashMap<>();
                    android.support.v4.media.session.b_2.n(authorizationCode, "authorizationCode must not be empty");
                    z2.j_2 authResponse = new z2.j_2(request, null, null, authorizationCode, null, null, null, null,
                            Collections.unmodifiableMap(responseParameters));
                    // The auth state is replaced, not updated, so any previous session's tokens
                    // are dropped before the new exchange.
                    activity.authState = new z2.b_2(authResponse, null);
                    // Access Token, リフレッシュトークンの取得
                    android.support.v4.media.session.b_2.k("YOUR_CLIENT_ID.apps.googleusercontent.com",
                            "clientId cannot be null or empty");
                    LinkedHashMap tokenParameters = new LinkedHashMap<>();
                    android.support.v4.media.session.b_2.k("authorization_code",
                            "grantType cannot be null or empty");
                    android.support.v4.media.session.b_2.n(authorizationCode, "authorization code must not be empty");
                    Uri redirectUri = Uri.parse("com.example.player:/oauth2callback");
                    if (redirectUri != null) {
                        android.support.v4.media.session.b_2.m(redirectUri.getScheme(),
                                "redirectUri must have a scheme");
                    }
                    // Unreachable with a parsed literal, but it keeps the rule that a code
                    // exchange needs a redirect URI.
                    if (redirectUri == null) {
                        throw new IllegalStateException("no redirect URI specified on token request for code exchange");
                    }
                    z2.x_2 tokenRequest = new z2.x_2(activity.authServiceConfig,
                            "YOUR_CLIENT_ID.apps.googleusercontent.com", null,
                            "authorization_code", redirectUri, null, authorizationCode, null, null,
                            Collections.unmodifiableMap(tokenParameters));
                    Log.i("TvMainActivity", "performTokenRequest");
                    // The token response comes back through d() on a kind 7 instance.
                    activity.authService.i(
                        tokenRequest,
                        new TvMainCallback(activity, 7)
                    );
                } else {
                    Log.e("TvMainActivity", "handleWebAppAuthActivityResult Authorization Code not received");
                    activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
                    q0.a_2.r(activity, R.id.button, 0, R.id.settingsButton, 0);
                    activity.findViewById(R.id.signInButton).requestFocus();
                }
                // Reached after the token request has only been started, so the flag no longer
                // covers the pending exchange.
                activity.signInInProgress = false;
        }
    }

    @Override
    public void d(z2.z_2 tokenResponse, z2.f_2 ex) {
        TvMainActivity activity = this.activity;
        if (tokenResponse != null) {
            activity.authState.e(tokenResponse, ex);
            activity.contentManager.setAppAuth(activity.authState);
            try {
                String idToken = tokenResponse.e;
                String accessToken = tokenResponse.c;
                String refreshToken = tokenResponse.f;
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth idToken: " + (idToken != null));
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth accessToken: " + (accessToken != null));
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth refreshToken: " + (refreshToken != null));
                // idTokenをデコードしてメールアドレスを取得
                String[] split_string = idToken.split("\\.");
                String base64ConditionEncodedBody = split_string[1];
                // URL_SAFE decoding matches the base64url alphabet JWTs use; the signature is not
                // checked here.
                String conditionJson = new String(Base64.decode(base64ConditionEncodedBody, Base64.URL_SAFE));
                JSONObject jsonObject = new JSONObject(conditionJson);
                // optString yields an empty string rather than null when the claim is absent, so
                // an empty email can be stored.
                String mail = jsonObject.optString("email");
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth email: "+ mail);
                activity.contentManager.setAccountEmail(mail);
                // Drive setup only starts after the email has been stored.
                activity.tryInitDrive();
            } catch (Exception e) {
                Log.i("TvMainActivity", "initFirebaseAndContentManager exception" + ":" + e.getMessage());
                activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.signInButton).requestFocus();
            }
        } else { // TokenResponse 取得失敗
            Log.e("TvMainActivity", "initFirebaseAndContentManager TokenResponse null");
            activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
            q0.a_2.r(activity, R.id.button, 0, R.id.settingsButton, 0);
            activity.findViewById(R.id.signInButton).requestFocus();
        }
    }

    @Override
    public void onChanged(Object value) {
        H0.C_2 workInfo = (H0.C_2) value;
        TvMainActivity activity = this.activity;
        Log.d("TvMainActivity", "getWorkInfoByIdLiveData observe");
        if (workInfo == null) {
            Log.d("TvMainActivity", "getWorkInfoByIdLiveData: workInfo null");
        } else {
            // 2: RUNNING
            if (workInfo.b == 2) {
                Log.d("TvMainActivity", "getWorkInfoByIdLiveData: RUNNING");
                // contentManager can be null early in startup, and the handler is only re-armed
                // once it is ready.
                if (activity.contentManager != null && activity.contentManager.ready) {
                    // 次のsyncRunnable起動を予約
                    activity.contentManager.refreshCheckSyncHandler();
                }
            } else {
                Log.d("TvMainActivity", "getWorkInfoByIdLiveData: " + q0.a_2.D(workInfo.b));
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            // Kind 1 runs on sign-out completion whatever the outcome, clearing the account,
            // folder and start flags and then resetting to the no-service layout.
            case 1: {
                activity.signedInAccount = null;
                activity.contentManager.clearFolder();
                activity.contentManager.setAutoStart(false);
                activity.contentManager.setLaunchOnBoot(false);
                FirebaseAuth.getInstance().signOut();
                activity.findViewById(R.id.importLayout).setVisibility(View.INVISIBLE);
                // The views set below belong to the new layout, so they must be looked up after
                // setContentLayout.
                activity.setContentLayout(R.layout.activity_main_noservice);
                String dlgTitle = activity.getString(R.string.demo_title);
                String htmlText = activity.getString(R.string.demo_footer);
                dlgTitle = "<u><font color=\"#B6D7EB\">" + dlgTitle + "</font></u>";
                ((TextView) activity.findViewById(R.id.settingsButton)).setText(a.a_2.o(dlgTitle));
                htmlText = "<u><font color=\"#B6D7EB\">" + htmlText + "</font></u>";
                ((TextView) activity.findViewById(R.id.footerLink)).setText(a.a_2.o(htmlText));
                ((TextView) activity.findViewById(R.id.versionName)).setText("V.2.7.4");
                ((TextView) activity.findViewById(R.id.platformName)).setText(Build.MODEL);
                activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.signInButton).requestFocus();
                break;
            }
            case 6: {
                if (task.isSuccessful()) {
                    Log.i("TvMainActivity", "signInWithCredential: success " + activity.firebaseAuth.getUid());
                } else {
                    Log.w("TvMainActivity", "signInWithCredential: failure", task.getException());
                }
                break;
            }
            default:
                if (task.isSuccessful()) {
                    Log.i("TvMainActivity", "signInWithCredential: success " + activity.firebaseAuth.getUid());
                } else {
                    Log.w("TvMainActivity", "signInWithCredential: failure", task.getException());
                }
        }
    }

    @Override
    public void onFailure(Exception ex) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            // Kind 2 is a failed folder query; the loading state is undone and the selection
            // controls are enabled again so the user can retry.
            case 2: {
                activity.findViewById(R.id.loading_images).setVisibility(View.INVISIBLE);
                activity.folderLoadPending = false;
                activity.folderLoadFailed = true;
                activity.loadingAnimation.stop();
                if (activity.logoSelectMode) {
                    // In logo mode an empty ID marks that no logo was picked.
                    activity.logoFileId = "";
                    activity.findViewById(R.id.selectButton).setEnabled(true);
                } else {
                    ((TextView) activity.findViewById(R.id.selectDirectoryLabel)).setText("");
                    activity.findViewById(R.id.selectLayout).setVisibility(View.INVISIBLE);
                    activity.findViewById(R.id.selectFolderButton).setEnabled(true);
                    activity.findViewById(R.id.selectFileButton).setEnabled(true);
                    q0.a_2.r(activity, R.id.hideCursorFrame, View.INVISIBLE, R.id.selectFileButton, View.INVISIBLE);
                    activity.findViewById(R.id.selectFolderButton).setVisibility(View.VISIBLE);
                }
                activity.findViewById(R.id.contentList).setVisibility(View.VISIBLE);
                Log.e("TvMainActivity", "Unable to query files: ", ex);
                break;
            }
            case 4: {
                Log.d("TvMainActivity", "download logo file error");
                h.l_2 builder = new h.l_2(activity);
                builder.setMessage(activity.getString(R.string.errorImageDownload));
                builder.setPositiveButton(android.R.string.ok, null).show();
                // ロゴ復元
                ((TextView) activity.findViewById(R.id.customLogoLabel)).setText(activity.contentManager.getLogoLabel());
                activity.findViewById(R.id.importLayout).setVisibility(View.GONE);
                activity.uploadAnimation.stop();
                break;
            }
            case 10:
                Log.e("TvMainActivity", "1 Unable to sign in.", ex);
                activity.findViewById(R.id.errorGuidance).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.signInButton).requestFocus();
                break;
            // Any other kind is the license lookup failure, which falls back to "trial".
            default:
                Log.w("TvMainActivity", "getDeviceLicenseState error", ex);
                activity.licenseState = "trial";
        }
    }

    @Override
    public void onSuccess(Object value) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            case 3: {
                Boolean isDownloadOK = (Boolean) value;
                // Unboxing throws if the task completes with a null Boolean.
                if (isDownloadOK) {
                    // "c" and "n" are the inserted-logo markers for custom and none.
                    activity.contentManager.setInsertedLogo("c");
                    // カスタムロゴセット
                    String filePath = activity.contentManager.logoFile.path;
                    activity.logoBitmap = activity.loadScaledBitmap(activity.contentManager.getMaxImagePixelCount(), filePath);
                    ((ImageView) activity.findViewById(R.id.logo)).setImageBitmap(activity.logoBitmap);
                    activity.findViewById(R.id.logo).setVisibility(View.VISIBLE);
                } else {
                    Log.d("TvMainActivity", "download logo file error");
                    h.l_2 builder = new h.l_2(activity);
                    builder.setMessage(activity.getString(R.string.errorImageDownload));
                    builder.setPositiveButton(android.R.string.ok, null).show();
                    activity.contentManager.setInsertedLogo("n");
                }
                // ロゴ復元
                ((TextView) activity.findViewById(R.id.customLogoLabel)).setText(activity.contentManager.getLogoLabel());
                activity.findViewById(R.id.importLayout).setVisibility(View.GONE);
                activity.uploadAnimation.stop();
                break;
            }
            case 5:
                // The header item is appended after the files, so it ends up last in the list.
                activity.pendingItems = (ArrayList) value;
                activity.fileAdapter.clear();
                activity.fileAdapter.addAll(activity.pendingItems);
                activity.fileAdapter.add(activity.headerItem);
                break;
            // The default branch is the Google account lookup (kind 9); the Firebase credential
            // sign-in and Drive setup both use that account.
            default:
                GoogleSignInAccount account = (GoogleSignInAccount) value;
                activity.signedInAccount = account;
                activity.signInWithCredential(account);
                // ドライブを構築
                activity.initDriveService(activity.signedInAccount);
        }
    }
}
