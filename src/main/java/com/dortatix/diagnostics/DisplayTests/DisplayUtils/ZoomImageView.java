/*
 * Shows an image whose drawn size follows a pinch, as part of a zoom test. ScaleListener
 * multiplies mScaleFactor by each pinch step and broadcasts "doneZoom" when a pinch ends. onDraw
 * scales the canvas about the view's center, keeps the factor between 0.2 and 0.8, and records in
 * ZoomTestActivity.mDonePinching when either bound is reached. onTouchEvent passes every event to
 * the scale detector and adds pointer movement into mPosX and mPosY. Once bDoneTest is set,
 * pinches no longer change the factor or broadcast.
 */
package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;

public class ZoomImageView extends ImageView {
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Static, so the detector built last by any constructor is the one every instance uses.
     */
    public static ScaleGestureDetector mScaleDetector;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;

    private float mLastGestureX;
    private float mLastGestureY;
    private boolean firstDraw = true;

    private int mActivePointerId = INVALID_POINTER_ID;
    private float mScaleFactor = 1.f;
    private Context ctx;

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.ctx = context;
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleListener());
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public void onDraw(Canvas canvas) {
        float px, py;
        px = getMeasuredWidth() / 2;
        py = getMeasuredHeight() / 2;
        // Paired with the restore at the end so this frame's scale doesn't carry into later
        // drawing.
        canvas.save();

        // The first frame starts the image at half size, between the two bounds.
        if(firstDraw)
        {
            firstDraw = false;
            mScaleFactor = (float)0.5;
        }

        if(mScaleFactor < 0.8 && mScaleFactor > 0.2)
        {

            if (mScaleDetector.isInProgress()) {
                canvas.scale(mScaleFactor, mScaleFactor, px, py);
            } else {
                canvas.scale(mScaleFactor, mScaleFactor, px, py);
            }
        }
        // Reaching 0.8 clamps the stored factor back to 0.8. Only the first time, it also marks
        // slot 0 and updates the marker text with true. For example, 0.5 times a pinch step of 1.8
        // gives 0.9, which is drawn at 0.8.
        if (mScaleFactor >= 0.8)
        {
            canvas.scale(0.8f,0.8f,px,py);
            mScaleFactor = (float)0.8;
            if (!ZoomTestActivity.mDonePinching[0]) {
                ZoomTestActivity.mDonePinching[0] = true;
                ZoomTestActivity.SetSizeMarkerText(true);

            }
        }
        // The lower bound works the same way, with slot 1 and false.
        if (mScaleFactor <= 0.2)
        {
            canvas.scale(0.2f,0.2f,px,py);
            mScaleFactor = (float)0.2;
            if (!ZoomTestActivity.mDonePinching[1]) {
                ZoomTestActivity.mDonePinching[1] = true;
                ZoomTestActivity.SetSizeMarkerText(false);



            }
        }
        super.onDraw(canvas);
        canvas.restore();


    }

    public class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!ZoomTestActivity.bDoneTest) {
                // This wider 0.1 to 10 clamp is applied first; onDraw then narrows it to 0.2 to
                // 0.8.
                mScaleFactor *= detector.getScaleFactor();


                // Don't let the object get too small or too large.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            }

            invalidate();
            // Returning true tells the detector the step was used, so the next getScaleFactor is
            // relative to this event.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!ZoomTestActivity.bDoneTest) {
                // Sent at the end of every pinch until the test is done, whether or not a bound
                // was reached.
                Intent i = new Intent("doneZoom");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
            }
            super.onScaleEnd(detector);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(event);

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                if (!mScaleDetector.isInProgress()) {
                    final float x = event.getX();
                    final float y = event.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    // ACTION_DOWN's constant is 0, so this reads the id of pointer index 0, the
                    // only finger down at that point.
                    mActivePointerId = event.getPointerId(MotionEvent.ACTION_DOWN);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // During a pinch, panning follows the gesture's focus point; otherwise it follows
                // the tracked finger. Each is measured from the last stored position.
                if (mScaleDetector.isInProgress()) {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();
                    final float dx = gx - mLastGestureX;
                    final float dy = gy - mLastGestureY;
                    mPosX += dx;
                    mPosY += dy;
                    invalidate();
                    mLastGestureX = gx;
                    mLastGestureY = gy;
                } else {
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);

                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    invalidate();

                    mLastTouchX = x;
                    mLastTouchY = y;
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Seeds the focus position so the first pinch move doesn't jump by the whole
                // distance from an old value.
                if (mScaleDetector.isInProgress()) {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();
                    mLastGestureX = gx;
                    mLastGestureY = gy;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The pointer index is packed into the action bits, and masking and shifting
                // recovers it.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // The replacement is whichever of the first two pointers stayed down. The last
                    // position is reset to it so the next move measures from there.
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                } else {
                    // Another finger lifted, so the last position is refreshed from the finger
                    // still being tracked.
                    final int tempPointerIndex = event.findPointerIndex(mActivePointerId);
                    mLastTouchX = event.getX(tempPointerIndex);
                    mLastTouchY = event.getY(tempPointerIndex);
                }
                break;
            }
        }

        // Always true, so this view keeps receiving the rest of each gesture.
        return true;
    }

}
