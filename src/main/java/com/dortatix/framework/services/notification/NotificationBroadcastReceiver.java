/*
 * Handles three broadcast actions for notifications: it logs dismissals, posts a delayed
 * notification and re-arms an alarm for its repeats, and runs a notification's action in an
 * activity before clearing the notification. The repeat alarm's PendingIntent is kept in one
 * static field shared by all notifications, so each new repeat overwrites the stored reference and
 * cancelAlarm cancels only the most recently stored alarm. A static callback, set through
 * setNotificationCallback, is told whether the action's activity returned RESULT_OK.
 * setDeleteIntent attaches a broadcast back to this receiver as a notification's delete intent.
 */
package com.dortatix.framework.services.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.logger.Logger;

import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last repeat alarm scheduled by the DelayedNotification branch; it is set back to null once
     * cancelAlarm cancels it.
     */
    private static PendingIntent mPendingIntent;
    private static Notification.NotificationActionCallback actionCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action would make the string switch throw, so it is rejected here, and an empty
        // one matches no case anyway.
        if (action == null || action.isEmpty()) {
            return;
        }

        // A missing extra gives 0, which is then used both as the notification id and as the
        // PendingIntent request code.
        int notificationId = intent.getIntExtra("notificationId", 0);

        switch (action) {
            case "com.dortatix.notification.DismissedNotification":
                    Logger.error("[NotificationBroadcastReceiver] (DismissedNotification) notificationId: " + notificationId + " dismissed");
                break;
            case "com.dortatix.notification.DelayedNotification":
                try {
                    android.app.Notification androidNotification = intent.getParcelableExtra("notification");
                    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("mce_notification_channel", notificationId, androidNotification);
                    int repeatIntervalInSeconds = intent.getIntExtra("repeatIntervalInSeconds", 0);
                    int repeatAttempts = intent.getIntExtra("repeatAttempts", 0);
                    // Repeats are scheduled only while both values are positive; with 3 attempts
                    // and a 60 second interval, the alarm fires 60000 ms later and
                    // buildNotificationIntent is given 2, then 1, then 0, at which point the chain
                    // stops.
                    if (repeatIntervalInSeconds > 0 && repeatAttempts > 0) {
                        Logger.error("[NotificationBroadcastReceiver] (DelayedNotification) Set alarm for notificationId: " + notificationId + " scheduled for " + repeatIntervalInSeconds + " seconds");
                        // Using notificationId as the request code with FLAG_CANCEL_CURRENT
                        // replaces any earlier pending broadcast for the same id instead of adding
                        // a second one.
                        mPendingIntent = PendingIntent.getBroadcast(context, notificationId, NotificationIntent.buildNotificationIntent(context, "com.dortatix.notification.DelayedNotification", androidNotification, notificationId, repeatAttempts-1, repeatIntervalInSeconds), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The product is computed as a long so long intervals do not overflow.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeatIntervalInSeconds * 1000L, mPendingIntent);
                    }
                } catch(Exception e) {
                    // Any exception from posting or scheduling is logged and ends this broadcast
                    // without a repeat.
                    Logger.error("[NotificationBroadcastReceiver] (DelayedNotification) Exception: " + e);
                }
                break;
            case "com.dortatix.notification.NotificationAction":
                try {
                    // Acting on a notification stops its pending repeat first; cancelAlarm cancels
                    // the stored alarm whichever id it was scheduled for.
                    cancelAlarm(context, notificationId);
                    Bundle actionBundle = intent.getBundleExtra("action");
                    if (actionBundle != null) {
                        // actionType is an index into NotificationAction.values(); an out-of-range
                        // value throws and is caught below, and actionParams defaults to an empty
                        // JSON object.
                        int actionType = actionBundle.getInt("actionType", 0);
                        String actionParams = actionBundle.getString("actionParams", "{}");
                        final Intent actionIntent = NotificationIntent.getNotificationAction(Notification.NotificationAction.values()[actionType], new JSONObject(actionParams));
                        ActivityForResult.startActivityForResult(context, actionIntent, new ActivityForResult.ActivityResultRunnable() {
                            @Override
                            public void run(int resultCode, Intent data) {
                                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("mce_notification_channel", notificationId);
                                // The notification is cancelled above whatever the result; the
                                // callback is optional and, when absent, nothing is reported.
                                if(actionCallback != null) {
                                    actionCallback.OnActionComplete(resultCode == Activity.RESULT_OK);
                                }
                            }
                        });
                    }
                } catch(Exception e) {
                    Logger.error("[NotificationBroadcastReceiver] (NotificationAction) Exception: " + e);
                }
                break;
        }
    }

    /**
     * Builds a broadcast carrying the notification and its repeat settings and sets it as the
     * notification's deleteIntent, changing and returning the same object; its action is
     * NotificationAction, so a swipe runs that branch, which cancels the stored alarm and, with no
     * action bundle present, does nothing more.
     */
    public android.app.Notification setDeleteIntent(Context context, int notificationId, android.app.Notification notification, int repeatAttempts, int repeatIntervalInSeconds) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("com.dortatix.notification.NotificationAction");
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("repeatAttempts", repeatAttempts);
        intent.putExtra("notification", notification);
        intent.putExtra("repeatIntervalInSeconds", repeatIntervalInSeconds);
        notification.deleteIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return notification;
    }

    public static void setNotificationCallback(Notification.NotificationActionCallback callback) {
        actionCallback = callback;
    }

    /**
     * Returns true only when a stored alarm existed and was cancelled; notificationId is used just
     * for logging.
     */
    public static boolean cancelAlarm(Context context, int notificationId) {
        try {
            if(mPendingIntent != null) {
                Logger.log("[NotificationBroadcastReceiver] (cancelAlarm) canceling alarm for notificationId: " + notificationId);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mPendingIntent);
                mPendingIntent = null;
                return true;
            }
        }catch(Exception e) {
            Logger.error("[NotificationBroadcastReceiver] (cancelAlarm) Exception: " + e);
        }
        return false;
    }
}
