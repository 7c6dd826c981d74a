/*
 * Static helpers that call Activity setters so TvMainActivity shows over the lock screen and wakes
 * the screen.
 */
package app.callbacks;

import jp.alroria.cloudsignagepro.TvMainActivity;

public abstract class WindowFlags {
    public static void showOverLockScreen(TvMainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(TvMainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
