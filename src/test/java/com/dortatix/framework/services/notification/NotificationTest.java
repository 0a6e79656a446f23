package com.dortatix.framework.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dortatix.MainActivity;
import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private DeviceBridge bridge;

    @Before
    public void launch() throws Exception {
        bridge = new DeviceBridge("notification");
    }

    /** Sends sendNotification; the request's context and the id its first event gives. */
    private String[] send(String params) throws Exception {
        String call = bridge.open(IPC.request.SEND_NOTIFICATION, params);
        JSONObject event = new JSONObject(bridge.reply(call, "event", 0));
        assertEquals("notificationId", event.getString("name"));
        return new String[]{call, String.valueOf(event.getJSONObject("data").getInt("notificationId"))};
    }

    private android.app.Notification posted(String id) {
        return shadowOf(manager).getNotification(Notification.NOTIFICATION_SERVICE_CHANNEL_ID, Integer.parseInt(id));
    }

    /** The next activity the app started besides its own screen. */
    private Intent started() {
        bridge.runUntil(() -> !bridge.app.otherActivities.isEmpty());
        return bridge.app.otherActivities.remove(0);
    }

    @Test
    public void postsAtOnceAndCancels() throws Exception {
        String id = send("{\"notificationParams\":{\"title\":\"Hello\",\"text\":\"World\",\"headerColor\":\"#FF0000\"}}")[1];
        assertEquals("Hello", shadowOf(posted(id)).getContentTitle().toString());
        assertEquals(0xFFFF0000, posted(id).color);

        assertEquals("", bridge.call(IPC.request.CANCEL_NOTIFICATION, "{\"notificationId\":" + id + "}"));
        assertEquals(null, posted(id));
    }

    @Test
    public void delayedNotificationComesFromTheAlarmAndRepeats() throws Exception {
        String id = send("{\"notificationParams\":{\"title\":\"Later\",\"text\":\"Soon\"},"
                + "\"delayParams\":{\"time\":{\"minutes\":1,\"seconds\":30},\"repeatAttempts\":1,\"repeatIntervalInSeconds\":60}}")[1];
        assertEquals(null, posted(id));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(90, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0));

        alarms.fireAlarm(alarm);
        Robolectric.buildActivity(NotificationActivity.class, started()).setup();
        assertEquals("Later", shadowOf(posted(id)).getContentTitle().toString());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void buttonRunsOpenAppAndResolvesWithItsResult() throws Exception {
        // The package manager gives no launch intent for the app, so OpenApp falls back to naming its launcher.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, "com.dortatix.MainActivity"));
        String[] sent = send("{\"notificationParams\":{\"title\":\"Update\",\"text\":\"Open the app\","
                + "\"action\":{\"actionType\":1,\"actionParams\":{\"hasNotificationButton\":true,\"buttonText\":\"Open\"}}}}");
        android.app.Notification.Action button = posted(sent[1]).actions[0];
        assertEquals("Open", button.title.toString());

        // The user goes Home, then taps the button; the app's launcher comes up over its screens and the user goes back.
        bridge.app.leave(bridge.app.appController);
        button.actionIntent.send();
        ActivityController<NotificationActivity> tapped = Robolectric.buildActivity(NotificationActivity.class, started()).setup();
        ActivityController<ActivityForResult> trampoline = bridge.app.open(tapped, ActivityForResult.class, started());
        Intent open = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(app, "com.dortatix.MainActivity"), open.getComponent());
        ActivityController<MainActivity> launcher = bridge.app.open(trampoline, MainActivity.class, open);
        bridge.app.back(trampoline, open, Activity.RESULT_OK, null, launcher);

        assertEquals("{\"notificationId\":" + sent[1] + ",\"actionResult\":true}", bridge.reply(sent[0], "done", 0));
        assertEquals(null, posted(sent[1]));
    }

    @Test
    public void withoutButtonTheTapRunsDeleteAppAndUnknownActionsReject() throws Exception {
        String id = send("{\"notificationParams\":{\"title\":\"Space\",\"text\":\"Remove the app\","
                + "\"action\":{\"actionType\":0,\"actionParams\":{\"packageName\":\"com.other\"}}}}")[1];
        Intent tap = shadowOf(posted(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, tap.getAction());
        assertEquals("package:com.other", tap.getDataString());

        assertEquals("error:missingParams", bridge.call(IPC.request.SEND_NOTIFICATION,
                "{\"notificationParams\":{\"title\":\"T\",\"text\":\"X\",\"action\":{\"actionType\":7,\"actionParams\":{}}}}"));
    }

    @Test
    public void enabledCheckRejectsWhenNotificationsAreOff() throws Exception {
        assertEquals("true", bridge.call(IPC.request.IS_NOTIFICATIONS_ENABLED, "{}"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("error:false", bridge.call(IPC.request.IS_NOTIFICATIONS_ENABLED, "{}"));
    }
}
