/*
 * Pairs this device with another over Wi-Fi Direct and reports the outcome as Promise events.
 * initialize must run after setContext, because it sets up the manager, channel and broadcast
 * receiver that every other method uses. registerListener is the listening side: it publishes this
 * device's address through discovery and waits. connect is the connecting side: it makes the
 * device discoverable, searches for the given peer and requests a connection, retrying every 10
 * seconds until onConnectionInfoAvailable reports a formed group. A small socket handshake on port
 * 9999 then runs, with the group owner as server and the other device as client, and it sets the
 * shared mConnected flag and the connectedDevices list that getStatus reports and disconnect
 * resets.
 */
package com.dortatix.framework.services.pairing.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.framework.internals.Promise;
import promise.Promise.PromiseCallback;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.discovery.Discovery;
import com.dortatix.framework.services.pairing.WiFiDirectBroadcastReceiver;
import com.dortatix.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as ConnectionInfoListener: initialize hands this instance to the receiver, and
 * onConnectionInfoAvailable is where the post-pairing socket handshake starts.
 */
public class WiFiDirectPairingHelper implements PairingHelper, WifiP2pManager.ConnectionInfoListener{

  private final String helperName = "wifiDirect";
  /**
   * Guarded by synchronizing on the list itself. The group owner's handshake thread adds peer IP
   * strings, disconnect clears it and getStatus copies it.
   */
  private ArrayList<String> connectedDevices = new ArrayList<>();
  /**
   * Becomes true only after a socket handshake succeeds. It decides whether getStatus includes
   * "data" and whether a disconnect broadcast emits a "disconnected" event.
   */
  private boolean mConnected = false;
  private Context mContext;
  /**
   * Filled with the four P2P actions in initialize and reused for every registration of mReceiver.
   */
  private final IntentFilter mIntentFilter = new IntentFilter();
  private WifiP2pManager mManager;
  private WifiP2pManager.Channel mChannel;
  private WiFiDirectBroadcastReceiver mReceiver;
  /**
   * Only slot 0 is ever written, so this holds a single entry with the latest listen address.
   */
  private JSONArray mServiceConnectionDetails = new JSONArray();
  private String mServiceName;
  /**
   * Listen-side channel: the client handshake's "connected" event and the non-owner's
   * "disconnected" event are fired through it.
   */
  private Promise mConnectionListenPromise = null; //Used to send notifications from this pairing helper when we get connected
  private Promise mConnectionConnectPromise = null; //Used to send notifications from this pairing helper when we get connected
  /**
   * Group owner IP taken from WifiP2pInfo. The client side connects to it on port 9999, and
   * getStatus reports it as "ip".
   */
  private String mTargetAddress;
  private static final int MIN_GROUP_OWNER_INTENT = 0; //[0..15] >> 0 most likely to be client
  /**
   * connect requests this value, the top of the 0..15 range, so the connecting device asks to
   * become group owner and therefore the socket server.
   */
  private static final int MAX_GROUP_OWNER_INTENT = 15;
  /**
   * Set only by connect. onConnectionInfoAvailable uses it to send the "stop" notification to
   * discovery once a group has formed.
   */
  private Promise mDiscoverablePromise = null;
  /**
   * Bound to the main Looper, where the channel's callbacks arrive too.
   */
  private android.os.Handler mHandler = new Handler(Looper.getMainLooper());
  private Socket mClientSocket = null;
  /**
   * Published by the server thread so that closeServerSocket, running on another thread, can close
   * it and unblock accept.
   */
  private ServerSocket mServerSocket = null;
  /**
   * At most one is registered at a time, because listenForDisconnection first drops any previous
   * one.
   */
  private BroadcastReceiver mDisconnectReciver;

  /**
   * Must be called before initialize, which dereferences mContext straight away.
   */
  @Override public void setContext(Context mContext) {
    this.mContext = mContext;
  }

  @Override public void setServiceName(String mServiceName) {
    this.mServiceName = mServiceName;
  }

