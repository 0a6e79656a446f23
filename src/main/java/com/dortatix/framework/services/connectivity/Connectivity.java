package com.dortatix.framework.services.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import strings.StringJoins;
import com.dortatix.framework.services.Service;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import logging.MessageFormatter;

/**
 * Connectivity service: Wi-Fi, Bluetooth, NFC, cellular and network queries and switches. The
 * listeners send events until the caller notifies {"notification": {"name": "stop"}}.
 */
public class Connectivity extends Service {

    @Override
    public void setServiceName() {
        mServiceName = "connectivity";
    }

    @Override
    public void setServiceMethodsMap() {
        String[][] methods = {
                {"setNfcState", "enable"}, {"setWifiState", "enable"}, {"getAccessPointsList"},
                {"detectNfcTag", "timeoutMs"}, {"setBluetoothState", "enable"}, {"getBluetoothState"},
                {"getMobileConnectionInfo"}, {"isNfcEnabled"}, {"scanBluetoothDevices"},
                {"showSettingsPanel", "panel"}, {"getWifiState"}, {"listenToWifiState"},
                {"listenToBluetoothState"}, {"hasCellularCapability"}, {"getDeviceImei", "slot"},
                {"getHotspotIpV4Address"}, {"isHotspotEnabled"}, {"getDefaultGateway"}};
        Integer[] commands = {IPC.request.SET_NFC_STATE, IPC.request.SET_WIFI_STATE, IPC.request.GET_ACCESS_POINTS_LIST,
                IPC.request.DETECT_NFC_TAG, IPC.request.SET_BLUETOOTH_STATE, IPC.request.GET_BLUETOOTH_STATE,
                IPC.request.GET_MOBILE_CONNECTION_INFO, IPC.request.IS_NFC_ENABLED, IPC.request.SCAN_BLUETOOTH_DEVICES,
                IPC.request.SHOW_SETTINGS_PANEL, IPC.request.GET_WIFI_STATE, IPC.request.LISTEN_TO_WIFI_STATE,
                IPC.request.LISTEN_TO_BLUETOOTH_STATE, IPC.request.HAS_CELLULAR_CAPABILITY, IPC.request.GET_DEVICE_IMEI,
                IPC.request.GET_HOTSPOT_IP_V4_ADDRESS, IPC.request.IS_HOTSPOT_ENABLED, IPC.request.GET_DEFAULT_GATEWAY};
        for (int i = 0; i < commands.length; i++) {
            String name = methods[i][0];
            mServiceMethodsMap.put(commands[i], name);
            // Every parameter is one named value: enable is a boolean, panel a string, the others ints.
            if (methods[i].length == 1) {
                mNativeMethodParamNames.put(name, new String[]{});
                mNativeMethodParamTypes.put(name, new Class[]{});
            } else {
                String param = methods[i][1];
                mNativeMethodParamNames.put(name, new String[]{param});
                mNativeMethodParamTypes.put(name, new Class[]{param.equals("enable") ? boolean.class : param.equals("panel") ? String.class : int.class});
            }
        }
    }

