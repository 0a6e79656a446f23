package com.dortatix.framework.services.discovery;

import static com.dortatix.framework.services.connectivity.ConnectivityTest.await;
import static com.dortatix.framework.services.connectivity.ConnectivityTest.awaitReceiver;
import static com.dortatix.framework.services.connectivity.ConnectivityTest.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowPeerWifiP2pManager.class)
public class DiscoveryTest {
    private Application app;
    private Service discovery;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPeerWifiP2pManager.reset("02:00:00:00:00:01", Collections.singletonMap("serviceInformation",
                "{\"jarvisRouter\":[{\"name\":\"webSocket\",\"frameworkID\":\"peer\",\"port\":9898}]}"));
        File store = new File(app.getFilesDir(), "configuration/services.discovery.json");
        store.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("configuration/services.discovery.json")) {
            Files.copy(in, store.toPath());
        }
        ReflectionHelpers.setStaticField(ServiceManager.class, "mInstance", null);
        ServiceManager.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        discovery = ServiceManager.getService("discovery");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String STOP = "{\"name\":\"stop\"}";

    @Test
    public void methodsDiscoverableDiscoverAndManifest() throws Exception {
        assertEquals("done:{\"supportedDiscoveryMethods\":[{\"discoveryMethod\":\"wifidirect\",\"params\":{},\"available\":true,\"errors\":[]}]}",
                await(replies(discovery.call(IPC.protocol.request.GET_SUPPORTED_DISCOVERY_METHODS, "{}")), 1));

        String wifiDirect = "{\"discoveryMethods\":[{\"method\":\"wifidirect\",\"params\":{\"timeout\":0}}]}";
        Promise discoverable = discovery.call(IPC.protocol.request.SET_DISCOVERABLE, wifiDirect);
        List<String> replies = replies(discoverable);
        assertEquals("event:{\"name\":\"initiated\",\"data\":{\"discoveryMethod\":\"wifidirect\",\"errorCode\":\"success\",\"data\":{}}}", await(replies, 1));
        assertTrue(ShadowPeerWifiP2pManager.localService != null);
        discoverable.dispatchToEventListeners(new JSONObject(STOP));
        assertEquals("done:", await(replies, 2));

        Promise discover = discovery.call(IPC.protocol.request.DISCOVER, "{\"discoveryMethods\":[{\"method\":\"wifidirect\"}],\"filter\":[]}");
        replies = replies(discover);
        awaitReceiver(app, WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        assertEquals("event:{\"name\":\"discovered\",\"data\":[{\"deviceName\":\"Peer phone\",\"deviceAddress\":\"02:00:00:00:00:01\","
                + "\"serviceInformation\":{\"jarvisRouter\":[{\"name\":\"webSocket\",\"frameworkID\":\"peer\",\"port\":9898}]}}]}", await(replies, 1));
        discover.dispatchToEventListeners(new JSONObject(STOP));
        assertEquals("done:", await(replies, 2));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        JSONObject manifest = new JSONObject(await(replies(discovery.call(IPC.protocol.request.GET_SERVICE_MANIFEST, "{}")), 1).substring(5));
        assertEquals("{\"name\":\"webSocket\",\"connectionInfo\":{\"hostname\":\"127.0.0.1\",\"protocol\":\"ws\",\"port\":9898,\"socketType\":\"native\"}}",
                manifest.getJSONArray("discovery").get(0).toString());
    }
}
