package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import jp.alroria.cloudsignagepro.MainActivity;

/**
 * Posts the passcode runnable 5 s after a finger goes down and cancels it on release or when the
 * gesture is cancelled, so only a hold of 5 s or more fires it.
 */
public final class ScreenTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public ScreenTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        final MainActivity a = activity;

        final MainActivityTask task = a.passcodeRunnable;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            a.passcodeHandler.postDelayed(task, 5000L);
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            a.passcodeHandler.removeCallbacks(task);
        }

        // Returning false leaves the event unconsumed, so normal click handling still runs.
        return false;
    }
}
