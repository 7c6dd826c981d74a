/*
 * Applies the value chosen in a selection dialog to one of four activities, with type choosing the
 * activity class and how data and extra are read. Types 0 and 2 turn the picker position into a
 * license name and start activation. Type 1 sets the default rotation and rebuilds the schedule,
 * type 3 may sign out, and any other type sets the default scale. The stored activity must be of
 * the class its type expects, or the cast throws ClassCastException.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvLicenseActivity;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * Applies the choice made in a selection dialog; {@code type} selects the dialog.
 */
public final class ChoiceSelectListener implements DialogInterface.OnClickListener {
    public final int type;
    public final AppCompatActivity activity;
    public final Object data;
    public final Object extra;

    public ChoiceSelectListener(AppCompatActivity act, Object dt, Object ext, int typ) {
        type = typ;
        activity = act;
        data = dt;
        extra = ext;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object ext = extra;
        Object dt = data;
        switch (type) {
            case 0: {
                final LicenseActivity that = (LicenseActivity) activity;
                // The picker value is used directly as the list index, so the picker range must
                // match the list positions; value 2 activates the third entry.
                int value = ((NumberPicker) ext).getValue();
                //noinspection unchecked
                String pn = ((List<String>) dt).get(value);
                that.activateLicense(pn);
                break;
            }
            case 1: {
                final MainActivity that = (MainActivity) activity;
                that.contentsManager.setDefaultRotation((Integer) ((ArrayList) dt).get(((NumberPicker) ext).getValue()));
                // The schedule is built and then applied only after the new rotation is set, so
                // the rebuilt schedule uses it; the label is updated last from the same list
                // entry.
                that.contentsManager.buildSchedule();
                that.contentsManager.applySchedule();
                ((TextView) that.findViewById(R.id.textRotation)).setText(String.valueOf(((ArrayList) dt).get(((NumberPicker) ext).getValue())));
            }
            break;
            case 2: {
                final TvLicenseActivity that = (TvLicenseActivity) activity;
                int value = ((NumberPicker) ext).getValue();
                //noinspection unchecked
                String pn = ((List<String>) dt).get(value);
                that.activateLicense(pn);
                break;
            }
            case 3: {
                final TvMainActivity that = (TvMainActivity) activity;
                String[] clickedOrg = (String[]) dt;
                // Only the marker "s" in slot 0 signs out, passing the extra as the clicked view;
                // any other value does nothing.
                if (clickedOrg[0].equals("s")) {
                    that.onClickSignOut((View) ext);
                }
                break;
            }
            default: {
                final TvMainActivity that = (TvMainActivity) activity;
                dialog.dismiss();
                // The dialog is closed first; ids and labels are parallel arrays indexed by the
                // clicked position, so they must have the same length and order.
                final String[] ids = (String[])dt;
                final String[] labels = (String[])ext;
                that.contentsManager.setDefaultScale(ids[which]);
                that.contentsManager.buildSchedule();
                that.contentsManager.applySchedule();
                ((TextView) that.findViewById(R.id.textScale)).setText(labels[which]);
            }
        }
    }
}
