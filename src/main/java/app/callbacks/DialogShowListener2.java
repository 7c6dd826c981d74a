package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import D1.h_2;
import h.m_2;
import jp.alroria.cloudsignagepro.MainActivity;

/**
 * Sets the dialog's button handler once the dialog is shown. Setting it here, rather than through
 * the builder, lets FolderChoiceClickListener control what the click does with the picker, values
 * and labels.
 */
public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final m_2 dialog;
    public final h_2 picker;
    public final String[] values;
    public final String[] labels;
    public final View view;

    public DialogShowListener2(final h_2 picker, final View view, final m_2 dialog, final MainActivity activity, final String[] values, final String[] labels) {
        this.activity = activity;
        this.dialog = dialog;
        this.picker = picker;
        this.values = values;
        this.labels = labels;
        this.view = view;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final int flag = MainActivity.DEFAULT_LAYOUT_FLAG;
        final MainActivity m = activity;

        final m_2 dialog = DialogShowListener2.this.dialog;

        dialog.a.o.setOnClickListener(new FolderChoiceClickListener(picker, view, dialog, m, values, labels));
    }
}
