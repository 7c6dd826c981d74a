/*
 * Formats a number picker value by returning the label stored at that index.
 */
package app.callbacks;

import com.shawnlin.numberpicker.NumberPicker;

public final class StringArrayAccessor implements NumberPicker.Formatter {
    public final String[] labels;
    public final int mode;

    public StringArrayAccessor(final int mode, final String[] labels) {
        this.mode = mode;
        this.labels = labels;
    }

    @Override
    public final String format(final int i) {
        // Every mode returns labels[i], so mode has no effect on the output. The value i must lie
        // within the array, or an ArrayIndexOutOfBoundsException is thrown.
        switch (mode) {
        default:
            return labels[i];
        case 1:
            return labels[i];
        case 2:
            return labels[i];
        case 3:
            return labels[i];
        case 4:
            return labels[i];
        case 5:
            return labels[i];
        case 6:
            return labels[i];
        case 7:
            return labels[i];
        case 8:
            return labels[i];
        case 9:
            return labels[i];
        case 10:
            return labels[i];
        }
    }
}
