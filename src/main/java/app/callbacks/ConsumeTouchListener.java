/*
 * Marks every touch event as handled: onTouch returns true whatever the variant, so the view it is
 * attached to reports the touch as consumed.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

/**
 * ConsumeTouchListener — タッチイベントを消費し、下位のビューへ渡さない OnTouchListener。
 *
 * パラメータ:
 *   variant — 0=MainActivity, それ以外=TvMainActivity
 */
public final class ConsumeTouchListener implements View.OnTouchListener {

    /**
     * Only chooses the switch branch, and both branches return the same value.
     */
    public final int variant;

    public ConsumeTouchListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (variant) {
            case 0: {
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
