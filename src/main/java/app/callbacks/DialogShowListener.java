/*
 * Waits until a dialog is shown before wiring its positive button, because the button is only
 * available from then on. It replaces the button's own click handling, which normally dismisses
 * the dialog, with a SettingsOptionClickListener built from the same picker, dialog, activity and
 * items. Types 0 and 1 and the default branch each build that listener in a different way.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;

/**
 * Once the dialog is shown, sets the click listener on its button.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int type;
    public final MainActivity activity;
    /**
     * Holds the dialog whose positive button is rewired once the dialog is shown.
     */
    public final AlertDialog dialogHolder;
    public final NumberPicker picker;
    public final String[] items;

    public DialogShowListener(int typ, NumberPicker pcr, AlertDialog adg, MainActivity act, String[] itms) {
        type = typ;
        activity = act;
        dialogHolder = adg;
        picker = pcr;
        items = itms;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (type) {
            case 0: {
                final MainActivity that = activity;
                AlertDialog adg = dialogHolder;
                NumberPicker pcr = picker;
                // Type 0 passes 1 as the leading number and the default branch passes 0; type 1
                // uses the constructor that takes no number.
                adg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsOptionClickListener(1, pcr, adg, that, items));
                break;
            }
            case 1: {
                final MainActivity that = activity;
                AlertDialog adg = dialogHolder;
                NumberPicker pcr = picker;
                adg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsOptionClickListener(that, pcr, adg, items));
                break;
            }
            default: {
                final MainActivity that = activity;
                AlertDialog adg = dialogHolder;
                NumberPicker pcr = picker;
                adg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsOptionClickListener(0, pcr, adg, that, items));
                break;
            }
        }
    }
}
