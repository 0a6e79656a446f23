package compat;

import android.app.ActivityOptions;

/**
 * Outlined API 34 call: lets a PendingIntent built with these options start its activity from the background.
 */
public final class ActivityOptionsHelper {

    public static void allowBackgroundActivityStart(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
