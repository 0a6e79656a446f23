package com.dortatix.framework.services.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.services.DeviceBridge;

import java.net.InetAddress;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Discovery over the shadowed Wi-Fi Direct, with one peer phone in range that advertises its
 * framework's WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeerWifiP2pManager.class)
public class DiscoveryTest {

    @Test
    public void methodsDiscoverableDiscoverAndManifest() throws Exception {
        ShadowPeerWifiP2pManager.reset("02:00:00:00:00:01", Collections.singletonMap("serviceInformation",
                "{\"jarvisRouter\":[{\"name\":\"webSocket\",\"frameworkID\":\"peer\",\"port\":9898}]}"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DeviceBridge bridge = new DeviceBridge("discovery");

        assertEquals("{\"supportedDiscoveryMethods\":[{\"discoveryMethod\":\"wifidirect\",\"params\":{},\"available\":true,\"errors\":[]}]}",
                bridge.call(IPC.protocol.request.GET_SUPPORTED_DISCOVERY_METHODS, "{}"));

        String discoverable = bridge.open(IPC.protocol.request.SET_DISCOVERABLE, "{\"discoveryMethods\":[{\"method\":\"wifidirect\",\"params\":{\"timeout\":0}}]}");
        assertEquals("{\"name\":\"initiated\",\"data\":{\"discoveryMethod\":\"wifidirect\",\"errorCode\":\"success\",\"data\":{}}}", bridge.reply(discoverable, "event", 0));
        assertTrue(ShadowPeerWifiP2pManager.localService != null);
        bridge.notify(discoverable, "stop");
        assertEquals("", bridge.reply(discoverable, "done", 0));

        discoverThePeerPhone(bridge, "discover");
        bridge.notify("discover", "stop");
        assertEquals("", bridge.reply("discover", "done", 0));

        JSONObject manifest = new JSONObject(bridge.call(IPC.protocol.request.GET_SERVICE_MANIFEST, "{}"));
        assertEquals("{\"name\":\"webSocket\",\"connectionInfo\":{\"hostname\":\"127.0.0.1\",\"protocol\":\"ws\",\"port\":9898,\"socketType\":\"native\"}}",
                manifest.getJSONArray("jarvisRouter").get(0).toString());

        // Discovering again after the stop: the peer phone is found, then leaves range.
        discoverThePeerPhone(bridge, "rediscover");
        ShadowPeerWifiP2pManager.peer = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals("{\"name\":\"discovered\",\"data\":[]}", bridge.reply("rediscover", "event", 1));
    }

    /** Sent without running the main looper, so that the receiver is registered before the peer is announced. */
    private static void discoverThePeerPhone(DeviceBridge bridge, String context) throws Exception {
        bridge.app.bridge().request(new JSONObject().put("service", "discovery").put("context", context)
                .put("request", new JSONObject().put("command", IPC.protocol.request.DISCOVER)
                        .put("data", "{\"discoveryMethods\":[{\"method\":\"wifidirect\"}],\"filter\":[]}")).toString());
        for (int i = 0; i < 2000 && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)).isEmpty(); i++) {
            Thread.sleep(2);
        }
        assertEquals("{\"name\":\"discovered\",\"data\":[{\"deviceName\":\"Peer phone\",\"deviceAddress\":\"02:00:00:00:00:01\","
                + "\"serviceInformation\":{\"jarvisRouter\":[{\"name\":\"webSocket\",\"frameworkID\":\"peer\",\"port\":9898}]}}]}", bridge.reply(context, "event", 0));
    }
}
