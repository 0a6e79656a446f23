/*
 * A view laid over a camera preview that fills its bounds with a translucent green rectangle once
 * a face is reported. It then schedules a local broadcast telling listeners that the front or back
 * camera test has finished. Up to API 23, faces arrive as an array through setFacesFromHandler,
 * and a face counts only when its midpoint has nonzero x and y. On newer versions the caller
 * passes just a boolean through setFaces. Both setters and setDisplayOrientation invalidate the
 * view, so onDraw reruns with the new state.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.View;

public class FaceOverlayView extends View {

    private Paint mPaint;
    private FaceResult[] mFacesFromHandler;
    private int mDisplayOrientation;
    private int mOrientation;
    /**
     * Chooses the broadcast action, "frontFinished" when true and "backFinished" otherwise.
     */
    private boolean isFront = false;
    private boolean hasFace = false;
    Handler handler;

    public FaceOverlayView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Translucent green overlay drawn once a face is detected:
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(60);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = new Matrix();
        int displayOrientation = mDisplayOrientation;
        int width;
        int height;
        width = getWidth();
        height = getHeight();
        Util.prepareMatrix(matrix, false,
                displayOrientation, width, height);
        canvas.save();
        RectF rect = new RectF();
        rect.bottom = this.getBottom();
        rect.top = this.getTop();
        rect.left = this.getLeft();
        rect.right = this.getRight();
        //draw on the canvas for devices up to Marshmallow
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            if (mFacesFromHandler != null && mFacesFromHandler.length > 0) {
                for (FaceResult face : mFacesFromHandler) {
                    PointF facePoint = new PointF();
                    face.getMidPoint(facePoint);
                    // Both coordinates must be nonzero, so a midpoint of (0, 0) counts as no face,
                    // and so does, for example, (0, 120).
                    if(facePoint.x != 0 && facePoint.y != 0){
                        canvas.drawRect(rect, mPaint);
                        // Called once for each qualifying face on every draw, so a frame with two
                        // faces schedules two broadcasts.
                        sendIntentToFinishTest();
                    }
                }
            }
        }
        //draw on the canvas for devices above Marshmallow
        else {
            if(this.hasFace) {
                canvas.drawRect(rect, mPaint);
                sendIntentToFinishTest();
            }
        }
    }

    /**
     * Broadcasts the finish intent for the current camera after 1.5 seconds.
     */
    public void sendIntentToFinishTest() {
        // The no-argument Handler binds to the calling thread's looper, which is the UI thread
        // when called from onDraw; the runnable runs there 1500 ms later.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
                Intent iFinishTest = null;

                // isFront is read when the runnable runs, not when it was scheduled, so a later
                // setFront call changes which action is sent.
                iFinishTest = new Intent(isFront ? "frontFinished" : "backFinished");
                lbm.sendBroadcast(iFinishTest);
            }
        }, 1500);
        System.gc();
    }
    /**
     * Sets the display orientation used when mapping the overlay, and redraws.
     * @param displayOrientation the display orientation
     */
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        invalidate();
    }

    /**
     * Sets whether a face is currently detected, and redraws the overlay.
     * @param hasFace true if a face is detected
     */
    public void setFaces(boolean hasFace) {
        this.hasFace = hasFace;
        invalidate();
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setFront(boolean front){this.isFront = front;}

    public void setFacesFromHandler(FaceResult[] faces){
        mFacesFromHandler = faces;
        invalidate();
    }
}
