/*
 * Opens the license page from a dialog button by calling `MainActivity.onClickShowLicensePage`
 * with the stored view. Every mode takes the same path, and the clicked dialog and button index
 * are ignored.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import jp.alroria.cloudsignagepro.MainActivity;

public final class LicenseClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final int mode;

    public LicenseClickListener(final MainActivity activity, final View view, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        switch (mode) {
        case 0:
            activity.onClickShowLicensePage(view);
            break;
        default:
            activity.onClickShowLicensePage(view);
            break;
        }
    }
}
