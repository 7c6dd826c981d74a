/*
 * Handles dialog clicks on the TV settings screen. In mode 0, the first list item opens a 24-hour
 * start-time picker, and any other choice clears the timer so content always plays. Every other
 * mode opens the license page instead.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

public final class TimeSettingListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final TvMainActivity activity;

    public TimeSettingListener(TvMainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                TvMainActivity activity = this.activity;
                // Only item 0 opens the picker. Any other `which` value, including a button index,
                // takes the clearing branch.
                if (which == 0) {
                    int hour = activity.contentsManager.timerStartHour;
                    int minute = activity.contentsManager.timerStartMinute;
                    // 未設定なら 9:00 を初期値にする
                    if (hour < 0) {
                        hour = 9;
                        minute = 0;
                    }
                    TimePickerDialog timePicker = new TimePickerDialog(activity, new StartTimePickerListener(activity, 1), hour, minute, true);
                    // The choice dialog stays open until the picker actually appears, and is
                    // dismissed then.
                    timePicker.setOnShowListener(new DialogDismissListener(dialog, 0));
                    timePicker.setMessage(activity.getString(R.string.message_timer_start_time));
                    timePicker.show();
                } else {
                    ContentsManager manager = activity.contentsManager;
                    Integer minusOne = -1;
                    // All four values are set to -1, which is the negative value the hour check
                    // above treats as unset.
                    manager.setTimer(minusOne, minusOne, minusOne, minusOne);
                    ((TextView) activity.findViewById(R.id.textTimer)).setText(activity.getString(R.string.radio_button_timer_always));
                    dialog.dismiss();
                }
                return;
            }
            default:
                // ライセンス画面を開く
                this.activity.onClickShowLicensePage(null);
                return;
        }
    }
}
