package app.callbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the list entry at the given index as its label.
 */
public final class ListItemProvider implements D1.d_2 {
    /**
     * Every type returns the same result.
     */
    public final int type;
    public final List items;

    public ListItemProvider(int typ, ArrayList itms) {
        type = typ;
        items = itms;
    }

    @Override
    public final String a(int index) {
        //noinspection unchecked
        List<String> itms = (List<String>) items;
        switch(type) {
            case 0: {
                // The index must lie within the list, or get throws IndexOutOfBoundsException.
                return itms.get(index);
            }
            default: {
                return itms.get(index);
            }
        }
    }
}
