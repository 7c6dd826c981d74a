package app.callbacks;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.List;

/**
 * Returns the list entry at the given index as its label.
 */
public final class ListItemProvider implements NumberPicker.Formatter {
    /**
     * Every type returns the same result.
     */
    public final int type;
    public final List items;

    public ListItemProvider(int typ, List itms) {
        type = typ;
        items = itms;
    }

    @Override
    public final String format(int index) {
        // String.valueOf also labels lists of numbers, such as rotation angles.
        List itms = items;
        switch(type) {
            case 0: {
                // The index must lie within the list, or get throws IndexOutOfBoundsException.
                return String.valueOf(itms.get(index));
            }
            default: {
                return String.valueOf(itms.get(index));
            }
        }
    }
}
