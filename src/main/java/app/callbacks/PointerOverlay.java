/*
 * Draws a virtual cursor over the layout's children and drives it with D-pad keys, turning select
 * and enter keys into touch taps injected at the cursor. An arrow press sets moveDirection and
 * posts moveRepeatTask, which moves cursorPos every 30 ms with a growing step until the direction
 * returns to zero. Every move records lastActivityTime and reschedules hideCursorTask.
 * dispatchDraw paints the cursor only within 3000 ms of the last activity, and while it is hidden,
 * non-arrow keys go to normal dispatch. Sizes come from the screen's longest side and are kept in
 * static fields, so each new instance overwrites them for all instances.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

/**
 * A FrameLayout representing an overlay with custom drawing.
 */
public final class PointerOverlay extends FrameLayout {
    public static int moveThreshold = 100;
    public static int radius;
    public static float stepSize;
    public static float strokeWidth;
    /**
     * Each axis holds -1, 0 or 1. moveCursor multiplies these by the step length, so a diagonal
     * moves the full step on both axes.
     */
    public final Point moveDirection = new Point(0, 0);
    // Redraws once the cursor has been idle for 3000 ms, so dispatchDraw leaves it out.
    public final Runnable hideCursorTask = this::invalidate;
    public final PointF cursorPos = new PointF(0, 0);
    /**
     * Offset of the previous step. Zero means the next step starts small, and otherwise its larger
     * component sets the base for acceleration.
     */
    public final PointF lastStep = new PointF(0, 0);
    public final Runnable moveRepeatTask = this::moveCursor;
    /**
     * Lets the release of the tap key still inject ACTION_UP after the cursor has hidden, so
     * children never see a touch that stays down.
     */
    public boolean tapInProgress = false;
    public long lastActivityTime = System.currentTimeMillis();
    public final Paint paint = new Paint();
    public final PointF tmpPoint = new PointF();

    public PointerOverlay(Context context) {
        super(context);
        if (!isInEditMode()) {
            paint.setAntiAlias(true);
            setWillNotDraw(false);
            // Integer division truncates before the float assignment. For example, a longest side
            // of 1920 gives strokeWidth 4, radius 17, stepSize 76 and moveThreshold 128.
            int largestWidth = getLongestScreenSide();
            strokeWidth = largestWidth / 400;
            radius = largestWidth / 110;
            stepSize = largestWidth / 25;
            moveThreshold = largestWidth / 15;
        }
    }