    /**
     * True when the active network has internet access that the system has validated.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static JSONObject event(String name, Object data) throws JSONException {
        return new JSONObject().put("name", name).put("data", data);
    }

    /**
     * Registers the receiver and sends its events until a "stop" notification, which unregisters
     * it and resolves with null.
     */
    private Promise listenUntilStop(final Promise promise, final BroadcastReceiver receiver, IntentFilter filter, final Runnable onStop) {
        mContext.registerReceiver(receiver, filter);
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    if (((JSONObject) result).getJSONObject("notification").getString("name").equals("stop")) {
                        mContext.unregisterReceiver(receiver);
                        if (onStop != null) {
                            onStop.run();
                        }
                        promise.resolve(null);
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (listenUntilStop) Exception ", e)));
                }
            }
        });
        return promise;
    }

    /* NFC */

    public Promise isNfcEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
        return Promise.ofObject(adapter != null && adapter.isEnabled());
    }

    /**
     * NfcAdapter.enable/disable are system calls, reached by reflection; they need
     * WRITE_SECURE_SETTINGS. Resolves with the adapter's answer.
     */
    public Promise setNfcState(boolean enable) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
        if (adapter == null) {
            return Promise.ofString("notSupported");
        }
        try {
            return Promise.ofObject(NfcAdapter.class.getMethod(enable ? "enable" : "disable").invoke(adapter));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (setNfcState) Exception ", e)));
            return Promise.ofString("missingPermission");
        }
    }

    /**
     * Opens NfcDetector and resolves with the records of the first tag, {records: [{type,
     * typeNameField, payload}]}; rejects with "detectedNoData" or "timeout". A "stop" closes the
     * detector.
     */
    public Promise detectNfcTag(int timeoutMs) {
        final Promise promise = new Promise();
        if (NfcAdapter.getDefaultAdapter(mContext) == null) {
            promise.reject("notSupported");
            return promise;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        final JSONArray records = new JSONArray();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");
                try {
                    if ("posting".equals(status)) {
                        records.put(new JSONObject().put("type", intent.getStringExtra("type"))
                                .put("typeNameField", intent.getStringExtra("typeNameField"))
                                .put("payload", intent.getStringExtra("payload")));
                        return;
                    }
                    broadcastManager.unregisterReceiver(this);
                    if ("finished".equals(status)) {
                        promise.resolve(new JSONObject().put("records", records));
                    } else {
                        promise.reject(status);
                    }
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (detectNfcTag) Exception ", e)));
                }
            }
        };
        broadcastManager.registerReceiver(receiver, new IntentFilter(NfcDetector.NFC_DETAILS_INTENT_FILTER_ACTION));
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    if (((JSONObject) result).getJSONObject("notification").getString("name").equals("stop")) {
                        broadcastManager.unregisterReceiver(receiver);
                        NfcDetector.closeNfcActivity();
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (detectNfcTag) Exception ", e)));
                }
            }
        });
        Intent intent = new Intent(mContext, NfcDetector.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (timeoutMs > 0) {
            intent.putExtra("timeoutMs", timeoutMs);
        }
        mContext.startActivity(intent);
        return promise;
    }

    /* Wi-Fi */

    public Promise getWifiState() {
        return Promise.ofObject(getWifiManager().isWifiEnabled());
    }

    /**
     * From Android 10 only system apps may switch Wi-Fi, and the call answers false.
     */
    public Promise setWifiState(boolean enable) {
        return Promise.ofObject(getWifiManager().setWifiEnabled(enable));
    }

    public Promise listenToWifiState() {
        final Promise promise = new Promise();
        return listenUntilStop(promise, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                try {
                    promise.dispatchLatest(event("wifiStateChanged", new JSONObject().put("state", state)
                            .put("enabled", state == WifiManager.WIFI_STATE_ENABLED)));
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (listenToWifiState) Exception ", e)));
                }
            }
        }, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), null);
    }

    /**
     * Starts a scan and resolves with {accessPoints: [{ssid, bssid, level, frequency,
     * capabilities}]} when it ends; a scan the system refuses gives the last results at once.
     */
    public Promise getAccessPointsList() {
        final Promise promise = new Promise();
        final WifiManager wifiManager = getWifiManager();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    mContext.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    return;
                }
                try {
                    JSONArray accessPoints = new JSONArray();
                    for (ScanResult result : wifiManager.getScanResults()) {
                        accessPoints.put(new JSONObject().put("ssid", result.SSID).put("bssid", result.BSSID)
                                .put("level", result.level).put("frequency", result.frequency)
                                .put("capabilities", result.capabilities));
                    }
                    promise.resolve(new JSONObject().put("accessPoints", accessPoints));
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (getAccessPointsList) Exception ", e)));
                    promise.reject("missingPermission");
                }
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            receiver.onReceive(mContext, null);
        }
        return promise;
    }

    /* Bluetooth */

    public Promise getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? Promise.ofString("notSupported") : Promise.ofObject(adapter.isEnabled());
    }

    public Promise setBluetoothState(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return Promise.ofString("notSupported");
        }
        try {
            return Promise.ofObject(enable ? adapter.enable() : adapter.disable());
        } catch (SecurityException e) {
            return Promise.ofString("missingPermission");
        }
    }

    public Promise listenToBluetoothState() {
        final Promise promise = new Promise();
        return listenUntilStop(promise, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                try {
                    promise.dispatchLatest(event("bluetoothStateChanged", new JSONObject().put("state", state)
                            .put("enabled", state == BluetoothAdapter.STATE_ON)));
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (listenToBluetoothState) Exception ", e)));
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null);
    }

    /**
     * Sends a "deviceFound" event {name, address} per device and resolves with {devices: [...]}
     * when discovery finishes. A "stop" cancels discovery.
     */
    public Promise scanBluetoothDevices() {
        final Promise promise = new Promise();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            promise.reject("notSupported");
            return promise;
        }
        final JSONArray devices = new JSONArray();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                            mContext.unregisterReceiver(this);
                            promise.resolve(new JSONObject().put("devices", devices));
                            return;
                        }
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        JSONObject found = new JSONObject().put("name", device.getName()).put("address", device.getAddress());
                        devices.put(found);
                        promise.dispatchLatest(event("deviceFound", found));
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (scanBluetoothDevices) Exception ", e)));
                    }
                }
        };
        try {
            listenUntilStop(promise, receiver, filter, new Runnable() {
                @Override
                public void run() {
                    adapter.cancelDiscovery();
                }
            });
            if (!adapter.startDiscovery()) {
                mContext.unregisterReceiver(receiver);
                promise.reject("generalError");
            }
        } catch (SecurityException e) {
            mContext.unregisterReceiver(receiver);
            promise.reject("missingPermission");
        }
        return promise;
    }

    /* Settings */

    /**
     * Opens the settings panel "wifi", "internet", "nfc" or "bluetooth" (full settings screens
     * below Android 10, and for bluetooth).
     */
    public Promise showSettingsPanel(String panel) {
        boolean hasPanels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String action;
        if ("wifi".equals(panel)) {
            action = hasPanels ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS;
        } else if ("internet".equals(panel)) {
            action = hasPanels ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY : Settings.ACTION_WIRELESS_SETTINGS;
        } else if ("nfc".equals(panel)) {
            action = hasPanels ? Settings.Panel.ACTION_NFC : Settings.ACTION_NFC_SETTINGS;
        } else if ("bluetooth".equals(panel)) {
            action = Settings.ACTION_BLUETOOTH_SETTINGS;
        } else {
            return Promise.ofString("notSupported");
        }
        mContext.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return Promise.ofObject(null);
    }

    /* Cellular */

    public Promise hasCellularCapability() {
        return Promise.ofObject(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }

    /**
     * Resolves {operatorName, countryIso, simState, dataState, networkType, roaming}; the network
     * type needs READ_PHONE_STATE, else "missingPermission".
     */
    public Promise getMobileConnectionInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return Promise.ofString("notSupported");
        }
        try {
            return Promise.ofObject(new JSONObject().put("operatorName", telephonyManager.getNetworkOperatorName())
                    .put("countryIso", telephonyManager.getNetworkCountryIso())
                    .put("simState", telephonyManager.getSimState())
                    .put("dataState", telephonyManager.getDataState())
                    .put("networkType", telephonyManager.getDataNetworkType())
                    .put("roaming", telephonyManager.isNetworkRoaming()));
        } catch (SecurityException e) {
            return Promise.ofString("missingPermission");
        } catch (JSONException e) {
            return Promise.ofString("generalError");
        }
    }

    /**
     * Rejects with ImeiHelper's message, e.g. a missing permission's SecurityException text.
     */
    public Promise getDeviceImei(int slot) {
        try {
            return Promise.ofObject(ImeiHelper.getInstance(mContext).getDeviceImei(slot));
        } catch (Exception e) {
            return Promise.ofString(e.getMessage());
        }
    }

    /* Network */

    /**
     * The IPv4 address of the soft AP interface (ap*, swlan*, softap*, wlan1), or "notFound".
     */
    public Promise getHotspotIpV4Address() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && name.matches("(ap|swlan|softap)\\d+|wlan1")) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return Promise.ofObject(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (getHotspotIpV4Address) Exception ", e)));
        }
        return Promise.ofString("notFound");
    }

    /**
     * WifiManager.isWifiApEnabled is a system call, reached by reflection.
     */
    public Promise isHotspotEnabled() {
        try {
            return Promise.ofObject(WifiManager.class.getMethod("isWifiApEnabled").invoke(getWifiManager()));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Connectivity] (isHotspotEnabled) Exception ", e)));
            return Promise.ofString("notSupported");
        }
    }

    /**
     * The gateway of the current Wi-Fi connection, e.g. "192.168.1.1".
     */
    public Promise getDefaultGateway() {
        return Promise.ofObject(Formatter.formatIpAddress(getWifiManager().getDhcpInfo().gateway));
    }
}
