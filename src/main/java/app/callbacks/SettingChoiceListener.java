/*
 * Applies the choice made on a picker whose positions index the labels array, chosen by mode: 0 is
 * web maintenance, 1 update interval, 2 pseudo sync, 3 smooth video playback, 4 interval
 * randomization, and any other value the restart interval. Every mode except 0 writes to the
 * contents_config preferences and sets the matching contentsManager field. Every mode shows
 * labels[picker value] in its settings row. Modes 1 and 4 call scheduleNextSync after the field is
 * set.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;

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

    /**
     * Sets the same fields as the other constructor, with labels and picker swapped in the
     * parameter list, so both orders give identical listeners.
     */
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
            // Only assigned on the activity; this mode writes nothing to preferences.
            activity.webMaintenance = picker.getValue() != 0;
            ((TextView) activity.findViewById(R.id.textResponsivity)).setText(labels[picker.getValue()]);
            break;
        case 1:
            // The chosen label is parsed as an int, so labels for this mode must be numeric text
            // or parseInt throws. For labels {"15","30","60"} and picker value 1, the saved
            // interval is 30.
            final int updateInterval = Integer.parseInt(labels[picker.getValue()]);
            final SharedPreferences.Editor intervalEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            intervalEditor.putInt("update_interval", updateInterval);
            intervalEditor.apply();
            activity.contentsManager.updateInterval = updateInterval;
            activity.contentsManager.scheduleNextSync();
            ((TextView) activity.findViewById(R.id.textUpdateInterval)).setText(labels[picker.getValue()]);
            break;
        case 2:
            // Picker position 0 means false and any other position means true, so the off choice
            // has to be the first label.
            final boolean pseudoSync = picker.getValue() != 0;
            final SharedPreferences.Editor pseudoSyncEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            pseudoSyncEditor.putBoolean("pseudo_sync", pseudoSync);
            pseudoSyncEditor.apply();
            activity.contentsManager.pseudoSync = pseudoSync;
            ((TextView) activity.findViewById(R.id.textPseudoSync)).setText(labels[picker.getValue()]);
            break;
        case 3:
            final boolean smoothVideoPlayback = picker.getValue() != 0;
            final SharedPreferences.Editor smoothPlaybackEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            smoothPlaybackEditor.putBoolean("smooth_video_playback", smoothVideoPlayback);
            smoothPlaybackEditor.apply();
            activity.contentsManager.smoothVideoPlayback = smoothVideoPlayback;
            ((TextView) activity.findViewById(R.id.textLowlatency)).setText(labels[picker.getValue()]);
            break;
        case 4:
            final boolean randomization = picker.getValue() != 0;
            final SharedPreferences.Editor randomizationEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            randomizationEditor.putBoolean("update_interval_randomization", randomization);
            randomizationEditor.apply();
            activity.contentsManager.updateIntervalRandomization = randomization;
            activity.contentsManager.scheduleNextSync();
            ((TextView) activity.findViewById(R.id.textUpdateIntervalRandomization)).setText(labels[picker.getValue()]);
            break;
        default:
            // Parsed the same way as the update interval, so a non-numeric label throws before
            // anything is saved.
            final int restartInterval = Integer.parseInt(labels[picker.getValue()]);
            final SharedPreferences.Editor restartEditor = activity.contentsManager.context.getSharedPreferences("contents_config", 0).edit();
            restartEditor.putInt("restart_interval", restartInterval);
            restartEditor.apply();
            activity.contentsManager.restartInterval = restartInterval;
            ((TextView) activity.findViewById(R.id.textRestartInterval)).setText(labels[picker.getValue()]);
            break;
        }
    }
}
