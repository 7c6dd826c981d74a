package app.callbacks;

import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

import net.openid.appauth.AuthState;

/**
 * One runnable type serves several MainActivity jobs, picked by the action code given at
 * construction; any code not 0 to 5 runs the sign-in retry branch.
 */
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
        case 0:
            activity.checkSignageChange();

            break;
        case 1:

            // Does nothing while a new schedule waits to be applied. Any exception from the view or
            // string lookups is swallowed, so a missing button leaves the screen unchanged.
            if (!activity.contentsManager.scheduleReady) {
                try {
                    if (activity.contentsManager.syncInProgress) {
                        // While a sync is running, this check is queued again one second later.
                        activity.entryButtonHandler.postDelayed(activity.entryButtonRunnable, 1000L);
                    } else {
                        final Button button = (Button) activity.findViewById(R.id.button_initial_entry);

                        // A trial license adds a suffix to the entry button label. The other
                        // licenses get the plain label.
                        if (activity.deviceLicense.equals("trial")) {
                            button.setText(activity.getString(R.string.initial_entry_button)
                                    + " " + activity.getString(R.string.trial_suffix));
                        } else {
                            button.setText(activity.getString(R.string.initial_entry_button));
                        }

                        button.setEnabled(true);
                    }
                } catch (Exception ignored) {
                }
            }

            break;
        case 2:
            activity.findViewById(R.id.top_menu_layout).setAlpha(0f);

            break;
        case 3:
            activity.awaitingSecondTap = false;
            break;
        case 4:

            final EditText editText = new EditText(activity);

            editText.setHint(activity.getString(R.string.app_passcode_hint));
            editText.setTextSize(24.0f);
            // Gravity 1 is horizontal centring. Input type 18 is numeric text with the password
            // variation, so the passcode digits are masked.
            editText.setGravity(1);
            editText.setInputType(18);
            new AlertDialog.Builder(activity).setView(editText).setPositiveButton(activity.getString(android.R.string.ok), new PasscodeClickListener(activity, editText, 0)).show();

            break;
        case 5:
            activity.autoStartSignage();

            break;
        default:

            Log.i("MainActivity", "redo sign in");

            // A retry is attempted only while Drive is not ready and an auto start is still
            // pending.
            if (!activity.driveReady && activity.autoStart) {
                final Runnable retryRunnable = activity.signInRetryRunnable;

                if (activity.webAppAuthMode) {
                    final AuthState authState = activity.contentsManager.appAuthState;

                    // Web auth is retried only when a state exists, it holds no authorization
                    // error, and it has an access or a refresh token.
                    if (authState != null && authState.getAuthorizationException() == null
                            && (authState.getAccessToken() != null || authState.getRefreshToken() != null)) {
                        activity.requestSignInAppAuth();
                        // The retry is armed 60 seconds after each sign-in attempt, so a
                        // stalled sign-in is tried again.
                        activity.signInRetryHandler.postDelayed(retryRunnable, 60000);
                    }
                } else if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
                    activity.requestSignIn();
                    activity.signInRetryHandler.postDelayed(retryRunnable, 60000);
                }
            }

            break;
        }
    }
}
