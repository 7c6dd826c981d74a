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
    public final Integer startHour;
    public final Integer startMinute;

    public TimeRangeListener(AppCompatActivity host, Integer startHour, Integer startMinute, int variant) {
        this.variant      = variant;
        this.host         = host;
        this.startHour    = startHour;
        this.startMinute  = startMinute;
    }

    @Override
    public final void onTimeSet(TimePicker tp2, int endHour, int endMinute) {
        switch (variant) {
            case 0: {
                Integer t1h  = endHour;
                Integer t1m  = endMinute;
                MainActivity activity = (MainActivity) host;
                activity.contentsManager.setTimer(startHour, startMinute, t1h, t1m);
                // ボタンラベル更新: "HH:MM - HH:MM"
                String s1 = String.format("%02d:%02d", startHour, startMinute);
                String e1 = String.format("%02d:%02d", t1h, t1m);
                ((TextView) activity.findViewById(R.id.textTimer)).setText(s1 + " - " + e1);
                break;
            }
            default: {
                Integer t2h    = endHour;
                Integer t2m    = endMinute;
                TvMainActivity tvActivity = (TvMainActivity) host;
                tvActivity.contentsManager.setTimer(startHour, startMinute, t2h, t2m);
                // 時間帯外でも画面ONを有効にする
                SharedPreferences cfg2 = tvActivity.contentsManager.context.getSharedPreferences(
                        "contents_config", Context.MODE_PRIVATE);
                // Only on TV, setting a timer also turns on display during off hours. The value is
                // saved to prefs and also set in memory.
                cfg2.edit().putBoolean("display_on_during_off_hours", true).apply();
                tvActivity.contentsManager.displayOnDuringOffHours = true;
                String s2 = String.format("%02d:%02d", startHour, startMinute);
                String e2 = String.format("%02d:%02d", t2h, t2m);
                ((TextView) tvActivity.findViewById(R.id.textTimer)).setText(s2 + " - " + e2);
                break;
            }
        }
    }
}
