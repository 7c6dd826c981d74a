/*
 * Applies the value chosen on a number picker dialog to one content setting, chosen by mode: 0 is
 * the image pixel limit, 1 is fade-in, 2 is fade-out, and any other value is the default display
 * seconds. Each accepted value is written to the contents_config preferences and copied into the
 * matching contentsManager field. The matching label on the settings screen is then set to the
 * picker value. The three timing modes also rebuild and apply the schedule; the pixel mode does
 * not.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

public final class NumberSettingListener implements DialogInterface.OnClickListener {
    public final NumberPicker picker;
    public final MainActivity activity;
    public final int mode;

    public NumberSettingListener(final MainActivity activity, final NumberPicker picker, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.picker = picker;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        switch (mode) {
        default:
            final int displaySeconds = picker.getValue();
            // Zero or a negative value is not stored, but the schedule is still rebuilt and the
            // label still shows the picker value. With the picker at 0, the label reads 0 while
            // the saved display time stays unchanged.
            if (displaySeconds > 0) {
                final SharedPreferences.Editor displayEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                displayEditor.putInt("default_display_seconds", displaySeconds);
                displayEditor.apply();
                activity.contentsManager.defaultDisplaySeconds = displaySeconds;
            }
            activity.contentsManager.buildSchedule();
            activity.contentsManager.applySchedule();
            ((TextView) activity.findViewById(R.id.textDisplayDuration)).setText(String.valueOf(picker.getValue()));
            break;
        case 1:
            final int fadeInSeconds = picker.getValue();
            // Unlike display seconds, zero is accepted here, so a zero-length fade can be saved.
            // Only negative values are skipped.
            if (fadeInSeconds >= 0) {
                final SharedPreferences.Editor fadeInEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                fadeInEditor.putInt("default_fade_in_seconds", fadeInSeconds);
                fadeInEditor.apply();
                activity.contentsManager.defaultFadeInSeconds = fadeInSeconds;
            }
            activity.contentsManager.buildSchedule();
            activity.contentsManager.applySchedule();
            ((TextView) activity.findViewById(R.id.textFadeInDuration)).setText(String.valueOf(picker.getValue()));
            break;
        case 0:
            final int maxImagePixel = picker.getValue();
            // There is no range check in this mode: any picker value, including 0, is saved and
            // used.
            final SharedPreferences.Editor pixelEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            pixelEditor.putInt("max_image_pixel", maxImagePixel);
            pixelEditor.apply();
            activity.contentsManager.maxImagePixel = maxImagePixel;
            ((TextView) activity.findViewById(R.id.textResolution)).setText(String.valueOf(picker.getValue()));
            break;
        case 2:
            final int fadeOutSeconds = picker.getValue();
            if (fadeOutSeconds >= 0) {
                final SharedPreferences.Editor fadeOutEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                fadeOutEditor.putInt("default_fade_out_seconds", fadeOutSeconds);
                fadeOutEditor.apply();
                activity.contentsManager.defaultFadeOutSeconds = fadeOutSeconds;
            }
            activity.contentsManager.buildSchedule();
            activity.contentsManager.applySchedule();
            ((TextView) activity.findViewById(R.id.textFadeOutDuration)).setText(String.valueOf(picker.getValue()));
            break;
        }
    }
}