  /**
   * Resolves at once whether or not Wi-Fi Direct exists. When it is missing, mManager, mChannel
   * and mReceiver stay null, and the remaining methods need them set.
   */
  @Override public Promise initialize() {
    // Indicates a change in the Wi-Fi P2P status.
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

    // Indicates a change in the list of available peers.
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

    // Indicates the state of Wi-Fi P2P connectivity has changed.
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

    // Indicates this device's details have changed.
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

    // getSystemService returns null on devices without the Wi-Fi P2P service, which is the branch
    // below.
    mManager = (WifiP2pManager)mContext.getSystemService(Context.WIFI_P2P_SERVICE);

    if(mManager != null){
      // The channel is bound to the main looper, so WifiP2pManager ActionListener callbacks run on
      // the same thread as mHandler's timer.
      mChannel = mManager.initialize(mContext, mContext.getMainLooper(), null);
      mReceiver = new WiFiDirectBroadcastReceiver(mManager, mChannel, this);
    }
    else
      Logger.log("[WifiDirectPairingHelper] WiFiDirect not available");

    return Promise.resolveImmediate(null);
  }

  /**
   * Returns pr at once and does the setup on a new thread. The caller later receives "connected",
   * "disconnected" and, after a stop notification, "disconnectedSuccessfully" as events on pr.
   */
  @Override public Promise registerListener(final JSONObject details) {
    Logger.log("[WifiDirectPairingHelper] registerListener");
    final Promise pr = new Promise();

    Thread t = new Thread(new Runnable() {
      @Override public void run() {

        // The receiver triggers this with this device's P2P address, which is stored as
        // "deviceAddress" under type "wifiDirect" and attached to mServiceName in discovery. The
        // listen-address flag is then cleared after one publication.
        mReceiver.mListenAddressPromise = new Promise().onEvent(new PromiseCallback() {
          @Override public void onTrigger(Object obj) {
            Discovery discovery = (Discovery)ServiceManager.getService("discovery");
            if(discovery != null){
              try{
                JSONObject connectionDetail = new JSONObject();
                connectionDetail.put("type", "wifiDirect");
                connectionDetail.put("deviceAddress", obj);
                // put(0, ...) replaces rather than appends, so repeated triggers leave one entry.
                mServiceConnectionDetails.put(0, connectionDetail);
                discovery.registerAdditionalServiceInfo(mServiceName, mServiceConnectionDetails);
                mReceiver.setListenAddressChangeStatus(false);
              }
              catch(Exception e){
                Logger.log("[WifiDirectPairingHelper] Exception adding service connection details: " + e.toString());
              }
            }
          }
        });

        // The flags are set before registerReceiver so the first delivered broadcast already sees
        // them.
        mReceiver.setRequestConnectionInfoStatus(true);
        mReceiver.setListenAddressChangeStatus(true);
        mReceiver.setRequestPeersStatus(true);
        mContext.registerReceiver(mReceiver, mIntentFilter);

        //Forwards the connected and disconnected events of this device to the listener
        mConnectionListenPromise = new Promise().onEvent(new PromiseCallback() {
          @Override public void onTrigger(Object obj) {
            Logger.log("[WifiDirectPairingHelper] Connected event triggered");
            pr.event(obj);
          }
        });

        // A caller stops listening by notifying pr with a notification whose "name" is "stop".
        // Notifications with any other name are ignored.
        pr.onNotify(new PromiseCallback() {
          @Override public void onTrigger(Object obj) {
            JSONObject params = Discovery.currentNotification((JSONObject)obj);
            try{
              if(params.getString("name").equals("stop")){
                Logger.log("[WifiDirectPairingHelper] stop listening notification arrived");
                try{
                  mReceiver.setRequestConnectionInfoStatus(false);
                  mReceiver.setListenAddressChangeStatus(false);
                  mReceiver.setRequestPeersStatus(false);
                  // unregisterReceiver throws IllegalArgumentException when the receiver is not
                  // registered, hence the surrounding try.
                  mContext.unregisterReceiver(mReceiver);
                } catch(Exception e){
                  Logger.log("[WifiDirectPairingHelper] Error unregistering receiver: " + e.toString());
                }
                Discovery discovery = (Discovery)ServiceManager.getService("discovery");
                if(discovery != null)
                  discovery.unregisterAdditionalServiceInfo(mServiceName);

                // pr receives an event rather than a resolve here, so callers learn of the
                // completed stop through their event callback.
                disconnect().onDone(new PromiseCallback() {
                  @Override public void onTrigger(Object obj) {
                    JSONObject disconnectedEvent = new JSONObject();
                    try{
                      disconnectedEvent.put("name", "disconnectedSuccessfully");
                    } catch(JSONException e){
                      Logger.log("[WifiDirectPairingHelper] Error building disconnected event");
                    }
                    pr.event(disconnectedEvent);
                  }
                });
              }
            } catch(JSONException e){
              Logger.log("[WifiDirectPairingHelper] Exception (listen on stop notify): " + e.toString());
            }
          }
        });
      }
    });
    t.start();

    return pr;
  }

