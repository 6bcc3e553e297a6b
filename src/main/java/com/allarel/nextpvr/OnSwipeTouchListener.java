/*
 * Passes every touch to a GestureDetector. Its listener turns a single tap into onTap and a mostly
 * sideways fling into onSwipeLeft or onSwipeRight. The three hooks do nothing until a subclass
 * overrides them.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells sideways flings from single taps. Users override onSwipeLeft (the finger moved left),
 * onSwipeRight and onTap.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both limits are raw values, in pixels and pixels per second, and do not scale with screen
     * density.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onTap() {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is required, otherwise the detector drops the rest of the
            // gesture and no tap or fling arrives.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The start event can be null when the detector never saw the down; without it there
            // is no distance to measure.
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Example: dx -150, dy 40, velocityX -800 passes all three tests and calls
            // onSwipeLeft; dx 90 fails the distance test and returns false.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (dx < 0) {
                    onSwipeLeft();
                } else {
                    onSwipeRight();
                }
                return true;
            }
            return false;
        }
    }
}
