package app.callbacks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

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
    public final h.p_2 activity;
    public final Object data;
    public final Object extra;

    public ChoiceSelectListener(h.p_2 act, Object dt, Object ext, int typ) {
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
                // The picker's current value is used as the index into the option list.
                int value = ((D1.h_2) ext).getValue();
                //noinspection unchecked
                String pn = ((List<String>) dt).get(value);
                that.onOptionChosen(pn);
                break;
            }
            case 1: {
                final MainActivity that = (MainActivity) activity;
                // Saves the selection, then notifies, so listeners read the stored number.
                that.contentsManager.setSelectedNumber((Integer) ((ArrayList) dt).get(((D1.h_2) ext).getValue()));
                that.contentsManager.save();
                that.contentsManager.notifyChanged();
                ((TextView) that.findViewById(R.id.pageItIdTextView)).setText(String.valueOf(((ArrayList) dt).get(((D1.h_2) ext).getValue())));
            }
            // This break sits outside the braces but still ends case 1.
            break;
            case 2: {
                final TvLicenseActivity that = (TvLicenseActivity) activity;
                int value = ((D1.h_2) ext).getValue();
                //noinspection unchecked
                String pn = ((List<String>) dt).get(value);
                that.onOptionChosen(pn);
                break;
            }
            case 3: {
                final TvMainActivity that = (TvMainActivity) activity;
                String[] clickedOrg = (String[]) dt;
                // Only the marker "s" in the first slot triggers sign-out; any other value does
                // nothing.
                if (clickedOrg[0].equals("s")) {
                    that.onClickSignOut((View) ext);
                }
                break;
            }
            default: {
                final TvMainActivity that = (TvMainActivity) activity;
                // Uses which to index both arrays, so ids and labels must be parallel and of the
                // same length.
                dialog.dismiss();
                final String[] ids = (String[])dt;
                final String[] labels = (String[])ext;
                that.contentManager.setContentId(ids[which]);
                that.contentManager.save();
                that.contentManager.notifyChanged();
                ((TextView) that.findViewById(R.id.contentIdTextView)).setText(labels[which]);
            }
        }
    }
}
