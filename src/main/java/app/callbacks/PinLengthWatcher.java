/*
 * Enables a dialog's positive button only while the watched text has at least four characters, and
 * checks again after each edit. AlertDialog.getButton has no button until the dialog is shown, so
 * the creator shows the dialog first and then disables the button for the empty field.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

/**
 * PinLengthWatcher — PIN入力欄のテキスト変化監視。
 * 4文字以上入力されている場合のみダイアログのポジティブボタンを有効化する。
 *
 * パラメータ:
 *   variant — 0 / それ以外 とも同じ処理
 *   dialog  — ポジティブボタンを制御する対象のダイアログ
 */
public final class PinLengthWatcher implements TextWatcher {

    public final int variant;
    public final AlertDialog dialog;

    public PinLengthWatcher(AlertDialog dialog, int variant) {
        this.variant  = variant;
        this.dialog   = dialog;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (variant) {
            case 0: {
                // 4文字以上でOKボタン有効化
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 4);
                break;
            }
            default: {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 4);
                break;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (variant) {
            case 0: break;
            default: break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (variant) {
            case 0: break;
            default: break;
        }
    }
}
