package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dortatix.diagnostics.DisplayTests.DimmingTestActivity;
import com.dortatix.diagnostics.DisplayTests.Discoloration;
import com.dortatix.diagnostics.DisplayTests.DisplayUtils.CanvasThread;
import com.dortatix.diagnostics.DisplayTests.DisplayUtils.TouchScreenPanel;
import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;
import com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.MultiTouch;
import com.dortatix.diagnostics.DisplayTests.TouchAccuracy;
import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;
import com.dortatix.framework.services.DeviceBridge;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

/** The display test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;
    private long time;

    @Before
    public void launch() throws Exception {
        // The test sessions' event bus outlives each test's app; sessions a test left open would see the next test's events.
        org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        device = new DeviceBridge("device");
    }

    /** Moves the main looper's clock on (timers, CountDownTimers, delayed posts) and plays the app's part. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.app.step();
    }

    /** Writes what the screen shows to target/screens/<screen>.png, so each screen can be looked at once. */
    static <T extends Activity> T screenshot(T screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        java.io.File shot = new java.io.File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        shot.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return screen;
    }

    private void touchscreen(boolean present) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, present);
    }

    /** The user grants or refuses the app "modify system settings" (WRITE_SETTINGS). */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void assertResult(String expected, String reason, JSONObject result) throws Exception {
        assertEquals(result.toString(), expected, result.getString("result"));
        assertEquals(result.toString(), reason, result.optString("reason"));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A finger event: the action and each finger's x, y; every event comes 10 ms after the last. */
    private MotionEvent fingers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 10;
        return MotionEvent.obtain(1000, 1000 + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static final int SECOND_FINGER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private void swipe(Activity screen, float x1, float y1, float x2, float y2) {
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, x1, y1));
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2));
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, x2, y2));
    }

    /** Two fingers from span 'from' to span 'to' around (500, 500); the frame is drawn before they lift. */
    private void pinch(View view, float from, float to) {
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 500 - from / 2, 500));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND_FINGER, 500 - from / 2, 500, 500 + from / 2, 500));
        for (int step = 1; step <= 4; step++) {
            float span = from + (to - from) * step / 4;
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 500 - span / 2, 500, 500 + span / 2, 500));
        }
        view.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | SECOND_FINGER, 500 - to / 2, 500, 500 + to / 2, 500));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 500 - to / 2, 500));
    }

    @Test
    public void ghostScreenPassesWhenUntouchedAndFailsOnATouch() throws Exception {
        ScreenRun run = new ScreenRun(device, "DISPLAY_GHOST_SCREEN_INTERACTIVE", "testParam01", "1000");
        screenshot(run.screen(GhostScreenTestActivity.class));
        advance(1500);
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "DISPLAY_GHOST_SCREEN_INTERACTIVE", "testParam01", "5000");
        run.screen(GhostScreenTestActivity.class).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertResult("fail", "Test Failed", run.result());
    }

    @Test
    public void swipePassesAfterFlingsEveryWayAndCancelsWithoutATouchscreen() throws Exception {
        touchscreen(false);
        ScreenRun run = new ScreenRun(device, "DISPLAY_SWIPE_GESTURE_INTERACTIVE");
        run.screen(GestureSwipeTestActivity.class);
        assertResult("cancelled", "Hardware isn't available", run.result());

        touchscreen(true);
        run = new ScreenRun(device, "DISPLAY_SWIPE_GESTURE_INTERACTIVE", "testParam01", "left|right|up|down", "timeout", "3");
        GestureSwipeTestActivity screen = screenshot(run.screen(GestureSwipeTestActivity.class));
        device.app.step();
        swipe(screen, 600, 500, 100, 500);
        swipe(screen, 100, 500, 600, 500);
        swipe(screen, 300, 800, 300, 200);
        swipe(screen, 300, 200, 300, 800);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void zoomPassesAfterPinchingOutAndInAndTimesOut() throws Exception {
        ScreenRun run = new ScreenRun(device, "DISPLAY_ZOOM_GESTURE_INTERACTIVE");
        View picture = screenshot(run.screen(ZoomTestActivity.class)).findViewById(R.id.zoom_illustration);
        picture.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
        pinch(picture, 200, 900);
        time += 1000; // past the double-tap time, so the second pinch is no quick scale
        pinch(picture, 2000, 200);
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "DISPLAY_ZOOM_GESTURE_INTERACTIVE", "timeout", "1");
        run.screen(ZoomTestActivity.class);
        assertResult("fail", "Timeout", run.result());
    }

    @Test
    public void touchScreenPassesOncePaintedOverAndCancelsWithoutATouchscreen() throws Exception {
        touchscreen(false);
        ScreenRun run = new ScreenRun(device, "DISPLAY_TOUCHSCREEN_INTERACTIVE");
        run.screen(TouchScreenTestActivity.class);
        assertResult("cancelled", "Hardware isn't available", run.result());

        touchscreen(true);
        run = new ScreenRun(device, "DISPLAY_TOUCHSCREEN_INTERACTIVE", "testParam03", "119");
        TouchScreenTestActivity screen = screenshot(run.screen(TouchScreenTestActivity.class));
        TouchScreenPanel panel = screen.findViewById(R.id.touchScreenSurfaceView);
        panel.canvasthread = new CanvasThread(panel.getHolder(), panel);
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        panel.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void dimmingAsksAfterBlinkingAndCancelsWithoutTheSettingsPermission() throws Exception {
        canWriteSettings(false);
        ScreenRun run = new ScreenRun(device, "DISPLAY_SCREEN_DIMMING_INTERACTIVE");
        run.screen(DimmingTestActivity.class);
        assertResult("cancelled", "Missing Permission", run.result());

        canWriteSettings(true);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        run = new ScreenRun(device, "DISPLAY_SCREEN_DIMMING_INTERACTIVE", "testParam01", "1");
        screenshot(run.screen(DimmingTestActivity.class));
        run.answer(true);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void discolorationShowsTheColourAtFullBrightnessAndTheUserJudgesIt() throws Exception {
        canWriteSettings(true);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        ScreenRun run = new ScreenRun(device, "DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE", "testParam02", "#FF0000", "testParam03", "1000");
        screenshot(run.screen(Discoloration.class));
        device.runUntil(() -> Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) == 255);
        run.answer(false);
        assertResult("fail", "Test Failed", run.result());
        assertEquals(100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        run = new ScreenRun(device, "DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE", "testParam03", "1000");
        run.screen(Discoloration.class);
        run.answer(true);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void multiTouchPassesWithTwoFingersAndCancelsWithoutATouchscreen() throws Exception {
        touchscreen(false);
        ScreenRun run = new ScreenRun(device, "DISPLAY_MULTITOUCH_INTERACTIVE");
        run.screen(MultiTouch.class);
        assertResult("cancelled", "Hardware isn't available", run.result());

        touchscreen(true);
        run = new ScreenRun(device, "DISPLAY_MULTITOUCH_INTERACTIVE", "testParam01", "2");
        MultiTouch screen = screenshot(run.screen(MultiTouch.class));
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND_FINGER, 100, 100, 200, 200));
        screen.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 110, 110, 210, 210));
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void touchAccuracyPassesOnTheBullseyeAndFailsOffIt() throws Exception {
        ScreenRun run = new ScreenRun(device, "DISPLAY_TOUCH_ACCURACY_INTERACTIVE", "testParam03", "3");
        TouchAccuracy screen = run.screen(TouchAccuracy.class);
        screen.onWindowFocusChanged(true);
        screenshot(screen);
        View bullseye = screen.findViewById(R.id.bullseye);
        for (int i = 0; i < 3; i++) {
            screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, bullseye.getX() + bullseye.getWidth() / 2f, bullseye.getY() + bullseye.getHeight() / 2f));
        }
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "DISPLAY_TOUCH_ACCURACY_INTERACTIVE", "testParam03", "3");
        screen = run.screen(TouchAccuracy.class);
        for (int i = 0; i < 3; i++) {
            screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5000, 5000));
        }
        assertResult("fail", "Test Failed", run.result());
    }
}

