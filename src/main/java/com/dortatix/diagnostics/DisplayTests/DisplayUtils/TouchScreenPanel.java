/*
 * Draws a touch-coverage test on top of Panel's render thread. In each frame where
 * TouchScreenTestActivity reports a touch, it adds a circle at the touch point to one growing path
 * and paints it both on screen and onto an offscreen bitmap. It then reports a coverage figure
 * taken from that bitmap. Once enough touch frames have passed and the path covers the whole
 * canvas, it stops the render loop, broadcasts "touchScreenTestResults" with Done true, and
 * releases the bitmap.
 */
package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;

public class TouchScreenPanel extends Panel implements SurfaceHolder.Callback {
    public Path path = new Path();
    public Bitmap myBitmap = null;
    public Canvas bmpCanvas = null;
    int colored = 1;
    int colored_new = 1;
    int pixel = 1;
    TextView txt;
    float x, y, oldx, oldy;
    private Context contextCaller;
    private int counter = 0;
    private TouchScreenTestActivity touchScreenTestActivity;


    public TouchScreenPanel(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public TouchScreenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.contextCaller = context;
        setDrawingCacheEnabled(true);
        txt = (TextView) findViewById(R.id.uncoverd_area);
        x = y = 0;
        oldx = oldy = 0;
        this.touchScreenTestActivity = new TouchScreenTestActivity();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int brushSize;
        int brushColor;
        // Created lazily at the size of the first canvas, and created again if a later frame finds
        // it released.
        if (myBitmap == null) {
            myBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (bmpCanvas == null) {
            bmpCanvas = new Canvas(myBitmap);
        }


        // The background comes from testParam01; any failure reading or parsing it falls back to
        // white.
        try {
            canvas.drawColor(Color.parseColor(TestLibraryActivity.m_jsonTestParams.getString("testParam01")));
        } catch (Exception e) {
            canvas.drawColor(Color.parseColor("White"));
        }
        if (TouchScreenTestActivity.bUserTouched) {
            x = TouchScreenTestActivity.getX();
            y = TouchScreenTestActivity.getY();

            brushSize = TouchScreenTestActivity.m_brushSize;
            brushColor = TouchScreenTestActivity.m_colorOfBrush;
            paint.setColor(brushColor);
            // The path is never reset, so each frame redraws every circle added so far.
            path.addCircle(x, y, brushSize, Path.Direction.CCW);


            canvas.drawPath(path, paint);
            bmpCanvas.drawPath(path, paint);
            // Counts frames drawn while the touch flag is set, not separate touches.
            counter++;


            if (myBitmap != null)
                canvas.drawBitmap(myBitmap, 0, 0, null);

            touchScreenTestActivity.update_text(String.valueOf(percentTransparent(myBitmap, 10)));


            // clipPath with DIFFERENCE returns false when nothing outside the path is left, that
            // is, when the circles cover the whole canvas. With numOfMinToutch at 50, this is
            // first tested on the 47th touch frame.
            if (counter >= TouchScreenTestActivity.numOfMinToutch - 3 && !canvas.clipPath(path, Region.Op.DIFFERENCE)) {
                canvasthread.setRunning(false);
                LocalBroadcastManager.getInstance(contextCaller).sendBroadcast(new Intent("touchScreenTestResults").putExtra("Done", true));

                myBitmap.recycle();
                myBitmap = null;
                bmpCanvas = null;
                TouchScreenTestActivity.background = null;
                System.gc();
            }
        }
    }

    /**
     * Samples a samplingDensity by samplingDensity grid and returns 99 minus the percent of
     * samples whose pixel is 0 (fully transparent). For a 1000x500 bitmap and density 10, the
     * steps are 100 and 50 and samples start at x 50 and y 25, which gives 100 points; 40 blank
     * ones yield 59.
     */
    public int percentTransparent(Bitmap bm, int samplingDensity) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sampleStepX = width / samplingDensity;
        int sampleStepY = height / samplingDensity;
        int marginX = sampleStepX / 2;
        int marginY = sampleStepY / 2;
        int xSample = marginX;
        int ySample = marginY;
        int px = 1;
        int counter = 0;

        int maxX = width - marginX;
        int maxY = height - marginY;
        while (xSample <= maxX) {
            while (ySample <= maxY) {
                px = bm.getPixel(xSample, ySample);
                if (px == 0) {
                    counter++;
                }
                ySample += sampleStepY;
            }
            xSample += sampleStepX;
            ySample = marginY;
        }
        return ((int) (99 - (((float) counter / (float) (samplingDensity * samplingDensity)) * 100)));
    }
}
