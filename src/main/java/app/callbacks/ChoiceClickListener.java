/*
 * Records a single-choice dialog pick: the clicked position indexes the choices list, and that
 * string is written into slot 0 of the shared items array, replacing any earlier pick; both type
 * branches do the same.
 */
package app.callbacks;

import android.content.DialogInterface;

import java.util.List;

/**
 * Stores the entry chosen in a single-choice dialog in {@code items[0]}.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final String[] items;
    public final List choices;

    public ChoiceClickListener(String[] itms, List chs, int typ) {
        type = typ;
        items = itms;
        choices = chs;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //noinspection unchecked
        List<String> chs = (List<String>) choices;
        switch(type) {
            case 0: {
                // A position outside the list throws IndexOutOfBoundsException.
                items[0] = chs.get(which);
                break;
            }
            default: {
                items[0] = chs.get(which);
            }
        }
    }
}
