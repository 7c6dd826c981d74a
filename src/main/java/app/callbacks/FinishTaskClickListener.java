/*
 * Click listener that, for kind 0, finishes the target QRCodeScannerActivity and removes its task;
 * any other kind does nothing.
 */
package app.callbacks;

import android.view.View;

import jp.alroria.cloudsignagepro.QRCodeScannerActivity;

public final class FinishTaskClickListener implements View.OnClickListener {

    public final Object target;
    public final int kind;

    public FinishTaskClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object target = this.target;
        // When kind is 0, target must be a QRCodeScannerActivity or the cast throws.
        switch (this.kind) {
            case 0 -> ((QRCodeScannerActivity) target).finishAndRemoveTask();
        }
    }
}
