package options;

import android.app.ActivityOptions;

/**
 * Activity start options for API 34 and later, where the creator of a PendingIntent must opt in
 * to starting an activity from the background.
 */
public final class ActivityStartOptions {

    public static void allowBackgroundStart(ActivityOptions options) {
        options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
