package com.dortatix.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A diagnostics test screen started as the web UI starts it: Device execute startDiagnosticTest (code 1)
 * with the enum name and its options; the screen the app asks for is created, and the test's answer comes
 * back as the request's done reply ({type: diagnosticsLibTestResult, value: {result, reason}}).
 */
final class ScreenRun {
    final DeviceBridge device;
    private final String request;
    private int seen;

    /**
     * Each test has a new Application, while the process-wide diagnostics event bus (sessions are numbered
     * from 1 again) and the SDK's restart receiver outlive it: they start afresh, as in a new process.
     */
    static DeviceBridge launch() throws Exception {
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        com.dortatix.frameworkhost.FrameworkHostService.restartReceiver = null;
        return new DeviceBridge("device");
    }

    ScreenRun(DeviceBridge device, String test, Object... options) throws Exception {
        this.device = device;
        JSONArray config = new JSONArray();
        for (int i = 0; i < options.length; i += 2) {
            config.put(new JSONObject().put("key", options[i]).put("value", options[i + 1]));
        }
        JSONArray params = new JSONArray().put(new JSONObject().put("value", test)).put(new JSONObject().put("value", config));
        seen = device.app.otherActivities.size();
        request = device.open(1, new JSONObject().put("code", 1).put("params", params).toString());
    }

    /** Creates the next screen of the given class that the app started. */
    <T extends Activity> T screen(Class<T> type) {
        Intent[] found = new Intent[1];
        device.runUntil(() -> {
            for (int i = seen; i < device.app.otherActivities.size(); i++) {
                Intent intent = device.app.otherActivities.get(i);
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
        T screen = Robolectric.buildActivity(type, found[0]).setup().get();
        device.app.runUntil(() -> false, 100);
        screenshot(screen);
        return screen;
    }

    /** Each screen as it shows, once: target/screens/<screen>.png. */
    private static void screenshot(Activity screen) {
        java.io.File shot = new java.io.File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        if (shot.exists() || !shot.getParentFile().mkdirs() && !shot.getParentFile().isDirectory()) {
            return;
        }
        android.view.View root = screen.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The yes/no question the test asks, once it shows; the user presses yes or no. */
    void answer(boolean yes) {
        device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The test's answer, "result" and "reason" as the caller gets them. */
    JSONObject result() throws Exception {
        JSONObject done = new JSONObject(device.reply(request, "done", 0));
        JSONObject result = done.has("result") ? done.getJSONObject("result") : done;
        if (!"diagnosticsLibTestResult".equals(result.getString("type"))) {
            throw new AssertionError(done.toString());
        }
        return result.getJSONObject("value");
    }

    /** How many answers the caller has had for this request (a test answers once). */
    int answers() {
        int count = 0;
        for (JSONObject reply : device.app.replies) {
            count += request.equals(reply.optString("context")) && "done".equals(reply.optString("role")) ? 1 : 0;
        }
        return count;
    }

    /** Lets the main looper's clock move on (work the app posts with a delay). */
    void later(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    void runFor(long millis) {
        device.app.runUntil(() -> false, millis);
    }
}
