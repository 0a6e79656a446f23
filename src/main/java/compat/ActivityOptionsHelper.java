package compat;

import android.app.ActivityOptions;
import android.os.Build;

/**
 * Lets a PendingIntent sent with these options start an activity from the background (API 34+).
 */
public final class ActivityOptionsHelper {

    public static void configure(ActivityOptions options) {
        if (Build.VERSION.SDK_INT >= 34) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
    }
}
