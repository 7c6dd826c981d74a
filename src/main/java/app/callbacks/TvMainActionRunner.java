package app.callbacks;

import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import androidx.appcompat.app.AlertDialog;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

import net.openid.appauth.AuthState;

/**
 * Runs one of several TvMainActivity actions chosen by the action code. Codes 6 and above all fall
 * into the sign-in retry branch.
 */
public final class TvMainActionRunner
        implements Runnable {
    public final int action;
    public final TvMainActivity activity;

    public TvMainActionRunner(TvMainActivity tvMainActivity, int i) {
        action = i;
        activity = tvMainActivity;
    }

    public final void run() {
        switch (action) {

            case 0: {
                activity.checkSignageChange();
                break;
            }

            case 1: {
                ContentsManager manager = activity.contentsManager;
                // Only acts while no schedule is ready. If syncInProgress is set, it polls again in
                // one second. Otherwise the sync is over and the start button gets its label back.
                if (!manager.scheduleReady) {
                    try {
                        if (manager.syncInProgress) {
                            activity.entryButtonHandler.postDelayed(activity.entryButtonRunnable, 1000L);
                        } else {
                            Button entryButton = activity.findViewById(R.id.button_initial_entry);
                            // Trial licenses get the trial notice appended to the start
                            // label.
                            if (activity.licenseState.equals("trial")) {
                                String msg = activity.getString(R.string.initial_entry_button) + " " + activity.getString(R.string.trial_suffix);
                                entryButton.setText(msg);

                            } else {
                                entryButton.setText(activity.getString(R.string.initial_entry_button));
                            }
                            entryButton.setEnabled(true);
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            }

            case 2: {
                // Alpha zero hides the icon area but keeps it laid out.
                activity.findViewById(R.id.top_menu_layout).setAlpha(0.0F);
                break;
            }

            case 3: {
                // Clears the flag so the next tap starts over again.
                activity.awaitingSecondTap = false;
                break;
            }

            case 4: {
                EditText passcodeInput = new EditText(activity);
                passcodeInput.setHint(activity.getString(2131886454));
                passcodeInput.setTextSize(24.0F);
                passcodeInput.setGravity(1);
                // Input type 18 is TYPE_CLASS_NUMBER plus TYPE_NUMBER_VARIATION_PASSWORD, which
                // gives a masked numeric entry.
                passcodeInput.setInputType(18);
                new AlertDialog.Builder(activity).setView(passcodeInput)
                        .setPositiveButton(activity.getString(android.R.string.ok),
                                new PasscodeConfirmListener(activity, passcodeInput, 1)).show();
                break;
            }

            case 5: {
                activity.autoStartSignage();
                break;
            }

            default:  {

                Log.i("TvMainActivity", "redo sign in");
                // Sign-in is retried only when Drive is not ready and autoStart is set. In
                // either auth mode it runs only if some prior credential exists, so a fresh device
                // is never prompted here.
                if (!activity.driveReady) {
                    if (activity.autoStart) {
                        if (activity.webAppAuthMode) {
                            AuthState authState = activity.contentsManager.appAuthState;
                            if (authState!=null) {
                                // The AppAuth state qualifies when it has no recorded error and
                                // holds at least an access token or a refresh token.
                                if (authState.getAuthorizationException() == null && (authState.getAccessToken() != null || authState.getRefreshToken() != null)) {
                                    activity.requestSignInAppAuth();
                                    // signInRetryRunnable is posted 60 seconds after each sign-in
                                    // request.
                                    activity.signInRetryHandler.postDelayed(activity.signInRetryRunnable, 60000L);
                                }
                            }
                        } else {
                            GoogleSignInAccount googleAcct = GoogleSignIn.getLastSignedInAccount(activity);
                            if (googleAcct != null) {
                                activity.requestSignIn();
                                activity.signInRetryHandler.postDelayed(activity.signInRetryRunnable, 60000L);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
