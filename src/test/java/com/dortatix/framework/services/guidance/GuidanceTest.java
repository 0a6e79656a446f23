package com.dortatix.framework.services.guidance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.dortatix.framework.R;
import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    private static final String GUIDE = "{\"instructions\":{\"baseline\":\"Settings\",\"stepTimeout\":-1,"
            + "\"instructions\":[{\"order\":1,\"entryName\":\"Wi-Fi\",\"entryType\":\"TextView\",\"instruction\":\"Tap Wi-Fi\"}]}}";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The other app's window as the accessibility framework shows it: one text node. */
    private static class Window extends AccessibilityNodeInfo {
        final AccessibilityNodeInfo text = new AccessibilityNodeInfo();

        Window(String label) {
            text.setText(label);
            text.setClassName("android.widget.TextView");
            text.setBoundsInScreen(new Rect(0, 300, 400, 380));
            setBoundsInScreen(new Rect(0, 280, 480, 400));
            shadowOf(this).addChild(text);
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String search) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (text.getText().toString().contains(search)) {
                found.add(text);
            }
            return found;
        }
    }


    /** An event from the Settings app, handled as the system hands it over, with the main looper then run. */
    private static void send(InternalAccessibilityService service, int type, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.android.settings");
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private boolean showing(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return true;
            }
        }
        return false;
    }

    private void click(int id) {
        for (View view : windows()) {
            View button = view.findViewById(id);
            if (button != null) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows that button");
    }

    @Test
    public void guideWalksTheStepsOnceTheServiceIsEnabled() throws Exception {
        DeviceBridge bridge = new DeviceBridge("guidance");
        assertEquals("error:missingPermission", bridge.call(IPC.request.RUN_GUIDE_ME, GUIDE));

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + InternalAccessibilityService.class.getName());
        InternalAccessibilityService service = Robolectric.setupService(InternalAccessibilityService.class);
        shadowOf(service).setRootInActiveWindow(new Window("Wi-Fi"));

        String guide = bridge.open(IPC.request.RUN_GUIDE_ME, GUIDE);
        // The session starts once the broadcast arrives; from then on the step's node gets the overlay.
        bridge.runUntil(() -> {
            send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "Wi-Fi");
            return showing(R.id.tr_topView) && showing(R.id.menu_container);
        });
        Intent opened = bridge.app.otherActivities.get(0).getParcelableExtra(ActivityForResult.EXTRA_INTENT);
        assertEquals(Settings.ACTION_SETTINGS, opened.getAction());

        send(service, AccessibilityEvent.TYPE_VIEW_CLICKED, "Bluetooth");
        click(R.id.tr_dialog_btn_1);
        assertEquals("guideEvent", new JSONObject(bridge.reply(guide, "event", 0)).getString("name"));

        bridge.runUntil(() -> {
            send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "Wi-Fi");
            return showing(R.id.tr_topView) && showing(R.id.menu_container);
        });
        send(service, AccessibilityEvent.TYPE_VIEW_CLICKED, "Wi-Fi");
        click(R.id.tr_dialog_btn_1);
        assertEquals("{\"performedSteps\":[{\"entryName\":\"Wi-Fi\",\"order\":1,\"hasNextButton\":false,\"isSkippableStep\":false}],"
                + "\"finishGuideReason\":\"GuideCompleted\",\"promptedFinishView\":\"GuideCompleted\",\"finishGuideSelectedAction\":\"ReturnToApp\"}",
                bridge.reply(guide, "done", 0));
    }
}
