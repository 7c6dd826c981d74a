/*
 * Serves as a dialog button listener that does nothing: both switch branches only break, so
 * pressing the button causes only the AlertDialog's standard dismissal.
 */
package app.callbacks;

import android.content.DialogInterface;

/**
 * NoOpClickListener — 何もしないボタン用 DialogInterface.OnClickListener。
 *
 * パラメータ:
 *   variant — 0=MainActivity, それ以外=TvMainActivity
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public final int variant;

    public NoOpClickListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (variant) {
            case 0: {
                break;
            }
            default: {
                break;
            }
        }
    }
}
