package com.dortatix.framework.services.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dortatix.framework.services.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityTest {
    private Application app;
    private Service service;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        service = new Connectivity();
        service.setContext(app);
        service.initialize((name, instance) -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the replies of a call as "role:serviceResponse" texts. */
    static List<String> replies(Promise call) {
        List<String> replies = new ArrayList<>();
        call.addLatestListener(r -> replies.add("event:" + response(r)));
        call.addResolveListener(r -> replies.add("done:" + response(r)));
        call.addRejectListener(r -> replies.add("error:" + response(r)));
        return replies;
    }

    private static Object response(Object reply) {
        try {
            return new JSONObject((String) reply).opt("serviceResponse");
        } catch (Exception e) {
            return reply;
        }
    }

    /** Idles the main looper until count replies arrived (the service answers from its pool threads). */
    static String await(List<String> replies, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && replies.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return replies.size() < count ? null : replies.get(count - 1);
    }

    /** Waits until the service, on its pool thread, has registered a receiver for the action. */
    static void awaitReceiver(Application app, String action) throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty(); i++) {
            Thread.sleep(2);
        }
    }

    private String request(int command, String data) throws Exception {
        return await(replies(service.call(command, data)), 1);
    }

    @Test
    public void wifiStateSetGetListenAndScan() throws Exception {
        assertEquals("done:true", request(IPC.request.SET_WIFI_STATE, "{\"enable\":false}"));
        assertEquals("done:false", request(IPC.request.GET_WIFI_STATE, "{}"));

        Promise listen = service.call(IPC.request.LISTEN_TO_WIFI_STATE, "{}");
        List<String> events = replies(listen);
        awaitReceiver(app, WifiManager.WIFI_STATE_CHANGED_ACTION);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals("event:{\"name\":\"wifiStateChanged\",\"data\":{\"state\":3,\"enabled\":true}}", await(events, 1));
        listen.dispatchToEventListeners(new JSONObject("{\"notification\":{\"name\":\"stop\"}}"));
        assertEquals("done:", await(events, 2));

        ScanResult ap = new ScanResult();
        ap.SSID = "HomeNet";
        ap.BSSID = "00:11:22:33:44:55";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        assertTrue(request(IPC.request.GET_ACCESS_POINTS_LIST, "{}").startsWith("done:{\"accessPoints\":[{\"ssid\":\"HomeNet\""));
    }
}
