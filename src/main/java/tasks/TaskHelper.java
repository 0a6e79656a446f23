package tasks;

import android.app.ActivityOptions;

/**
 * Outlined API 34 call: lets the PendingIntent built with these options start its activity from the
 * background.
 */
public final class TaskHelper {

    public static void allowBackgroundStart(ActivityOptions options) {
        options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
