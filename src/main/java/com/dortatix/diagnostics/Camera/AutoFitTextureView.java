/*
 * TextureView that shrinks its measured size to the largest box with the width:height ratio given
 * to setAspectRatio that fits in the space the parent offers. While either ratio part is 0, it
 * takes the offered size unchanged.
 */
package com.dortatix.diagnostics.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    private int mRatioWidth= 0;
    private int mRatioHeight=0;

    public AutoFitTextureView(Context context) {
        this(context,null);
    }

    public AutoFitTextureView(Context context,AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public AutoFitTextureView(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth||0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        }
        else {
            // Example: offered 1080x1920 with ratio 4:3 gives 1920*4/3 = 2560, which exceeds 1080,
            // so the view measures 1080 x 1080*3/4 = 810. Integer division truncates.
            if (width<height *mRatioWidth/mRatioHeight) {
                setMeasuredDimension(width,width*mRatioHeight/mRatioWidth);
            }
            else {
                setMeasuredDimension(height *mRatioWidth/mRatioHeight,height);
            }
        }
    }
    /**
     * Zero is accepted and turns ratio fitting off. requestLayout triggers a new onMeasure with
     * the ratio.
     */
    public void setAspectRatio(int width,int height) {
        if (width <0||height <0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth=width;
        mRatioHeight=height;
        requestLayout();
    }
}
