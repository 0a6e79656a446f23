package com.dortatix.framework.services.pairing;

import static com.dortatix.framework.services.connectivity.ConnectivityTest.await;
import static com.dortatix.framework.services.connectivity.ConnectivityTest.replies;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.discovery.ShadowPeerWifiP2pManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import promise.Promise;

/**
 * This phone pairs over the shadowed Wi-Fi Direct; the test plays the peer phone on 127.0.0.1:9999.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowPeerWifiP2pManager.class)
public class PairingTest {
    private static final String PEER = "02:00:00:00:00:01";
    private Application app;
    private Service pairing;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPeerWifiP2pManager.reset(PEER, null);
        ShadowPeerWifiP2pManager.connectionInfo.groupFormed = true;
        ShadowPeerWifiP2pManager.connectionInfo.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ReflectionHelpers.setStaticField(ServiceManager.class, "mInstance", null);
        ServiceManager.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
        pairing = ServiceManager.getService("pairing");
    }

    private void idleUntilReceiver(String action) throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    private void p2pConnection(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                13, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    private String status() throws InterruptedException {
        return await(replies(pairing.call(IPC.protocol.request.GET_CONNECTION_STATUS, "{}")), 1);
    }

    @Test
    public void connectOwnsTheGroupAndThePeerJoins() throws Exception {
        Promise connect = pairing.call(IPC.protocol.request.CONNECT, "{\"connectionInfo\":{\"type\":\"wifiDirect\",\"deviceAddress\":\"" + PEER + "\"}}");
        List<String> replies = replies(connect);
        idleUntilReceiver(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowPeerWifiP2pManager.connectionInfo.isGroupOwner = true;
        p2pConnection(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 9999); ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
                out.writeObject("BROFIST");
                break;
            } catch (java.net.ConnectException notYetListening) {
                Thread.sleep(20);
            }
        }
        assertEquals("event:{\"name\":\"connected\"}", await(replies, 1));
        assertEquals("done:{\"connectionStatus\":[{\"name\":\"wifiDirect\",\"connected\":true,\"data\":{\"ip\":\"127.0.0.1\",\"connectedDevices\":[\"127.0.0.1\"]}}]}", status());

        p2pConnection(false);
        assertEquals("event:{\"name\":\"disconnected\"}", await(replies, 2));
        assertEquals("done:{\"connectionStatus\":[{\"name\":\"wifiDirect\",\"connected\":false}]}", status());
    }

    @Test
    public void listenerPublishesItsAddressAndJoinsThePeersGroup() throws Exception {
        Promise listen = pairing.call(IPC.protocol.request.REGISTER_LISTENER, "{\"listenerInfo\":{\"type\":\"wifiDirect\"}}");
        List<String> replies = replies(listen);
        idleUntilReceiver(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:02";
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));

        try (ServerSocket groupOwner = new ServerSocket(9999)) {
            p2pConnection(true);
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket source = groupOwner.accept(); ObjectInputStream in = new ObjectInputStream(source.getInputStream())) {
                assertEquals("BROFIST", in.readObject());
            }
        }
        assertEquals("event:{\"name\":\"connected\"}", await(replies, 1));
        p2pConnection(false);
        assertEquals("event:{\"name\":\"disconnected\"}", await(replies, 2));

        listen.dispatchToEventListeners(new JSONObject("{\"name\":\"stop\"}"));
        assertEquals("event:{\"name\":\"disconnectedSuccessfully\"}", await(replies, 3));
    }
}
