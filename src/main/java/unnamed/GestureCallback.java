package unnamed;

/**
 * What ZoomGestureListener makes of the touches: pans, pinches and taps, in view pixels.
 */
public interface GestureCallback {
    void onDown(float x, float y);

    void onPan(float dx, float dy, float lastX, float lastY);

    void onPinchStart(float centerX, float centerY);

    void onPinch(float centerX, float centerY, float scale);

    void onPinchEnd();

    void onSingleTap(float x, float y);

    void onDoubleTapUp(float x, float y);

    void onTwoFingerTap(float centerX, float centerY);
}
