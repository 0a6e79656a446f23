/*
 * Turns fling gestures into one of four swipe directions and drives the swipe test held in
 * GestureSwipeTestActivity's static state. onFling ignores diagonal flings, checks horizontal
 * movement before vertical, and hands the direction to onSwipe. onSwipe shows a toast with that
 * direction's label and marks the direction in mSwipeArr the first time it is seen. Once all
 * entries are true, it shows the finish text and toast and then ignores further swipes. The
 * direction constants index both mSwipeArr and swiped_directions, so those arrays must be ordered
 * left, right, up, down.
 */
package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;

import logging.MessageFormatter;

public class GestureDetector extends android.view.GestureDetector.SimpleOnGestureListener {
    /**
     * Static, so every instance shares the toast shown last, and it is cancelled before the next
     * one appears so toasts don't queue.
     */
    public static Toast toast;
    Context context;
    /**
     * A fling counts along an axis only when it travels more than 120 px on that axis and its
     * speed there exceeds 200 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private final int height;
    private final int top;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int UP = 2;
    private static final int DOWN = 3;

    /**
     * Returns true only when every element is true; an empty array also returns true.
     */
    public boolean DoneTest(boolean[] currentDirections) {
        for (int i = 0; i < currentDirections.length; i++) {
            if (!currentDirections[i]) {
                return false;
            }
        }
        return true;
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * top and height are used only to set the toast's vertical offset from the top edge, top minus
     * height.
     */
    public GestureDetector(Context context, int top, int height) {
        this.context = context;
        this.top = top;
        this.height = height;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        try {
            // These four checks reject a fling that passes both axis thresholds in any diagonal
            // combination. For example, dx = 150 and dy = 130 with both speeds at 300 returns
            // without a swipe.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                    && e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                return false;
            }
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                    && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                return false;
            }
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                    && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                return false;
            }
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                    && e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                return false;
            }
            // Horizontal wins when only one axis passes: a fling that moves 150 px left at 300
            // px/s with 50 px of vertical travel becomes LEFT.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // left
                onSwipe(LEFT);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // right
                onSwipe(RIGHT);
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // up
                onSwipe(UP);
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onSwipe(DOWN);
            }
        } catch (Exception e) {
            // A null e1 or any other failure ends up here and is logged; no direction is recorded.
            Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureDetector] (onFling) Exception: ", e)));
        }
        // Always false, so the fling is never reported as consumed.
        return false;
    }

    private void onSwipe(int direction) {
        CharSequence resultText = "";
        // Once every direction is done, later swipes show nothing.
        if (DoneTest(GestureSwipeTestActivity.mSwipeArr))
            return;

        switch (direction) {
            case RIGHT:
                cancelToast();
                resultText = GestureSwipeTestActivity.swiped_directions[RIGHT];
                toast = Toast.makeText(this.context, resultText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.top - this.height);
                toast.show();
                break;
            case LEFT:
                cancelToast();
                resultText = GestureSwipeTestActivity.swiped_directions[LEFT];
                toast = Toast.makeText(this.context, resultText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.top - this.height);
                toast.show();
                break;
            case UP:
                cancelToast();
                resultText = GestureSwipeTestActivity.swiped_directions[UP];
                toast = Toast.makeText(this.context, resultText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.top - this.height);
                toast.show();
                break;
            case DOWN:
                cancelToast();
                resultText = GestureSwipeTestActivity.swiped_directions[DOWN];
                toast = Toast.makeText(this.context, resultText, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.top - this.height);
                toast.show();
                break;
        }
        // A repeated direction still shows its toast, but it changes neither the text nor the test
        // state.
        if (!GestureSwipeTestActivity.mSwipeArr[direction]) {
            GestureSwipeTestActivity.mSwipeArr[direction] = true;
            GestureSwipeTestActivity.SetSwipeText(resultText.toString());
            // Checked right after marking, so the finish text replaces the last direction's label.
            if (DoneTest(GestureSwipeTestActivity.mSwipeArr)) {
                GestureSwipeTestActivity.SetSwipeText("Finished Swiping All Directions Successfully");
                // toast now refers to the finish toast, so the next cancelToast acts on this one.
                toast = Toast.makeText(this.context, GestureSwipeTestActivity.finish, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.top - this.height);
                toast.show();
            }
        }
    }
}
