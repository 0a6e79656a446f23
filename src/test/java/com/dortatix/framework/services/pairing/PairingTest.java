package com.dortatix.framework.services.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.discovery.ShadowPeerWifiP2pManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * This phone pairs over the shadowed Wi-Fi Direct; the test plays the peer phone on 127.0.0.1:9999.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeerWifiP2pManager.class)
public class PairingTest {
    private static final String PEER = "02:00:00:00:00:01";
    private Application context;
    private DeviceBridge bridge;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowPeerWifiP2pManager.reset(PEER, null);
        ShadowPeerWifiP2pManager.connectionInfo.groupFormed = true;
        ShadowPeerWifiP2pManager.connectionInfo.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        bridge = new DeviceBridge("pairing");
    }

    private void runUntilReceiver(String action) {
        bridge.runUntil(() -> !shadowOf(context).getReceiversForIntent(new Intent(action)).isEmpty());
    }

    private void p2pConnection(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                13, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
        bridge.app.step();
    }

    private String status() throws Exception {
        return bridge.call(IPC.protocol.request.GET_CONNECTION_STATUS, "{}");
    }

    @Test
    public void connectOwnsTheGroupAndThePeerJoins() throws Exception {
        String connect = bridge.open(IPC.protocol.request.CONNECT, "{\"connectionInfo\":{\"type\":\"wifiDirect\",\"deviceAddress\":\"" + PEER + "\"}}");
        runUntilReceiver(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        bridge.app.step();

        ShadowPeerWifiP2pManager.connectionInfo.isGroupOwner = true;
        p2pConnection(true);
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 9999); ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
                out.writeObject("BROFIST");
                break;
            } catch (ConnectException notYetListening) {
                Thread.sleep(20);
            }
        }
        assertEquals("{\"name\":\"connected\",\"data\":null}", bridge.reply(connect, "event", 0));
        assertEquals("{\"connectionStatus\":[{\"name\":\"wifiDirect\",\"connected\":true,\"data\":{\"ip\":\"127.0.0.1\",\"connectedDevices\":[\"127.0.0.1\"]}}]}", status());

        p2pConnection(false);
        assertEquals("{\"name\":\"disconnected\",\"data\":null}", bridge.reply(connect, "event", 1));
        assertEquals("{\"connectionStatus\":[{\"name\":\"wifiDirect\",\"connected\":false}]}", status());
    }

    @Test
    public void listenerJoinsThePeersGroup() throws Exception {
        String listen = bridge.open(IPC.protocol.request.REGISTER_LISTENER, "{\"listenerInfo\":{\"type\":\"wifiDirect\"}}");
        runUntilReceiver(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:02";
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));

        try (ServerSocket groupOwner = new ServerSocket(9999)) {
            p2pConnection(true);
            try (Socket source = groupOwner.accept(); ObjectInputStream in = new ObjectInputStream(source.getInputStream())) {
                assertEquals("BROFIST", in.readObject());
            }
        }
        assertEquals("{\"name\":\"connected\",\"data\":null}", bridge.reply(listen, "event", 0));
        p2pConnection(false);
        assertEquals("{\"name\":\"disconnected\",\"data\":null}", bridge.reply(listen, "event", 1));

        bridge.notify(listen, "stop");
        assertEquals("{\"name\":\"disconnectedSuccessfully\",\"data\":null}", bridge.reply(listen, "event", 2));
    }
}
