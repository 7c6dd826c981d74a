package app.tasks;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class IntArgRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Parameters come in the order value, kind, target, which differs from the field order. Kind 0
     * reports a font failure reason, and every other kind goes to SideSheetBehavior.b.
     */
    public IntArgRunnable(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                int state = this.value;
                SideSheetBehavior.b(sideSheetBehavior, state);
                break;
            case 0:
                FontLoadCallback callback = (FontLoadCallback) this.target;
                int reason = this.value;
                callback.onFontRetrievalFailed(reason);
                break;
        }
    }
}
