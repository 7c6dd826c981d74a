/*
 * Routes every asynchronous result for the main screen, including sign-in, token exchange, logo
 * download, FAQ loading, license lookup, folder queries and a WorkManager job, back into one
 * MainActivity, picking the branch by callbackId. Google sign-in runs from an activity result (id
 * 6) into a GoogleSignIn task whose success goes to onSuccess's default branch (id 10) and whose
 * failure goes to onFailure case 11. Browser sign-in runs from onActivityResult's default branch
 * into a token request answered by onTokenRequestCompleted. That method updates the AuthState set
 * in onActivityResult, so the activity result must be handled first. Every instance writes
 * straight into the shared activity's fields and views.
 */
package app.callbacks;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import jp.alroria.cloudsignagepro.MainActivity;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import helpers.ViewHelper;
import util.DeviceIdProvider;

/**
 * onTokenRequestCompleted and onChanged never read callbackId, so any id serves them; only the
 * other four methods switch on it.
 */
public final class MainActivityCallback
        implements OnCompleteListener,
        OnSuccessListener,
        OnFailureListener,
        ActivityResultCallback,
        AuthorizationService.TokenResponseCallback,
        androidx.lifecycle.Observer {
    // Selects which of the activity's callbacks this instance handles.
    public final int callbackId;
    /**
     * Branches touch views on this activity, which is fine because Play services Task listeners
     * added without an executor and LiveData observers are both invoked on the main thread.
     */
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int callbackId) {
        this.callbackId = callbackId;

        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        MainActivity activity = this.activity;
        switch (callbackId) {
            case 6: {
                ActivityResult activityResult = (ActivityResult) result;
                Intent data = activityResult.getData();
                // -1 is Activity.RESULT_OK; a cancelled result, or an OK result with no data,
                // falls to the else branch, which restores the sign-in views only when the
                // activity is not auto-starting.
                if (activityResult.getResultCode() == -1 && data != null) {
                    // The task completes later, so the in-progress flag below is cleared before
                    // either the id-10 success or the id-11 failure instance runs.
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new MainActivityCallback(activity, 10)).addOnFailureListener(new MainActivityCallback(activity, 11));
                } else if (!activity.autoStart) {
                    ViewHelper.setVisibilities(activity, 2131362540, 0, 2131362542, 0);
                    activity.findViewById(2131362544).setVisibility(0);
                }
                activity.signInInProgress = false;
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) result;
                Log.i("MainActivity", "handleSignInActivityResultAppAuth");
                // Cleared on every path, as for id 6, so a cancelled or failed browser sign-in
                // does not block the next attempt.
                activity.signInInProgress = false;
                // Any result code other than RESULT_OK skips straight to the generic failure log
                // at the end.
                if (activityResult.getResultCode() == -1) {
                    Intent intent = activityResult.getData();
                    if (intent != null) {
                        Log.i("MainActivity", "handleSignInActivityResultAppAuth ok");
                        // A missing response extra is not an error here; it leaves resp null and
                        // the code below falls through to the failure path. Malformed JSON in
                        // either extra throws IllegalArgumentException out of the callback.
                        AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
                        AuthorizationException ex = AuthorizationException.fromIntent(intent);
                        if (resp != null) {
                            // The state is replaced, not merged, and onTokenRequestCompleted later
                            // updates this same object, so it has to be assigned before the token
                            // request is sent.
                            activity.authState = new AuthState(resp, ex);
                            // A response without an authorization code cannot be exchanged, so
                            // createTokenExchangeRequest throws instead of sending it.
                            Log.i("MainActivity", "requestTokenWithAppAuth performTokenRequest");
                            // The reply arrives in onTokenRequestCompleted through the id-7
                            // instance; that method ignores the id.
                            activity.authService.performTokenRequest(resp.createTokenExchangeRequest(), new MainActivityCallback(activity, 7));
                            return;
                        }
                        // Reached when the intent carried no authorization response; ex may also
                        // be null, in which case only the message is logged.
                        Log.e("MainActivity", "Authorization failed", ex);
                        ViewHelper.setVisibilities(activity, 2131362540, 0, 2131362542, 0);
                        activity.findViewById(2131362544).setVisibility(0);
                        return;
                    }
                }
                // Reached for a non-OK result code or an OK result with no data intent.
                Log.e("MainActivity", "Sign-in failed or canceled");
                activity.findViewById(2131362540).setVisibility(0);
                ViewHelper.setVisibilities(activity, 2131362542, 0, 2131362544, 0);
                return;
            }
        }
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authException) {
        String email;
        try {
            Log.i("MainActivity", "requestTokenWithAppAuth performTokenRequest ok");
            // A null response means the exchange failed, and authException, which is only logged,
            // describes why.
            if (tokenResponse != null) {
                // Folds the new tokens into the AuthState built in onActivityResult; a null
                // authState throws here and is handled by the catch block.
                this.activity.authState.update(tokenResponse, authException);
                this.activity.contentsManager.setAppAuth(this.activity.authState);
                String idToken = tokenResponse.idToken;
                String accessToken = tokenResponse.accessToken;
                String refreshToken = tokenResponse.refreshToken;
                // Only whether each token is present is logged, never its value.
                Log.i("MainActivity", "requestTokenWithAppAuth idToken: " + (idToken != null ? "<redacted>" : "null"));
                Log.i("MainActivity", "requestTokenWithAppAuth accessToken: " + (accessToken != null ? "<redacted>" : "null"));
                Log.i("MainActivity", "requestTokenWithAppAuth refreshToken: " + (refreshToken != null ? "<redacted>" : "null"));
                // The e-mail claim is read from the ID token's payload segment.
                email = new JSONObject(new String(android.util.Base64.decode(idToken.split("\\.")[1], 8))).optString("email");
                // Flag 8 is Base64.URL_SAFE, matching the base64url encoding of token segments;
                // for a token "h.p.s" only "p" is decoded. optString gives an empty result when
                // the claim is absent, and a null idToken or one without a dot throws into the
                // catch block.
                Log.i("MainActivity", "requestTokenWithAppAuth email: " + email);
                this.activity.contentsManager.setAccountEmail(email);
                // Drive initialization is attempted only on this success path.
                this.activity.tryInitDrive();
            } else {
                Log.e("MainActivity", "requestTokenWithAppAuth Token request failed", authException);
                this.activity.findViewById(2131362540).setVisibility(0);
                this.activity.findViewById(2131362542).setVisibility(0);
                this.activity.findViewById(2131362544).setVisibility(0);
            }
        } catch (Exception e) {
            // Any exception from splitting, decoding or parsing, or from the state update, lands
            // here and shows the same three views as a failed exchange.
            Log.e("MainActivity", "requestTokenWithAppAuth error:" + e.getMessage());
            this.activity.findViewById(2131362540).setVisibility(0);
            this.activity.findViewById(2131362542).setVisibility(0);
            this.activity.findViewById(2131362544).setVisibility(0);
        }
    }

    @Override
    public void onChanged(Object obj) {
        // A null WorkInfo is possible, for instance when WorkManager has no work with the observed
        // id.
        WorkInfo workInfo = (WorkInfo) obj;
        Log.d("MainActivity", "getWorkInfoByIdLiveData observe");
        if (workInfo != null) {
            WorkInfo.State state = workInfo.getState();
            if (state == WorkInfo.State.RUNNING) {
                Log.d("MainActivity", "getWorkInfoByIdLiveData: RUNNING");
                // RUNNING is acted on only while the contents manager exists and checkSyncActive
                // is set; otherwise it is ignored.
                if (this.activity.contentsManager == null || !this.activity.contentsManager.checkSyncActive) {
                    return;
                }
                Log.d("ContentsManager", "refreshCheckSyncHandler");
                // Removing before posting keeps at most one pending syncRunnable, so repeated
                // RUNNING emissions collapse into a single run about 10 ms later instead of
                // queueing duplicates.
                this.activity.contentsManager.mainHandler.removeCallbacks(this.activity.contentsManager.syncRunnable);
                this.activity.contentsManager.mainHandler.postDelayed(this.activity.contentsManager.syncRunnable, 10L);
                return;
            }
            // Every other state, such as ENQUEUED, SUCCEEDED or FAILED, is only logged.
            Log.d("MainActivity", "getWorkInfoByIdLiveData: " + state.name());
            return;
        }
        Log.d("MainActivity", "getWorkInfoByIdLiveData: workInfo null");
    }

    @Override
    public void onComplete(Task task) {
        MainActivity activity = this.activity;
        switch (callbackId) {
            // Case 0 and the default branch behave identically and only log the Firebase
            // credential sign-in outcome.
            case 0:
                if (task.isSuccessful()) {
                    Log.i("MainActivity", "signInWithCredential: success " + activity.firebaseAuth.getUid());
                    return;
                }
                Log.w("MainActivity", "signInWithCredential: failure", task.getException());
                return;
            // Revoke-access path that keeps link and activation state, unlike id 5.
            case 1:
                // Drops the account, signs out of Firebase and clears the chosen folder; autoStart
                // and launchOnBoot are left as they are.
                activity.signedInAccount = null;
                FirebaseAuth.getInstance().signOut();
                activity.contentsManager.clearFolder();
                activity.findViewById(2131362461).setVisibility(4);
                activity.progressAnimation.stop();
                // setLayout swaps the content view, so the text lookups that follow find views in
                // the new layout and must come after it.
                activity.setLayout(2131558535);
                ((TextView) activity.findViewById(2131362544)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + activity.getString(2131886234) + "</font></u>"));
                ((TextView) activity.findViewById(2131362546)).setText("V.2.7.4");
                ((TextView) activity.findViewById(2131362541)).setText(Build.MODEL);
                activity.findViewById(2131362539).setVisibility(0);
                return;
            // Full sign-out that, besides clearing the folder, turns off auto start and launch on
            // boot before signing out of Firebase.
            case 5:
                activity.signedInAccount = null;
                activity.contentsManager.clearFolder();
                activity.contentsManager.setAutoStart(false);
                activity.contentsManager.setLaunchOnBoot(false);
                FirebaseAuth.getInstance().signOut();
                activity.findViewById(2131362461).setVisibility(4);
                activity.progressAnimation.stop();
                activity.setLayout(2131558535);
                ((TextView) activity.findViewById(2131362544)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + activity.getString(2131886234) + "</font></u>"));
                ((TextView) activity.findViewById(2131362543)).setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + activity.getString(2131886511) + "</font></u>"));
                ((TextView) activity.findViewById(2131362546)).setText("V.2.7.4");
                ((TextView) activity.findViewById(2131362541)).setText(Build.MODEL);
                // Compared with case 1, this branch also fills a second underlined link text and
                // reveals a different view at the end.
                activity.findViewById(2131362540).setVisibility(0);
                return;
            default:
                if (task.isSuccessful()) {
                    Log.i("MainActivity", "signInWithCredential: success " + activity.firebaseAuth.getUid());
                    return;
                }
                Log.w("MainActivity", "signInWithCredential: failure", task.getException());
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        MainActivity mainActivity = this.activity;
        switch (callbackId) {
            // Failure of the logo download task; it shows the same dialog, label refresh and
            // progress stop as the false result in onSuccess case 2, but leaves insertedLogo
            // unchanged.
            case 3: {
                Log.d("MainActivity", "download logo file error");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                dialogBuilder.setMessage(mainActivity.getString(2131886459));
                dialogBuilder.setPositiveButton(android.R.string.ok, null).show();
                ((TextView) mainActivity.findViewById(2131362513)).setText(mainActivity.contentsManager.getInsertedLogoLabel());
                mainActivity.findViewById(2131362461).setVisibility(8);
                mainActivity.progressAnimation.stop();
                return;
            }
            case 9: {
                Log.w("MainActivity", "getDeviceLicenseState error", e);
                // When the license state cannot be fetched, the device falls back to the trial
                // value.
                mainActivity.deviceLicense = "trial";
                return;
            }
            case 11: {
                // Failure of the GoogleSignIn task started in onActivityResult case 6; it shows
                // the same three views as the other sign-in failure paths.
                Log.e("MainActivity", "1 Unable to sign in.", e);
                mainActivity.findViewById(2131362540).setVisibility(0);
                mainActivity.findViewById(2131362542).setVisibility(0);
                mainActivity.findViewById(2131362544).setVisibility(0);
                return;
            }
            // Every other id is treated as a file query failure; busy is cleared and the failure
            // flag set so the folder UI does not stay waiting.
            default: {
                mainActivity.findViewById(2131362081).setVisibility(4);
                mainActivity.folderBusy = false;
                mainActivity.folderListFailed = true;
                mainActivity.loadingAnimation.stop();
                // Which controls are re-enabled depends on whether the folder picker was choosing
                // a logo file; in logo mode the pending logoFileId is reset to empty.
                if (mainActivity.logoSelectMode) {
                    mainActivity.logoFileId = "";
                    mainActivity.findViewById(2131361912).setEnabled(true);
                } else {
                    ((TextView) mainActivity.findViewById(2131362083)).setText("");
                    mainActivity.findViewById(2131361913).setEnabled(true);
                    mainActivity.findViewById(2131362415).setEnabled(true);
                    mainActivity.findViewById(2131362084).setVisibility(4);
                    ViewHelper.setVisibilities(mainActivity, 2131362415, 4, 2131361913, 0);
                }
                mainActivity.findViewById(2131362075).setVisibility(0);
                Log.e("MainActivity", "Unable to query files: ", e);
                return;
            }
        }
    }

    @Override
    public void onSuccess(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (callbackId) {
            // Result of the logo download task: true stores "c" and shows the downloaded image,
            // while false shows the error dialog and stores "n".
            case 2: {
                Boolean downloaded = (Boolean) obj;
                if (downloaded) {
                    mainActivity.contentsManager.setInsertedLogo("c");
                    ContentsManager contentsManager = mainActivity.contentsManager;
                    String logoFileName = contentsManager.logoFile.fileName;
                    // The bitmap is loaded from the file name held in contentsManager.logoFile,
                    // scaled against getMaxImagePixels.
                    mainActivity.customLogoBitmap = mainActivity.loadScaledBitmap(contentsManager.getMaxImagePixels(), logoFileName);
                    ((ImageView) mainActivity.findViewById(2131362120)).setImageBitmap(mainActivity.customLogoBitmap);
                    mainActivity.findViewById(2131362120).setVisibility(0);
                } else {
                    Log.d("MainActivity", "download logo file error");
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                    dialogBuilder.setMessage(mainActivity.getString(2131886459));
                    dialogBuilder.setPositiveButton(android.R.string.ok, null).show();
                    mainActivity.contentsManager.setInsertedLogo("n");
                }
                ((TextView) mainActivity.findViewById(2131362513)).setText(mainActivity.contentsManager.getInsertedLogoLabel());
                mainActivity.findViewById(2131362461).setVisibility(8);
                mainActivity.progressAnimation.stop();
                return;
            }
            case 4:
                // The adapter is cleared and refilled rather than appended to, so repeated loads
                // do not duplicate entries, and troubleshootingInfo is always added last.
                mainActivity.faqItems = (ArrayList) obj;
                mainActivity.faqAdapter.clear();
                mainActivity.faqAdapter.addAll(mainActivity.faqItems);
                mainActivity.faqAdapter.add(mainActivity.troubleshootingInfo);
                return;
            default:
                // Reached by the id-10 instance from onActivityResult case 6, where the task
                // result is the signed-in account.
                mainActivity.signedInAccount = (GoogleSignInAccount) obj;
                Log.i("MainActivity", "googleSignInAccount googleIdTokenCredential id:" + mainActivity.signedInAccount.getId());
                Log.i("MainActivity", "googleSignInAccount googleIdTokenCredential email:" + mainActivity.signedInAccount.getEmail());
                Log.i("MainActivity", "googleSignInAccount googleIdTokenCredential account:" + mainActivity.signedInAccount.getAccount());
                Log.i("MainActivity", "googleSignInAccount googleIdTokenCredential idToken:" + (mainActivity.signedInAccount.getIdToken() != null ? "<redacted>" : "null"));
                // The account is stored on the activity first, then passed to both Firebase
                // credential sign-in and Drive initialization.
                mainActivity.signInWithCredential(mainActivity.signedInAccount);
                mainActivity.initDrive(mainActivity.signedInAccount);
                return;
        }
    }
}
