package net.talveren.asdk.core.dashboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns raw touch events into fling, scroll, tap and pinch callbacks on a TouchGestureListener.
 */
public abstract class TouchGestureDetector {
    public interface TouchGestureListener {
        public boolean onFling(float velocityX, float velocityY);

        public boolean onScroll(float distanceX, float distanceY);

        /**
         * Called when have tapped (touch, release).
         * @param motionEvent touch information
         * @return true if processing is done
         */
        public boolean onSingleTapUp(MotionEvent motionEvent);

        /**
         * Called periodically while scale is in progress (pinch).
         * @param spreadDelta the scale factor reported by the scale detector.
         * @param focusX The x coordinate of the scale gesture.
         * @param focusY The y coordinate of the scale gesture.
         */
        public void onScale(float spreadDelta, float focusX, float focusY);

        /**
         * Called when have detected two points
         * @param spreadDelta the scale factor reported by the scale detector
         * @param focusX The x coordinate of the scale gesture.
         * @param focusY The y coordinate of the scale gesture.
         */
        public void onScaleBegin(float spreadDelta, float focusX, float focusY);

        /**
         * Called when have finished detecting.
         * @param spreadDelta last scale factor
         * @param focusX The x coordinate of the scale gesture.
         * @param focusY The y coordinate of the scale gesture.
         */
        public void onScaleEnd(float spreadDelta, float focusX, float focusY);
    }

    TouchGestureListener listener;
    
    /**
     * Create TouchGestureDetector
     * @param con Context
     * @param listener the listener to the callbacks
     * @return the detector
     */
    public static TouchGestureDetector create(Context con, TouchGestureListener listener) {
        // Always builds the scale-capable handler, so supportsScale() always returns true for
        // detectors made here. The listener is set after construction, so the inner handlers read
        // it only when events arrive.
        TouchGestureDetector detector = new ScaleGestureHandler(con);
        detector.listener = listener;
        return detector;
    }

    /**
     * @return true if pinch is supported
     */
    public abstract boolean supportsScale();

    /**
     * Handle touch events
     * @param ev touch event
     * @return true if processing is done
     */
    public abstract boolean onTouchEvent(MotionEvent ev);

    /**
     * ScaleGestureDetector needs API level 8.
     */
    @TargetApi(8)
    private static class ScaleGestureHandler extends SimpleGestureHandler {
        private ScaleGestureDetector scaleDetector;

        public ScaleGestureHandler(Context con) {
            super(con);

            // The begin and update callbacks return true so the detector keeps tracking the pinch
            // and reports each new factor.
            scaleDetector = new ScaleGestureDetector(con, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    listener.onScaleEnd(detector.getScaleFactor(), detector.getFocusX(),
                            detector.getFocusY());
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    listener.onScaleBegin(detector.getScaleFactor(), detector.getFocusX(),
                            detector.getFocusY());
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    listener.onScale(detector.getScaleFactor(), detector.getFocusX(),
                            detector.getFocusY());
                    return true;
                }
            });
        }

        @Override
        public boolean supportsScale() {
            return true;
        }

        /**
         * Every event goes to the scale detector first. While a pinch is active the event is taken
         * as handled and is not passed to the plain gesture detector, so a pinch does not also
         * produce scrolls or flings.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);

            if (scaleDetector.isInProgress()) {
                return true;
            } else {
                return super.onTouchEvent(ev);
            }
        }
    }

    /**
     * Covers single-finger gestures only. Show-press and long-press are ignored.
     */
    private static class SimpleGestureHandler extends TouchGestureDetector {
        private GestureDetector gestureDetector;

        public SimpleGestureHandler(Context con) {
            gestureDetector = new GestureDetector(con, new GestureDetector.OnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return listener.onSingleTapUp(motionEvent);
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    // noop
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    return listener.onScroll(distanceX, distanceY);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // noop
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    return listener.onFling(velocityX, velocityY);
                }

                // Returning false here does not stop later gesture events, because the detector
                // reports scroll, fling and tap-up regardless of this value.
                @Override
                public boolean onDown(MotionEvent e) {
                    // noop
                    return false;
                }
            });
        }

        @Override
        public boolean supportsScale() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return gestureDetector.onTouchEvent(ev);
        }
    }

}
