/*
 * Wi-Fi Direct discovery method that advertises this device as a DNS-SD service and, on request,
 * collects the matching services of nearby peers. setDiscoverable, discover and refreshDiscovery
 * all start startAndRegisterServiceDiscovery, a callback chain (clear local services, add local
 * service, optionally set DNS-SD listeners, remove and re-add the service request, discover peers,
 * discover services) that reschedules itself every 30 seconds on the main-looper handler.
 * Peer-list broadcasts and TXT records both feed handleDiscoveredDevice, which keeps
 * mAvailableServices limited to current peers and emits the list when it changes.
 * setUndiscoverable cancels handler work, unregisters the receiver, then runs undiscoverService
 * followed by startUnregistration. mManager and mChannel must be set by
 * internalDiscoveryMethodInitialize before any other call uses them.
 */
package com.dortatix.framework.services.discovery.discoverymethods.wifidirect;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.discovery.DiscoveryMethod;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifidirect extends DiscoveryMethod{
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private WifiDirectBroadcastReceiverLite mReceiver;

    /**
     * One filter object for the whole instance; discover adds the three P2P actions to it before
     * registering the receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter();
    /**
     * Device address to the service JSON last emitted for that peer. handleDiscoveredDevice
     * compares each rebuilt map with this one to decide whether to emit.
     */
    private final HashMap<String, JSONObject> mAvailableServices = new HashMap<>();
    /**
     * Instance name and registration type of the service this device advertises in
     * startAndRegisterServiceDiscovery.
     */
    private static final String SERVICE_INSTANCE = "_mceDiscoveryService";
    private static final String SERVICE_REG_TYPE = "_presence._tcp";
    /**
     * Replaced by the list delivered from the broadcast receiver; handleDiscoveredDevice keeps
     * services only for devices in this list.
     */
    private List<WifiP2pDevice> mAvailablePeers = new ArrayList<>();

    /**
     * Built anew in each discovery round just before addLocalService; startUnregistration removes
     * it and skips removal while it is still null.
     */
    private WifiP2pServiceInfo mServiceInfo = null;
    /**
     * TXT record published with the local service: "deviceDetails" is filled once at
     * initialization and "serviceInformation" is rewritten before every addLocalService.
     */
    private Map<String, String> mRecord = new HashMap<>();
    /**
     * setDiscoverable and discover always create a fresh request, refreshDiscovery only when none
     * exists; undiscoverService rejects while it is null.
     */
    private WifiP2pServiceRequest mServiceRequest = null;
    /**
     * Runs the discoverable timeout, the 30-second rescans, the BUSY retries and the stop
     * fallback. removeCallbacksAndMessages(null) in setUndiscoverable and refreshDiscovery cancels
     * all pending work at once, the timeout included.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true when addLocalService succeeds, in both the advertise and the discover paths; set
     * false only after a teardown reaches startUnregistration.
     */
    private boolean mDiscoverable = false;
    /**
     * True while a teardown is running, so a second setUndiscoverable call returns at once instead
     * of starting another teardown.
     */
    private boolean mSettingUndiscoverable = false;
    /**
     * Replaced by each discover call and handed to the singleton receiver, which emits peer lists
     * on it.
     */
    private Promise peerListChangePromise = null;


    /**
     * 1000 * 30 = 30,000 ms between discovery rounds, also used as the delay before a BUSY retry.
     */
    private static final int DISCOVER_SERVICES_RESCAN_INTERNAL = 1000 * 30;
    private Runnable mStartAndRegisterDelay = null;

    /**
     * Called initially when the object is created
     */
    @Override
    protected void internalDiscoveryMethodInitialize() {
        // getSystemService returns null when the device has no Wi-Fi P2P service; mChannel then
        // stays null and isAvailable reports false.
        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);

        if (mManager != null) {
            // The channel is bound to the main looper, so WifiP2pManager listener callbacks for it
            // run on the main thread, the same thread as mHandler.
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), null);
            try {
                // mDeviceDetails comes from the base class; its string form goes into the TXT
                // record under "deviceDetails".
                mDeviceDetails.put("make", Build.MANUFACTURER);
                mDeviceDetails.put("model", Build.MODEL);
            } catch (JSONException e) {
                Logger.log("[Wifidirect] Error adding device details");
            }
            mRecord.put("deviceDetails", mDeviceDetails.toString());
        }
        else
        {
            Logger.log("[Wifidirect] WiFiDirect not available");
        }
    }

    @Override
    protected void setDiscoveryMethodName() {
        // Used as "discoveryMethod" in both isAvailable and the first-round success result.
        mDiscoveryMethodName = "wifidirect";
    }

    /**
     *
     * @param options Contains the TimeOut parameter for the call
     *
     * @return Promise object
     */
    @Override
    public Promise setDiscoverable(JSONObject options) {

        // Resolved never; it only relays events from the discovery chain and is rejected on
        // failure.
        final Promise promise = new Promise();

        // setup timeout timer
        if(options != null)
        {
            try {
                // getInt throws when "timeout" is missing or not a number, so such options just
                // log and run without a timer.
                int timeout = options.getInt("timeout");
                // The value is milliseconds for postDelayed, e.g. 60000 makes the device
                // undiscoverable after one minute; zero or negative means no timer.
                if (timeout > 0)
                {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("[WifiDirect] Timeout hit - stetting unDiscoverable");
                            setUndiscoverable();
                        }
                    }, timeout);
                }
            }
            catch (JSONException e)
            {
                Logger.log("[WifiDirect] Error parsing timeout");
            }
        }

        // take care of the setDiscoverable here
        mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        // findOtherServices is false, so no DNS-SD listeners are set and the first round emits one
        // success result before the periodic rescans start.
        startAndRegisterServiceDiscovery(false).onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                promise.event(value);
            }
        }).onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                Logger.log("[WifiDirect] setDiscoverable failed");
                // Teardown runs before the reject; it does nothing if the failure came before
                // addLocalService succeeded, because mDiscoverable is still false then.
                setUndiscoverable();
                promise.reject(value);
            }
        });

        return promise;
    }

    /**
     * Initiates "set undiscoverable" procedure
     *
     * @return Promise object
     */
    @Override
    public Promise setUndiscoverable() {

            final Promise promise = new Promise();
            Logger.log("[WifiDirect] setUndiscoverable started");

            // Returns an already resolved promise when the device was never made discoverable or a
            // teardown is in progress.
            if(!mDiscoverable || mSettingUndiscoverable) {
                Logger.log("[Wifidirect] already non discoverable setUndiscoverable return immediately");
                promise.resolve(null);
                return promise;
            }
            else
            {
                mSettingUndiscoverable = true;
            }

            // stop interval timer
            mHandler.removeCallbacksAndMessages(null);

            // unregister receiver
            if (mReceiver != null)
            {
                // mReceiver keeps its reference after unregistering, and setDiscoverable never
                // registers it, so this call can throw IllegalArgumentException for a receiver
                // that is not registered; the catch only logs it.
                try{
                    mContext.unregisterReceiver(mReceiver);
                }
                catch (Exception e)
                {
                    Logger.log("[WifiDirect] unregisterReceiver failed, " + e.toString());
                }
            }

            // Discovery is stopped before the local service is removed; startUnregistration runs
            // only if undiscoverService succeeds, otherwise the failure branch below runs.
            undiscoverService().onDone(new Promise.PromiseCallback() {
                @Override
                public void onTrigger(Object o) {
                    Logger.log("[WifiDirect] undiscoverService done");
                    // Both outcomes of startUnregistration clear the flags, so the device counts
                    // as undiscoverable even when removing the local service failed.
                    startUnregistration().onDone(new Promise.PromiseCallback() {
                        @Override
                        public void onTrigger(Object o) {
                            Logger.log("[WifiDirect] setUndiscoverable finished successfully");
                            mDiscoverable = false;
                            mSettingUndiscoverable = false;
                            promise.resolve(o);
                        }
                    }).onFail(new Promise.PromiseCallback() {
                        @Override
                        public void onTrigger(Object o) {
                            Logger.log("[WifiDirect] startUnregistration finished with with error");
                            mDiscoverable = false;
                            mSettingUndiscoverable = false;
                            promise.reject(null);
                        }
                    });
                }
            }).onFail(new Promise.PromiseCallback() {
                @Override
                public void onTrigger(Object o) {
                    // On this path mDiscoverable keeps its value, so a later setUndiscoverable
                    // call can run the teardown again.
                    Logger.log("[WifiDirect] setUndiscoverable failed");
                    mSettingUndiscoverable = false;
                    promise.reject(o);
                }
            });
        return promise;
    }

    /**
     * Initiates "discover" procedure
     *
     * @return Promise object
     */
    @Override
    public Promise discover() {
        final Promise promise = new Promise();
        // Emptied so the first peer list or TXT record after this call differs from the stored map
        // and is emitted.
        mAvailableServices.clear();

        mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        // findOtherServices is true: TXT records found by the chain go to handleDiscoveredDevice
        // on this promise, and no success result is emitted, so the caller's events are all device
        // arrays.
        final Promise startAndRegisterServiceDiscoveryPromise =
                startAndRegisterServiceDiscovery(true);

        startAndRegisterServiceDiscoveryPromise.onEvent(new Promise.PromiseCallback() {
                    @Override
                    public void onTrigger(Object value) {
                        promise.event(value);
                    }
                })
                .onFail(new Promise.PromiseCallback() {
                    @Override
                    public void onTrigger(Object value) {
                        Logger.log("[Wifidirect] discover failed");
                        promise.reject(value);
                        // The caller is rejected first, then teardown runs; it only acts if
                        // addLocalService had already succeeded.
                        setUndiscoverable();
                    }
                });

        // A new promise per discover call; getInstance installs it in the singleton receiver, so
        // earlier discover calls stop getting peer lists.
        peerListChangePromise = new Promise();
        peerListChangePromise.onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                Logger.log("[Wifidirect] received peerList");
                // The value is the receiver's peer list as passed to event.
                mAvailablePeers = (List<WifiP2pDevice>) value;
                // A null service means the map is rebuilt from the new peers only: services of
                // peers that left are dropped, and the change is emitted on the chain's promise,
                // which relays to the caller.
                handleDiscoveredDevice(null, startAndRegisterServiceDiscoveryPromise);
            }
        });

        // The receiver acts only on the peers-changed action; the other two are delivered to it
        // and ignored.
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Only the first call ever stores manager and channel; later calls just swap the promise.
        mReceiver = WifiDirectBroadcastReceiverLite.getInstance(
                mManager, mChannel, peerListChangePromise);
        // Registered again on every discover call; setUndiscoverable is the only place that
        // unregisters it.
        mContext.registerReceiver(mReceiver, mIntentFilter);
        return promise;
    }

    /**
     * Initiates "undiscover" procedure
     *
     * @return Promise object
     */
    @Override
    public Promise undiscover() {
        // Same teardown as setUndiscoverable, so it also stops advertising the local service.
        return setUndiscoverable();
    }

    /**
     * Returns whether the discovery method is discoverable.
     *
     * @return Promise object
     */
    @Override
    public Promise getDiscoveryStatus() {

        // Resolved immediately with the current flag, which is also true during discover once its
        // local service was added.
        final Promise promise = new Promise();
        final JSONObject responseObj = new JSONObject();
        try{
            responseObj.put("discoverable", mDiscoverable);
        } catch (JSONException e) {
            // do nothing
        }
        promise.resolve(responseObj);

        return promise;
    }

    /**
     * Returns whether or not the discovery method is available on host device
     *
     * @return JSONObject which specifies if host device is available for this discovery method
     */
    @Override
    protected JSONObject isAvailable() {

        JSONObject json   = new JSONObject();
        boolean isAvailable = false;
        // Both are set only when initialization found the P2P service.
        if(mManager != null && mChannel !=null) {
            isAvailable = true;
        }
        // params and errors are always empty here.
        JSONObject params = new JSONObject();
        JSONArray errors  = new JSONArray();

        try {
            json.put("discoveryMethod",mDiscoveryMethodName);
            json.put("params", params);
            json.put("available", isAvailable);
            json.put("errors", errors);
        } catch (JSONException e) {
            Logger.log("[Wifidirect] Exception: " + e.getClass().getSimpleName());
        }
        Logger.log("[Wifidirect] is available? " + json.toString());
        return json;
    }

    /**
     * This method forces re-discovery, so any peer that is present will be re-discovered.
     *
     * @return Promise object
     */
    @Override
    public Promise refreshDiscovery()
    {
        final Promise promise = new Promise();
        // Clears every pending rescan, BUSY retry and discoverable timeout before a new chain
        // starts, so only the new chain's rounds remain.
        mHandler.removeCallbacksAndMessages(null);
        // Keeping the existing request lets the chain's removeServiceRequest remove the one added
        // by the earlier chain.
        if (mServiceRequest == null) {
            mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        }

        // findOtherServices is false and this is not a recursive call, so one success result is
        // emitted; DNS-SD listeners set by an earlier discover stay on the channel and keep
        // reporting into that earlier chain's promise.
        startAndRegisterServiceDiscovery(false).onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
              promise.event(value);
            }
        }).onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                Logger.log("[Wifidirect] setDiscoverable failed");
                promise.reject(value);
                setUndiscoverable();
            }
        });

        return promise;
    }

    /**
     * Rebuilds the discovered devices from the current peers, keeping known services and
     * adding the new one. Emits the list on the promise when it changed.
     *
     * @param   jsonService a json object of a new discovered device, or null
     * @param   promise     promise that receives the updated list
     */
    private synchronized void handleDiscoveredDevice(JSONObject jsonService, Promise promise)
    {
        // Synchronized so rebuilds from peer lists and TXT records never interleave. Example:
        // peers A and B, stored {A: x}, new service y for B gives {A: x, B: y}, which differs in
        // size, so [x, y] is emitted. A later peer list with only A gives {A: x} and [x] is
        // emitted.
        HashMap<String, JSONObject> newDiscoveredDevices = new HashMap<>();
        // A service whose device is not in the current peer list is dropped until that device
        // appears as a peer.
        for(WifiP2pDevice peer : mAvailablePeers)
        {
            String address = peer.deviceAddress;
            if(mAvailableServices.containsKey(address))
            {
                newDiscoveredDevices.put(address, mAvailableServices.get(address));
            }
            try {
                // get throws when the object has no "deviceAddress"; the catch skips only that
                // comparison.
                if(jsonService != null && address.equals((String) jsonService.get("deviceAddress")))
                {
                    newDiscoveredDevices.put(address, jsonService);
                }
            } catch (JSONException e)
            {
                // Do nothing
            }
        }
        // Emitting only on change keeps repeated identical TXT records and peer lists from
        // producing duplicate events; if every peer left, an empty array is emitted.
        if(!isEqualMaps(newDiscoveredDevices, mAvailableServices))
        {
            // Values come in HashMap order, so the array order is not stable between emissions.
            promise.event(new JSONArray(Arrays.asList(newDiscoveredDevices.values().toArray())));
            mAvailableServices.clear();
            mAvailableServices.putAll(newDiscoveredDevices);
        }
    }

    /**
     * Entry point for the first round; only it can emit the success result.
     */
    private Promise startAndRegisterServiceDiscovery(boolean findOtherServices)
    {
        return startAndRegisterServiceDiscovery(findOtherServices, false);
    }

    /**
     * Runs one discovery round by chaining four promises that resolve in the reverse order of
     * their declaration. Callbacks are attached first and the chain is started by
     * clearLocalServices at the end, so no result can arrive before a handler exists.
     */
    private Promise startAndRegisterServiceDiscovery(
            final boolean findOtherServices, final boolean isRecursiveCall)
    {
        // Long-lived event stream: it gets the success result, device arrays and everything
        // relayed from later rounds; any failing step rejects it.
        final Promise pr = new Promise();
        Logger.log("[Wifidirect] startAndRegisterServiceDiscovery called");
        // Define all requests that we are going to perform
        final Promise addLocalServicePromise = new Promise();
        final Promise clearLocalServicesPromise = new Promise();
        final Promise handleFindOtherDevices = new Promise();
        final Promise handleDiscovery = new Promise();

        // Removes the request before adding it again, so each round adds the same request once
        // more without a duplicate.
        handleDiscovery.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object o) {
                mManager.removeServiceRequest(mChannel,
                        mServiceRequest,
                        new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                // call to add service request
                                mManager.addServiceRequest(mChannel,
                                        mServiceRequest,
                                        new WifiP2pManager.ActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                // Peers found by this scan reach the broadcast
                                                // receiver as peers-changed broadcasts, which feed
                                                // handleDiscoveredDevice.
                                                mManager.discoverPeers(mChannel,
                                                        new WifiP2pManager.ActionListener() {
                                                            @Override
                                                            public void onSuccess() {
                                                                //  call to discover services
                                                                mManager.discoverServices(
                                                                        mChannel, new WifiP2pManager.ActionListener() {
                                                                            @Override
                                                                            public void onSuccess() {
                                                                                // repeat after a timeout
                                                                                mStartAndRegisterDelay = new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if(isRecursiveCall) {
                                                                                            Logger.log("[Wifidirect] Delayed post run");
                                                                                        }
                                                                                        else {
                                                                                            Logger.log("[Wifidirect] Post run");
                                                                                        }
                                                                                        // true marks later rounds so they never emit the
                                                                                        // success result again.
                                                                                        startAndRegisterServiceDiscovery(
                                                                                                findOtherServices, true)
                                                                                                .onEvent(new Promise.PromiseCallback() {
                                                                                                    @Override
                                                                                                    public void onTrigger(Object value) {
                                                                                                        pr.event(value);
                                                                                                    }
                                                                                                })
                                                                                                .onFail(new Promise.PromiseCallback() {
                                                                                                    @Override
                                                                                                    public void onTrigger(Object value) {
                                                                                                        pr.reject(value);
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                };

                                                                                mHandler.postDelayed(
                                                                                        mStartAndRegisterDelay, DISCOVER_SERVICES_RESCAN_INTERNAL);
                                                                                // The success result goes out only for the first
                                                                                // round of an advertise-only call, i.e.
                                                                                // setDiscoverable or refreshDiscovery; discover
                                                                                // never receives it.
                                                                                if(!findOtherServices && !isRecursiveCall) {
                                                                                    // notify success and end if not adding service
                                                                                    JSONObject result = new JSONObject();
                                                                                    try {
                                                                                        result.put("discoveryMethod", mDiscoveryMethodName);
                                                                                        result.put("errorCode", "success");
                                                                                        result.put("data", new JSONObject());
                                                                                    } catch (JSONException e) {
                                                                                        Logger.log("[Wifidirect] Exception: " + e.getClass().getSimpleName());
                                                                                    }
                                                                                    pr.event(result);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int error) {
                                                                                // The branches only choose the log text; pr is
                                                                                // rejected with the raw error code in every case.
                                                                                if (error == WifiP2pManager.P2P_UNSUPPORTED) {
                                                                                    Logger.log("[Wifidirect] P2P isn't supported on this device.");
                                                                                } else if (error == WifiP2pManager.BUSY) {
                                                                                    Logger.log("[Wifidirect] P2P busy");
                                                                                } else if (error == WifiP2pManager.NO_SERVICE_REQUESTS) {
                                                                                    Logger.log("[Wifidirect] No service requests");
                                                                                } else {
                                                                                    Logger.log("[Wifidirect] internal error");
                                                                                }
                                                                                Logger.log("[Wifidirect] discoverServices failed");
                                                                                pr.reject(error);
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onFailure(int code) {
                                                                Logger.log("[Wifidirect] discoverPeers failed: " + code);
                                                                // BUSY does not reject pr; the round is retried
                                                                // after the rescan interval instead.
                                                                if(code != WifiP2pManager.BUSY) {
                                                                    // Any code other than BUSY rejects the caller with
                                                                    // that code.
                                                                    pr.reject(code);
                                                                } else {
                                                                    // The retry keeps the same isRecursiveCall, so a
                                                                    // first round retried after BUSY can still emit the
                                                                    // success result.
                                                                    mHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            startAndRegisterServiceDiscovery(
                                                                                    findOtherServices, isRecursiveCall)
                                                                                    .onEvent(new Promise.PromiseCallback() {
                                                                                        @Override
                                                                                        public void onTrigger(Object value) {
                                                                                            pr.event(value);
                                                                                        }
                                                                                    })
                                                                                    .onFail(new Promise.PromiseCallback() {
                                                                                        @Override
                                                                                        public void onTrigger(Object value) {
                                                                                            pr.reject(value);
                                                                                        }
                                                                                    });
                                                                        }
                                                                    }, DISCOVER_SERVICES_RESCAN_INTERNAL);
                                                                }
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onFailure(int code) {
                                                // Rejects with the framework error code and ends
                                                // this round; no rescan is scheduled.
                                                Logger.log("[Wifidirect] addServiceRequest failed: " + code);
                                                pr.reject(code);
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(int code) {
                                // Rejects with the framework error code; the request is not added
                                // and no peer discovery starts.
                                Logger.log("[Wifidirect] removeServiceRequest failed: " + code);
                                pr.reject(code);
                            }
                        });
            }
        });

        // add listeners to look for all devices nearby
        handleFindOtherDevices.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {

                // Builds {deviceName, deviceAddress, serviceInformation} from each TXT record and
                // passes it to handleDiscoveredDevice with this chain's promise.
                final WifiP2pManager.DnsSdTxtRecordListener txtListener
                        = new WifiP2pManager.DnsSdTxtRecordListener() {
                    @Override
                    public void onDnsSdTxtRecordAvailable(String fullDomainName, Map recordMap, WifiP2pDevice device) {
                        JSONObject serviceObj = new JSONObject();
                        try {
                            serviceObj.put("deviceName", device.deviceName);
                            serviceObj.put("deviceAddress", device.deviceAddress);
                            // A missing or non-JSON "serviceInformation" entry throws here; the
                            // catch logs it and the object is still passed on without that key.
                            JSONObject additionalServiceInformationJson = new JSONObject((String)recordMap.get("serviceInformation"));
                            serviceObj.put("serviceInformation", additionalServiceInformationJson);
                        } catch (Exception e) {
                            Logger.log("[Wifidirect] Exception: " + e.getClass().getSimpleName());
                        }

                        Logger.log("[Wifidirect] Found service: " + serviceObj.toString());

                        // save update information about discovered devices
                        handleDiscoveredDevice(serviceObj, pr);
                    }
                };

                // Only logs; discovered services enter the list through the TXT listener above.
                final WifiP2pManager.DnsSdServiceResponseListener servListener
                        = new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(
                            String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                        // Only logged; discovered services are handled by the TXT record listener
                        Logger.log("[Wifidirect] Service Available " + instanceName + " "
                                + registrationType + " "
                                + srcDevice.deviceName + " "
                                + srcDevice.deviceAddress);
                    }
                };

                // set listeners to catch sent services
                mManager.setDnsSdResponseListeners(mChannel, servListener, txtListener);
                // Listeners must be in place before the request is added and services are
                // discovered, so records arriving in this round are not missed.
                handleDiscovery.resolve(null);
            }
        });

        addLocalServicePromise.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {

                // Marks the device discoverable as soon as its local service is registered, before
                // any peer or service discovery runs.
                mDiscoverable = true;
                // Listener setup is needed only when looking for other devices; otherwise the
                // chain goes straight to the service request step.
                if (findOtherServices) {
                    handleFindOtherDevices.resolve(null);
                } else {
                    handleDiscovery.resolve(null);
                }
            }
        })
        .onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                Logger.log("[Wifidirect] Failed to add a service: " + value);
                // The framework error code is dropped; the caller is rejected with null.
                pr.reject(null);
            }
        });

        clearLocalServicesPromise.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                // mAdditionalServiceInformation comes from the base class; reading it each round
                // means changes appear in the next 30-second round's record.
                mRecord.put("serviceInformation", mAdditionalServiceInformation.toString());
                // Add service info manually. Service information is stored in mServiceInfo
                try {
                    // An IllegalArgumentException from building the service info is caught below
                    // and rejects pr with null.
                    mServiceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                            SERVICE_INSTANCE, SERVICE_REG_TYPE, mRecord);

                    mManager.addLocalService(mChannel, mServiceInfo, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            addLocalServicePromise.resolve(null);
                        }

                        @Override
                        public void onFailure(int error) {
                            addLocalServicePromise.reject(error);
                        }
                    });
                } catch(IllegalArgumentException e) {
                    Logger.log("[Wifidirect] Error instantiating service Info: " + e.toString());
                    pr.reject(null);
                }
            }
        })
        .onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object value) {
                // value is the error code passed by clearLocalServices' onFailure.
                Logger.log("[Wifidirect] Clear all services failed: " + value.toString());
                pr.reject(null);
            }
        });

        // call to clearLocalServices
        mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
            // First step of the chain; everything above runs from its outcome.
            @Override
            public void onSuccess() {
                clearLocalServicesPromise.resolve(null);
            }

            @Override
            public void onFailure(int error) {
                clearLocalServicesPromise.reject(error);
            }
        });
        // Returned before any framework callback runs; results arrive later on the main thread.
        return pr;
    }

    /**
     * Removes all locally registered service from the WiFi Direct framework
     *
     * @return Promise containing result
     */
    private Promise startUnregistration()
    {
        final Promise pr = new Promise();
        Logger.log("[Wifidirect] unregistering");

        // With no service info ever built, there is nothing to remove and the teardown still
        // counts as finished.
        if (mManager != null && mServiceInfo != null) {
            mManager.removeLocalService(mChannel, mServiceInfo, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Logger.log("[Wifidirect] startUnregistration, Removed Local Service");
                    pr.resolve(null);
                }

                @Override
                public void onFailure(int error) {
                    Logger.log("[Wifidirect] startUnregistration, Failed to remove a service: " + error);
                    pr.reject(null);
                }
            });
        }
        else
        { // Housekeeping, make sure we are unregistered
            // The log reads as a failure, yet the promise resolves, so setUndiscoverable reports
            // success.
            Logger.log("[Wifidirect] startUnregistration, Failed to unregister");
            pr.resolve(null);
        }

        return pr;
    }

    /**
     * Clears the service request from the WIFI direct framework and stops the service discovery
     *
     * @return Promise containing result
     */
    private Promise undiscoverService()
    {
        Logger.log("[Wifidirect] undiscoverService");
        // Resolved or rejected from framework callbacks or the fallback timer, not from the
        // starting thread.
        final Promise pr = new Promise();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.log("[Wifidirect] undiscoverService inside new thread");
                // mServiceRequest is set by setDiscoverable, discover and refreshDiscovery.
                if(mManager == null || mServiceRequest == null) {
                    // Rejecting here makes setUndiscoverable take its failure branch, which leaves
                    // mDiscoverable unchanged.
                    Logger.log("[Wifidirect] Undiscover failed");
                    pr.reject(null);
                    return;
                }

                // Detaching the listeners stops further TXT records from reaching
                // handleDiscoveredDevice.
                mManager.setDnsSdResponseListeners(mChannel, null, null);

                // Clears every service request on the channel, not only mServiceRequest.
                mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Logger.log("[Wifidirect] Service request removed successfully");
                        // Resolves after 5000 ms if stopPeerDiscovery has not reported by then;
                        // both of its callbacks remove this runnable, so the promise settles from
                        // one path.
                        final Runnable fallback = new Runnable() {
                            @Override
                            public void run() {
                                // in case stop peer discover does not return
                                Logger.log("[Wifidirect] stopPeerDiscovery timeout passed");
                                pr.resolve(null);
                            }
                        };
                        // Posted after setUndiscoverable already cleared the handler, so that
                        // earlier clear does not cancel this fallback.
                        mHandler.postDelayed(fallback, 1000 * 5);

                        mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Logger.log("[Wifidirect] Discovery stopped successfully");
                                mHandler.removeCallbacks(fallback);
                                pr.resolve(null);
                            }

                            @Override
                            public void onFailure(int error) {
                                mHandler.removeCallbacks(fallback);
                                if (error == WifiP2pManager.P2P_UNSUPPORTED) {
                                    Logger.log("P2P isn't supported on this device.");
                                } else if (error == WifiP2pManager.BUSY) {
                                    Logger.log("[Wifidirect] P2P busy");
                                } else if (error == WifiP2pManager.NO_SERVICE_REQUESTS) {
                                    Logger.log("[Wifidirect] No service requests");
                                } else {
                                    Logger.log("[Wifidirect] internal error");
                                }

                                Logger.log("[Wifidirect] Discovered stop failed");
                                // Rejected with null for every error code; the branches above only
                                // pick the log text.
                                pr.reject(null);
                            }
                        });
                    }
                    @Override
                    public void onFailure(int error) {
                        Logger.log("[Wifidirect] Service request failed to be removed: " + error);
                        pr.reject(null);
                    }
                });
            }
        }).start();

        return pr;
    }

    /**
     * Compares two maps of device address to JSONObject
     * @param firstSet
     * @param secondSet
     * @return true if both maps hold the same entries, else false
     */
    private boolean isEqualMaps(Map<String, JSONObject> firstSet, Map<String, JSONObject> secondSet)
    {
        // Values are compared by their string form. Entries copied over from the other map are the same
        // instances and therefore always match. Values are never null in this class, so get on
        // firstSet is safe.
        if(firstSet.size() != secondSet.size())
            return false;
        // Sizes already match here, so checking every key of firstSet against secondSet covers
        // both maps.
        for (String key : firstSet.keySet())
        {
            // A key missing from secondSet yields "null", which never equals a JSONObject's string
            // form, so such a key makes the maps unequal.
            if (!firstSet.get(key).toString().equals(String.valueOf(secondSet.get(key))))
                return false;
        }
        return true;
    }
}
