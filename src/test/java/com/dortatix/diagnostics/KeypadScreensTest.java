package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.dortatix.diagnostics.KeyPadTests.KeypadBackLightTest;
import com.dortatix.diagnostics.KeyPadTests.KeypadPhysicalButtonsTest;
import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

/** The keypad test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        device = ScreenRun.launch();
    }

    @Test
    public void backlightBlinksTheKeysThenAsksAndCancelsWithoutTouchscreen() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        ScreenRun run = new ScreenRun(device, "KEYPAD_BACKLIGHT_INTERACTIVE", "testParam01", "1");
        run.screen(KeypadBackLightTest.class);
        assertTrue(device.app.runUntil(() -> ShadowPowerManager.getLatestWakeLock() != null, 6000));
        run.answer(true);
        assertEquals("pass", run.result().getString("result"));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        run = new ScreenRun(device, "KEYPAD_BACKLIGHT_INTERACTIVE");
        run.screen(KeypadBackLightTest.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "cancelled", result.getString("result"));
    }

    @Test
    public void physicalButtonsPassWhenEachKeyIsPressedAndFailOnTheFailButton() throws Exception {
        ScreenRun run = new ScreenRun(device, "KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE", "testParam01", "Back, Home, Volume up", "testParam07", "0,7,1");
        KeypadPhysicalButtonsTest screen = run.screen(KeypadPhysicalButtonsTest.class);
        run.runFor(300);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        int started = device.app.otherActivities.size();
        screen.onUserLeaveHint();
        // Home leaves the app; the test brings itself back to the front
        device.runUntil(() -> device.app.otherActivities.size() > started);
        assertEquals(KeypadPhysicalButtonsTest.class.getName(), device.app.otherActivities.get(started).getComponent().getClassName());
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));

        run = new ScreenRun(device, "KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE", "testParam01", "Back, Volume up", "testParam07", "0,1");
        screen = run.screen(KeypadPhysicalButtonsTest.class);
        run.runFor(300);
        screen.findViewById(ResourceIds.id.fail_button).performClick();
        result = run.result();
        assertEquals(result.toString(), "fail", result.getString("result"));

        // Home as the current key moves on to the next key, which is still tested
        run = new ScreenRun(device, "KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE", "testParam01", "Home, Back", "testParam07", "7,0");
        screen = run.screen(KeypadPhysicalButtonsTest.class);
        run.runFor(300);
        screen.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        screen.findViewById(ResourceIds.id.fail_button).performClick();
        result = run.result();
        assertEquals(result.toString(), "fail", result.getString("result"));
    }
}
