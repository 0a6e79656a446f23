package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity;
import com.dortatix.framework.services.DeviceBridge;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The display test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DisplayScreensTest {
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        device = new DeviceBridge("device");
    }

    /** Moves the main looper's clock on (timers, CountDownTimers, delayed posts) and plays the app's part. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.app.step();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void ghostScreenPassesWhenUntouchedAndFailsOnATouch() throws Exception {
        ScreenRun run = new ScreenRun(device, "DISPLAY_GHOST_SCREEN_INTERACTIVE", "testParam01", "1000");
        run.screen(GhostScreenTestActivity.class);
        advance(1500);
        assertEquals("pass", run.result().getString("result"));

        run = new ScreenRun(device, "DISPLAY_GHOST_SCREEN_INTERACTIVE", "testParam01", "5000");
        run.screen(GhostScreenTestActivity.class).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        JSONObject result = run.result();
        assertEquals("fail", result.getString("result"));
    }
}
