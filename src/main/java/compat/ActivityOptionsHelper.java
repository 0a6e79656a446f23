package compat;

import android.app.ActivityOptions;
import android.os.Build;

/**
 * Lets a PendingIntent sent with these options start an activity from the background (API 34+).
 */
public final class ActivityOptionsHelper {

    public static void configure(ActivityOptions options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
    }

    public static void allowBackgroundActivityStart(ActivityOptions options) {
        configure(options);
    }
}
