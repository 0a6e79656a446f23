package com.dortatix.framework.services.notification.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.notification.IPC;
import com.dortatix.framework.services.notification.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void start(Intent intent) {
        Robolectric.buildService(PushNotifications.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void remotePushIsSwitchedOnAndOff() throws Exception {
        DeviceBridge bridge = new DeviceBridge("notification");
        assertEquals("error:missingPermission", bridge.call(IPC.request.ENABLE_REMOTE_PUSH_NOTIFICATION, "{\"enable\":true}"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("true", bridge.call(IPC.request.ENABLE_REMOTE_PUSH_NOTIFICATION, "{\"enable\":true}"));
        assertEquals("true", bridge.call(IPC.request.IS_REMOTE_PUSH_NOTIFICATION_ENABLED, "{}"));
        assertEquals("", bridge.call(IPC.request.SET_USER_PROPERTY, "{\"key\":\"flow_diagnostics_started\",\"value\":\"today\"}"));
        assertEquals("true", bridge.call(IPC.request.ENABLE_REMOTE_PUSH_NOTIFICATION, "{\"enable\":false}"));
        assertEquals("false", bridge.call(IPC.request.IS_REMOTE_PUSH_NOTIFICATION_ENABLED, "{}"));
    }

    @Test
    public void newTokenIsCachedAndMessagesPostNotifications() throws Exception {
        new DeviceBridge("notification");
        start(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        assertEquals("token-1", SharedPreferencesHandler.getStringFromCache(app, "firebaseData", "firebaseToken", null));
        assertEquals(true, SharedPreferencesHandler.getBooleanFromCache(app, "firebaseData", "isUserPropertyInitialized", false));

        start(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Your phone").putExtra("gcm.n.body", "Check is ready").putExtra("flow", "checkup"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your phone", shadowOf(posted).getContentTitle().toString());
        assertEquals("checkup", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("flow"));
    }
}
