package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.DisplayTests.DeadPixelTestActivity;
import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.Types.ExecuteTypes;
import com.dortatix.framework.services.device.helpers.diagnostics.DiagnosticsPreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The diagnostics path through the Device service's execute: a test screen (dead pixels) started, asked, answered, aborted. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private DeviceBridge device;
    private int started;

    @Before
    public void launch() throws Exception {
        // each test's Device numbers its sessions from 1 again: the bus keeps no session of an earlier test
        ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        device = new DeviceBridge("device");
    }

    /** An execute whose answer comes later (a test's result); returns its request. */
    private String execute(int code, JSONArray params) throws Exception {
        return device.open(1, new JSONObject().put("code", code).put("params", params).toString());
    }

    /** An execute answered at once; returns its result. */
    private JSONObject executeNow(int code, JSONArray params) throws Exception {
        return new JSONObject(device.call(1, new JSONObject().put("code", code).put("params", params).toString())).getJSONObject("result");
    }

    /** startDiagnosticTest's params: the test name, then the config as key/value pairs. */
    private static JSONArray test(String name, Object... config) throws Exception {
        JSONArray pairs = new JSONArray();
        for (int i = 0; i < config.length; i += 2) {
            pairs.put(new JSONObject().put("key", config[i]).put("value", config[i + 1]));
        }
        return new JSONArray().put(new JSONObject().put("value", name)).put(new JSONObject().put("value", pairs));
    }

    private JSONObject result(String request) throws Exception {
        JSONObject result = new JSONObject(device.reply(request, "done", 0)).getJSONObject("result");
        assertEquals("diagnosticsLibTestResult", result.getString("type"));
        return result.getJSONObject("value");
    }

    private Intent nextStarted(Class<?> activity) {
        device.runUntil(() -> find(activity) >= 0);
        int index = find(activity);
        started = index + 1;
        return device.app.otherActivities.get(index);
    }

    private int find(Class<?> activity) {
        for (int i = started; i < device.app.otherActivities.size(); i++) {
            Intent intent = device.app.otherActivities.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The screen the app started last for the class, shown as Android would. */
    private <T extends Activity> T show(Class<T> activity) {
        return Robolectric.buildActivity(activity, nextStarted(activity)).setup().get();
    }

    private String startRequest(Object... config) throws Exception {
        Object[] all = new Object[config.length + 8];
        System.arraycopy(new Object[] {"testTitle", "Pixels", "testParam02", 1, "timeout", 60, "alertTimeout", 60}, 0, all, 0, 8);
        System.arraycopy(config, 0, all, 8, config.length);
        return execute(ExecuteTypes.diagnosticsStartTest, test("DISPLAY_DEAD_PIXELS_INTERACTIVE", all));
    }

    /** Runs the colour cycle to its end, where the test asks the user. */
    private AlertDialog ask(DeadPixelTestActivity screen) {
        shadowOf((CountDownTimer) ReflectionHelpers.getField(screen, "countDown")).invokeFinish();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static JSONArray values(Object... values) throws Exception {
        JSONArray params = new JSONArray();
        for (Object value : values) {
            params.put(new JSONObject().put("value", value));
        }
        return params;
    }

    @Test
    public void startOpensTheScreenWithItsSessionAndParameters() throws Exception {
        String request = startRequest();
        Intent intent = nextStarted(DeadPixelTestActivity.class);
        assertTrue(intent.getIntExtra("sessionId", 0) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        DeadPixelTestActivity screen = Robolectric.buildActivity(DeadPixelTestActivity.class, intent).setup().get();
        assertEquals("Pixels", ((TextView) screen.findViewById(ResourceIds.id.DeadPixelHeader)).getText().toString());
        assertEquals("a full-screen test shows the skip/abort bar", View.VISIBLE, screen.findViewById(ResourceIds.id.layout_btns).getVisibility());
    }

    @Test
    public void theDialogsAnswerReachesTheTestWhichResolvesTheCall() throws Exception {
        String request = startRequest();
        AlertDialog dialog = ask(show(DeadPixelTestActivity.class));
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject result = result(request);
        assertEquals("pass", result.getString("result"));
        assertEquals("Test Success", result.getString("reason"));
    }

    @Test
    public void backOnTheQuestionAbortsTheTest() throws Exception {
        String request = startRequest();
        AlertDialog dialog = ask(show(DeadPixelTestActivity.class));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        JSONObject result = result(request);
        assertEquals("aborted", result.getString("result"));
        assertEquals("Back key pressed", result.getString("reason"));
    }

    @Test
    public void theUisAnswerReachesTheTestAndTheDialogCloses() throws Exception {
        String request = startRequest("passKey", "\"Pass\"");
        DeadPixelTestActivity screen = show(DeadPixelTestActivity.class);
        AlertDialog dialog = ask(screen);
        assertEquals("Pass", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Object proxy = ReflectionHelpers.getField(screen, "mDiagnosticsProxy");
        Object question = ((java.util.Map<?, ?>) ReflectionHelpers.getField(proxy, "m_sendWaiters")).keySet().iterator().next();
        int session = screen.getIntent().getIntExtra("sessionId", 0);

        assertEquals(0, executeNow(ExecuteTypes.diagnosticsTestAnswer, values(session, question.toString(), new JSONArray().put(new JSONObject().put("key", "id").put("value", "2")))).getInt("errorCode"));
        JSONObject result = result(request);
        assertEquals("fail", result.getString("result"));
        assertEquals("Test Failed", result.getString("reason"));
        device.runUntil(() -> !dialog.isShowing());
    }

    @Test
    public void abortAndSkipEndTheRunningTest() throws Exception {
        String request = startRequest();
        DeadPixelTestActivity screen = show(DeadPixelTestActivity.class);
        assertEquals(0, executeNow(ExecuteTypes.diagnosticsTestAbort, values(screen.getIntent().getIntExtra("sessionId", 0))).getInt("errorCode"));
        assertEquals("aborted", result(request).getString("result"));
        assertTrue(screen.isFinishing());

        request = startRequest();
        screen = show(DeadPixelTestActivity.class);
        assertEquals("the last started session", 0, executeNow(ExecuteTypes.diagnosticsTestSkip, new JSONArray()).getInt("errorCode"));
        JSONObject result = result(request);
        assertEquals("skip", result.getString("result"));
        assertEquals("Test Skipped", result.getString("reason"));
        JSONObject progress = new JSONObject(device.reply(request, "event", 0)).getJSONObject("data").getJSONObject("progress");
        assertEquals("the skip reaches the caller as progress", "skip", progress.getString("action"));
    }

    @Test
    public void thePreviewStartsFailsOrAbortsTheTest() throws Exception {
        String request = startRequest("showPreview", true, "previewInstructions", "Look<br/>closely");
        DiagnosticsPreviewActivity preview = show(DiagnosticsPreviewActivity.class);
        assertEquals("icondisplay.svg", preview.getIntent().getStringExtra("icon"));
        ViewGroup views = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue("the category icon shows", views.getChildAt(0) instanceof ImageView);
        assertEquals("Pixels", ((TextView) views.getChildAt(1)).getText().toString());
        assertTrue("the preview image shows", views.getChildAt(2) instanceof ImageView);
        assertEquals("Look\r\nclosely", ((TextView) views.getChildAt(3)).getText().toString());
        button(views, "Start").performClick();
        assertTrue(preview.isFinishing());
        show(DeadPixelTestActivity.class);

        request = startRequest("showPreview", true);
        button((ViewGroup) ((ViewGroup) show(DiagnosticsPreviewActivity.class).findViewById(android.R.id.content)).getChildAt(0), "Fail").performClick();
        assertEquals("fail", result(request).getString("result"));

        request = startRequest("showPreview", true);
        show(DiagnosticsPreviewActivity.class).onBackPressed();
        JSONObject result = result(request);
        assertEquals("aborted", result.getString("result"));
        assertEquals("Back key pressed", result.getString("reason"));
    }

    private static View button(ViewGroup views, String text) {
        for (int i = 0; i < views.getChildCount(); i++) {
            if (views.getChildAt(i) instanceof Button && text.equals(((Button) views.getChildAt(i)).getText().toString())) {
                return views.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void fakeSkipAnUnknownTestAndAnAbortOfNoTestAnswerAtOnce() throws Exception {
        assertEquals("no test started yet: generalError", 1, executeNow(ExecuteTypes.diagnosticsTestAbort, new JSONArray()).getInt("errorCode"));
        JSONObject result = executeNow(ExecuteTypes.diagnosticsStartTestSkipped, test("DISPLAY_DEAD_PIXELS_INTERACTIVE", "testTitle", "Pixels"));
        assertEquals("aborted", result.getJSONObject("value").getString("result"));
        result = executeNow(ExecuteTypes.diagnosticsStartTest, test("NO_SUCH_TEST"));
        assertEquals("cancelled", result.getJSONObject("value").getString("result"));
        assertEquals(-1, find(DeadPixelTestActivity.class));
    }
}
