package app.callbacks;

import com.shawnlin.numberpicker.NumberPicker;

import jp.alroria.cloudsignagepro.MainActivity;

/**
 * Every mode returns the same element. The mode value only selects an identical branch. An index
 * outside the array throws ArrayIndexOutOfBoundsException.
 */
public final class StringArrayAccessor implements NumberPicker.Formatter {
    public final String[] labels;
    public final int mode;

    public StringArrayAccessor(final int mode, final String[] labels) {
        this.mode = mode;
        this.labels = labels;
    }

    @Override
    public final String format(final int i) {
        switch (mode) {
        default:
            final int flag = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 1:
            final int flag1 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 2:
            final int flag2 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 3:
            final int flag3 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 4:
            final int flag4 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 5:
            final int flag5 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 6:
            final int flag6 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 7:
            final int flag7 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 8:
            final int flag8 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 9:
            final int flag9 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        case 10:
            final int flag10 = MainActivity.DEFAULT_LAYOUT_FLAG;
            return labels[i];
        }
    }
}
