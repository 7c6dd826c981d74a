/*
 * Turns the back key into a delete key for the passcode dialog. Only its release calls
 * `deleteDigit` and is consumed, which closes the dialog once no digits remain. Every other key
 * event is passed on unhandled.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.KeyEvent;

// パスコード入力ダイアログのキー操作。
public final class PasscodeKeyListener implements DialogInterface.OnKeyListener {
    public final PasscodeDialogFragment passcodeDialog;

    public PasscodeKeyListener(PasscodeDialogFragment passcodeDialog) {
        this.passcodeDialog = passcodeDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        PasscodeDialogFragment fragment = this.passcodeDialog;
        // 戻るキー (4) を離したとき (ACTION_UP) に一文字削除する
        if (keyCode != 4 || event.getAction() != 1) {
            return false;
        }
        fragment.deleteDigit();
        return true;
    }
}
