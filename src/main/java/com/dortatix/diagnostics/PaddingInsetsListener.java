/*
 * Pads a view by its system bar insets whenever window insets are applied. Mode 0 hands the work
 * to TestLibraryActivity.applySystemBarPadding, and any other mode pads the view directly and logs
 * the top inset.
 */
package com.dortatix.diagnostics;

import android.graphics.Insets;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.dortatix.sdk.AppActivity;

import logging.MessageFormatter;

// Mode 0 pads a test activity's content; any other mode pads the app activity's content after the splash.
public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public PaddingInsetsListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.mode) {
            case 0:
                return TestLibraryActivity.applySystemBarPadding(view, windowInsets);
            default:
                AppActivity activity = AppActivity.instance;
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                // Only top and bottom get padding and left and right are set to 0, so any
                // horizontal padding the view had is lost.
                view.setPadding(0, insets.top, 0, insets.bottom);
                Log.d("diag", MessageFormatter.format("[AppActivity] Applied padding after splash: top=" + insets.top));
                return WindowInsets.CONSUMED;
        }
    }
}
