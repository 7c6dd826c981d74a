/*
 * Handles the OK button of a passcode dialog on MainActivity. Variant 0 compares the typed text
 * with the stored lock passcode. On a match it restarts the app into MainActivity with an extra
 * that marks settings as unlocked. Any other variant turns auto start on, saves the typed text as
 * the lock passcode and updates the auto start label.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import support.ProcessRestarter;

/**
 * PasscodeClickListener — パスコードダイアログで OK ボタン押下後に実行する処理。
 *
 * パラメータ:
 *   variant  — 0=パスコードによる設定ロック解除, それ以外=設定ロック用パスコードの登録
 *   passcodeInput — パスコード入力欄
 */
public final class PasscodeClickListener implements DialogInterface.OnClickListener {

    public final int variant;
    public final MainActivity activity;
    public final EditText passcodeInput;

    public PasscodeClickListener(MainActivity activity, EditText passcodeInput, int variant) {
        this.variant        = variant;
        this.activity       = activity;
        this.passcodeInput  = passcodeInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0: {
                // パスコードが一致しない場合は何もしない
                if (activity.contentsManager.lockPasscode.equals(passcodeInput.getText().toString())) {
                    Log.i("MainActivity", "triggerRebirth");
                    Intent restartIntent = new Intent(activity, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the current task's activities, so
                    // the restarted MainActivity begins as a fresh root.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    restartIntent.putExtra("SettingsUnlockedByPasscode", true); // passcodeで開いたことを明示
                    ProcessRestarter.restart(activity, restartIntent);
                }
                break;
            }
            default: {
                // Auto start is switched on at the same time the passcode is stored. Choices 0 and
                // 1 of the auto start dialog clear the passcode instead.
                activity.contentsManager.setAutoStart(true);
                activity.contentsManager.setLockSettingsPasscode(passcodeInput.getText().toString());
                ((TextView) activity.findViewById(R.id.textAutoStart)).setText(activity.getString(R.string.radio_button_auto_start_2));
                break;
            }
        }
    }
}
