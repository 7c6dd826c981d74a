package app.callbacks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsumeTouchListenerTest {
    @Test
    public void touchesStopAtTheOverlay() {
        View overlay = new View(RuntimeEnvironment.getApplication());
        boolean[] clicked = {false};
        overlay.setOnClickListener(v -> clicked[0] = true);
        overlay.setOnTouchListener(new ConsumeTouchListener(0));
        long now = SystemClock.uptimeMillis();
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0)));
        assertFalse(clicked[0]);
    }
}
