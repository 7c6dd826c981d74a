/*
 * Completes the timer setup. It receives the end time, saves it with the start time captured
 * earlier, and shows the range on the timer option label. The TvMainActivity variant also turns on
 * display_on_during_off_hours, both in the contents_config preferences and in contentsManager's
 * field. Variant 0 expects a MainActivity host and any other value a TvMainActivity.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * TimeRangeListener — 終了時刻ピッカーの onTimeSet コールバック。
 *
 * パラメータ:
 *   variant   — 0=MainActivity, それ以外=TvMainActivity
 *   startHour / startMinute — 先に選択された開始時刻
 */
public final class TimeRangeListener implements TimePickerDialog.OnTimeSetListener {

    public final int variant;
    public final AppCompatActivity host;
    /**
     * Start time captured when the first picker was set, kept here until the end time arrives.
     */
    public final Integer startHour;
    public final Integer startMinute;

    public TimeRangeListener(AppCompatActivity host, Integer startHour, Integer startMinute, int variant) {
        this.variant      = variant;
        this.host         = host;
        this.startHour    = startHour;
        this.startMinute  = startMinute;
    }

    @Override
    public final void onTimeSet(TimePicker view, int endHour, int endMinute) {
        switch (variant) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                // The end time is stored as given, including an end earlier than the start.
                activity.contentsManager.setTimer(startHour, startMinute, endHour, endMinute);
                // ボタンラベル更新: "HH:MM - HH:MM"
                String start = String.format("%02d:%02d", startHour, startMinute);
                String end = String.format("%02d:%02d", endHour, endMinute);
                ((TextView) activity.findViewById(R.id.textTimer)).setText(start + " - " + end);
                break;
            }
            default: {
                TvMainActivity tvActivity = (TvMainActivity) host;
                tvActivity.contentsManager.setTimer(startHour, startMinute, endHour, endMinute);
                // 時間帯外でも画面ONを有効にする
                SharedPreferences prefs = tvActivity.contentsManager.context.getSharedPreferences(
                        "contents_config", Context.MODE_PRIVATE);
                // Both the stored preference and the in-memory field are set, so the flag applies
                // now and also when it is next read from preferences.
                prefs.edit().putBoolean("display_on_during_off_hours", true).apply();
                tvActivity.contentsManager.displayOnDuringOffHours = true;
                String start = String.format("%02d:%02d", startHour, startMinute);
                String end = String.format("%02d:%02d", endHour, endMinute);
                ((TextView) tvActivity.findViewById(R.id.textTimer)).setText(start + " - " + end);
                break;
            }
        }
    }
}
