package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.Collections;

import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSettings;

import com.dortatix.diagnostics.Connectivity.Baseband_Qualification;
import com.dortatix.diagnostics.Connectivity.BluetoothTest;
import com.dortatix.diagnostics.Connectivity.DataConnectivityTest;
import com.dortatix.diagnostics.Connectivity.GPS_STATUS;
import com.dortatix.diagnostics.Connectivity.NFCStatusActivity;
import com.dortatix.diagnostics.Connectivity.NFCTest;
import com.dortatix.diagnostics.Connectivity.VoiceCall;
import com.dortatix.diagnostics.Connectivity.SignalStrengthActivity;
import com.dortatix.diagnostics.Connectivity.WifiDetectionTest;
import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The connectivity test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectivityScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    private void nfcHardware() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @Before
    public void launch() throws Exception {
        device = ScreenRun.launch();
    }

    @Test
    public void basebandPassesAndTimesOut() throws Exception {
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_BASEBAND_QUALIFICATION");
        run.screen(Baseband_Qualification.class);
        assertEquals("pass", run.result().getString("result"));

        run = new ScreenRun(device, "CONNECTIVITY_BASEBAND_QUALIFICATION", "timeout", "0");
        run.screen(Baseband_Qualification.class);
        JSONObject result = run.result();
        assertEquals("fail", result.getString("result"));
    }

    @Test
    public void gpsTurnsLocationOnAndPasses() throws Exception {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_GPS_SIGNAL_QUALIFICATION");
        run.screen(GPS_STATUS.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void nfcStatusReportsEnabledAndFailsOnTimeout() throws Exception {
        nfcHardware();
        ScreenRun run = new ScreenRun(device, "CONNECTIVIYT_NFC_STATUS_QUALIFICATION");
        run.screen(NFCStatusActivity.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));

        run = new ScreenRun(device, "CONNECTIVIYT_NFC_STATUS_QUALIFICATION", "timeout", "0");
        run.screen(NFCStatusActivity.class);
        result = run.result();
        assertEquals(result.toString(), "Timeout", result.getString("reason"));
    }

    @Test
    public void dataConnectivityPassesConnectedAndFailsDisconnected() throws Exception {
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION");
        run.screen(DataConnectivityTest.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        run = new ScreenRun(device, "CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION");
        run.screen(DataConnectivityTest.class);
        result = run.result();
        assertEquals(result.toString(), "fail", result.getString("result"));
    }

    @Test
    public void signalStrengthComparesTheCellsDbmWithTheThreshold() throws Exception {
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION");
        run.screen(SignalStrengthActivity.class);
        assertEquals("cancelled", run.result().getString("result"));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-75).build()).build()));
        run = new ScreenRun(device, "CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION", "testParam02", "-100");
        run.screen(SignalStrengthActivity.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));
    }

    @Test
    public void wifiDetectionPassesOnScanResults() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = "home";
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION");
        run.screen(WifiDetectionTest.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));

        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        run = new ScreenRun(device, "CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION", "timeout", "4");
        run.screen(WifiDetectionTest.class);
        result = run.result();
        assertEquals(result.toString(), "fail", result.getString("result"));
    }

    @Test
    public void bluetoothPassesOnTheFirstFoundDevice() throws Exception {
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_BLUETOOTH_QUALIFICATION");
        run.screen(BluetoothTest.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "aborted", result.getString("result"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        run = new ScreenRun(device, "CONNECTIVITY_BLUETOOTH_QUALIFICATION");
        run.screen(BluetoothTest.class);
        device.runUntil(adapter::isDiscovering);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));
    }

    @Test
    public void nfcTagPassesWhenATagIsHeldAndCancelsWithoutHardware() throws Exception {
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_NFC_TEST_INTERACTIVE");
        run.screen(NFCTest.class);
        assertEquals("cancelled", run.result().getString("result"));

        nfcHardware();
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        run = new ScreenRun(device, "CONNECTIVITY_NFC_TEST_INTERACTIVE");
        NFCTest screen = run.screen(NFCTest.class);
        run.runFor(300);
        screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0L)));
        JSONObject result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));
    }

    @Test
    public void voiceCallDialsFromTheDialPadAndTheContactsAsksAfterTheCallAndCancelsInAirplaneMode() throws Exception {
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new PhoneProvider());
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneProvider());
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        ScreenRun run = new ScreenRun(device, "CONNECTIVITY_VOICE_CALL_INTERACTIVE", "testParam05", "2");
        VoiceCall screen = run.screen(VoiceCall.class);
        run.runFor(300);
        for (int id : new int[] {ResourceIds.id.button_num_1, ResourceIds.id.button_num_0, ResourceIds.id.button_num_0, ResourceIds.id.button_call}) {
            ((Button) screen.findViewById(id)).performClick();
        }
        device.runUntil(() -> device.app.otherActivities.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())));
        assertEquals("tel:100", device.app.otherActivities.stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).findFirst().get().getDataString());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run.answer(true);
        assertEquals("pass", run.result().getString("result"));

        run = new ScreenRun(device, "CONNECTIVITY_VOICE_CALL_INTERACTIVE", "testParam05", "1");
        screen = run.screen(VoiceCall.class);
        ListView contacts = screen.findViewById(R.id.listView1);
        device.runUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(null, 0, 0);
        device.runUntil(() -> device.app.otherActivities.stream().anyMatch(i -> "tel:555".equals(i.getDataString())));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run.answer(false);
        assertEquals("fail", run.result().getString("result"));

        ShadowSettings.setAirplaneMode(true);
        run = new ScreenRun(device, "CONNECTIVITY_VOICE_CALL_INTERACTIVE", "testParam05", "3", "testParam04", "100");
        run.screen(VoiceCall.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "cancelled", result.getString("result"));
    }

    /** The phone's contacts (Alice, 555) and call log (the one call the test placed, 12 s). */
    public static class PhoneProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls.DURATION, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {12, "Alice", "555"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
