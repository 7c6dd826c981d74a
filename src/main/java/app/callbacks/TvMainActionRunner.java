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
        TvMainActivity tvMainActivityLocked = activity;

        switch (action) {

            case 0: {
                tvMainActivityLocked.checkSignageChange();
                break;
            }

            case 1: {
                ContentsManager manager = tvMainActivityLocked.contentsManager;
                // Only acts while no schedule is ready. If initialized is set, it polls again in
                // one second. Otherwise the sync is over and the start button gets its label back.
                if (!manager.scheduleReady) {
                    try {
                        if (manager.initialized) {
                            tvMainActivityLocked.entryButtonHandler.postDelayed(tvMainActivityLocked.entryButtonRunnable, 1000L);
                        } else {
                            Button mainActivityView = tvMainActivityLocked.findViewById(R.id.button_initial_entry);
                            // Trial licenses get the trial notice appended to the start
                            // label.
                            if (tvMainActivityLocked.licenseState.equals("trial")) {
                                String msg = tvMainActivityLocked.getString(R.string.initial_entry_button) + " " + tvMainActivityLocked.getString(R.string.trial_suffix);
                                mainActivityView.setText(msg);

                            } else {
                                mainActivityView.setText(tvMainActivityLocked.getString(R.string.initial_entry_button));
                            }
                            mainActivityView.setEnabled(true);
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
                tvMainActivityLocked.findViewById(R.id.top_menu_layout).setAlpha(0.0F);
                break;
            }

            case 3: {
                // Clears the flag so the next tap starts over again.
                tvMainActivityLocked.awaitingSecondTap = false;
                break;
            }

            case 4: {
                EditText passwordInput = new EditText(tvMainActivityLocked);
                passwordInput.setHint(tvMainActivityLocked.getString(2131886454));
                passwordInput.setTextSize(24.0F);
                passwordInput.setGravity(1);
                // Input type 18 is TYPE_CLASS_NUMBER plus TYPE_NUMBER_VARIATION_PASSWORD, which
                // gives a masked numeric entry.
                passwordInput.setInputType(18);
                new AlertDialog.Builder(tvMainActivityLocked).setView(passwordInput)
                        .setPositiveButton(tvMainActivityLocked.getString(android.R.string.ok),
                                new PasscodeConfirmListener(tvMainActivityLocked, passwordInput, 1)).show();
                break;
            }

            case 5: {
                tvMainActivityLocked.startSignageFlow();
                break;
            }

            default:  {

                Log.i("TvMainActivity", "redo sign in");
                // Sign-in is retried only when Drive is not ready and autoStart is set. In
                // either auth mode it runs only if some prior credential exists, so a fresh device
                // is never prompted here.
                if (!tvMainActivityLocked.driveReady) {
                    if (tvMainActivityLocked.autoStart) {
                        if (tvMainActivityLocked.webAppAuthMode) {
                            AuthState authState = tvMainActivityLocked.contentsManager.appAuthState;
                            if (authState!=null) {
                                // The AppAuth state qualifies when it has no recorded error and
                                // holds at least an access token or a refresh token.
                                if (authState.getAuthorizationException() == null && (authState.getAccessToken() != null || authState.getRefreshToken() != null)) {
                                    tvMainActivityLocked.requestSignInAppAuth();
                                    // signInRetryRunnable is posted 60 seconds after each sign-in
                                    // request.
                                    tvMainActivityLocked.signInRetryHandler.postDelayed(tvMainActivityLocked.signInRetryRunnable, 60000L);
                                }
                            }
                        } else {
                            GoogleSignInAccount googleAcct = GoogleSignIn.getLastSignedInAccount(tvMainActivityLocked);
                            if (googleAcct != null) {
                                tvMainActivityLocked.requestSignIn();
                                tvMainActivityLocked.signInRetryHandler.postDelayed(tvMainActivityLocked.signInRetryRunnable, 60000L);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
