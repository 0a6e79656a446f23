package com.dortatix.framework.services.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.dortatix.framework.services.DeviceServiceCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HIDTest {

    @Test
    public void keyPressesComeBackUntilStop() throws Exception {
        DeviceServiceCalls hid = new DeviceServiceCalls(new HID());
        Promise call = hid.call(IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[5],\"durationMs\":-1}");
        DeviceServiceCalls.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KeyPressActivity.class.getName(), started.getComponent().getClassName());

        KeyPressActivity activity = Robolectric.buildActivity(KeyPressActivity.class, started).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("{\"name\":\"keyPressed\",\"data\":{\"keyName\":\"VolumeUp\"}}", hid.event(0));

        hid.notifyCall(call, "stop");
        assertEquals("", hid.result());
        DeviceServiceCalls.idleUntil(activity::isFinishing);
        assertEquals(1, hid.events.size());
    }

    @Test
    public void keysTheDeviceLacksAreNotSupported() throws Exception {
        DeviceServiceCalls hid = new DeviceServiceCalls(new HID());
        hid.call(IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "{}");
        assertTrue(hid.result().startsWith("[4,6,5"));

        DeviceServiceCalls silent = new DeviceServiceCalls(new HID());
        silent.call(IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[8],\"durationMs\":100}");
        assertEquals("error:notSupported", silent.result());
    }
}
