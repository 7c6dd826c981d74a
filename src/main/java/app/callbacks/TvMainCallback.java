/*
 * Implements several callback interfaces for the main activity, covering sign-in, Drive setup,
 * logo download, FAQ loading, license lookup and background sync work, with kind choosing the
 * branch where a method handles more than one case. Sign-in runs as a chain. An activity result
 * (kind 12 for the Google Sign-In intent, any other kind for the web authorization-code page)
 * leads either to the account success and failure branches (kinds 9 and 10, created here) or to a
 * token exchange reported to onTokenRequestCompleted, which ends in tryInitDrive. Branches read
 * and write fields of the shared activity and its contentsManager, and the sign-in failure paths
 * show the sign-in layout again with focus on the sign-in button.
 */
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import helpers.ViewHelper;

import java.util.ArrayList;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import util.DeviceIdProvider;

public final class TvMainCallback
        implements Observer, OnCompleteListener, OnFailureListener, OnSuccessListener,
        AuthorizationService.TokenResponseCallback, ActivityResultCallback {
    /**
     * Selects the branch in methods that switch on it; kinds 7, 9 and 10 are created inside this
     * class, and onTokenRequestCompleted and onChanged behave the same for every kind.
     */
    public final int kind;

    public final TvMainActivity activity;

    public TvMainCallback(TvMainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            case 12: {
                ActivityResult activityResult = (ActivityResult) result;
                Intent resultData;
                // -1 is Activity.RESULT_OK. The assignment inside the condition only runs when the
                // code is OK, so resultData is set whenever the else branch runs. A cancelled
                // result, or one with no data Intent, restores the sign-in controls only when
                // autoStart is off; otherwise the views are left as they are.
                if (activityResult.getResultCode() != -1 || (resultData = activityResult.getData()) == null) {
                    if (!activity.autoStart) {
                        ViewHelper.setVisibilities(activity, R.id.layout_sign_in, 0, R.id.button, 0);
                        activity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.button_sign_in).requestFocus();
                    }
                } else {
                    // The account is read from the result Intent asynchronously; success goes to
                    // the default branch of onSuccess (kind 9) and failure to case 10 of
                    // onFailure.
                    Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);
                    getAccountTask
                            .addOnSuccessListener(new TvMainCallback(activity, 9))
                            .addOnFailureListener(new TvMainCallback(activity, 10));
                }
                // Cleared on both paths, even before the account task finishes, so the flag covers
                // only the intent round trip.
                activity.signInInProgress = false;
                break;
            }
            default:
                ActivityResult activityResult = (ActivityResult) result;
                // Web型認証に対応
                Log.i("TvMainActivity", "handleWebAppAuthActivityResult result.getResultCode()" + activityResult.getResultCode());
                Intent data = activityResult.getData();
                Log.i("TvMainActivity", "handleWebAppAuthActivityResult result.getData()" + data);
                // Same check as kind 12 but without the autoStart exception: a cancelled or empty
                // result always restores the sign-in layout and clears signInInProgress before
                // leaving.
                if (activityResult.getResultCode() != Activity.RESULT_OK ||data==null) {
                    Log.e("TvMainActivity", "handleWebAppAuthActivityResult result data missing");
                    activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                    ViewHelper.setVisibilities(activity, R.id.button, 0, R.id.text_sign_in, 0);
                    activity.findViewById(R.id.button_sign_in).requestFocus();
                    activity.signInInProgress = false;
                    break;
                }
                // 認可コードの受け取り
                String authorizationCode = data.getStringExtra("AUTH_CODE");
                if (authorizationCode != null) {
                    Log.i("TvMainActivity", "handleWebAppAuthActivityResult Authorization Code received");
                    // AppAuth needs an AuthorizationResponse to seed an AuthState, so a request is
                    // built locally with the client id, response type, redirect and scope, and the
                    // received code is attached to it; no browser round trip happens here.
                    AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                            activity.authServiceConfig,
                            "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com",
                            ResponseTypeValues.CODE,
                            Uri.parse("jp.alroria.cloudsignagepro:/oauth2callback")
                    );
                    // The same scope the WebView sign-in page asked for.
                    builder.setScope("openid profile email https://www.googleapis.com/auth/drive.readonly");
                    AuthorizationRequest request = builder.build();
                    AuthorizationResponse authResponse = new AuthorizationResponse.Builder(request)
                            .setAuthorizationCode(authorizationCode).build();
                    // The state starts from this response with a null exception;
                    // onTokenRequestCompleted later calls update() on it, so appAuthState must be
                    // set here before the token request is sent.
                    activity.appAuthState = new AuthState(authResponse, null);
                    // Access Token, リフレッシュトークンの取得
                    Uri redirectUri = Uri.parse("jp.alroria.cloudsignagepro:/oauth2callback");
                    // The WebView page sent no PKCE challenge, so the code is exchanged without a
                    // code verifier (the request built above carries a random one).
                    TokenRequest tokenRequest = new TokenRequest.Builder(activity.authServiceConfig,
                            "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com")
                            .setGrantType(GrantTypeValues.AUTHORIZATION_CODE)
                            .setRedirectUri(redirectUri)
                            .setAuthorizationCode(authorizationCode)
                            .build();
                    Log.i("TvMainActivity", "performTokenRequest");
                    // The token response comes back through onTokenRequestCompleted() on a kind 7
                    // instance.
                    activity.authService.performTokenRequest(
                        tokenRequest,
                        new TvMainCallback(activity, 7)
                    );
                } else {
                    Log.e("TvMainActivity", "handleWebAppAuthActivityResult Authorization Code not received");
                    activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                    ViewHelper.setVisibilities(activity, R.id.button, 0, R.id.text_sign_in, 0);
                    activity.findViewById(R.id.button_sign_in).requestFocus();
                }
                // Reached both after the token request is started and after a missing code, so
                // signInInProgress is already false when the token response arrives.
                activity.signInInProgress = false;
        }
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
        TvMainActivity activity = this.activity;
        // A null response is treated as failure; ex is never examined on its own, only passed to
        // update().
        if (tokenResponse != null) {
            // The AuthState is updated and handed to contentsManager before the token is parsed,
            // so it is stored even when the parsing below throws.
            activity.appAuthState.update(tokenResponse, ex);
            activity.contentsManager.setAppAuth(activity.appAuthState);
            try {
                String idToken = tokenResponse.idToken;
                String accessToken = tokenResponse.accessToken;
                String refreshToken = tokenResponse.refreshToken;
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth idToken: " + (idToken != null));
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth accessToken: " + (accessToken != null));
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth refreshToken: " + (refreshToken != null));
                // idTokenをデコードしてメールアドレスを取得
                String[] tokenParts = idToken.split("\\.");
                String payloadBase64 = tokenParts[1];
                String payloadJson = new String(Base64.decode(payloadBase64, Base64.URL_SAFE));
                JSONObject jsonObject = new JSONObject(payloadJson);
                // optString returns an empty string when the claim is absent, so the stored email
                // can be empty but not null.
                String mail = jsonObject.optString("email");
                Log.i("TvMainActivity", "exchangeCodeForTokenWithAppAuth email: "+ mail);
                activity.contentsManager.setAccountEmail(mail);
                // Drive setup is only attempted after the email has been stored.
                activity.tryInitDrive();
            } catch (Exception e) {
                Log.i("TvMainActivity", "initFirebaseAndContentManager exception" + ":" + e.getMessage());
                activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button_sign_in).requestFocus();
            }
        } else { // TokenResponse 取得失敗
            Log.e("TvMainActivity", "initFirebaseAndContentManager TokenResponse null");
            activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
            ViewHelper.setVisibilities(activity, R.id.button, 0, R.id.text_sign_in, 0);
            activity.findViewById(R.id.button_sign_in).requestFocus();
        }
    }

    @Override
    public void onChanged(Object value) {
        // A null WorkInfo is only logged and changes nothing.
        WorkInfo workInfo = (WorkInfo) value;
        TvMainActivity activity = this.activity;
        Log.d("TvMainActivity", "getWorkInfoByIdLiveData observe");
        if (workInfo == null) {
            Log.d("TvMainActivity", "getWorkInfoByIdLiveData: workInfo null");
        } else {
            if (workInfo.getState() == WorkInfo.State.RUNNING) {
                Log.d("TvMainActivity", "getWorkInfoByIdLiveData: RUNNING");
                // contentsManager can be null early in startup, and the handler is only re-armed
                // once it is ready.
                if (activity.contentsManager != null && activity.contentsManager.checkSyncActive) {
                    // 次のsyncRunnable起動を予約
                    activity.contentsManager.refreshCheckSyncHandler();
                }
            } else {
                // Other states such as ENQUEUED, SUCCEEDED or FAILED are only logged and do not
                // re-arm the sync handler.
                Log.d("TvMainActivity", "getWorkInfoByIdLiveData: " + workInfo.getState().name());
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            // Kind 1 runs on sign-out completion whatever the outcome, clearing the account,
            // folder and start flags and then resetting to the sign-in layout.
            case 1: {
                activity.signedInAccount = null;
                activity.contentsManager.clearFolder();
                activity.contentsManager.setAutoStart(false);
                activity.contentsManager.setLaunchOnBoot(false);
                // Firebase is signed out only after the account field, folder and both start flags
                // are cleared, before the layout is replaced.
                FirebaseAuth.getInstance().signOut();
                activity.findViewById(R.id.signout_loading_indicator).setVisibility(View.INVISIBLE);
                // The views set below belong to the new layout, so they must be looked up after
                // setLayout.
                activity.setLayout(R.layout.activity_sign_in);
                // Both link labels are wrapped in underlined, coloured font HTML and rendered
                // through DeviceIdProvider.fromHtml so they display as links.
                String signInLinkText = activity.getString(R.string.text_license_page);
                String revokeLinkText = activity.getString(R.string.text_parameter_initialize);
                signInLinkText = "<u><font color=\"#B6D7EB\">" + signInLinkText + "</font></u>";
                ((TextView) activity.findViewById(R.id.text_sign_in)).setText(DeviceIdProvider.fromHtml(signInLinkText));
                revokeLinkText = "<u><font color=\"#B6D7EB\">" + revokeLinkText + "</font></u>";
                ((TextView) activity.findViewById(R.id.text_revoke)).setText(DeviceIdProvider.fromHtml(revokeLinkText));
                ((TextView) activity.findViewById(R.id.versionName)).setText("V.2.7.4");
                ((TextView) activity.findViewById(R.id.deviceModelText)).setText(Build.MODEL);
                activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button_sign_in).requestFocus();
                break;
            }
            case 6: {
                // Kind 6 and the default branch log the same lines; a failed Firebase credential
                // sign-in is only logged and leaves the UI unchanged.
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
            case 2: {
                // Kind 2 handles a failed folder listing: the loading state is cleared and
                // folderListFailed set, then the picker is reset differently for logo selection
                // and folder selection.
                activity.findViewById(R.id.loading_indicator_folder_picker).setVisibility(View.INVISIBLE);
                activity.folderLoadPending = false;
                activity.folderListFailed = true;
                activity.loadingAnimation.stop();
                // In logo mode the chosen logo id is reset to empty and the select button
                // re-enabled; otherwise the path text is emptied and the protecting overlay hidden
                // so the picker buttons accept input again.
                if (activity.logoSelectMode) {
                    activity.logoFileId = "";
                    activity.findViewById(R.id.folder_picker_select).setEnabled(true);
                } else {
                    ((TextView) activity.findViewById(R.id.folder_picker_path)).setText("");
                    activity.findViewById(R.id.touch_protected_overlay).setVisibility(View.INVISIBLE);
                    activity.findViewById(R.id.folder_picker_button_positive).setEnabled(true);
                    activity.findViewById(R.id.folder_picker_button_cancel).setEnabled(true);
                    ViewHelper.setVisibilities(activity, R.id.folder_picker_path_box, View.INVISIBLE, R.id.folder_picker_button_cancel, View.INVISIBLE);
                    activity.findViewById(R.id.folder_picker_button_positive).setVisibility(View.VISIBLE);
                }
                // The picker base layout is made visible on both paths.
                activity.findViewById(R.id.base_layout_folder_picker).setVisibility(View.VISIBLE);
                Log.e("TvMainActivity", "Unable to query files: ", ex);
                break;
            }
            case 4: {
                Log.d("TvMainActivity", "download logo file error");
                // Kind 4 is the failure path of a logo download; it matches the false case of
                // onSuccess kind 3, except that the inserted logo setting is left as it was before
                // its label is restored.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.errorImageDownload));
                builder.setPositiveButton(android.R.string.ok, null).show();
                // ロゴ復元
                ((TextView) activity.findViewById(R.id.textLogo)).setText(activity.contentsManager.getInsertedLogoLabel());
                activity.findViewById(R.id.signout_loading_indicator).setVisibility(View.GONE);
                activity.progressAnimation.stop();
                break;
            }
            case 10:
                // Kind 10 is the failure of the account task started in onActivityResult kind 12.
                Log.e("TvMainActivity", "1 Unable to sign in.", ex);
                activity.findViewById(R.id.layout_sign_in).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.text_sign_in).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.button_sign_in).requestFocus();
                break;
            default:
                // Any other kind is a license lookup failure, and licenseState falls back to
                // "trial".
                Log.w("TvMainActivity", "getDeviceLicenseState error", ex);
                activity.licenseState = "trial";
        }
    }

    @Override
    public void onSuccess(Object value) {
        TvMainActivity activity = this.activity;
        switch (kind) {
            case 3: {
                // Kind 3 receives the Boolean result of a logo download; on true the logo setting
                // becomes "c" and the downloaded file is decoded, scaled to getMaxImagePixels(),
                // into the preview.
                Boolean isDownloadOK = (Boolean) value;
                if (isDownloadOK) {
                    activity.contentsManager.setInsertedLogo("c");
                    // カスタムロゴセット
                    String filePath = activity.contentsManager.logoFile.fileName;
                    activity.logoBitmap = activity.loadScaledBitmap(activity.contentsManager.getMaxImagePixels(), filePath);
                    ((ImageView) activity.findViewById(R.id.logoPreviewImage)).setImageBitmap(activity.logoBitmap);
                    activity.findViewById(R.id.logoPreviewImage).setVisibility(View.VISIBLE);
                } else {
                    Log.d("TvMainActivity", "download logo file error");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.errorImageDownload));
                    builder.setPositiveButton(android.R.string.ok, null).show();
                    // On false the setting becomes "n"; on both paths the label shown next is read
                    // back from contentsManager.
                    activity.contentsManager.setInsertedLogo("n");
                }
                // ロゴ復元
                ((TextView) activity.findViewById(R.id.textLogo)).setText(activity.contentsManager.getInsertedLogoLabel());
                activity.findViewById(R.id.signout_loading_indicator).setVisibility(View.GONE);
                activity.progressAnimation.stop();
                break;
            }
            case 5:
                // Kind 5 replaces the adapter contents with the new list and appends
                // troubleshootingInfo as its last entry.
                activity.faqItems = (ArrayList) value;
                activity.faqAdapter.clear();
                activity.faqAdapter.addAll(activity.faqItems);
                activity.faqAdapter.add(activity.troubleshootingInfo);
                break;
            default:
                // The default branch is the account task's success (kind 9): the account is stored
                // first because initDrive is given the stored field, and the Firebase credential
                // sign-in starts before Drive is built.
                GoogleSignInAccount account = (GoogleSignInAccount) value;
                activity.signedInAccount = account;
                activity.signInWithCredential(account);
                // ドライブを構築
                activity.initDrive(activity.signedInAccount);
        }
    }
}
