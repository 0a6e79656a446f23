/*
 * Receives Firebase Cloud Messaging callbacks and manages the device's registration token, which
 * is cached in a private preferences file under one key. getCurrentUserToken reads that cache or
 * fetches a token from FirebaseMessaging, onNewToken overwrites it, and opting out through
 * switchFirebaseRegistration clears it. Each token creation or deletion is reported about five
 * seconds later, on a background thread, as an info log through the Logging service. Incoming
 * messages that carry a notification are turned into a JSON parameter object with an open-app
 * action and passed to the Notification service's sendNotification.
 */
package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.framework.services.notification.Notification;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

public class PushNotifications extends FirebaseMessagingService {

  public final static String FLOW_DIAGNOSTICS_STARTED = "flow_diagnostics_started";
  public final static String FLOW_DIAGNOSTICS_ENDED = "flow_diagnostics_ended";
  /**
   * Preference key kept in the same file as the token; it records that the two flow diagnostics
   * user properties have received their first value, so onNewToken seeds them only once.
   */
  public final static String IS_USER_PROPERTY_INITIALIZED = "isUserPropertyInitialized";

  public final static String SHARED_PREFERENCES_DOMAIN = "firebaseData";
  /**
   * Every token reader and writer here uses this file and key; writing null removes the entry, so
   * the next getCurrentUserToken fetches a fresh token.
   */
  public final static String SHARED_PREFERENCES_KEY = "firebaseToken";

  public final static String FCM_TOKEN_CREATION_EVENT_NAME = "fcm_token_creation";
  public final static String FCM_TOKEN_DELETION_EVENT_NAME = "fcm_token_deletion";

  /**
   * Entry point to the delayed token log; when isCreation is false the token argument is ignored
   * and only a deletion event with a timestamp is sent.
   */
  public static void reportFcmToken(Context context, boolean isCreation, String token) {
    logFcmTokenEvent(context, isCreation, token);
  }

