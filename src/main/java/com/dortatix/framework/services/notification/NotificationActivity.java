/*
 * Invisible trampoline activity: every launch handles its intent in onCreate and then finishes. A
 * DelayedNotification intent posts the notification carried in its extras and, while repeats
 * remain, schedules itself again through AlarmManager. A NotificationAction intent starts the
 * chosen target activity for a result, then removes the notification and reports through the
 * callback. Its static fields hold the latest repeat alarm and the callback installed by
 * Notification.sendNotification, shared by all notifications.
 */
package com.dortatix.framework.services.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import org.json.JSONObject;

import logging.MessageFormatter;

public class NotificationActivity extends Activity {

    /**
     * Holds only the most recently scheduled repeat alarm; each reschedule overwrites it.
     */
    private static PendingIntent mPendingIntent;
    private static Notification.NotificationActionCallback actionCallback;

    /**
     * id is not used: the stored alarm, if any, is cancelled and cleared, returning true; with
     * none stored or on failure it returns false.
     */
    public static boolean cancelAlarm(Context context, int id) {
        try {
            if (mPendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mPendingIntent);
                mPendingIntent = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[NotificationActivity] (cancelAlarm) Exception: ", e)));
        }
        return false;
    }

    public static Notification.NotificationActionCallback getActionCallback() {
        return actionCallback;
    }

    /**
     * Reads the extras written by NotificationIntent; a null, empty or unknown action does
     * nothing. Exceptions are logged and rethrown to onCreate.
     */
    private void handleIncomingIntent(Intent intent) throws Exception {

        String action = intent.getAction();

        if (action == null || action.isEmpty()) {
            return;
        }

        int notificationId = intent.getIntExtra("notificationId", 0);

        if (action.equals("com.dortatix.notification.DelayedNotification")) {

            try {
                android.app.Notification delayedNotification = intent.getParcelableExtra("notification");

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(Notification.NOTIFICATION_SERVICE_CHANNEL_ID, notificationId, delayedNotification);

                int repeatIntervalInSeconds = intent.getIntExtra("repeatIntervalInSeconds", 0);
                int repeatAttempts = intent.getIntExtra("repeatAttempts", 0);

                // Each firing posts once and reschedules with one fewer attempt. Example:
                // repeatAttempts 2, interval 60 posts now, again after 60 s with 1 left, again
                // after another 60 s with 0 left, then stops: three posts. FLAG_CANCEL_CURRENT
                // replaces any earlier PendingIntent with this request code.
                if (repeatIntervalInSeconds > 0 && repeatAttempts > 0) {
                    mPendingIntent = PendingIntent.getActivity(this, notificationId, NotificationIntent.buildNotificationIntent(this, "com.dortatix.notification.DelayedNotification", delayedNotification, notificationId, repeatAttempts - 1, repeatIntervalInSeconds),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                    ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (repeatIntervalInSeconds * 1000L), mPendingIntent);
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[NotificationActivity] (DelayedNotification) Exception: ", e)));
                throw e;
            }
        } else if (action.equals("com.dortatix.notification.NotificationAction")) {
            try {
                // Acting on a notification first stops the stored repeat alarm.
                cancelAlarm(this, notificationId);
                Bundle notificationAction = intent.getBundleExtra("action");

                if (notificationAction != null) {
                    // actionType is an enum ordinal and actionParams a JSON string, defaulting to
                    // "{}".
                    int actionType = notificationAction.getInt("actionType", 0);
                    String actionParamsValue = notificationAction.getString("actionParams", "{}");
                    JSONObject actionParams = new JSONObject(actionParamsValue);

                    ActivityForResult.startActivityForResult(this, NotificationIntent.getNotificationAction(this, Notification.NotificationAction.values()[actionType], actionParams),
                            new ActivityForResult.ActivityResultRunnable() {
                                @Override
                                public void run(int resultCode, Intent data) {
                                    // Once the target returns, the notification is removed and the
                                    // callback, if set, gets true only for RESULT_OK.
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancel(Notification.NOTIFICATION_SERVICE_CHANNEL_ID, notificationId);
                                    if (getActionCallback() != null)
                                        getActionCallback().onActionComplete(resultCode == RESULT_OK);
                                    finish();
                                }
                            });
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[NotificationActivity] (NotificationAction) Exception: ", e)));
                throw e;
            }
        }
    }

    public static void setNotificationCallback(Notification.NotificationActionCallback callback) {
        actionCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                handleIncomingIntent(intent);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[NotificationActivity] (onCreate) failed to handleIncomingIntent: ", e)));
            }
        }
        // Finishes whether handling succeeded or failed.
        finish();
    }

    /**
     * Mutates the given notification's deleteIntent and returns the same object. Dismissal then
     * reaches handleIncomingIntent as NotificationAction without an "action" bundle, so only
     * cancelAlarm runs.
     */
    public android.app.Notification setDeleteIntent(Context context, int notificationId, android.app.Notification notification, int repeatAttempts, int repeatIntervalInSeconds) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setAction("com.dortatix.notification.NotificationAction");
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("repeatAttempts", repeatAttempts);
        intent.putExtra("notification", notification);
        intent.putExtra("repeatIntervalInSeconds", repeatIntervalInSeconds);

        notification.deleteIntent = PendingIntent.getActivity(context, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        return notification;
    }
}
