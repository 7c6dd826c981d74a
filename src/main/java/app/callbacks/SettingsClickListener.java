/*
 * Handles a tap in one of the activity's settings list dialogs, with kind choosing which setting
 * the tapped row changes. Each branch reads options[which] or the row index, stores the value
 * through the activity's contentsManager (or on the activity itself for kind 3), and writes the
 * chosen label into that setting's TextView on the settings screen. Most branches dismiss the list
 * dialog at once. Kind 5 on newer Android without overlay permission, and the passcode row of the
 * default kind, instead open a second dialog and pass the list dialog on to that dialog's
 * listeners.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

public final class SettingsClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick: 0 rotation, 1 smooth video playback, 2 restart interval, 3
     * the activity's webMaintenance flag, 4 update interval randomization, 5 launch on boot, 6
     * pseudo sync, 7 update interval, and any other value auto start with a passcode row.
     */
    public final int kind;

    public final TvMainActivity activity;
    /**
     * Row labels indexed by which; each branch shows the chosen label on the settings screen, and
     * kinds 0, 2 and 7 also parse it as the stored number.
     */
    public final String[] options;

    public SettingsClickListener(TvMainActivity activity, String[] options, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] options = this.options;
        TvMainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                dialog.dismiss(); // ▼選択肢が押されたらダイアログは閉じる
                // 値の設定
                int rotation = Integer.parseInt(options[which]);
                activity.contentsManager.setDefaultRotation(rotation);
                // The new rotation is stored first, then the schedule is rebuilt and only then
                // applied, in that order.
                activity.contentsManager.buildSchedule();
                activity.contentsManager.applySchedule();
                // 設定メニュー表示を更新
                ((TextView) activity.findViewById(R.id.textRotation)).setText(options[which]);
                break;
            }
            case 1: {
                dialog.dismiss();
                // Row 0 maps to false and every other row to true, so any extra row would also
                // turn the setting on.
                boolean smooth = which != 0;
                // 0: false
                // 1: true
                activity.contentsManager.setSmoothVideoPlayback(smooth);
                ((TextView) activity.findViewById(R.id.textLowlatency)).setText(options[which]);
                break;
            }
            case 2: {
                dialog.dismiss();
                // As in kind 0, the label is parsed as the stored interval value, so a row
                // labelled "30" stores 30.
                int min = Integer.parseInt(options[which]);
                activity.contentsManager.setRestartInterval(min);
                ((TextView) activity.findViewById(R.id.textRestartInterval)).setText(options[which]);
                break;
            }
            case 3: {
                dialog.dismiss();
                // Only the in-memory flag changes here; nothing is saved to contentsManager.
                activity.webMaintenance = which != 0;
                ((TextView) activity.findViewById(R.id.textResponsivity)).setText(options[which]);
                break;
            }
            case 4: {
                dialog.dismiss();
                boolean randomize = which != 0;
                // 0: false
                // 1: true
                activity.contentsManager.setUpdateIntervalRandomization(randomize);
                // コンテンツ自動更新スレッドタイミングの再設定
                activity.contentsManager.scheduleNextSync();
                ((TextView) activity.findViewById(R.id.textUpdateIntervalRandomization)).setText(options[which]);
                break;
            }
            case 5: {
                // Row 0 turns launch-on-boot off with no permission check; any other row turns it
                // on, which may first need the draw-over-other-apps permission.
                if (which == 0) {
                    // [スタートしない]の場合
                    dialog.dismiss();
                    // 設定保存と反映
                    activity.contentsManager.setLaunchOnBoot(false);
                    ((TextView) activity.findViewById(R.id.textLaunchOnBoot)).setText(options[which]);
                } else {
                    // [スタートする]の場合
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(activity)) {
                        // Android10未満は確認対象外
                        activity.contentsManager.setLaunchOnBoot(true);
                        ((TextView) activity.findViewById(R.id.textLaunchOnBoot)).setText(options[which]);
                        dialog.dismiss();
                    } else {
                        // 他のアプリ上の表示許可の確認
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.app_selection_dialog_title));
                        builder.setMessage(activity.getString(R.string.app_overlay_info));
                        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogActionListener(activity, dialog, 4));
                        builder.setNeutralButton(activity.getString(android.R.string.cancel), new ActionClickListener(dialog, 4));
                        builder.show();
                    }
                }
                break;
            }
            case 6: {
                dialog.dismiss();
                boolean pseudoSync = which != 0;
                // 0: false
                // 1: true
                activity.contentsManager.setPseudoSync(pseudoSync);
                ((TextView) activity.findViewById(R.id.textPseudoSync)).setText(options[which]);
                break;
            }
            case 7: {
                dialog.dismiss();
                int min = Integer.parseInt(options[which]);
                // The new interval is stored before scheduleNextSync runs, so the rescheduling
                // happens after the value has changed.
                activity.contentsManager.setUpdateInterval(min);
                // コンテンツ自動更新スレッドタイミングの再設定
                activity.contentsManager.scheduleNextSync();
                ((TextView) activity.findViewById(R.id.textUpdateInterval)).setText(options[which]);
                break;
            }
            // The default kind is randomize-start; choosing off or on removes any lock passcode.
            default:
                // which: 0[off], 1[on], 2[テキストボックス]
                if (which == 0) {
                    // [off]の場合、ダイアログを閉じて自動起動をオフにしてテキストを設定
                    activity.contentsManager.setAutoStart(false);
                    // ロックパスコードをクリア
                    activity.contentsManager.setLockSettingsPasscode("");
                    ((TextView) activity.findViewById(R.id.textAutoStart)).setText(options[which]);
                    dialog.dismiss();
                } else if (which == 1) {
                    // [on]の場合、ダイアログを閉じて自動起動をオンにしてテキストを設定
                    activity.contentsManager.setAutoStart(true);
                    // ロックパスコードをクリア
                    activity.contentsManager.setLockSettingsPasscode("");
                    ((TextView) activity.findViewById(R.id.textAutoStart)).setText(options[which]);
                    dialog.dismiss();
                } else {
                    // テキストボックスダイアログ表示
                    EditText passcodeInput = new EditText(activity);
                    passcodeInput.setHint(activity.getString(R.string.app_passcode_hint));
                    passcodeInput.setTextSize(24.0F);
                    passcodeInput.setGravity(Gravity.CENTER_HORIZONTAL);
                    passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    passcodeInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    passcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.app_passcode_dialog_title));
                    builder.setMessage(activity.getString(R.string.app_passcode_dialog_message));
                    builder.setView(passcodeInput);
                    // The OK listener receives the entry field to read the passcode from; the
                    // cancel listener is given no reference to either dialog.
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new PasscodeConfirmListener(activity, passcodeInput, 0));
                    builder.setNeutralButton(activity.getString(android.R.string.cancel), new NoOpClickListener(1));
                    // create() instead of show() gives a dialog object that the text watcher and
                    // the show listener can hold before it is displayed.
                    AlertDialog passcodeDialog = builder.create();
                    passcodeInput.addTextChangedListener(new PinLengthWatcher(passcodeDialog, 1));
                    // テキストボックスが表示されたタイミングで設定メニューを閉じる
                    passcodeDialog.setOnShowListener(new DialogDismissListener(dialog, 1));
                    // show() must come before the OK button is disabled: AlertDialog creates its
                    // buttons when first shown, so getButton would return null earlier.
                    passcodeDialog.show();
                    // 初期値となる空文字列が入っているため、デフォルトではOKボタンは無効に
                    passcodeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
        }
    }
}
