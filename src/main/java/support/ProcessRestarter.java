package support;

import android.app.Activity;
import android.content.Intent;

/**
 * Restarts the app in a new process: the callers pass an intent for the launcher activity with
 * FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK set.
 */
public final class ProcessRestarter {

    private ProcessRestarter() {
    }

    public static void restart(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.finish();
        // Ending the process drops every handler, player and cached state of the old instance.
        Runtime.getRuntime().exit(0);
    }
}
