package com.dortatix.framework.services.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.dortatix.framework.services.DeviceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HIDTest {

    @Test
    public void keyPressesComeBackUntilStop() throws Exception {
        DeviceBridge hid = new DeviceBridge("hid");
        assertTrue(hid.call(IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "{}").startsWith("[4,6,5"));

        String listen = hid.open(IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[5],\"durationMs\":-1}");
        hid.runUntil(() -> !hid.app.otherActivities.isEmpty());
        Intent started = hid.app.otherActivities.get(0);
        assertEquals(KeyPressActivity.class.getName(), started.getComponent().getClassName());
        KeyPressActivity activity = Robolectric.buildActivity(KeyPressActivity.class, started).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("{\"name\":\"keyPressed\",\"data\":{\"keyName\":\"VolumeUp\"}}", hid.reply(listen, "event", 0));

        hid.notify(listen, "stop");
        assertEquals("", hid.reply(listen, "done", 0));
        hid.runUntil(activity::isFinishing);
    }

    @Test
    public void keysTheDeviceLacksAreNotSupported() throws Exception {
        DeviceBridge hid = new DeviceBridge("hid");
        assertEquals("error:notSupported", hid.call(IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[8],\"durationMs\":100}"));
    }
}
