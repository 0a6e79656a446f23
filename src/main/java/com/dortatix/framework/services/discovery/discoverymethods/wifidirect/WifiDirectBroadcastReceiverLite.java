package com.dortatix.framework.services.discovery.discoverymethods.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.dortatix.framework.internals.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Only peer-list changes are acted on; every other action the registering filter lets through is
 * ignored.
 */
class WifiDirectBroadcastReceiverLite extends BroadcastReceiver{
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private Promise peerListChanged;
    private static WifiDirectBroadcastReceiverLite mInstance = null;
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();


    private WifiDirectBroadcastReceiverLite(
            WifiP2pManager manager, WifiP2pManager.Channel channel, Promise peerListChanged) {
        mManager = manager;
        mChannel = channel;
        this.peerListChanged = peerListChanged;
    }

    /**
     * One instance per process. Only the first call's manager and channel are stored; each call
     * hands the instance its promise, so peer lists go to the latest caller.
     */
    public static WifiDirectBroadcastReceiverLite getInstance(
            WifiP2pManager manager, WifiP2pManager.Channel channel, Promise peerListChanged) {

        if (mInstance == null) {
            mInstance = new WifiDirectBroadcastReceiverLite(manager, channel, peerListChanged);
        }
        mInstance.peerListChanged = peerListChanged;

        return mInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            // Request available peers from the wifi p2p manager. This is an
            // asynchronous call and the result is delivered with a
            // callback on PeerListListener.onPeersAvailable()
            WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener(){

                @Override
                public void onPeersAvailable(WifiP2pDeviceList peerList) {
                    // The same list instance is cleared, refilled and handed out each time, so
                    // anyone holding an earlier event sees the new contents.
                    peers.clear();
                    peers.addAll(peerList.getDeviceList());
                    peerListChanged.event(peers);
                }
            };

            mManager.requestPeers(mChannel, peerListListener);
        }
    }
}
