/*
 * Turns raw touch events into map gestures reported through a GestureCallback: one-finger pans,
 * two-finger pinches, single taps, two-finger taps and double taps. handleTouchEvent first gives
 * each event to the inherited detector, which calls back into the tap, double-tap, scroll, fling
 * and down methods here. Events the detector does not consume drive a drag and zoom state that
 * records the first two pointer positions and the largest pointer count in the current touch.
 * onSingleTapUp uses that state to tell a quick two-finger tap from an ordinary tap.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ZoomGestureListener extends GestureBase implements GestureDetector.OnDoubleTapListener {
    protected boolean zooming = false;
    protected boolean quickZoom = false;
    protected int pointerCount;
    /**
     * Largest pointer count since the last up. It is reset to 1 on ACTION_UP and after a
     * two-finger tap, and it decides whether a tap counts as one finger or two.
     */
    protected int maxPointerCount;
    protected float initialSpan;
    protected float firstX;
    protected float firstY;
    protected float secondX;
    protected float secondY;
    protected long lastTapTime;
    boolean tapPending = false;
    int downX;
    int downY;

    public ZoomGestureListener(Context context, GestureCallback callback) {
        super(context, callback);
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        this.pointerCount = event.getPointerCount();
        if (this.pointerCount > this.maxPointerCount) {
            this.maxPointerCount = this.pointerCount;
        }

        // Positions are refreshed only while two or more pointers are down. After the second
        // finger lifts they keep their last two-finger values, which onSingleTapUp uses for the
        // tap midpoint.
        if (this.maxPointerCount >= 2 && this.pointerCount > 1) {
            this.firstX = event.getX(0);
            this.firstY = event.getY(0);
            this.secondX = event.getX(1);
            this.secondY = event.getY(1);
        }

        // Events the detector consumes skip this handling. The mask drops the pointer index.
        if (this.callback != null && !this.detector.onTouchEvent(event)) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.lastY = 0.0F;
                    this.lastX = 0.0F;
                    this.dragging = true;
                    this.zooming = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // The platform's detector drops the tap once a second finger comes down, so
                    // the up that ends a quick two-finger tap is handed on here.
                    if (this.maxPointerCount == 2 && this.quickZoom) {
                        this.onSingleTapUp(event);
                    }
                    this.dragging = false;
                    this.maxPointerCount = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.zooming) {
                        float dx = this.firstX - this.secondX;
                        float dy = this.firstY - this.secondY;
                        float span = (float) Math.sqrt(dx * dx + dy * dy);
                        float centerX = (this.firstX + this.secondX) / 2.0F;
                        float centerY = (this.firstY + this.secondY) / 2.0F;
                        // For example, fingers 100 px apart at pointer down and 150 px apart now
                        // give a scale of 1.5 around their midpoint.
                        float scale = span / this.initialSpan;
                        this.callback.onPinch(centerX, centerY, scale);
                        this.panning = false;
                        // quickZoom survives only the first 250 ms of a pinch, so a two-finger
                        // touch that keeps moving longer is not taken as a tap.
                        if (System.currentTimeMillis() - this.lastTapTime > 250L) {
                            this.quickZoom = false;
                        }
                    } else if (this.dragging) {
                        // Both last positions at 0 mark a fresh drag, so the first move only
                        // anchors the position and sends no pan; a finger exactly at 0,0 is also
                        // taken as fresh.
                        if (this.lastX == this.lastY && this.lastY == 0.0F) {
                            this.lastX = event.getX();
                            this.lastY = event.getY();
                        } else {
                            float x = event.getX();
                            float y = event.getY();
                            float dx = x - this.lastX;
                            float dy = y - this.lastY;
                            // The negated finger delta is sent with the previous position; for
                            // example, moving from 50,50 to 60,45 sends -10 and 5.
                            this.callback.onPan(-dx, -dy, this.lastX, this.lastY);
                            this.lastX = x;
                            this.lastY = y;
                            this.panning = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    float dx = this.firstX - this.secondX;
                    float dy = this.firstY - this.secondY;
                    this.initialSpan = (float) Math.sqrt(dx * dx + dy * dy);
                    // Two pointers at the same spot would give a span of 0, and replacing it with
                    // 1 keeps the scale division in ACTION_MOVE defined.
                    if (this.initialSpan == 0.0F) {
                        this.initialSpan = 1.0F;
                    }

                    float centerX = (this.firstX + this.secondX) / 2.0F;
                    float centerY = (this.firstY + this.secondY) / 2.0F;
                    this.callback.onPinchStart(centerX, centerY);
                    this.zooming = true;
                    this.dragging = false;
                    this.lastTapTime = System.currentTimeMillis();
                    this.quickZoom = true;
                    break;
                }
                // Returns to dragging with the anchor cleared, so the remaining finger's next move
                // re-anchors instead of panning from a stale position.
                case MotionEvent.ACTION_POINTER_UP:
                    this.zooming = false;
                    this.dragging = true;
                    this.lastY = 0.0F;
                    this.lastX = 0.0F;
                    this.callback.onPinchEnd();
            }

        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        boolean handled = false;
        // The action is compared without masking, so actions that carry a pointer index fall to
        // the default case and are consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) event.getX();
                this.downY = (int) event.getY();
                this.tapPending = true;
                this.doubleTapActive = true;
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                if (this.tapPending) {
                    this.doubleTapHandled = true;
                    this.callback.onDoubleTapUp(event.getX(), event.getY());
                }

                this.tapPending = false;
                this.doubleTapActive = false;
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A move outside the 10 by 10 box centred on the down point cancels the pending
                // double tap, but the gesture stays marked active.
                if (!ByteUtil.isInRect(this.downX - 5, this.downY - 5, 10, 10, x, y)) {
                    this.tapPending = false;
                    this.doubleTapActive = true;
                }
                break;
            default:
                handled = true;
        }

        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (this.callback != null) {
            // A quick two-finger tap is reported at the midpoint of the last two-finger positions.
            // A tap that ever had more than two pointers, or a slow pinch, reports nothing.
            if (this.maxPointerCount == 2 && this.pointerCount == 1 && this.quickZoom) {
                this.maxPointerCount = 1;
                float centerX = (this.firstX + this.secondX) / 2.0F;
                float centerY = (this.firstY + this.secondY) / 2.0F;
                this.callback.onTwoFingerTap(centerX, centerY);
            } else if (this.maxPointerCount == 1) {
                float x = event.getX();
                float y = event.getY();
                this.callback.onSingleTap(x, y);
            }
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {
        // Only a gesture whose last move was a pan reaches the base fling handling; any other
        // fling is consumed here.
        return this.panning ? super.onFling(first, second, velocityX, velocityY) : true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        this.callback.onDown(event.getX(), event.getY());
        return false;
    }
}
