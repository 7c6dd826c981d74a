/*
 * Closes a stored dialog as soon as the dialog this listener is attached to is shown. For example,
 * a choice dialog is closed once the time picker opened from it appears. Every mode dismisses.
 */
package app.callbacks;

import android.content.DialogInterface;

// ダイアログが表示されたときに、指定した別のダイアログを閉じる。
public final class DialogDismissListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final DialogInterface dialog; // 閉じる対象のダイアログ

    public DialogDismissListener(DialogInterface dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        DialogInterface dialog2 = this.dialog;
        switch (mode) {
            case 0:
                dialog2.dismiss();
                return;
            default:
                dialog2.dismiss();
                return;
        }
    }
}
