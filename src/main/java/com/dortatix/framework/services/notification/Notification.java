/*
 * Exposes local and push notification features as a named service whose handlers each return a
 * Promise, with requests routed by the maps filled in setServiceMethodsMap. sendNotification
 * validates its JSON input and builds an optional tap or button intent through NotificationIntent.
 * It then installs a completion callback on NotificationActivity, adds a cancel listener to its
 * promise and passes everything to showNotification. showNotification either posts at once or
 * schedules an alarm that NotificationActivity later fires. Notifications are posted and cancelled
 * with the channel id as tag, so cancelNotification finds them by that tag plus the numeric id.
 * Push-related requests delegate to PushNotifications or read the cached token.
 */
package com.dortatix.framework.services.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.notification.pushNotification.PushNotifications;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.mce.demo.R;

import logging.MessageFormatter;

public class Notification extends Service {

    /**
     * Serves both as the channel id and as the tag passed to notify and cancel, and the channel
     * created in internalServiceInitialize carries this same id, so changing it affects posting,
     * cancelling and NotificationChannels.createDefaultChannel at once.
     */
    public static final String NOTIFICATION_SERVICE_CHANNEL_ID = "mce_notification_channel";

    /**
     * Constants travel as their ordinal in the integer actionType, both in JSON requests and in
     * intent bundles, so reordering them changes which action an existing payload selects.
     */
    public enum NotificationAction {
        DeleteApp,
        OpenApp
    }

    public static class PendingIntentConstants {
        public static final int FLAG_MUTABLE = PendingIntent.FLAG_MUTABLE;
        public static final int FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Implemented inline in sendNotification and stored statically by NotificationActivity; result
     * is true only when the started target activity returned RESULT_OK.
     */
    public abstract static class NotificationActionCallback {
        public abstract void onActionComplete(boolean result);
    }

    /**
     * Keeps at most the last nine decimal digits of time, and a nine-digit number always fits an
     * int. Example: 12345678901234 loses leading digits until "678901234" remains, returning
     * 678901234. Two calls in the same millisecond yield the same id. On a parse failure the id
     * falls back to a narrowing cast of time.
     */
    private int generateNotificationId(long time) {
        try {
            String stringToParse = String.valueOf(time);
            while (stringToParse.length() > 9) {
                stringToParse = stringToParse.substring(1);
            }
            return Integer.parseInt(stringToParse);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (generateNotificationId) failed to generate notificationId: ", e)));
            return (int) time;
        }
    }

