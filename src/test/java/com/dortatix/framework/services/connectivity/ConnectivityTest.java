package com.dortatix.framework.services.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import static org.junit.Assert.assertFalse;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dortatix.framework.services.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityTest {
    private Application app;
    private Service service;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        service = new Connectivity();
        service.setContext(app);
        service.initialize((name, instance) -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the replies of a call as "role:serviceResponse" texts. */
    public static List<String> replies(Promise call) {
        List<String> replies = new ArrayList<>();
        call.addLatestListener(r -> replies.add("event:" + response(r)));
        call.addResolveListener(r -> replies.add("done:" + response(r)));
        call.addRejectListener(r -> replies.add("error:" + response(r)));
        return replies;
    }

    private static Object response(Object reply) {
        try {
            return new JSONObject((String) reply).opt("serviceResponse");
        } catch (Exception e) {
            return reply;
        }
    }

    /** Idles the main looper until count replies arrived (the service answers from its pool threads). */
    public static String await(List<String> replies, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && replies.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return replies.size() < count ? null : replies.get(count - 1);
    }

    /** Waits until the service, on its pool thread, has registered a receiver for the action. */
    public static void awaitReceiver(Application app, String action) throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty(); i++) {
            Thread.sleep(2);
        }
    }

    private String request(int command, String data) throws Exception {
        return await(replies(service.call(command, data)), 1);
    }

    @Test
    public void wifiStateSetGetListenAndScan() throws Exception {
        assertEquals("done:true", request(IPC.request.SET_WIFI_STATE, "{\"enable\":false}"));
        assertEquals("done:false", request(IPC.request.GET_WIFI_STATE, "{}"));

        Promise listen = service.call(IPC.request.LISTEN_TO_WIFI_STATE, "{}");
        List<String> events = replies(listen);
        awaitReceiver(app, WifiManager.WIFI_STATE_CHANGED_ACTION);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals("event:{\"name\":\"wifiStateChanged\",\"data\":{\"state\":3,\"enabled\":true}}", await(events, 1));
        listen.dispatchToEventListeners(new JSONObject("{\"notification\":{\"name\":\"stop\"}}"));
        assertEquals("done:", await(events, 2));

        ScanResult ap = new ScanResult();
        ap.SSID = "HomeNet";
        ap.BSSID = "00:11:22:33:44:55";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        assertTrue(request(IPC.request.GET_ACCESS_POINTS_LIST, "{}").startsWith("done:{\"accessPoints\":[{\"ssid\":\"HomeNet\""));
    }

    private String stop(Promise call, List<String> replies, int count) throws Exception {
        call.dispatchToEventListeners(new JSONObject("{\"notification\":{\"name\":\"stop\"}}"));
        return await(replies, count);
    }

    @Test
    public void bluetoothStateSetGetListenAndScan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("done:true", request(IPC.request.SET_BLUETOOTH_STATE, "{\"enable\":true}"));
        assertEquals("done:true", request(IPC.request.GET_BLUETOOTH_STATE, "{}"));

        Promise listen = service.call(IPC.request.LISTEN_TO_BLUETOOTH_STATE, "{}");
        List<String> events = replies(listen);
        awaitReceiver(app, BluetoothAdapter.ACTION_STATE_CHANGED);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("event:{\"name\":\"bluetoothStateChanged\",\"data\":{\"state\":10,\"enabled\":false}}", await(events, 1));
        assertEquals("done:", stop(listen, events, 2));

        List<String> scan = replies(service.call(IPC.request.SCAN_BLUETOOTH_DEVICES, "{}"));
        awaitReceiver(app, BluetoothDevice.ACTION_FOUND);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("event:{\"name\":\"deviceFound\",\"data\":{\"address\":\"00:11:22:AA:BB:CC\"}}", await(scan, 1));
        assertEquals("done:{\"devices\":[{\"address\":\"00:11:22:AA:BB:CC\"}]}", await(scan, 2));
    }

    private static Tag ndefTag(NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable("ndefmsg", message);
        extras.putInt("ndefmaxlength", 128);
        extras.putInt("ndefcardstate", 1);
        extras.putInt("ndeftype", 1);
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {extras}, 0L);
    }

    private NfcDetector openDetector() throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(2);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NfcDetector.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NfcDetector.class, intent).setup().get();
    }

    @Test
    public void nfcEnabledStateAndTagDetection() throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        assertEquals("done:true", request(IPC.request.IS_NFC_ENABLED, "{}"));
        assertEquals("done:true", request(IPC.request.SET_NFC_STATE, "{\"enable\":false}"));
        assertEquals("done:false", request(IPC.request.IS_NFC_ENABLED, "{}"));

        List<String> detect = replies(service.call(IPC.request.DETECT_NFC_TAG, "{\"timeoutMs\":60000}"));
        openDetector();
        shadowOf(adapter).dispatchTagDiscovered(ndefTag(new NdefMessage(NdefRecord.createTextRecord("en", "hi"))));
        assertEquals("done:{\"records\":[{\"type\":\"VA==\\n\",\"typeNameField\":\"wellKnown\",\"payload\":\"AmVuaGk=\\n\"}]}", await(detect, 1));
    }

    @Test
    public void nfcDetectionTimesOut() throws Exception {
        List<String> detect = replies(service.call(IPC.request.DETECT_NFC_TAG, "{\"timeoutMs\":1}"));
        NfcDetector detector = openDetector();
        assertEquals("error:timeout", await(detect, 1));
        assertTrue(detector.isFinishing());
    }

    @Test
    public void cellularInfoCapabilityAndImei() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setImei(0, "490154203237518");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertTrue(request(IPC.request.GET_MOBILE_CONNECTION_INFO, "{}").startsWith("done:{\"operatorName\":\"Carrier\""));
        assertEquals("done:true", request(IPC.request.HAS_CELLULAR_CAPABILITY, "{}"));
        assertEquals("done:490154203237518", request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":0}"));
        // A single-SIM phone has no second IMEI.
        assertEquals("error:device doesn't supports imei 2", request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":1}"));
    }

    @Test
    public void imeiWithoutPermissionAnswersTheSecurityError() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertTrue(request(IPC.request.GET_DEVICE_IMEI, "{\"slot\":0}").startsWith("error:java.lang.SecurityException"));
    }

    @Test
    public void networkHotspotGatewayPanelAndInternet() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("done:127.0.0.1", request(IPC.request.GET_DEFAULT_GATEWAY, "{}"));
        // This machine has no soft AP interface, and the shadowed Wi-Fi has no hotspot running.
        assertEquals("error:notFound", request(IPC.request.GET_HOTSPOT_IP_V4_ADDRESS, "{}"));
        assertEquals("done:false", request(IPC.request.IS_HOTSPOT_ENABLED, "{}"));

        assertEquals("done:", request(IPC.request.SHOW_SETTINGS_PANEL, "{\"panel\":\"wifi\"}"));
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("error:notSupported", request(IPC.request.SHOW_SETTINGS_PANEL, "{\"panel\":\"radio\"}"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(Connectivity.isInternetAvailable(app));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertTrue(Connectivity.isInternetAvailable(app));
    }
}
