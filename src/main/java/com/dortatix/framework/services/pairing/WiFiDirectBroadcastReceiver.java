package com.dortatix.framework.services.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.internals.Promise;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    WifiP2pManager.Channel mChannel;

    WifiP2pManager mManager;
    WifiP2pManager.ConnectionInfoListener mConnectionInfoListener;

    /**
     * Replaced wholesale on each peer list update.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    // Is Wi-Fi P2P enabled, not necessarily connected
    private boolean mIsWifiP2pEnabled = false;
    // Device that we want to connect to
    private String mTargetPeer = null;
    // Search for target device
    private boolean mSearchForTargetPeer = false;
    // Runs upon discovering the address of this device
    public Promise mListenAddressPromise = null;
    // Runs upon discovering that the device we want to connect to
    // is available
    public Promise mConnectionAvailablePromise = null;
    // Requesting connection information status
    private boolean mRequestConnectionInfoStatus = true;
    // Interested in peer address change status
    private boolean mListenAddressChangeStatus = false;
    // Requesting peers status
    private boolean mRequestPeersStatus = true;

    /**
     * @param manager WifiP2pManager system service
     * @param channel Wifi p2p channel
     * @param connectionInfoListener Receives the connection info once connected
     */
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager,
                                       WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener connectionInfoListener) {
        super();
        this.mManager = manager;
        this.mChannel = channel;
        this.mConnectionInfoListener = connectionInfoListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi P2P is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Logger.log("[WiFiDirectBroadcastReceiver] WIFI_P2P_STATE_CHANGED_ACTION called with state: " + state);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Logger.log("[WiFiDirectBroadcastReceiver] Wifi P2p enabled");
                setIsWifiP2pEnabled(true);
            } else {
                Logger.log("[WiFiDirectBroadcastReceiver] Wifi P2p disabled");
                setIsWifiP2pEnabled(false);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            Logger.log("[WiFiDirectBroadcastReceiver] WIFI_P2P_PEERS_CHANGED_ACTION called");
            // Request available peers from the wifi p2p manager. This is an
            // asynchronous call and the result is delivered to
            // PeerListListener.onPeersAvailable()
            if (mManager != null && this.mRequestPeersStatus) {
                mManager.requestPeers(mChannel, peerListListener);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
            if (mManager == null) {
                return;
            }
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            Logger.log("[WiFiDirectBroadcastReceiver] WIFI_P2P_CONNECTION_CHANGED_ACTION networkInfo: " + networkInfo);
            Logger.log("[WiFiDirectBroadcastReceiver] WIFI_P2P_CONNECTION_CHANGED_ACTION networkInfo.isConnected(): " + (networkInfo != null ? networkInfo.isConnected() : null));
            // Only connected states request info. Disconnects are logged and otherwise ignored.
            if (networkInfo != null && networkInfo.isConnected() && mRequestConnectionInfoStatus) {
                // We are connected with the other device, request connection
                // info
                Logger.log("[WiFiDirectBroadcastReceiver] Requesting connection info");
                mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Logger.log("[WiFiDirectBroadcastReceiver] WIFI_P2P_THIS_DEVICE_CHANGED_ACTION called with device: " + device);
            // Respond to this device's wifi state changing
            // This intent contains the MAC address of this device, which is used as its listen address
            if (device != null && mListenAddressChangeStatus) {
                Logger.log("[WiFiDirectBroadcastReceiver] This device changed - name: " + device.deviceName + ", details: " + device.deviceAddress + " " + device.primaryDeviceType + " " + device.secondaryDeviceType + " " + device.status);
                mListenAddressPromise.event(device.deviceAddress);
            }
        }
    }

    public void setIsWifiP2pEnabled(boolean isEnabled) {
        mIsWifiP2pEnabled = isEnabled;
    }

    /**
     * Matched against peer addresses ignoring case. A null target never matches.
     */
    public void setTargetPeer(String mac) {
        mTargetPeer = mac;
    }

    public void setRequestConnectionInfoStatus(boolean status) {
        mRequestConnectionInfoStatus = status;
    }

    public void setRequestPeersStatus(boolean status) {
        mRequestPeersStatus = status;
    }

    public void setListenAddressChangeStatus(boolean status) {
        mListenAddressChangeStatus = status;
    }

    /**
     * Enable only after setting mConnectionAvailablePromise and the target peer.
     */
    public void setSearchForTargetPeerStatus(boolean status) {
        mSearchForTargetPeer = status;
    }

    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {

            // Out with the old, in with the new.
            peers.clear();
            peers.addAll(peerList.getDeviceList());

            if (mSearchForTargetPeer) {

                if (peers.size() != 0) {
                    // Loop through devices and match to target
                    for (int i = 0; i < peers.size(); i++) {
                        // equalsIgnoreCase tolerates MAC case differences between sources.
                        if (peers.get(i).deviceAddress.equalsIgnoreCase(mTargetPeer)) {
                            Logger.log("[WiFiDirectBroadcastReceiver] Connection target available");
                            mConnectionAvailablePromise.event(null);
                            // Stop looking for target peer
                            setSearchForTargetPeerStatus(false);
                            return;
                        }
                    }
                } else {
                    Logger.log("[WiFiDirectBroadcastReceiver] No devices found");
                }
            }
        }
    };
}