  /**
   * details must contain "deviceAddress". Without it pr is rejected immediately and nothing else
   * starts.
   */
  @Override public Promise connect(JSONObject details) {
    Logger.log("[WifiDirectPairingHelper] connect");
    final Promise pr = new Promise();

    Thread t = new Thread(new Runnable() {
      @Override public void run() {
      }
    });
    t.start();
    final String deviceAddress;
    try{
      deviceAddress = details.getString("deviceAddress");
    } catch(Exception e){
      Logger.log("[WifiDirectPairingHelper] Exception getting connection info: " + e.toString());
      pr.reject(null);
      return pr;
    }
    // Fired by the receiver during the target-peer search. It stops the search, drops any pending
    // retry timer and issues a push-button connect to the stored address.
    mReceiver.mConnectionAvailablePromise = new Promise().onEvent(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        // removeCallbacksAndMessages(null) removes every pending runnable on mHandler, including
        // an earlier 10-second retry, so only one timer is ever live.
        mHandler.removeCallbacksAndMessages(null);
        mReceiver.setSearchForTargetPeerStatus(false);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        // PBC is push-button WPS, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        config.groupOwnerIntent = MAX_GROUP_OWNER_INTENT;
        Logger.log("[WifiDirectPairingHelper] calling mManager.connect");
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
          @Override public void onSuccess() {
            Logger.log("[WifiDirectPairingHelper] Connecting to service...");
            // Created only once the connect request is accepted. The server handshake and the
            // disconnect receiver fire through it, and each outcome clears the retry timer before
            // being forwarded to pr.
            mConnectionConnectPromise = new Promise().onEvent(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                Logger.log("[WifiDirectPairingHelper] mConnectionConnectPromise event");
                pr.event(obj);
              }
            }).onFail(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                Logger.log("[WifiDirectPairingHelper] mConnectionConnectPromise onFail");
                mHandler.removeCallbacksAndMessages(null);
                pr.reject(obj);
              }
            }).onDone(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                Logger.log("[WifiDirectPairingHelper] mConnectionConnectPromise onDone");
                mHandler.removeCallbacksAndMessages(null);
                pr.resolve(obj);
              }
            });
          }

          // reason is a WifiP2pManager error code such as BUSY or P2P_UNSUPPORTED. pr is rejected
          // with it, and no retry is scheduled for this case.
          @Override public void onFailure(int reason) {
            Logger.log("[WifiDirectPairingHelper] Failed connecting to service: " + reason);
            mReceiver.setRequestConnectionInfoStatus(false);
            pr.reject(reason);
          }
        });

        Logger.log("[WifiDirectPairingHelper] mConnectionAvailablePromise setting 10000msec timeout");
        // If no group forms within 10000 ms, this disconnects and re-arms the peer search for the
        // same address. onConnectionInfoAvailable clears mHandler when a group forms, which ends
        // the cycle.
        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            Logger.log("[WifiDirectPairingHelper] mConnectionAvailablePromise 10000msec timeout passed, disconnecting...");
            disconnect().onDone(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                Logger.log("[WifiDirectPairingHelper] mConnectionAvailablePromise disconnection finished");
                mReceiver.setTargetPeer(deviceAddress);
                mReceiver.setSearchForTargetPeerStatus(true);
                mReceiver.setRequestPeersStatus(true);
                mReceiver.setRequestConnectionInfoStatus(true);
                // disconnect has unregistered mReceiver, so it must be registered again for the
                // renewed search.
                mContext.registerReceiver(mReceiver, mIntentFilter);
              }
            });
          }
        }, 10000);
      }
    });

    // If discovery is unavailable, nothing starts the peer search, and pr only settles through a
    // stop notification.
    Discovery discovery = (Discovery)ServiceManager.getService("discovery");
    if(discovery != null){
      try{
        JSONArray methods = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("method", "wifidirect");
        methods.put(obj);
        // Asks discovery to make this device discoverable with the single method "wifidirect".
        mDiscoverablePromise = discovery.setDiscoverable(methods);
        //this is the call to the setDiscoverable success callback:
        mDiscoverablePromise.onEvent(new PromiseCallback() {
          @Override public void onTrigger(Object obj) {
            Logger.log("[WifiDirectPairingHelper] setDiscoverable was initiated");
            // Stale connections and groups are cleared before the search starts, so the new
            // connect is not refused by a leftover group.
            cancelPendingConnection().onDone(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                Logger.log("[WifiDirectPairingHelper] cancelPendingConnection was done");
                mReceiver.setTargetPeer(deviceAddress);
                mReceiver.setSearchForTargetPeerStatus(true);
                mReceiver.setRequestPeersStatus(true);
                mReceiver.setRequestConnectionInfoStatus(true);
                mContext.registerReceiver(mReceiver, mIntentFilter);
              }
            });
          }
        });

        mDiscoverablePromise.onFail(new PromiseCallback() {
          @Override public void onTrigger(Object obj) {
            Logger.log("[WifiDirectPairingHelper] Error setting discoverable");
            pr.reject(null);
          }
        });

      } catch(Exception e){
        Logger.log("[WifiDirectPairingHelper] Error setting discoverable: " + e.toString());
        pr.reject(null);
      }
    }

    // A "stop" notification disconnects and then resolves or rejects pr with the outcome of
    // disconnect.
    pr.onNotify(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        JSONObject param = Discovery.currentNotification((JSONObject)obj);
        try{
          if(param.getString("name").equals("stop")){
            Logger.log("[WifiDirectPairingHelper] disconnect notification arrived");

            disconnect().onDone(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                pr.resolve(obj);
              }
            }).onFail(new PromiseCallback() {
              @Override public void onTrigger(Object obj) {
                pr.reject(obj);
              }
            });
          }
        } catch(JSONException e){
          Logger.log("[WifiDirectPairingHelper] Exception (connect on stop notify): " + e.toString());
        }
      }
    });

    return pr;
  }

  /**
   * Unregisters the main receiver and closes any server socket, which makes a blocked accept
   * throw. It then runs the cancel chain; pr is only ever resolved, with null.
   */
  @Override public Promise disconnect() {
    Logger.log("[WifiDirectPairingHelper] Disconnect");
    final Promise pr = new Promise();
    try{
      mContext.unregisterReceiver(mReceiver);
    } catch(Exception e){
      Logger.log("[WifiDirectPairingHelper] disconnect, Error unregistering receiver: " + e.toString());
    }
    closeServerSocket();
    // mConnected, connectedDevices and the disconnection receiver are reset only after the whole
    // cancel chain completes.
    cancelPendingConnection().onDone(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        mConnected = false;
        unregisterDisconnectReceiver();
        synchronized(connectedDevices){
          connectedDevices.clear();
        }
        pr.resolve(null);
      }
    });
    return pr;
  }

  /**
   * Chains three manager steps through promises: cancelConnect, then removeGroup, then
   * deletePersistentGroup for each id. Each step continues on failure as well as success, so pr
   * resolves in every case.
   */
  private Promise cancelPendingConnection() {
    final Promise pr = new Promise();

    final Promise removePromise = new Promise().onDone(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        try{
          // deletePersistentGroup is looked up by reflection because it is not part of the public
          // WifiP2pManager API. If the lookup or an invoke throws, the loop stops and pr is
          // resolved so the chain still finishes.
          Method m = WifiP2pManager.class.getMethod(
                  "deletePersistentGroup",
                  WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class);
          // Covers ids 0 through 31 inclusive, 32 calls in all. Only the callback for id 31
          // resolves pr, whichever way it reports.
          for(int i = 0; i <= 31; i++){
            // finalId == 31 unboxes the Integer, so it is a numeric comparison: for i = 31 it is
            // true, and for 0..30 it is false.
            final Integer finalId = i;
            m.invoke(mManager, mChannel, i, new WifiP2pManager.ActionListener() {
              @Override public void onSuccess() {
                if(finalId == 31){
                  Logger.log("[WifiDirectPairingHelper] Persistent Groups removed successfully");
                  pr.resolve(null);
                }
              }

              @Override public void onFailure(int reason) {
                Logger.log("[WifiDirectPairingHelper] Persistent Group failed to be removed");
                if(finalId == 31)
                  pr.resolve(null);
              }
            });
          }
        } catch(Exception e){
          Logger.log("[WifiDirectPairingHelper] Exception: " + e.toString());
          pr.resolve(null);
        }
      }
    });

    // Declared before cancelConnect is called so that its callbacks have a promise to resolve.
    final Promise cancelPromise = new Promise().onDone(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        Logger.log("[WifiDirectPairingHelper] cancelPendingConnection, calling removeGroup");
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
          @Override public void onSuccess() {
            Logger.log("[WifiDirectPairingHelper] cancelPendingConnection, P2P Group removed successfully");
            removePromise.resolve(null);
          }

          @Override public void onFailure(int reason) {
            Logger.log("[WifiDirectPairingHelper] cancelPendingConnection, P2P Group failed to be removed");
            removePromise.resolve(null);
          }
        });
      }
    });

    // Both outcomes resolve cancelPromise, because a failed cancel, for example with nothing
    // pending, must not stop the group removal.
    mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        Logger.log("[WifiDirectPairingHelper] Pairing canceled successfully");
        cancelPromise.resolve(null);
      }

      @Override public void onFailure(int reason) {
        Logger.log("[WifiDirectPairingHelper] Pairing cancel failed");
        cancelPromise.resolve(null);
      }
    });
    return pr;
  }

  /**
   * Acts only when info is non-null and reports a formed group. Otherwise it logs and returns.
   */
  @Override public void onConnectionInfoAvailable(WifiP2pInfo info) {
    Logger.log("[WifiDirectPairingHelper] Pairing info available");

    Thread t = new Thread(new Runnable() {
      @Override public void run() {
      }
    });
    t.start();

    if(info != null && info.groupFormed){
      Logger.log("[WifiDirectPairingHelper] Group formed");

      // Cancels the pending 10-second retry from connect now that a group exists.
      mHandler.removeCallbacksAndMessages(null);
      try{
        mReceiver.setRequestConnectionInfoStatus(false);
        mReceiver.setRequestPeersStatus(false);
        mContext.unregisterReceiver(mReceiver);
      } catch(Exception e){
        Logger.log("[WifiDirectPairingHelper] Error unregistering receiver: " + e.toString());
      }

      Discovery discovery = (Discovery)ServiceManager.getService("discovery");
      // mDiscoverablePromise is set only by connect, so this stop notification reaches discovery
      // only on a device that called connect.
      if(discovery != null && mDiscoverablePromise != null){
        try{
          Logger.log("[WifiDirectPairingHelper] Discoverable Promise exists - stop notify fired");
          JSONObject notifyParams = new JSONObject();
          notifyParams.put("name", "stop");
          mDiscoverablePromise.notify(notifyParams);
        } catch(Exception e){
          Logger.log("[WifiDirectPairingHelper] Error setting undiscoverable: " + e.toString());
        }
      }

      mTargetAddress = info.groupOwnerAddress.getHostAddress().replaceFirst("/", "");
      // The group owner opens the server socket and reports on the connect-side promise, while the
      // other peer runs the client and reports on the listen-side promise.
      if(info.isGroupOwner){
        Logger.log("[WifiDirectPairingHelper] This is the target device");
        handleConnectedTarget();
        listenForDisconnection(true);
      }
      else{
        Logger.log("[WifiDirectPairingHelper] Source device connect event");
        handleConnectedSource();
        listenForDisconnection(false);
      }
    } else
      Logger.log("[WifiDirectPairingHelper] Group not formed");
  }

  /**
   * Resets mConnected and, on a new thread, accepts one client on port 9999 and reads a single
   * object. Success records the peer and emits "connected" on mConnectionConnectPromise.
   */
  private Promise handleConnectedTarget() {
    Logger.log("[WifiDirectPairingHelper] start");
    final Promise pr = new Promise();

    mConnected = false;
    Thread t = new Thread(new Runnable() {
      @Override public void run() {
        Socket client = null;
        ServerSocket serverSocket = null;
        InputStream is = null;
        ObjectInputStream ois = null;
        try{
          Logger.log("[WifiDirectPairingHelper] handleConnectedTarget - creating server sockets");
          // Port 9999 must match the port handleConnectedSource dials.
          serverSocket = new ServerSocket(9999);
          // Shared so that disconnect or the disconnect receiver can close it from another thread.
          mServerSocket = serverSocket;
          serverSocket.setReuseAddress(true);
          // Blocks until the client dials in, or throws once closeServerSocket closes the socket,
          // which leads to the catch and a rejection.
          client = serverSocket.accept();

          is = client.getInputStream();
          // Rejects every class and proxy descriptor. A String is written as a plain string record
          // that never goes through resolveClass, so the token still reads, but any serialized
          // object fails with InvalidClassException.
          ois = new ObjectInputStream(is) {
            @Override protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              throw new InvalidClassException(desc.getName(), "Unexpected class in pairing handshake");
            }

            @Override protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
              throw new InvalidClassException("Unexpected proxy class in pairing handshake");
            }
          };
          Object clientSrc = ois.readObject();
          // Only a String equal to "BROFIST" is accepted. Anything else rejects pr, and a null
          // read throws on getClass and is rejected in the catch.
          if(!(clientSrc.getClass().equals(String.class)) || !((String)clientSrc).equals("BROFIST")){
            Logger.log("[WifiDirectPairingHelper] handleConnectedTarget no address received");
            pr.reject(null);
            return;
          }
          Logger.log("[WifiDirectPairingHelper] got client ip Address: " + client.getInetAddress());

          synchronized(connectedDevices){
            // InetAddress.toString() gives "/ip" when no host name is attached. The leading slash
            // is stripped before the address is stored.
            connectedDevices.add(client.getInetAddress().toString().replaceFirst("/", ""));
          }
          // Each resource is closed and its variable set to null, so the finally block does not
          // close it a second time.
          client.close();
          client = null;
          serverSocket.close();
          serverSocket = null;
          is.close();
          is = null;
          serverSocket = null;
          ois.close();
          ois = null;
          // Set only after the token check and cleanup succeed. This is what enables the "data"
          // part of getStatus.
          mConnected = true;
          JSONObject connectedEvent = new JSONObject();
          try{
            connectedEvent.put("name", "connected");
          } catch(JSONException e){
            Logger.log("[WifiDirectPairingHelper] Error building connected event json: " + e.toString());
          }

          mConnectionConnectPromise.event(connectedEvent);
          pr.resolve(null);
        } catch(Exception e){
          Logger.log("[WifiDirectPairingHelper] handleConnectedTarget socket openning error: " + e);
          pr.reject(null);
        } finally{
          if(client != null){
            try{
              client.close();
            } catch(Exception e){
              Logger.log("[WifiDirectPairingHelper] failed to close client : " + e);
            }
          }
          if(serverSocket != null){
            try{
              serverSocket.close();
            } catch(Exception e){
              Logger.log("[WifiDirectPairingHelper] failed to close serverSocket : " + e);
            }

          }
          if(is != null){
            try{
              is.close();
            } catch(Exception e){
              Logger.log("[WifiDirectPairingHelper] failed to close inputStream : " + e);
            }
          }

          if(ois != null){
            try{
              ois.close();
            } catch(Exception e){
              Logger.log("[WifiDirectPairingHelper] failed to close objectInputStream : " + e);
            }
          }
        }

      }
    });

    t.start();

    return pr;
  }

  /**
   * isTarget selects the promise for the "disconnected" event: the group owner uses
   * mConnectionConnectPromise and the client uses mConnectionListenPromise.
   */
  private void listenForDisconnection(final boolean isTarget) {
    unregisterDisconnectReceiver();
    mDisconnectReciver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Each connection-changed broadcast carries the current NetworkInfo under
        // EXTRA_NETWORK_INFO.
        NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        // Every not-connected broadcast closes the server socket, but the event fires only while
        // mConnected is true, so a disconnect is reported at most once per connection.
        if(!info.isConnected()){
          closeServerSocket();
          JSONObject disconnectedEvent = new JSONObject();
          try{
            if(mConnected){
              mConnected = false;
              disconnectedEvent.put("name", "disconnected");
              Logger.log("[WiFIDirectPairingHelper] event fired: " + disconnectedEvent);
              if(!isTarget)
                mConnectionListenPromise.event(disconnectedEvent);
              else
                mConnectionConnectPromise.event(disconnectedEvent);

              // The receiver unregisters itself after reporting, so a later connection needs a
              // fresh call to this method.
              mContext.unregisterReceiver(mDisconnectReciver);
              mDisconnectReciver = null;
            }
          } catch(JSONException e){
            Logger.log("[WiFiDirectPairingHelper] listenForDisconnection - Exception: " + e.toString());
          }

        }
      }
    };

    IntentFilter in = new IntentFilter();
    in.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    // Registered separately from mReceiver, which onConnectionInfoAvailable has just unregistered,
    // so disconnects are still observed.
    mContext.registerReceiver(mDisconnectReciver, in);
  }

  /**
   * Can be called repeatedly: the field is nulled after the first call, and failures to unregister
   * are only logged.
   */
  private void unregisterDisconnectReceiver() {
    if(mDisconnectReciver != null){
      try{
        mContext.unregisterReceiver(mDisconnectReciver);
      } catch(Exception e){
        Logger.log("[WifiDirectPairingHelper] Error unregistering disconnect receiver: " + e.toString());
      }
      mDisconnectReciver = null;
    }
  }

  /**
   * Reads and clears the field before closing, so a second call finds null and does nothing.
   */
  private void closeServerSocket() {
    ServerSocket s = mServerSocket;
    mServerSocket = null;
    if(s != null){
      try{
        s.close();
      } catch(IOException e){
        Logger.log("[WifiDirectPairingHelper] failed to close serverSocket : " + e);
      }
    }
  }

  /**
   * Each attempt runs on a new thread. A failed attempt closes its socket and fires tryConnection
   * again, so attempts repeat until one succeeds or closing a socket throws.
   */
  private Promise handleConnectedSource() {
    Logger.log("[handleConnectedSource] start");
    mConnected = false;

    Promise pr = new Promise();
    final Promise tryConnection = new Promise();
    final Runnable socketConnection = new Runnable() {
      @Override public void run() {
        Socket client = null;
        try{
          Logger.log("[handleConnectedSource] - creating client sockets");
          client = new Socket();
          client.setReuseAddress(true);
          // Waits up to 10000 ms for the group owner's server socket. A refused connection fails
          // at once and is retried immediately.
          client.connect((new InetSocketAddress(mTargetAddress, 9999)), 10000);
          OutputStream os = client.getOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(os);
          // The token is written as a String, the one kind of value the owner's restricted stream
          // accepts.
          oos.writeObject(new String("BROFIST"));
          oos.close();
          os.close();
          client.close();

          mConnected = true;
          JSONObject connectedEvent = new JSONObject();
          try{
            connectedEvent.put("name", "connected");
          } catch(JSONException e){
            Logger.log("[WifiDirectPairingHelper] Error building connected event json: " + e.toString());
          }

          // This is the only place the client side emits "connected", and it does so only after
          // the token has been sent.
          mConnectionListenPromise.event(connectedEvent);
        } catch(Exception e){
          Logger.log("[WifiDirectPairingHelper] handleConnectedSource socket openning error: " + e.toString());
          try{
            client.close();
            tryConnection.event(null); //retry connection
          } catch(Exception e2){
            Logger.log("[WifiDirectPairingHelper] error cleaning socket: " + e2.toString());
          }
        }
      }
    };

    // The callback is registered before the first tryConnection.event call below, and every retry
    // goes through it.
    tryConnection.onEvent(new PromiseCallback() {
      @Override public void onTrigger(Object obj) {
        Thread t = new Thread(socketConnection);
        t.start();
      }
    });

    //place holder event to start connection attempt
    tryConnection.event(null);

    return pr;
  }

  @Override public Promise getStatus() {
    Promise pr = new Promise();
    JSONObject retObj = new JSONObject();
    JSONObject data = new JSONObject();
    JSONArray connectedDevicesArray = new JSONArray();
    // The list is copied under its lock so the handshake thread cannot change it during the copy.
    synchronized(connectedDevices){
      for(String connectedDeviceAddress : connectedDevices){
        connectedDevicesArray.put(connectedDeviceAddress);
      }
    }
    try{
      // With org.json, putting a null value removes the key, so "ip" is left out while
      // mTargetAddress is null.
      data.put("ip", mTargetAddress);
      data.put("connectedDevices", connectedDevicesArray);
      retObj.put("name", getHelperName());
      retObj.put("connected", mConnected);
      if(mConnected)
        retObj.put("data", data);
    } catch(JSONException e){
      Logger.log("[WifiDirectPairingHelper] getStatus JSON parse error" + e.toString());
    }
    pr.resolve(retObj);
    return pr;
  }

  @Override public String getHelperName() {
    return helperName;
  }

}
