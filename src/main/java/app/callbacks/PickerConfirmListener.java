/*
 * Confirm button of the number-picker dialogs in TV settings. `mode` picks the setting: 0 fade-out
 * seconds, 1 maximum image pixel, 2 display seconds, any other fade-in seconds. Each branch closes
 * the dialog, saves the picked value in the `contents_config` preferences, copies it into the
 * matching `ContentsManager` field, and updates the matching label. The three timing branches then
 * rebuild and reapply the schedule.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvMainActivity;

// 数値選択ダイアログの確定ボタン。選ばれた値を設定に保存して表示を更新する。
public final class PickerConfirmListener implements View.OnClickListener {
    public final int mode;
    public final TvMainActivity activity;
    public final AlertDialog dialog;
    public final NumberPicker picker;

    public PickerConfirmListener(TvMainActivity activity, AlertDialog dialog, NumberPicker picker, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        NumberPicker picker = this.picker;
        AlertDialog dialog = this.dialog;
        TvMainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                dialog.dismiss();
                ContentsManager cm = activity.contentsManager;
                int val = picker.getValue();
                // Zero is accepted, so fades can be turned off. A negative value is neither saved
                // nor copied, and the old setting stays.
                if (val >= 0) {
                    // The write is applied in the background. The field is set directly so that
                    // the new value is in memory without waiting for the disk.
                    SharedPreferences.Editor editor = cm.context.getSharedPreferences("contents_config", 0).edit();
                    editor.putInt("default_fade_out_seconds", val);
                    editor.apply();
                    cm.defaultFadeOutSeconds = val;
                }
                // These calls run even when the value was rejected, in which case the schedule is
                // rebuilt from the previous setting.
                cm.buildSchedule();
                cm.applySchedule();
                ((TextView) activity.findViewById(R.id.textFadeOutDuration)).setText(String.valueOf(picker.getValue()));
                return;
            }
            case 1: {
                dialog.dismiss();
                ContentsManager cm = activity.contentsManager;
                int val = picker.getValue();
                // The image size is saved without any range check, and the schedule is not rebuilt
                // for this setting.
                SharedPreferences.Editor editor = cm.context.getSharedPreferences("contents_config", 0).edit();
                editor.putInt("max_image_pixel", val);
                editor.apply();
                cm.maxImagePixel = val;
                ((TextView) activity.findViewById(R.id.textResolution)).setText(String.valueOf(picker.getValue()));
                return;
            }
            case 2: {
                dialog.dismiss();
                ContentsManager cm = activity.contentsManager;
                int val = picker.getValue();
                // The display time must be at least 1 second. A value of 0 is not saved, and the
                // previous duration stays in effect.
                if (val > 0) {
                    SharedPreferences.Editor editor = cm.context.getSharedPreferences("contents_config", 0).edit();
                    editor.putInt("default_display_seconds", val);
                    editor.apply();
                    cm.defaultDisplaySeconds = val;
                }
                cm.buildSchedule();
                cm.applySchedule();
                ((TextView) activity.findViewById(R.id.textDisplayDuration)).setText(String.valueOf(picker.getValue()));
                return;
            }
            default: {
                dialog.dismiss();
                ContentsManager cm = activity.contentsManager;
                int val = picker.getValue();
                // Same rule as the fade-out branch: 0 is stored and negative values are skipped.
                if (val >= 0) {
                    SharedPreferences.Editor editor = cm.context.getSharedPreferences("contents_config", 0).edit();
                    editor.putInt("default_fade_in_seconds", val);
                    editor.apply();
                    cm.defaultFadeInSeconds = val;
                }
                cm.buildSchedule();
                cm.applySchedule();
                ((TextView) activity.findViewById(R.id.textFadeInDuration)).setText(String.valueOf(picker.getValue()));
                return;
            }
        }
    }
}
