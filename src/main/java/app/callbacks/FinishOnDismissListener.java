/*
 * Finishes the host activity when the dialog it is attached to is dismissed, so closing that
 * dialog by any means ends the screen.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.TvMainActivity;

/**
 * FinishOnDismissListener — ダイアログが閉じられたとき Activity を終了させる。
 *
 * パラメータ:
 *   variant — 0=MainActivity, それ以外=TvMainActivity
 */
public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

    public final int variant;
    public final AppCompatActivity host;

    public FinishOnDismissListener(AppCompatActivity host, int variant) {
        this.variant = variant;
        this.host    = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Variant 0 casts host to MainActivity and any other value casts it to TvMainActivity. A
        // host of the other type throws ClassCastException before finish runs.
        switch (variant) {
            case 0:
                ((MainActivity) host).finish();
                break;
            default:
                ((TvMainActivity) host).finish();
                break;
        }
    }
}
