package helpers;

import android.app.Activity;

import java.util.List;

/**
 * Small view and list helpers shared by the phone and TV screens and their callbacks.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    // Sets the visibility of two views of the activity in one call.
    public static void setVisibilities(Activity activity, int id1, int visibility1, int id2, int visibility2) {
        activity.findViewById(id1).setVisibility(visibility1);
        activity.findViewById(id2).setVisibility(visibility2);
    }

    // The n-th element counted from the end: 1 gives the last one, e.g. the current folder of the
    // folder picker stack.
    public static <T> T fromEnd(int n, List<T> list) {
        return list.get(list.size() - n);
    }
}
