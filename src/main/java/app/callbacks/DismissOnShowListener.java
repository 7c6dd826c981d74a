/*
 * Closes one dialog as soon as another appears. Attach this as the show listener of the new dialog
 * and pass in the dialog to close, so a follow-up dialog takes the earlier one's place.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * DismissOnShowListener — ダイアログが表示された時点で、指定した別のダイアログを閉じる。
 *
 * パラメータ:
 *   variant — 0 / それ以外 とも同じ処理
 *   dialog  — 閉じる対象のダイアログ
 */
public final class DismissOnShowListener implements DialogInterface.OnShowListener {

    public final int variant;
    public final AlertDialog dialog;

    public DismissOnShowListener(AlertDialog dialog, int variant) {
        this.variant = variant;
        this.dialog  = dialog;
    }

    @Override
    public final void onShow(DialogInterface dlg) {
        // Both branches dismiss the same dialog, so the variant has no effect.
        switch (variant) {
            case 0: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
                break;
            }
        }
    }
}
