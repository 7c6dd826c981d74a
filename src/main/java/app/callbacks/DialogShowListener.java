package app.callbacks;

import android.content.DialogInterface;

import jp.alroria.cloudsignagepro.MainActivity;

/**
 * Once the dialog is shown, sets the click listener on its button.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int type;
    public final MainActivity activity;
    /**
     * Holds the dialog whose button is rewired; that button is read through adg.a.o once the
     * dialog is shown.
     */
    public final h.m_2 dialogHolder;
    public final D1.h_2 picker;
    public final String[] items;

    public DialogShowListener(int typ, D1.h_2 pcr, h.m_2 adg, MainActivity act, String[] itms) {
        type = typ;
        activity = act;
        dialogHolder = adg;
        picker = pcr;
        items = itms;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The listener is set on show because the dialog's button views exist only after the
        // dialog is displayed.
        switch (type) {
            case 0: {
                final MainActivity that = activity;
                h.m_2 adg = dialogHolder;
                D1.h_2 pcr = picker;
                // Type 0 attaches option click listener variant 1, and the default attaches
                // variant 0.
                adg.a.o.setOnClickListener(new SettingsOptionClickListener(1, pcr, adg, that, items));
                break;
            }
            case 1: {
                final MainActivity that = activity;
                h.m_2 adg = dialogHolder;
                D1.h_2 pcr = picker;
                // Type 1 uses the constructor that takes no type number.
                adg.a.o.setOnClickListener(new SettingsOptionClickListener(that, pcr, adg, items));
                break;
            }
            default: {
                final MainActivity that = activity;
                h.m_2 adg = dialogHolder;
                D1.h_2 pcr = picker;
                adg.a.o.setOnClickListener(new SettingsOptionClickListener(0, pcr, adg, that, items));
                break;
            }
        }
    }
}
