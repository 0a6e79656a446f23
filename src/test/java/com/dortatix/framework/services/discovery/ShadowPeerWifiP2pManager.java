package com.dortatix.framework.services.discovery;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * This phone's Wi-Fi Direct with one peer phone in range (none once peer is null), answering as the system does: every
 * request succeeds on the main looper, peer discovery announces the peer, service discovery hands
 * back the peer's DNS-SD TXT record, and connection info is the group the test formed.
 */
@Implements(WifiP2pManager.class)
public class ShadowPeerWifiP2pManager {
    public static WifiP2pDevice peer;
    public static Map<String, String> peerRecord;
    public static WifiP2pInfo connectionInfo = new WifiP2pInfo();
    public static WifiP2pServiceInfo localService;
    private static WifiP2pManager.DnsSdTxtRecordListener txtListener;

    public static void reset(String peerAddress, Map<String, String> record) {
        peer = new WifiP2pDevice();
        peer.deviceAddress = peerAddress;
        peer.deviceName = "Peer phone";
        peerRecord = record;
        connectionInfo = new WifiP2pInfo();
        localService = null;
        txtListener = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void answer(ActionListener listener) {
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        return ReflectionHelpers.newInstance(Channel.class);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        localService = null;
        answer(listener);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        localService = info;
        answer(listener);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        localService = null;
        answer(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener services,
                                             WifiP2pManager.DnsSdTxtRecordListener txt) {
        txtListener = txt;
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        answer(listener);
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        answer(listener);
        final WifiP2pManager.DnsSdTxtRecordListener txt = txtListener;
        if (txt != null && peerRecord != null) {
            post(() -> txt.onDnsSdTxtRecordAvailable("_mceDiscoveryService._presence._tcp.local.", peerRecord, peer));
        }
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
        post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peer == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(peer)))));
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestConnectionInfo(Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        post(() -> listener.onConnectionInfoAvailable(connectionInfo));
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
        answer(listener);
    }
}