    /**
     * Both branches report whether notifications are enabled for the whole app, not for one
     * channel; any exception is logged and reported as false.
     */
    public boolean isNotificationChannelEnabled(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.areNotificationsEnabled();

            } else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (isNotificationChannelEnabled) Exception: ", e)));
        }
        return false;
    }

    @Override
    public Promise internalServiceInitialize() {
        // Notification channels exist only from API 26 (O), so below that nothing is created.
        // Creating a channel whose id already exists updates its name instead of adding a second
        // one, so repeated initialization is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String notifChannelName = mContext.getString(R.string.notifications_channel);

            NotificationChannel mChannel = NotificationChannels.createDefaultChannel(notifChannelName);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Resolves with the channel id on every API level, whether or not a channel was created.
        return Promise.ofObject(NOTIFICATION_SERVICE_CHANNEL_ID);
    }

    @Override
    public void setServiceName() {
        mServiceName = "notification";
    }

    @Override
    public void setServiceMethodsMap() {
        // Each IPC request maps to the name of the method invoked for it; the parameter names and
        // types registered below must match that method's Java signature in count and order.
        mServiceMethodsMap.put(IPC.request.SEND_NOTIFICATION, "sendNotification");

        mServiceMethodsMap.put(IPC.request.CANCEL_NOTIFICATION, "cancelNotification");

        mServiceMethodsMap.put(IPC.request.SET_USER_PROPERTY, "setUserProperty");

        mServiceMethodsMap.put(IPC.request.IS_NOTIFICATIONS_ENABLED, "isNotificationEnabled");

        mServiceMethodsMap.put(IPC.request.ENABLE_REMOTE_PUSH_NOTIFICATION, "enableRemotePushNotification");

        mServiceMethodsMap.put(IPC.request.IS_REMOTE_PUSH_NOTIFICATION_ENABLED, "isRemotePushNotificationEnabled");

        // Parameter names match the JSON fields the caller supplies; sendNotification takes two
        // JSON objects.
        mNativeMethodParamNames.put("sendNotification", new String[]{"notificationParams", "delayParams"});

        mNativeMethodParamNames.put("cancelNotification", new String[]{"notificationId"});

        mNativeMethodParamNames.put("setUserProperty", new String[]{"key", "value"});

        mNativeMethodParamNames.put("isNotificationEnabled", new String[]{});

        mNativeMethodParamNames.put("enableRemotePushNotification", new String[]{"enable"});

        mNativeMethodParamNames.put("isRemotePushNotificationEnabled", new String[]{});

        mNativeMethodParamTypes.put("sendNotification", new Class<?>[]{JSONObject.class, JSONObject.class});

        mNativeMethodParamTypes.put("cancelNotification", new Class<?>[]{int.class});

        mNativeMethodParamTypes.put("setUserProperty", new Class<?>[]{String.class, String.class});

        mNativeMethodParamTypes.put("enableRemotePushNotification", new Class<?>[]{boolean.class});

        mNativeMethodParamTypes.put("isRemotePushNotificationEnabled", new Class<?>[]{});
    }

    public Promise sendNotification(JSONObject notificationParams, JSONObject delayParams) {

        Promise promise = new Promise();

        // Repeat settings default to 0, meaning a single showing, when delayParams is absent or
        // lacks them.
        int delayInMilliseconds, notificationId, repeatAttempts = 0, repeatIntervalInSeconds = 0;
        String notificationTitle, notificationText, headerColor, buttonText = "";
        boolean isExpandable;

        JSONObject delayParamsJson = null;

        // delayParams is optional; only its nested "time" object sets the delay, decoded by
        // getDelayInMilliseconds, while the repeat values feed the rescheduling done in
        // NotificationActivity.
        if (delayParams != null) {
            try {
                delayParamsJson = delayParams.optJSONObject("time");
                repeatAttempts = delayParams.optInt("repeatAttempts", 0);
                repeatIntervalInSeconds = delayParams.optInt("repeatIntervalInSeconds", 0);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[Notification] (sendNotification) failed to handle delayParams: " + e));
            }
        }

        try {

            delayInMilliseconds = getDelayInMilliseconds(delayParamsJson);

            // title and text are required: getString throws JSONException when either is missing,
            // and the promise is rejected before anything is shown. headerColor and isExpandable
            // are optional.
            notificationTitle = notificationParams.getString("title");

            notificationText = notificationParams.getString("text");

            headerColor = notificationParams.optString("headerColor");

            isExpandable = notificationParams.optBoolean("isExpandable", false);

            // The id is made before the action is parsed because the action button intent embeds
            // it.
            notificationId = generateNotificationId(System.currentTimeMillis());

        } catch (JSONException e) {
            StringJoins.logAndReject(StringJoins.join("[Notification] (sendNotification) failed to get notification params: ", e), new Object[0], "mce", promise, null);
            return promise;
        }

        PendingIntent actionButtonIntent = null;


        Intent notificationClickIntent = null;
        try {
            // The optional "action" object yields either an action button or a tap intent, never
            // both. A button needs hasNotificationButton true and non-empty buttonText; otherwise
            // the same action becomes the tap intent. An actionType outside the enum's ordinals,
            // or a missing actionParams, lands in the catch and rejects with "missingParams".
            JSONObject notificationActionParams = notificationParams.optJSONObject("action");
            if (notificationActionParams != null) {
                int actionType = notificationActionParams.getInt("actionType");
                JSONObject actionParams = notificationActionParams.getJSONObject("actionParams");
                buttonText = actionParams.optString("buttonText", "");

                if (actionParams.optBoolean("hasNotificationButton", false) && !buttonText.isEmpty())
                    actionButtonIntent = NotificationIntent.createActionButtonIntent(mContext, notificationId, NotificationAction.values()[actionType], actionParams);

                else
                    notificationClickIntent = NotificationIntent.getNotificationAction(mContext, NotificationAction.values()[actionType], actionParams);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[Notification] (sendNotification) failed to get notification action params: " + e));
            promise.reject("missingParams");
            return promise;
        }

        // The callback lives in a static field of NotificationActivity, so each call replaces the
        // previous one and only the most recent sendNotification promise is resolved when an
        // action completes, with notificationId and actionResult. Showing the notification alone
        // does not resolve the promise.
        NotificationActivity.setNotificationCallback(new NotificationActionCallback() {
            @Override
            public void onActionComplete(boolean result) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("notificationId", notificationId);
                    jsonObject.put("actionResult", result);
                    promise.resolve(jsonObject);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (onActionComplete) failed to resolve promise: ", e)));
                }
            }
        });

        // Lets the caller cancel through the promise: an event named "cancelNotification", matched
        // case-insensitively, carries the id either as notification.notificationId or directly as
        // the notification value. An id of -1 means none was found, and nothing is cancelled.
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object args) {
                JSONObject notification = (JSONObject) args;
                String eventName = notification.optString("name", "");
                if (eventName.equalsIgnoreCase("cancelNotification")) {
                    JSONObject data = notification.optJSONObject("notification");
                    int id = -1;
                    if (data != null)
                        id = data.optInt("notificationId", -1);
                    else
                        id = notification.optInt("notification", -1);

                    if (id != -1)
                        cancelNotification(id);
                }
            }
        });

        // showNotification only logs its own failures, so execution reaches the event below even
        // if posting failed.
        showNotification(mContext, notificationId, notificationTitle, notificationText, headerColor, actionButtonIntent, notificationClickIntent, buttonText, false, isExpandable, delayInMilliseconds, repeatAttempts, repeatIntervalInSeconds);

        try {
            // Dispatches the generated id as a "notificationId" event so the caller can cancel it
            // later; the promise stays unresolved until the action callback fires.
            promise.dispatchLatest(new JSONObject().put("name", "notificationId").put("data", new JSONObject().put("notificationId", notificationId)));
        } catch (JSONException e) {
            StringJoins.logAndReject(StringJoins.join("[Notification] (sendNotification) failed to get notification params: ", e), new Object[0], "mce", promise, null);
            return promise;
        }

        return promise;
    }

    /**
     * Sums the units into milliseconds using int arithmetic; missing units count as 0, and a null
     * or empty object returns 0, which showNotification treats as show now. Example: hours 1,
     * minutes 30, seconds 5 gives 3,600,000 + 1,800,000 + 5,000 = 5,405,000.
     */
    public int getDelayInMilliseconds(JSONObject delayParams) {
        int delayInMilliseconds = 0;
        if (delayParams != null && delayParams.length() != 0) {
            try {
                int days = delayParams.optInt("days", 0);
                int hours = delayParams.optInt("hours", 0);
                int minutes = delayParams.optInt("minutes", 0);
                int seconds = delayParams.optInt("seconds", 0);
                int milliseconds = delayParams.optInt("milliseconds", 0);

                int daysInMilli = days * 24 * 60 * 60 * 1000;

                int hoursInMilli = hours * 60 * 60 * 1000;

                int minutesInMilli = minutes * 60 * 1000;

                int secondsInMilli = seconds * 1000;

                delayInMilliseconds = daysInMilli + hoursInMilli + minutesInMilli + secondsInMilli + milliseconds;
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (getDelayInMilliseconds) failed to get delay params: ", e)));
            }
        }
        return delayInMilliseconds;
    }

    /**
     * Removes the posted notification by tag and id, then asks NotificationActivity to cancel its
     * stored repeat alarm; that call ignores the id and cancels whichever single alarm it last
     * stored. Resolves with null; any exception rejects.
     */
    public Promise cancelNotification(int notificationId) {
        Promise promise = new Promise();
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_SERVICE_CHANNEL_ID, notificationId);
            NotificationActivity.cancelAlarm(mContext, notificationId);
            promise.resolve(null);
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Notification] (cancelNotification) failed to cancel notification: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    /**
     * Resolves right after delegating, so the outcome inside PushNotifications is not reflected in
     * the promise.
     */
    public Promise setUserProperty(String key, String value) {
        Promise promise = new Promise();
        PushNotifications.setUserProperty(mContext, key, value);
        promise.resolve(null);
        return promise;
    }

    public Promise getFirebaseToken() {
        return PushNotifications.getCurrentUserToken(mContext);
    }

    /**
     * The answer is carried by how the promise settles: it resolves with the string "true" or
     * rejects with the string "false".
     */
    public Promise isNotificationEnabled() {
        Promise promise = new Promise();
        boolean success = isNotificationChannelEnabled(mContext);
        if (success)
            promise.resolve("true");
        else
            promise.reject("false");
        return promise;
    }

    public Promise enableRemotePushNotification(boolean enable) {
        Promise promise = new Promise();
        // Enabling on Android 13 (TIRAMISU) and later requires POST_NOTIFICATIONS to be granted;
        // disabling skips the check. PushNotifications settles the promise itself.
        if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionManager.hasPermission(mContext, "android.permission.POST_NOTIFICATIONS")) {
            promise.reject("missingPermission");
            return promise;
        }
        PushNotifications.switchFirebaseRegistration(mContext, promise, enable);
        return promise;
    }

    public Promise isRemotePushNotificationEnabled() {
        Promise promise = new Promise();
        // The permission check applies on Android 13 and later whether or not a token is cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionManager.hasPermission(mContext, "android.permission.POST_NOTIFICATIONS")) {
            promise.reject("missingPermission");
            return promise;
        }

        try {
            // Remote push counts as enabled exactly when a token is cached under "firebaseData" /
            // "firebaseToken"; the promise resolves with that boolean.
            String token = SharedPreferencesHandler.getStringFromCache(mContext, "firebaseData", "firebaseToken", null);
            promise.resolve(token != null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (isRemotePushNotificationEnabled) Exception: ", e)));
            promise.reject(false);
        }
        return promise;
    }

    /**
     * actionButtonIntent is the action button's intent and clickIntent is the tap intent. Failures
     * are only logged, so the caller's promise is not settled from here.
     */
    public void showNotification(Context context, int id, String notificationTitle,
                                    String notificationText, String headerColor, PendingIntent actionButtonIntent, Intent clickIntent, String buttonText, boolean isDismissible, boolean isExpandable, int delayInMilliseconds, int repeatAttempts, int repeatIntervalInSeconds) {
        try {
            // The small icon is looked up by resource name at runtime; getIdentifier returns 0
            // when no such mipmap exists.
            int smallIconId = context.getResources().getIdentifier("ic_launcher_round", "mipmap", context.getPackageName());
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_SERVICE_CHANNEL_ID);
            mBuilder.setSmallIcon(smallIconId);
            mBuilder.setContentTitle(notificationTitle);
            mBuilder.setContentText(notificationText);
            mBuilder.setAutoCancel(true);
            mBuilder.setTicker(notificationTitle);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            android.app.Notification notification;
            // setSound also sets stream -1 (Notification.STREAM_DEFAULT) and sonification/notification
            // audio attributes. On O and later the channel's sound settings take precedence over these fields.
            mBuilder.setSound(notificationSound);

            if (isExpandable)
                mBuilder.setStyle(new NotificationCompat.BigTextStyle());

            if (clickIntent != null) {
                // Using id as the request code keeps each notification's PendingIntent distinct,
                // since ones differing only in extras would otherwise match. Android 12 (S) and
                // later require an explicit mutability flag, hence FLAG_IMMUTABLE there;
                // FLAG_ONE_SHOT lets the intent fire once.
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT));
            }

            if (actionButtonIntent != null) {
                mBuilder.addAction(smallIconId, buttonText, actionButtonIntent);
            }

            try {
                // A value containing "#" goes through Color.parseColor, such as "#FF0000";
                // otherwise it must be a decimal ARGB int, such as "-65536" for opaque red. A
                // parse error only skips the color.
                if (headerColor != null && !headerColor.isEmpty()) {
                    if (headerColor.contains("#"))
                        mBuilder.setColor(Color.parseColor(headerColor));
                    else
                        mBuilder.setColor(Integer.parseInt(headerColor));
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[Notification] (showNotification) failed to add color for notification " + e));
            }
            if (isDismissible) {
                // On dismissal the system launches NotificationActivity with the
                // DismissedNotification action, carrying a notification built at this point, so
                // that embedded copy has no delete intent of its own.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, NotificationIntent.buildNotificationIntent(context, "com.dortatix.notification.DismissedNotification", mBuilder.build(), id, repeatAttempts, repeatIntervalInSeconds), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setDeleteIntent(pendingIntent);
            }

            notification = mBuilder.build();

            // A positive delay parcels the built notification into an intent for
            // NotificationActivity, and an RTC_WAKEUP alarm launches it at now plus delay, where
            // it is posted and any repeats are scheduled.
            if (delayInMilliseconds > 0) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, NotificationIntent.buildNotificationIntent(context, "com.dortatix.notification.DelayedNotification", notification, id, repeatAttempts, repeatIntervalInSeconds),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMilliseconds, pendingIntent);
            } else {
                // Zero or negative delay posts at once, with the same tag that cancelNotification
                // uses.
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(NOTIFICATION_SERVICE_CHANNEL_ID, id, notification);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Notification] (showNotification) Exception: ", e)));
        }

    }

}
