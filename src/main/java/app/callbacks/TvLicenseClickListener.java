package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * Dialog button handler that opens the license page for the given view. Both mode branches do the
 * same thing, so any mode value gives the same result.
 */
public final class TvLicenseClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final TvMainActivity activity;
    public final View view;

    public TvLicenseClickListener(TvMainActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // ライセンス画面を開く
                activity.onClickShowLicensePage(view);
                return;
            default:
                // ライセンス画面を開く
                activity.onClickShowLicensePage(view);
                return;
        }
    }
}
