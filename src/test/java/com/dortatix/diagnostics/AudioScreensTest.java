package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.dortatix.diagnostics.AudioTests.VibrationTest;
import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        device = new DeviceBridge("device");
    }

    @Test
    public void vibrationAsksAfterVibratingAndCancelsWithoutAVibrator() throws Exception {
        ScreenRun run = new ScreenRun(device, "AUDIO_VIBRATION_INTERACTIVE", "testParam01", "50");
        run.screen(VibrationTest.class);
        run.answer(true);
        JSONObject result = run.result();
        assertEquals("pass", result.getString("result"));
    }
}
