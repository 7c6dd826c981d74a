/*
 * Once the dialog is shown, replaces its positive button's click handling with a
 * FolderChoiceClickListener built from the stored picker, view, dialog, activity and arrays.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final NumberPicker picker;
    public final String[] values;
    public final String[] labels;
    public final View view;

    public DialogShowListener2(final NumberPicker picker, final View view, final AlertDialog dialog, final MainActivity activity, final String[] values, final String[] labels) {
        this.activity = activity;
        this.dialog = dialog;
        this.picker = picker;
        this.values = values;
        this.labels = labels;
        this.view = view;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final MainActivity m = activity;

        final AlertDialog dialog = DialogShowListener2.this.dialog;

        // This has to wait for onShow because AlertDialog.getButton returns null before the dialog
        // is created. Setting the button's own listener also bypasses the dialog's automatic
        // dismiss, so the dialog closes only if the new listener closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FolderChoiceClickListener(picker, view, dialog, m, values, labels));
    }
}
