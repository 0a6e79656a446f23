package com.dortatix.framework.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.CoreServices;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        CoreServices.server();
        CoreServices.start(app);
    }

    /** Sends sendNotification and answers the id from its first event. */
    private int send(Promise[] call, String params) throws Exception {
        call[0] = ServiceManager.serviceCall("notification", IPC.request.SEND_NOTIFICATION, params);
        call[0].addLatestListener(event -> events.add((String) event));
        for (int i = 0; i < 2000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return new JSONObject(events.get(0)).getJSONObject("serviceResponse").getJSONObject("data").getInt("notificationId");
    }

    private android.app.Notification posted(int id) {
        return shadowOf(manager).getNotification(Notification.NOTIFICATION_SERVICE_CHANNEL_ID, id);
    }

    @Test
    public void postsAtOnceAndCancels() throws Exception {
        int id = send(new Promise[1], "{\"notificationParams\":{\"title\":\"Hello\",\"text\":\"World\",\"headerColor\":\"#FF0000\"}}");
        assertEquals("Hello", shadowOf(posted(id)).getContentTitle().toString());
        assertEquals(0xFFFF0000, posted(id).color);

        assertEquals("done:", CoreServices.request("notification", IPC.request.CANCEL_NOTIFICATION, "{\"notificationId\":" + id + "}"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void delayedNotificationComesFromTheAlarmAndRepeats() throws Exception {
        int id = send(new Promise[1], "{\"notificationParams\":{\"title\":\"Later\",\"text\":\"Soon\"},"
                + "\"delayParams\":{\"time\":{\"minutes\":1,\"seconds\":30},\"repeatAttempts\":1,\"repeatIntervalInSeconds\":60}}");
        assertEquals(0, shadowOf(manager).size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(90, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0));

        alarms.fireAlarm(alarm);
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("Later", shadowOf(posted(id)).getContentTitle().toString());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void buttonRunsOpenAppAndResolvesWithItsResult() throws Exception {
        Promise[] call = new Promise[1];
        int id = send(call, "{\"notificationParams\":{\"title\":\"Update\",\"text\":\"Open the app\","
                + "\"action\":{\"actionType\":1,\"actionParams\":{\"hasNotificationButton\":true,\"buttonText\":\"Open\"}}}}");
        assertEquals("Open", posted(id).actions[0].title.toString());

        posted(id).actions[0].actionIntent.send();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ActivityForResult trampoline = Robolectric.buildActivity(ActivityForResult.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent open = shadowOf(trampoline).getNextStartedActivityForResult().intent;
        assertEquals(app.getPackageName(), open.getComponent().getPackageName());
        shadowOf(trampoline).receiveResult(open, Activity.RESULT_OK, null);
        // The user is back in the app.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dortatix.action.onResume"));

        assertEquals("done:{\"notificationId\":" + id + ",\"actionResult\":true}", CoreServices.await(call[0]));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void withoutButtonTheTapRunsDeleteAppAndUnknownActionsReject() throws Exception {
        int id = send(new Promise[1], "{\"notificationParams\":{\"title\":\"Space\",\"text\":\"Remove the app\","
                + "\"action\":{\"actionType\":0,\"actionParams\":{\"packageName\":\"com.other\"}}}}");
        Intent tap = shadowOf(posted(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, tap.getAction());
        assertEquals("package:com.other", tap.getDataString());

        assertEquals("error:missingParams", CoreServices.request("notification", IPC.request.SEND_NOTIFICATION,
                "{\"notificationParams\":{\"title\":\"T\",\"text\":\"X\",\"action\":{\"actionType\":7,\"actionParams\":{}}}}"));
    }

    @Test
    public void enabledCheckRejectsWhenNotificationsAreOff() throws Exception {
        assertEquals("done:true", CoreServices.request("notification", IPC.request.IS_NOTIFICATIONS_ENABLED, "{}"));
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("error:false", CoreServices.request("notification", IPC.request.IS_NOTIFICATIONS_ENABLED, "{}"));
    }
}
