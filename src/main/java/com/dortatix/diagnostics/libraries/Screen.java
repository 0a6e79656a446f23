package com.dortatix.diagnostics.libraries;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * Screen sizes in pixels: the area apps can use (without the system bars) and the full display.
 */
public final class Screen {

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            android.graphics.Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Rect bounds = metrics.getBounds();
            size.set(bounds.width() - insets.left - insets.right, bounds.height() - insets.top - insets.bottom);
        } else {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            size.set(bounds.width(), bounds.height());
        } else {
            wm.getDefaultDisplay().getRealSize(size);
        }
        return size;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    /** Sets Settings.System SCREEN_BRIGHTNESS_MODE (0 manual, 1 automatic) and returns the previous mode. */
    public static int changeBrightnessState(Context context, int state) throws android.provider.Settings.SettingNotFoundException {
        android.content.ContentResolver resolver = context.getContentResolver();
        int previous = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, state);
        return previous;
    }

    /** Sets Settings.System SCREEN_BRIGHTNESS (0-255) and returns the previous level. */
    public static int changeBrightnessLevel(Context context, int level) throws android.provider.Settings.SettingNotFoundException {
        android.content.ContentResolver resolver = context.getContentResolver();
        int previous = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, level);
        return previous;
    }
}
