package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The shared state of a touch interpreter, fed by a GestureDetector (which also takes double taps
 * when the subclass listens for them). Create it on a thread with a Looper.
 */
public abstract class GestureBase implements GestureDetector.OnGestureListener {
    protected final GestureCallback callback;
    protected final GestureDetector detector;
    protected float lastX;
    protected float lastY;
    protected boolean dragging;
    protected boolean panning;
    protected boolean doubleTapActive;
    protected boolean doubleTapHandled;

    public GestureBase(Context context, GestureCallback callback) {
        this.callback = callback;
        this.detector = new GestureDetector(context, this);
    }

    public abstract void handleTouchEvent(MotionEvent event);

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {
        return false;
    }
}