  /**
   * Resolves with the cached token without contacting Firebase when one is present. Otherwise it
   * fetches a token, reports its creation, caches it and resolves with it. A failed fetch resolves
   * with null instead of failing the promise, so callers must test for null.
   */
  public static Promise getCurrentUserToken(final Context context) {
    final Promise promise = new Promise();

    final String token = SharedPreferencesHandler.getStringFromCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, null);
    if (token != null) {
      promise.resolve(token);
    } else {
      final String[] newToken = new String[1];
      // Fetch the registration token on the messaging executor
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (!task.isSuccessful()) {
            Log.e("acme", MessageFormatter.format("[PushNotifications] (getCurrentUserToken) Fetching FCM registration token failed" + task.getException()));
            promise.resolve(null);
            return;
          }

          newToken[0] = task.getResult();
          PushNotifications.reportFcmToken(context, true, newToken[0]);
          SharedPreferencesHandler.saveStringValueInCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, newToken[0], true);
          promise.resolve(newToken[0]);
        }
      });
    }
    return promise;
  }

  /**
   * Creates a new single-thread scheduler on each call and runs the log once after 5000 ms.
   * Calling shutdown right after scheduling rejects further tasks, but under the scheduler's
   * default policy this delayed task still runs, and then the thread ends.
   */
  private static void logFcmTokenEvent(Context context, boolean isCreation, String token) {
    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    scheduledExecutorService.schedule(new Runnable() {
      @Override
      public void run() {
        Logging loggingService = (Logging)ServiceManager.getService(ServiceManager.ServiceName.Logging.name().toLowerCase(Locale.US));
        // Without a registered Logging service the event is dropped and not retried.
        if (loggingService == null) {
          Log.e("acme", MessageFormatter.format("[PushNotifications] (logFcmTokenEvent) loggingService is null"));
          return;
        }

        try {
          JSONObject data = new JSONObject();
          data.put("timestamp", System.currentTimeMillis());

          String eventName;
          // Only creation events carry the token; deletion events hold just the timestamp.
          if (isCreation) {
            data.put("fcmToken", token);
            eventName = FCM_TOKEN_CREATION_EVENT_NAME;
          } else {
            eventName = FCM_TOKEN_DELETION_EVENT_NAME;
          }

          Promise logPromise = loggingService.sendInfoLog(context, eventName, data);
          logPromise.onDone(new Trigger() {
            @Override
            public void onTrigger(Object data) {
            }
          });

          logPromise.onFail(new Trigger() {
            @Override
            public void onTrigger(Object error) {
            }
          });
        } catch (Exception e) {
          // Catches JSON errors and anything thrown by sendInfoLog; the event is only written to
          // logcat and is not retried.
          Log.e("acme", MessageFormatter.format(StringJoins.join("[PushNotifications] (logFcmToken) Failed to log token, Exception: ", e)));
        }
      }
    }, 5000, TimeUnit.MILLISECONDS);
    scheduledExecutorService.shutdown();
  }

  public static void setUserProperty(Context context, String key, String value) {
    FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
  }

  /**
   * Always resolves the given promise with true or false and never fails it. Opting in enables
   * auto-init and resolves true once a token is available, whether cached or freshly fetched.
   * Opting out disables auto-init and deletes the token with Firebase; only if that succeeds does
   * it report the deletion and clear the cached token.
   */
  public static void switchFirebaseRegistration(final Context context, final Promise promise, final Boolean shouldOptIn) {
    FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
    boolean isAutoInitEnabled = shouldOptIn;
    // Store the auto-init flag
    firebaseMessaging.setAutoInitEnabled(isAutoInitEnabled);

    if (shouldOptIn) {
      PushNotifications.getCurrentUserToken(context).onDone(new Trigger() {
        @Override
        public void onTrigger(Object token) {
          // A failed fetch arrives here as null, so it becomes false.
          promise.resolve(token != null);
        }
      });
    } else {
      // Delete the stored token, if there is one
      Task<Void> deleteTask = firebaseMessaging.deleteToken();
      deleteTask.addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (task.isSuccessful()) {
            PushNotifications.reportFcmToken(context, false,null);
            // Writing null removes the key, so a later opt-in fetches a new token instead of
            // reusing the deleted one.
            SharedPreferencesHandler.saveStringValueInCache(context, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, null, true);
            Log.d("acme", MessageFormatter.format("[PushNotifications] (switchFirebaseRegistration) Successfully optout from FCM"));
            promise.resolve(true);
          } else {
            Log.e("acme", MessageFormatter.format("[PushNotifications] (switchFirebaseRegistration) Error while opted out of FCM"));
            promise.resolve(false);
          }
        }
      });
    }
  }

  /**
   * Called by FCM when a token is issued or rotated. It logs and caches the token, then, on the
   * first call only, sets both flow diagnostics user properties to never and saves the flag. The
   * flag survives later token changes. A failure before the flag is saved is only logged, so the
   * next token tries again.
   */
  @Override
  public void onNewToken(String token) {
    logFcmTokenEvent(this, true, token);
    SharedPreferencesHandler.saveStringValueInCache(this, SHARED_PREFERENCES_DOMAIN, SHARED_PREFERENCES_KEY, token, true);
    try {
      boolean isFlowDiagnosticInitialized = SharedPreferencesHandler.getBooleanFromCache(this, SHARED_PREFERENCES_DOMAIN, IS_USER_PROPERTY_INITIALIZED, false);
      if (!isFlowDiagnosticInitialized) {
        setUserProperty(this,FLOW_DIAGNOSTICS_STARTED, "never");
        setUserProperty(this,FLOW_DIAGNOSTICS_ENDED, "never");
        SharedPreferencesHandler.saveBooleanValueInCache(this, SHARED_PREFERENCES_DOMAIN, IS_USER_PROPERTY_INITIALIZED, true, true);
      }
    } catch (Exception e) {
      Log.e("acme", MessageFormatter.format(StringJoins.join("[PushNotifications] (onNewToken): failed to initialized user properties:", e)));
    }
  }

  /**
   * Only logs; no messages are refetched.
   */
  @Override
  public void onDeletedMessages() {
    Log.d("acme", MessageFormatter.format("[PushNotifications] (onDeletedMessages) called"));
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Only messages with a notification produce a local notification. The data holds the string
    // extras that are not reserved by FCM.
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    Map<String, String> dataMap = remoteMessage.getData();

    if (notification != null) {
      String messageTitle = notification.getTitle();
      JSONObject notificationParams = new JSONObject();
      try {
        notificationParams.put("title", messageTitle);
        notificationParams.put("text", notification.getBody());

        // The header color comes from a color resource looked up by name. If it is missing,
        // getIdentifier returns 0 and getColor throws; this inner catch logs that, and the
        // notification is still built without headerColor.
        try {
          int headerColor;
          // The getColor overload that takes a theme exists only from API 23 (M) onward.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            headerColor = getResources().getColor(getResources().getIdentifier("mce_header_color", "color", getPackageName()), this.getTheme());
          } else {
            headerColor = getResources().getColor(getResources().getIdentifier("mce_header_color", "color", getPackageName()));
          }

          if (-1 != headerColor) {
            notificationParams.put("headerColor", headerColor);
          }
        }
        catch(Exception e) {
          Log.e("acme", MessageFormatter.format("[PushNotifications] (onMessageReceived) failed to get header color, Exception: " + e));
        }

        JSONObject actionParams = new JSONObject();
        actionParams.put("hasNotificationButton", false);
        actionParams.put("notificationTitle", messageTitle);
        // Every data entry is copied into actionParams, so a data key named hasNotificationButton
        // or notificationTitle replaces the value set above. Each put has its own catch, so one
        // bad entry does not stop the rest.
        for (Map.Entry entry : dataMap.entrySet()) {
          try {
            actionParams.put((String) entry.getKey(), entry.getValue());
          } catch (Exception e) {
            Log.e("acme", MessageFormatter.format("[PushNotifications] (onMessageReceived) failed pass additionalParams to actionParams: " + e));
          }
        }

        JSONObject action = new JSONObject();
        action.put("actionParams", actionParams);
        // The action type is sent as the enum ordinal, so reordering NotificationAction changes
        // the number the receiver gets.
        action.put("actionType", Notification.NotificationAction.OpenApp.ordinal());
        notificationParams.put("action", action);
      } catch (Exception e) {
        Log.e("acme", MessageFormatter.format(StringJoins.join("[PushNotifications] (onMessageReceived) failed to create notificationParams: ", e)));
      }

      Notification notificationService = (Notification) ServiceManager.getService(ServiceManager.ServiceName.Notification.name().toLowerCase());
      // With no Notification service registered, the message is dropped without any log.
      if (notificationService != null) {
        Promise notificationFuture = notificationService.sendNotification(notificationParams, null);
        notificationFuture.onFail(new Trigger() {
          @Override
          public void onTrigger(Object error) {
            Log.e("acme", MessageFormatter.format("[PushNotifications] (onMessageReceived) failed to generate notification. " + error));
          }
        });

        notificationFuture.onDone(new Trigger() {
          @Override
          public void onTrigger(Object id) {
          }
        });
      }
    }
  }
}
