package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

/**
 * OK handler for numeric settings. Mode 0 is max image pixel, 1 fade-in, 2 fade-out, and any other
 * mode display seconds.
 */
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
            final MainActivity m2 = activity;
            final int displaySeconds = picker.getValue();
            // A display time of zero is not saved. The label still shows the picker value, and
            // defaults are reapplied either way.
            if (displaySeconds > 0) {
                final SharedPreferences.Editor displayEditor = m2.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                displayEditor.putInt("default_display_seconds", displaySeconds);
                displayEditor.apply();
                m2.contentsManager.defaultDisplaySeconds = displaySeconds;
            }
            m2.contentsManager.buildSchedule();
            m2.contentsManager.applySchedule();
            ((TextView) m2.findViewById(R.id.textDisplayDuration)).setText(String.valueOf(picker.getValue()));
            break;
        case 1:
            final MainActivity m1 = activity;
            final int fadeInSeconds = picker.getValue();
            // Fade values of zero are accepted and saved. Only negatives are skipped.
            if (fadeInSeconds >= 0) {
                final SharedPreferences.Editor fadeInEditor = m1.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                fadeInEditor.putInt("default_fade_in_seconds", fadeInSeconds);
                fadeInEditor.apply();
                m1.contentsManager.defaultFadeInSeconds = fadeInSeconds;
            }
            m1.contentsManager.buildSchedule();
            m1.contentsManager.applySchedule();
            ((TextView) m1.findViewById(R.id.textFadeInDuration)).setText(String.valueOf(picker.getValue()));
            break;
        case 0:
            final MainActivity m = activity;
            final int maxImagePixel = picker.getValue();
            // Max pixel is saved with no range check and needs no refresh.
            final SharedPreferences.Editor pixelEditor = m.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            pixelEditor.putInt("max_image_pixel", maxImagePixel);
            pixelEditor.apply();
            m.contentsManager.maxImagePixel = maxImagePixel;
            ((TextView) m.findViewById(R.id.textResolution)).setText(String.valueOf(picker.getValue()));
            break;
        case 2:
            final MainActivity m3 = activity;
            final int fadeOutSeconds = picker.getValue();
            if (fadeOutSeconds >= 0) {
                final SharedPreferences.Editor fadeOutEditor = m3.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
                fadeOutEditor.putInt("default_fade_out_seconds", fadeOutSeconds);
                fadeOutEditor.apply();
                m3.contentsManager.defaultFadeOutSeconds = fadeOutSeconds;
            }
            m3.contentsManager.buildSchedule();
            m3.contentsManager.applySchedule();
            ((TextView) m3.findViewById(R.id.textFadeOutDuration)).setText(String.valueOf(picker.getValue()));
            break;
        }
    }
}
