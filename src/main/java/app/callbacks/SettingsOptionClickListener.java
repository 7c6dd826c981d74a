/*
 * Handles the confirm button of three settings choice dialogs on MainActivity. Each reads its
 * choice from a NumberPicker and writes it through contentsManager. Variant 0 toggles launch on
 * boot, but on Android 10 and later it first asks for the overlay permission when that is missing.
 * Variant 1 sets auto start, and index 2 opens a numeric passcode dialog. The default variant
 * either starts the start-then-end time picker chain or clears the timer.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

/**
 * SettingsOptionClickListener — 設定ダイアログの選択ボタンコールバック。
 *
 * パラメータ:
 *   variant  — 0=launchOnBootボタン, 1=autoStartボタン, 2=timerボタン
 */
public final class SettingsOptionClickListener implements View.OnClickListener {

    public final int variant;
    public final MainActivity activity;
    public final NumberPicker picker;
    /**
     * Display texts indexed by picker value. Each branch shows labels[value] on its option row, so
     * the array must follow the picker's order.
     */
    public final String[] labels;
    public final AlertDialog dialog;

    public SettingsOptionClickListener(int variant,
                                      NumberPicker picker, AlertDialog dialog,
                                      MainActivity activity, String[] labels) {
        this.variant   = variant;
        this.activity  = activity;
        this.picker    = picker;
        this.labels    = labels;
        this.dialog    = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0: {
                // Only values 0 and 1 are handled here, and any other value changes nothing and
                // leaves the dialog open.
                if (picker.getValue() == 0) {
                    activity.contentsManager.setLaunchOnBoot(false);
                    // オプションボタンのテキストに表示
                    final TextView textView = activity.findViewById(R.id.textLaunchOnBoot);
                    textView.setText(labels[picker.getValue()]);
                    dialog.dismiss();
                } else if (picker.getValue() == 1) {
                    // Android 10 以降で他アプリへの重ね合わせ表示が未許可なら、確認ダイアログを出す
                    if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(activity)) {
                        // Launch on boot is not saved on this path. The open choice dialog is
                        // handed to both button listeners of the permission dialog instead of
                        // being dismissed here.
                        new AlertDialog.Builder(activity).setTitle(activity.getString(2131886453)).setMessage(activity.getString(2131886452))
                                .setPositiveButton(activity.getString(android.R.string.ok), new DialogActionListener(activity, dialog, 1))
                                .setNeutralButton(activity.getString(android.R.string.cancel), new ActionClickListener(dialog, 2)).show();
                    } else {
                        activity.contentsManager.setLaunchOnBoot(true);
                        final TextView textView = activity.findViewById(R.id.textLaunchOnBoot);
                        textView.setText(labels[picker.getValue()]);
                        dialog.dismiss();
                    }
                }
                break;
            }
            case 1: {
                if (picker.getValue() == 0) {
                    activity.contentsManager.setAutoStart(false);
                    // Values 0 and 1 both clear the lock passcode. Only value 2, through
                    // PasscodeClickListener, stores a non-empty one.
                    activity.contentsManager.setLockSettingsPasscode("");
                    // オプションボタンのテキストに表示
                    final TextView textView = activity.findViewById(R.id.textAutoStart);
                    textView.setText(labels[picker.getValue()]);
                    dialog.dismiss();
                } else if (picker.getValue() == 1) {
                    activity.contentsManager.setAutoStart(true);
                    activity.contentsManager.setLockSettingsPasscode("");
                    final TextView textView = activity.findViewById(R.id.textAutoStart);
                    textView.setText(labels[picker.getValue()]);
                    dialog.dismiss();
                } else {
                    // パスコード入力ダイアログ（数字のみ・最大6桁）
                    EditText passcodeInput = new EditText(activity);
                    passcodeInput.setHint(activity.getString(2131886454));
                    passcodeInput.setTextSize(24.0F);
                    passcodeInput.setGravity(Gravity.CENTER_HORIZONTAL);
                    passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    passcodeInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    // LengthFilter caps input at 6 characters and PinLengthWatcher requires at
                    // least 4, so an accepted passcode has 4 to 6 digits.
                    passcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    AlertDialog passcodeDialog = new AlertDialog.Builder(activity).setTitle(activity.getString(2131886457)).setMessage(activity.getString(2131886455))
                            .setView(passcodeInput).setPositiveButton(activity.getString(android.R.string.ok), new PasscodeClickListener(activity, passcodeInput, 1))
                            .setNeutralButton(activity.getString(android.R.string.cancel), new NoOpClickListener(0)).create();
                    passcodeInput.addTextChangedListener(new PinLengthWatcher(passcodeDialog, 0));
                    // Showing the passcode dialog dismisses the choice dialog through
                    // DismissOnShowListener, so the choice dialog closes once the passcode dialog
                    // appears.
                    passcodeDialog.setOnShowListener(new DismissOnShowListener(dialog, 0));
                    passcodeDialog.show();
                    // 入力が4文字になるまで OK ボタンを無効にする
                    passcodeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
                break;
            }
            default: {
                if (picker.getValue() == 0) {
                    int startHour = activity.contentsManager.timerStartHour;
                    int startMinute = activity.contentsManager.timerStartMinute;
                    // A negative timerStartHour marks an unset timer, which is the same -1 that
                    // the clear branch writes.
                    if (startHour < 0) { startHour = 9; startMinute = 0; } // デフォルト9:00
                    // The start picker's listener opens the end picker next. This click therefore
                    // begins a two-step chain that ends with TimeRangeListener saving both times.
                    TimePickerDialog startPickDlg = new TimePickerDialog(activity, new StartTimePickerListener(activity, 0), startHour, startMinute, true);
                    // The choice dialog closes when the start picker appears, not when a time is
                    // picked. Cancelling the picker therefore leaves no dialog open and the timer
                    // unchanged.
                    startPickDlg.setOnShowListener(new DismissOnShowListener(dialog, 1));
                    startPickDlg.setMessage(activity.getString(2131886473));
                    startPickDlg.show();
                } else {
                    // タイマーを解除（-1 は未設定）
                    Integer none = -1;
                    // All four start and end values become -1, the unset marker that the hour < 0
                    // checks look for.
                    activity.contentsManager.setTimer(none, none, none, none);
                    final TextView textView = activity.findViewById(R.id.textTimer);
                    textView.setText(labels[picker.getValue()]);
                    dialog.dismiss();
                }
                break;
            }
        }
    }

    /**
     * Convenience constructor fixed to variant 2, which falls into the default timer branch of
     * onClick.
     */
    public SettingsOptionClickListener(MainActivity activity, NumberPicker picker, AlertDialog dialog, String[] labels) {
        this.variant   = 2;
        this.activity  = activity;
        this.picker    = picker;
        this.dialog    = dialog;
        this.labels    = labels;
    }
}
