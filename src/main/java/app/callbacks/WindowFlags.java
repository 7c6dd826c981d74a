package app.callbacks;

import dalvik.system.DelegateLastClassLoader;

import jp.alroria.cloudsignagepro.TvMainActivity;

public abstract class WindowFlags {
    public static void showOverLockScreen(TvMainActivity activity) {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27.
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(TvMainActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void noOp() {
    }

    /**
     * Delegate-last loader looks in libPath before parent, so its classes shadow the app's.
     */
    public static DelegateLastClassLoader createClassLoader(ClassLoader parent, String libPath) {
        return new DelegateLastClassLoader(libPath, parent);
    }
}
