/*
 * Receives the chosen timer start time and at once opens a second picker for the end time. It
 * carries the start hour and minute into a TimeRangeListener that saves both. The end picker
 * starts from the stored end time, or from 21:00 when none is set, and uses 24-hour format.
 * Variant 0 expects a MainActivity host and any other value a TvMainActivity.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * StartTimePickerListener — タイマー開始時刻を選択したとき、続けて終了時刻ピッカーを表示する。
 *
 * パラメータ:
 *   variant — 0=MainActivity, それ以外=TvMainActivity
 */
public final class StartTimePickerListener implements TimePickerDialog.OnTimeSetListener {

    /**
     * Selects the host cast and the TimeRangeListener variant passed on: 0 for MainActivity and 1
     * otherwise.
     */
    public final int variant;
    public final AppCompatActivity host;

    public StartTimePickerListener(AppCompatActivity host, int variant) {
        this.variant = variant;
        this.host    = host;
    }

    @Override
    public final void onTimeSet(TimePicker view, int startHour, int startMinute) {
        switch (variant) {
            case 0: {
                MainActivity activity = (MainActivity) host;

                // 終了時刻の初期値は前回の設定値
                int endDefH = activity.contentsManager.timerEndHour;
                int endDefM = activity.contentsManager.timerEndMinute;
                // A negative end startHour means unset, so the picker defaults to 21:00.
                if (endDefH < 0) { endDefH = 21; endDefM = 0; } // デフォルト21:00
                // Nothing is saved here. The start time lives only in the new listener, so
                // cancelling the end picker discards it.
                TimePickerDialog endPickDlg = new TimePickerDialog(activity, new TimeRangeListener(activity, startHour, startMinute, 0), endDefH, endDefM, true);
                endPickDlg.setMessage(activity.getString(R.string.timer_change_setting));
                endPickDlg.show();
                break;
            }
            default: {
                TvMainActivity tvActivity = (TvMainActivity) host;
                int endDefH = tvActivity.contentsManager.timerEndHour;
                int endDefM = tvActivity.contentsManager.timerEndMinute;
                if (endDefH < 0) { endDefH = 21; endDefM = 0; }
                // The TV host reads its end defaults from contentsManager and uses variant 1 of
                // TimeRangeListener.
                TimePickerDialog endPickDlg = new TimePickerDialog(tvActivity, new TimeRangeListener(tvActivity, startHour, startMinute, 1), endDefH, endDefM, true);
                endPickDlg.setMessage(tvActivity.getString(R.string.timer_change_setting));
                endPickDlg.show();
                break;
            }
        }
    }
}