    /**
     * Builds a single-pointer finger event at view coordinates and dispatches it through this
     * layout, so children receive it as if the screen were touched. downTime is taken fresh on
     * each call.
     */
    public final void injectTouch(float x, float y, int action) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[1];
        MotionEvent.PointerProperties pointerProperty = new MotionEvent.PointerProperties();
        pointerProperty.id = 0;
        pointerProperty.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pointerProperties[0] = pointerProperty;
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
        MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
        pointerCoord.x = x;
        pointerCoord.y = y;
        pointerCoord.pressure = 1f;
        pointerCoord.size = 1f;
        pointerCoords[0] = pointerCoord;
        // The arguments after the coordinates are metaState 0, buttonState 0, x/y precision 1.0,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        MotionEvent ev = MotionEvent.obtain(
                downTime,
                eventTime,
                action,
                1,
                pointerProperties,
                pointerCoords,
                0,
                0,
                1.0f,
                1.0f,
                0,
                0,
                0,
                0);
        dispatchTouchEvent(ev);
    }

    /**
     * x and y are direction components in -1..1; -100 on an axis means leave that axis of
     * moveDirection unchanged.
     */
    public final void handleKeyMove(KeyEvent event, int x, int y, boolean down) {
        lastActivityTime = System.currentTimeMillis();
        if (!down) {
            getKeyDispatcherState().handleUpEvent(event);
            // Release clears lastStep whatever the direction, so a release of one diagonal also
            // stops the other axis.
            lastStep.set(0, 0);
        } else {
            // Auto-repeat downs of a key that is already tracked return early, before
            // moveDirection is set, so holding a key neither re-posts the loop nor restarts
            // acceleration.
            if (getKeyDispatcherState().isTracking(event)) {
                return;
            }
            Handler handler = getHandler();
            // Removing first keeps at most one pending moveRepeatTask when several keys go down.
            handler.removeCallbacks(moveRepeatTask);
            handler.post(moveRepeatTask);
            // Tracking lets the key's later handleUpEvent match this press and lets repeats be
            // recognised above.
            getKeyDispatcherState().startTracking(event, this);
        }
        // -100 keeps the current offset on that axis
        moveDirection.set(x == -100 ? moveDirection.x : x, y == -100 ? moveDirection.y : y);
    }

    public void dispatchDraw(Canvas canvas) {
        // Drawing after super places the cursor above the children: first a half-transparent white
        // fill, then a gray outline strokeWidth wide.
        super.dispatchDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // Visibility is worked out from the clock at draw time; hideCursorTask only forces the
        // redraw that notices the timeout.
        if (System.currentTimeMillis() - lastActivityTime > 3000) {
            return; // cursor is hidden
        }
        float x = cursorPos.x;
        float y = cursorPos.y;
        paint.setColor(Color.argb(128, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, radius, paint);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        PointF cursor = cursorPos;
        switch (keyCode) {
            // Select and enter keys leave the switch and reach the tap logic below, the same way
            // unlisted keys do.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // moveCursor clamps y to the height, so at the bottom edge y equals
                    // getHeight(). A further down press then goes to normal dispatch instead of
                    // moving the cursor.
                    if (cursor.y >= getHeight()) {
                        return super.dispatchKeyEvent(event);
                    }
                    handleKeyMove(event, -100, 1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, -100, 0, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (cursor.x <= 0) {
                        return super.dispatchKeyEvent(event);
                    }
                    handleKeyMove(event, -1, -100, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, -100, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (cursor.x >= getWidth()) {
                        return super.dispatchKeyEvent(event);
                    }
                    handleKeyMove(event, 1, -100, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, -100, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (cursor.y <= 0) {
                        return super.dispatchKeyEvent(event);
                    }
                    handleKeyMove(event, -100, -1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, -100, 0, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                // Diagonal keys have no edge check. At an edge, moveCursor's clamp keeps the
                // cursor in place on the blocked axis while the other axis still moves.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleKeyMove(event, -1, -1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, 0, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleKeyMove(event, 1, -1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, 0, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleKeyMove(event, -1, 1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, 0, false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleKeyMove(event, 1, 1, true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handleKeyMove(event, 0, 0, false);
                }
                return true;
            default:
                break;
        }
        // Once hidden, non-arrow keys fall through to normal handling instead of tapping; the
        // release of a tap that began while the cursor showed still ends that tap.
        if (!tapInProgress && System.currentTimeMillis() - lastActivityTime > 3000) {
            return super.dispatchKeyEvent(event); // cursor is hidden
        }
        // while the cursor is visible, the key acts as a tap at the cursor
        if (event.getAction() == KeyEvent.ACTION_DOWN && !getKeyDispatcherState().isTracking(event)) {
            getKeyDispatcherState().startTracking(event, this);
            tapInProgress = true;
            injectTouch(cursor.x, cursor.y, MotionEvent.ACTION_DOWN);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            getKeyDispatcherState().handleUpEvent(event);
            injectTouch(cursor.x, cursor.y, MotionEvent.ACTION_UP);
            tapInProgress = false;
        }
        return true;
    }

    public int getLongestScreenSide() {
        // On API 30 and later, the current window's bounds are used. Earlier versions read the
        // display's real metrics, including system bars. Taking the max makes the result the same
        // in either orientation.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            return Math.max(windowMetrics.getBounds().width(), windowMetrics.getBounds().height());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        // Each size change re-centres the cursor, for example 1920x1080 gives (960, 540). The hide
        // redraw is scheduled only when a handler exists, that is, once the view is attached.
        cursorPos.set(w / 2f, h / 2f);
        if (getHandler() != null) {
            getHandler().postDelayed(hideCursorTask, 3000L);
        }
    }

    /**
     * Moves the cursor one step in the moveDirection direction and repeats while an arrow key is held.
     * The first step is a quarter of stepSize, so a short press moves finely; each repeat grows
     * the step in lastStep by half, up to stepSize. The cursor stays inside the view.
     */
    public final void moveCursor() {
        // A zero direction ends the loop, because nothing re-posts moveRepeatTask.
        if (moveDirection.x == 0 && moveDirection.y == 0) {
            return;
        }
        // With stepSize 76 the steps run 19, 28.5, 42.75, 64.125 and then 76 from there on. A
        // release zeroes lastStep, so the next press starts again at 19.
        float last = Math.max(Math.abs(lastStep.x), Math.abs(lastStep.y));
        float step = last == 0 ? stepSize / 4 : Math.min(last * 1.5f, stepSize);
        lastStep.set(moveDirection.x * step, moveDirection.y * step);
        // Each axis is clamped to [0, width] or [0, height], inclusive, which is why the edge
        // checks in dispatchKeyEvent compare with >= and <=.
        cursorPos.set(Math.max(0, Math.min(getWidth(), cursorPos.x + lastStep.x)),
                Math.max(0, Math.min(getHeight(), cursorPos.y + lastStep.y)));
        lastActivityTime = System.currentTimeMillis();
        invalidate();
        removeCallbacks(hideCursorTask);
        postDelayed(hideCursorTask, 3000L);
        // Repeats every 30 ms for as long as either axis is non-zero. A straight key's release
        // zeroes only its own axis, so a move along the other axis keeps going.
        postDelayed(moveRepeatTask, 30L);
    }
}
