/*
 * Builds the intents that route notification events to NotificationActivity or to an action's
 * target. The extra keys written here (notificationId, notification, repeatAttempts,
 * repeatIntervalInSeconds, action) are read back by NotificationActivity, so names must match on
 * both sides. Action params travel both as flat string extras and as a JSON string inside the
 * action bundle.
 */
package com.dortatix.framework.services.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.packagemanager.PackageManager;

import java.util.Iterator;

import org.json.JSONObject;

import logging.MessageFormatter;

public class NotificationIntent {

    /**
     * Used for delayed, repeated and dismissed notifications; the action string picks the branch
     * in NotificationActivity.
     */
    public static Intent buildNotificationIntent(Context context, String action, android.app.Notification notification, int notificationId, int repeatAttempts, int repeatIntervalInSeconds) {

        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setAction(action);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notification", notification);
        intent.putExtra("repeatAttempts", repeatAttempts);
        intent.putExtra("repeatIntervalInSeconds", repeatIntervalInSeconds);
        return intent;
    }

    public static PendingIntent createActionButtonIntent(Context context, int notificationId, Notification.NotificationAction action, JSONObject actionParams) {

        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setAction("com.dortatix.notification.NotificationAction");
        intent.putExtra("notificationId", notificationId);
        addJsonDataToIntent(actionParams, intent);

        Bundle bundle = new Bundle();
        bundle.putInt("actionType", action.ordinal());
        bundle.putString("actionParams", actionParams.toString());

        intent.putExtra("action", bundle);
        // The request code is derived from id, ordinal and params, such as
        // "42:1:{...}".hashCode(), so buttons of different notifications or actions get separate
        // PendingIntents; identical triples share one.
        int requestCode = (notificationId + ":" + action.ordinal() + ":" + actionParams).hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * OpenApp uses the launcher intent, or an explicit MAIN intent when none exists, with the
     * params copied as extras. DeleteApp requires packageName, and a missing one throws
     * JSONException.
     */
    public static Intent getNotificationAction(Context context, Notification.NotificationAction action, JSONObject actionParams) throws Exception {

        Intent intent;
        switch (action) {
            case OpenApp:
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent == null) {
                    intent = new Intent();
                    intent.setAction("android.intent.action.MAIN");
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.dortatix.MainActivity"));
                }
                addJsonDataToIntent(actionParams, intent);
                break;
            case DeleteApp:
                String packageName = actionParams.getString("packageName");
                return PackageManager.getDeleteAppIntent(packageName);
            default:
                throw new Exception("Not found matching action");
        }
        return intent;
    }

    /**
     * A null object adds nothing; a key that fails to read is logged and skipped while the rest
     * continue.
     */
    private static void addJsonDataToIntent(JSONObject messageData, Intent intent) {

        if (messageData != null) {
            Iterator<String> keys = messageData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = messageData.getString(key);
                    intent.putExtra(key,value);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[NotificationIntent] (addJsonDataToIntent) failed to move actionParams to Intent extras, ", e)));
                }
            }
        }
    }


}
