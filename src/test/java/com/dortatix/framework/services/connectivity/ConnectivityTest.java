package com.dortatix.framework.services.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.DeviceBridge;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Each job from the app's start through the bridge, the device's side given by Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    private Application context;
    private DeviceBridge bridge;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        bridge = new DeviceBridge("connectivity");
    }

    /** The context the framework gave the service (the host service's), whose system services it asks. */
    private static Context serviceContext() {
        return ServiceManager.getService("connectivity").mContext;
    }

    private String request(int command, String data) throws Exception {
        return bridge.call(command, data);
    }

    @Test
    public void wifiStateSetGetListenAndScan() throws Exception {
        assertEquals("true", request(IPC.request.SET_WIFI_STATE, "{\"enable\":false}"));
        assertEquals("false", request(IPC.request.GET_WIFI_STATE, "{}"));

        String listen = bridge.open(IPC.request.LISTEN_TO_WIFI_STATE, "{}");
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals("{\"name\":\"wifiStateChanged\",\"data\":{\"state\":3,\"enabled\":true}}", bridge.reply(listen, "event", 0));
        bridge.notify(listen, "stop");
        assertEquals("", bridge.reply(listen, "done", 0));

        ScanResult ap = new ScanResult();
        ap.SSID = "HomeNet";
        ap.BSSID = "00:11:22:33:44:55";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        assertTrue(request(IPC.request.GET_ACCESS_POINTS_LIST, "{}").startsWith("{\"accessPoints\":[{\"ssid\":\"HomeNet\""));
    }

    @Test
    public void bluetoothStateSetGetListenAndScan() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("true", request(IPC.request.SET_BLUETOOTH_STATE, "{\"enable\":true}"));
        assertEquals("true", request(IPC.request.GET_BLUETOOTH_STATE, "{}"));

        String listen = bridge.open(IPC.request.LISTEN_TO_BLUETOOTH_STATE, "{}");
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("{\"name\":\"bluetoothStateChanged\",\"data\":{\"state\":10,\"enabled\":false}}", bridge.reply(listen, "event", 0));
        bridge.notify(listen, "stop");
        assertEquals("", bridge.reply(listen, "done", 0));

        String scan = bridge.open(IPC.request.SCAN_BLUETOOTH_DEVICES, "{}");
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("{\"name\":\"deviceFound\",\"data\":{\"address\":\"00:11:22:AA:BB:CC\"}}", bridge.reply(scan, "event", 0));
        assertEquals("{\"devices\":[{\"address\":\"00:11:22:AA:BB:CC\"}]}", bridge.reply(scan, "done", 0));
    }

    private static Tag ndefTag(NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable("ndefmsg", message);
        extras.putInt("ndefmaxlength", 128);
        extras.putInt("ndefcardstate", 1);
        extras.putInt("ndeftype", 1);
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {extras}, 0L);
    }

    /** Starts the activity the service asked for, as Android would. */
    private <T extends android.app.Activity> T openActivity(Class<T> type) {
        Intent[] found = new Intent[1];
        bridge.runUntil(() -> {
            for (Intent intent : bridge.app.otherActivities) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    @Test
    public void nfcEnabledStateAndTagDetection() throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        assertEquals("true", request(IPC.request.IS_NFC_ENABLED, "{}"));
        assertEquals("true", request(IPC.request.SET_NFC_STATE, "{\"enable\":false}"));
        assertEquals("false", request(IPC.request.IS_NFC_ENABLED, "{}"));

        String detect = bridge.open(IPC.request.DETECT_NFC_TAG, "{\"timeoutMs\":60000}");
        openActivity(NfcDetector.class);
        shadowOf(adapter).dispatchTagDiscovered(ndefTag(new NdefMessage(NdefRecord.createTextRecord("en", "hi"))));
        assertEquals("{\"records\":[{\"type\":\"VA==\\n\",\"typeNameField\":\"wellKnown\",\"payload\":\"AmVuaGk=\\n\"}]}", bridge.reply(detect, "done", 0));
    }

    @Test
    public void nfcDetectionTimesOut() throws Exception {
        String detect = bridge.open(IPC.request.DETECT_NFC_TAG, "{\"timeoutMs\":300}");
        NfcDetector detector = openActivity(NfcDetector.class);
        assertEquals("timeout", bridge.reply(detect, "error", 0));
        assertTrue(detector.isFinishing());
    }

    @Test
    public void cellularInfoCapabilityAndImei() throws Exception {
        TelephonyManager telephony = (TelephonyManager) serviceContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setImei(0, "490154203237518");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertTrue(request(IPC.request.GET_MOBILE_CONNECTION_INFO, "{}").startsWith("{\"operatorName\":\"Carrier\""));
        assertEquals("true", request(IPC.request.HAS_CELLULAR_CAPABILITY, "{}"));
        assertEquals("490154203237518", request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":0}"));
        // A single-SIM phone has no second IMEI.
        assertEquals("error:device doesn't supports imei 2", request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":1}"));
    }

    @Test
    public void imeiWithoutPermissionAnswersTheSecurityError() throws Exception {
        shadowOf((TelephonyManager) serviceContext().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertTrue(request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":0}").startsWith("error:java.lang.SecurityException"));
    }

    @Test
    public void networkHotspotGatewayPanelAndInternet() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("127.0.0.1", request(IPC.request.GET_DEFAULT_GATEWAY, "{}"));
        // This machine has no soft AP interface, and the shadowed Wi-Fi has no hotspot running.
        assertEquals("error:notFound", request(IPC.request.GET_HOTSPOT_IP_V4_ADDRESS, "{}"));
        assertEquals("false", request(IPC.request.IS_HOTSPOT_ENABLED, "{}"));

        assertEquals("", request(IPC.request.SHOW_SETTINGS_PANEL, "{\"panel\":\"wifi\"}"));
        bridge.runUntil(() -> !bridge.app.otherActivities.isEmpty());
        assertEquals(Settings.Panel.ACTION_WIFI, bridge.app.otherActivities.get(bridge.app.otherActivities.size() - 1).getAction());
        assertEquals("error:notSupported", request(IPC.request.SHOW_SETTINGS_PANEL, "{\"panel\":\"radio\"}"));

        // Logging asks this before each upload.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(Connectivity.isInternetAvailable(context));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertTrue(Connectivity.isInternetAvailable(context));
    }
}
