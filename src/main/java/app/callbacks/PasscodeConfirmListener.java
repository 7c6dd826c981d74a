/*
 * Handles the OK button of the passcode dialogs on the TV main screen. Mode 0 turns auto start on,
 * stores the typed text as the lock-settings passcode, and updates the auto-start label. Any other
 * mode compares the typed text with the saved passcode. On a match it restarts the process into
 * `TvMainActivity` with `SettingsUnlockedByPasscode` set; on a mismatch it does nothing.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;
import support.ProcessRestarter;

// パスコードの設定、および入力されたパスコードの確認を行う。
public final class PasscodeConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final TvMainActivity activity;
    public final EditText input; // パスコード入力欄

    public PasscodeConfirmListener(TvMainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditText input = this.input;
        TvMainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.contentsManager.setAutoStart(true);
                activity.contentsManager.setLockSettingsPasscode(input.getText().toString());
                ((TextView) activity.findViewById(R.id.textAutoStart)).setText(activity.getString(R.string.radio_button_auto_start_2));
                return;
            default:
                // The comparison is exact and case-sensitive. `lockPasscode` is dereferenced here,
                // so it must be set before this mode runs.
                if (activity.contentsManager.lockPasscode.equals(input.getText().toString())) {
                    // パスコードが一致したら、設定を解除した状態でアクティビティを起動し直す
                    Log.i("TvMainActivity", "triggerRebirth");
                    Intent intent = new Intent(activity, TvMainActivity.class);
                    intent.addFlags(268468224);
                    // This extra is the only thing that marks the relaunch as unlocked by
                    // passcode.
                    intent.putExtra("SettingsUnlockedByPasscode", true);
                    ProcessRestarter.restart(activity, intent);
                }
                return;
        }
    }
}
