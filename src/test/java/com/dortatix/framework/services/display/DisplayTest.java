package com.dortatix.framework.services.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import com.dortatix.framework.services.DeviceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsGetSetAndListenUntilStop() throws Exception {
        DeviceBridge display = new DeviceBridge("display");
        assertEquals("true", display.call(IPC.request.SET_BRIGHTNESS_LEVEL, "{\"level\":50}"));
        assertEquals("49", display.call(IPC.request.GET_BRIGHTNESS_LEVEL, "{}"));
        display.call(IPC.request.SET_AUTO_BRIGHTNESS_STATE, "{\"enable\":true}");
        assertEquals("true", display.call(IPC.request.GET_AUTO_BRIGHTNESS_STATE, "{}"));
        display.call(IPC.request.SET_SCREEN_TIMEOUT, "{\"timeout\":30000}");
        assertEquals("30000", display.call(IPC.request.GET_SCREEN_TIMEOUT, "{}"));
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals("error:", display.call(IPC.request.SET_TOUCH_FEEDBACK_STATE, "{\"turnOn\":true}"));
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        display.call(IPC.request.SET_TOUCH_FEEDBACK_STATE, "{\"turnOn\":true}");
        assertEquals("true", display.call(IPC.request.IS_TOUCH_FEEDBACK_ENABLED, "{}"));

        String listen = display.open(IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE, "{}");
        display.runUntil(() -> !shadowOf(context.getContentResolver()).getContentObservers(Settings.System.getUriFor("screen_brightness")).isEmpty());
        // The settings provider's part: the new value is stored and observers are told.
        Settings.System.putInt(context.getContentResolver(), "screen_brightness", 255);
        context.getContentResolver().notifyChange(Settings.System.getUriFor("screen_brightness"), null);
        assertEquals("{\"name\":\"brightnessLevel\",\"data\":{\"value\":100}}", display.reply(listen, "event", 0));
        display.notify(listen, "stop");
        assertEquals("", display.reply(listen, "done", 0));
    }

    @Test
    public void windowOfTheSdkScreen() throws Exception {
        DeviceBridge display = new DeviceBridge("display");
        display.call(IPC.request.KEEP_SCREEN_ON, "{\"enable\":true}");
        assertTrue((display.app.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("true", display.call(IPC.request.HIDE_NAVIGATION_BAR, "{\"enable\":true}"));
        assertEquals("0", display.call(IPC.request.GET_DISPLAY_CUTOUT_HEIGHT, "{}"));
        display.call(IPC.request.SET_STATUS_BAR_BACKGROUND_COLOR, "{\"color\":\"#FFFFFF\"}");
        display.call(IPC.request.SET_STATUS_BAR_STYLE, "{\"style\":\"dark\"}");
        assertEquals(IPC.StatusBarStyle.DARK, display.app.app.statusBarStyle);
        assertEquals("true", display.call(IPC.request.HANDLE_BACK_BUTTON_BEHAVIOR, "{\"enable\":false}"));
        display.app.app.onBackPressed();
        assertNotEquals("javascript:window.close()", shadowOf(display.app.app.webView).getLastLoadedUrl());
    }

    @Test
    public void appActivityBackgroundAndCapabilityEvents() throws Exception {
        DeviceBridge display = new DeviceBridge("display");
        String activity = display.open(IPC.request.LISTEN_TO_APP_ACTIVITY, "{}");
        // The user goes to another app and comes back.
        display.app.leave(display.app.appController);
        assertEquals("{\"name\":\"appMinimized\",\"data\":{}}", display.reply(activity, "event", 0));
        display.app.appController.restart().resume();
        assertEquals("{\"name\":\"appResumed\",\"data\":{}}", display.reply(activity, "event", 1));

        String background = display.open(IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER, "{}");
        display.call(IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, "{\"action\":1,\"backgroundData\":{\"color\":\"#000000\"}}");
        assertEquals("{\"name\":\"showBackground\",\"data\":{\"color\":\"#000000\"}}", display.reply(background, "event", 0));

        String capabilities = display.open(IPC.request.GET_DISPLAY_CAPABILITIES, "{}");
        assertEquals("{\"name\":\"displayCapabilities\",\"data\":{\"fold\":{},\"rearDisplay\":\"UNKNOWN\",\"dualDisplay\":\"UNKNOWN\"}}", display.reply(capabilities, "event", 0));
        display.notify(capabilities, "stop");
        assertEquals("", display.reply(capabilities, "done", 0));
    }
}
