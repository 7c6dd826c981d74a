package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

/**
 * Dialog OK handler that applies the picker's choice for the setting selected by mode. Both
 * constructors store the same fields and differ only in argument order.
 */
public final class SettingChoiceListener implements DialogInterface.OnClickListener {
    public final String[] labels;
    public final NumberPicker picker;
    public final MainActivity activity;
    public final int mode;

    public SettingChoiceListener(final MainActivity activity, final NumberPicker picker, final String[] labels, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.picker = picker;
        this.labels = labels;
    }

    public SettingChoiceListener(final MainActivity activity, final String[] labels, final NumberPicker picker, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.labels = labels;
        this.picker = picker;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        switch (mode) {
        case 0:
            final MainActivity m = activity;
            final String[] labels = SettingChoiceListener.this.labels;
            final NumberPicker picker = SettingChoiceListener.this.picker;

            // Index 0 means off and any other index means on. This is held in memory only and is
            // not written to preferences.
            m.webMaintenance = picker.getValue() != 0;
            ((TextView) m.findViewById(R.id.textResponsivity)).setText(labels[picker.getValue()]);
            break;
        case 1:
            final MainActivity m5 = activity;
            final String[] labels5 = SettingChoiceListener.this.labels;
            final NumberPicker picker5 = SettingChoiceListener.this.picker;

            // The chosen label must parse as an integer, or NumberFormatException escapes the
            // click handler.
            final int updateInterval = Integer.parseInt(labels5[picker5.getValue()]);
            // The value is saved with apply(), updated on the manager, and then the schedule is
            // rebuilt so the new interval takes effect at once.
            final SharedPreferences.Editor editor5 = m5.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            editor5.putInt("update_interval", updateInterval);
            editor5.apply();
            m5.contentsManager.updateInterval = updateInterval;
            m5.contentsManager.scheduleNextSync();
            ((TextView) m5.findViewById(R.id.textUpdateInterval)).setText(labels5[picker5.getValue()]);
            break;
        case 2:
            final MainActivity m4 = activity;
            final String[] labels4 = SettingChoiceListener.this.labels;
            final NumberPicker picker4 = SettingChoiceListener.this.picker;

            // As with the other toggles, picker index 0 stores false and any other index stores
            // true.
            final boolean pseudoSync = picker4.getValue() != 0;
            final SharedPreferences.Editor editor4 = m4.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            editor4.putBoolean("pseudo_sync", pseudoSync);
            editor4.apply();
            m4.contentsManager.pseudoSync = pseudoSync;
            ((TextView) m4.findViewById(R.id.textPseudoSync)).setText(labels4[picker4.getValue()]);
            break;
        case 3:
            final MainActivity m3 = activity;
            final String[] labels3 = SettingChoiceListener.this.labels;
            final NumberPicker picker3 = SettingChoiceListener.this.picker;

            final boolean smoothVideoPlayback = picker3.getValue() != 0;
            final SharedPreferences.Editor editor3 = m3.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            editor3.putBoolean("smooth_video_playback", smoothVideoPlayback);
            editor3.apply();
            m3.contentsManager.smoothVideoPlayback = smoothVideoPlayback;
            ((TextView) m3.findViewById(R.id.textLowlatency)).setText(labels3[picker3.getValue()]);
            break;
        case 4:
            final MainActivity m2 = activity;
            final String[] labels2 = SettingChoiceListener.this.labels;
            final NumberPicker picker2 = SettingChoiceListener.this.picker;

            final boolean randomization = picker2.getValue() != 0;
            final SharedPreferences.Editor editor2 = m2.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            editor2.putBoolean("update_interval_randomization", randomization);
            editor2.apply();
            m2.contentsManager.updateIntervalRandomization = randomization;
            // Randomization changes the timing, so the update is rescheduled just as for the
            // interval itself.
            m2.contentsManager.scheduleNextSync();
            ((TextView) m2.findViewById(R.id.textUpdateIntervalRandomization)).setText(labels2[picker2.getValue()]);
            break;
        default:
            final MainActivity m1 = activity;
            final String[] labels1 = SettingChoiceListener.this.labels;
            final NumberPicker picker1 = SettingChoiceListener.this.picker;

            // Saves and sets the restart interval, but does not reschedule here.
            final int restartInterval = Integer.parseInt(labels1[picker1.getValue()]);
            final SharedPreferences.Editor editor1 = m1.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            editor1.putInt("restart_interval", restartInterval);
            editor1.apply();
            m1.contentsManager.restartInterval = restartInterval;
            ((TextView) m1.findViewById(R.id.textRestartInterval)).setText(labels1[picker1.getValue()]);
            break;
        }
    }
}
