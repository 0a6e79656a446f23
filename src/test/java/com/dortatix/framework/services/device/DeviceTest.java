package com.dortatix.framework.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;

import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.Types.ExecuteTypes;
import com.dortatix.framework.services.device.Types.InfoTypes;
import com.dortatix.framework.services.device.Types.SettingTypes;
import com.dortatix.framework.services.device.Types.SuggestionTypes;
import com.dortatix.framework.services.device.execute.MceAdminReceiver;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import deviceinfo.ResultCode;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.dortatix.framework.services.device.helpers.PermissionRuntimeRequest;
import com.dortatix.framework.services.device.helpers.connectivity.LinkSpeedTests;
import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import promise.Promise;

/** The Device service's jobs through the bridge: handshake, device info, settings, executes, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        device = new DeviceBridge("device");
    }

    private JSONObject call(int command, JSONObject args) throws Exception {
        return new JSONObject(device.call(command, args.toString()));
    }

    /** Sends an execute request that stays open; returns its context. */
    private String execute(int code, JSONArray params) throws Exception {
        return device.open(1, new JSONObject().put("code", code).put("params", params).toString());
    }

    private JSONObject done(String request) throws Exception {
        return new JSONObject(device.reply(request, "done", 0));
    }

    private static JSONArray keys(int... keys) throws Exception {
        JSONArray values = new JSONArray();
        for (int key : keys) {
            values.put(new JSONObject().put("key", key));
        }
        return values;
    }

    private static JSONArray params(Object... values) throws Exception {
        JSONArray params = new JSONArray();
        for (Object value : values) {
            params.put(new JSONObject().put("value", value));
        }
        return params;
    }

    /** The next activity the app starts (other than its own AppActivity) that matches. */
    private Intent nextStarted(java.util.function.Predicate<Intent> matches) {
        device.runUntil(() -> find(matches) >= 0);
        int index = find(matches);
        started = index + 1;
        return device.app.otherActivities.get(index);
    }

    private int find(java.util.function.Predicate<Intent> matches) {
        for (int i = started; i < device.app.otherActivities.size(); i++) {
            if (matches.test(device.app.otherActivities.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private Intent nextStarted(Class<?> activity) {
        return nextStarted(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()));
    }

    private Intent nextStarted(String action) {
        return nextStarted(intent -> action.equals(intent.getAction()));
    }

    private int started;

    private void idle() {
        device.app.runUntil(() -> false, 300);
    }

    @Test
    public void handshake() throws Exception {
        assertEquals(1, call(0, new JSONObject()).getInt("result"));
    }

    @Test
    public void deviceInfoAnswersEachKeyAndCachesTheStaticOnes() throws Exception {
        JSONArray values = call(2, new JSONObject().put("values", keys(InfoTypes.generalDeviceModel, InfoTypes.generalFrameworkVersion,
                InfoTypes.batteryInfo, InfoTypes.storageInfo, InfoTypes.systemTotalRam, InfoTypes.generalInstalledApps,
                InfoTypes.sensorsList, InfoTypes.generalCapabilities, 999))).getJSONArray("values");
        assertEquals(Build.MODEL, values.getJSONObject(0).getString("value"));
        for (int i = 0; i < 8; i++) {
            assertEquals(values.getJSONObject(i).toString(), 0, values.getJSONObject(i).getInt("errorCode"));
        }
        assertTrue(values.getJSONObject(2).getJSONObject("value").has("Level"));
        assertEquals(context.getPackageName(), values.getJSONObject(5).getJSONArray("value").getJSONObject(0).getString("Name"));
        assertEquals(false, values.getJSONObject(7).getJSONObject("value").getJSONObject("info").getJSONObject("batteryUsageSinceCharge").getBoolean("supported"));
        assertEquals("unknown key: notSupported", 2, values.getJSONObject(8).getInt("errorCode"));

        String model = Build.MODEL;
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "changed");
        try {
            JSONObject again = call(2, new JSONObject().put("values", keys(InfoTypes.generalDeviceModel))).getJSONArray("values").getJSONObject(0);
            assertEquals("answered from the cache", model, again.getString("value"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
    }

    @Test
    public void settingsAreSetOnTheDeviceAndReadBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        JSONArray set = new JSONArray()
                .put(new JSONObject().put("key", SettingTypes.displayBrightnessLevel).put("value", "50"))
                .put(new JSONObject().put("key", SettingTypes.connectivityWifiEnabled).put("value", "false"))
                .put(new JSONObject().put("key", SettingTypes.displayScreenOffTimeout).put("value", "60000"))
                .put(new JSONObject().put("key", SettingTypes.connectivityNFCEnabled).put("value", "true"))
                .put(new JSONObject().put("key", SettingTypes.displayAutoBrightnessEnabled).put("value", "true"))
                .put(new JSONObject().put("key", SettingTypes.connectivityGPSEnabled).put("value", "true"))
                .put(new JSONObject().put("key", SettingTypes.connectivityBluetoothEnabled).put("value", "true"))
                .put(new JSONObject().put("key", SettingTypes.displayKeepScreenOn).put("value", "true"));
        JSONArray setValues = call(4, new JSONObject().put("values", set)).getJSONArray("values");
        for (int i = 0; i < set.length(); i++) {
            assertEquals(setValues.getJSONObject(i).toString(), i == 3 ? 2 : 0, setValues.getJSONObject(i).getInt("errorCode"));
        }
        assertEquals(127, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(false, ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(true, BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
        nextStarted(KeepScreenOn.class);

        JSONArray values = call(3, new JSONObject().put("values", keys(SettingTypes.displayBrightnessLevel, SettingTypes.connectivityWifiEnabled,
                SettingTypes.displayScreenOffTimeout, SettingTypes.displayAutoBrightnessEnabled, SettingTypes.connectivityGPSEnabled,
                SettingTypes.connectivityBluetoothEnabled))).getJSONArray("values");
        assertEquals(49, values.getJSONObject(0).getInt("value"));
        assertEquals(false, values.getJSONObject(1).getBoolean("value"));
        assertEquals(60000, values.getJSONObject(2).getInt("value"));
        for (int i = 3; i < 6; i++) {
            assertEquals(values.getJSONObject(i).toString(), true, values.getJSONObject(i).getBoolean("value"));
        }

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JSONArray noBluetooth = new JSONArray().put(new JSONObject().put("key", SettingTypes.connectivityBluetoothEnabled).put("value", "false"));
        assertEquals(ResultCode.generalError.ordinal(), call(4, new JSONObject().put("values", noBluetooth)).getJSONArray("values").getJSONObject(0).getInt("errorCode"));
    }

    @Test
    public void appAndSystemExecutesOpenTheirScreens() throws Exception {
        assertEquals(0, done(execute(ExecuteTypes.generalOpenDialer, params("123"))).getInt("errorCode"));
        Intent dial = nextStarted(Intent.ACTION_DIAL);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        assertEquals(3, done(execute(ExecuteTypes.storageUninstallPackage, params("com.example"))).getJSONObject("result").getInt("errorCode"));
        nextStarted(Intent.ACTION_UNINSTALL_PACKAGE);
        assertEquals(3, done(execute(ExecuteTypes.systemOTAUpdate, new JSONArray())).getJSONObject("result").getInt("errorCode"));
        nextStarted(Settings.ACTION_DEVICE_INFO_SETTINGS);
        assertEquals(3, done(execute(ExecuteTypes.storageSearchMarket, params("my app"))).getJSONObject("result").getInt("errorCode"));
        assertEquals("https://play.google.com/store/search?q=my+app", nextStarted(Intent.ACTION_VIEW).getDataString());
        done(execute(ExecuteTypes.generalOpenApplicationInfo, params(context.getPackageName())));
        nextStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        done(execute(ExecuteTypes.generalOpenApplication, params(context.getPackageName())));
        assertEquals(context.getPackageName(), nextStarted(Intent.ACTION_MAIN).getPackage());
        assertEquals(2, done(execute(ExecuteTypes.systemCloseProcess, new JSONArray())).getJSONObject("result").getInt("errorCode"));
    }

    @Test
    public void assertPermissionsAsksTheUserForRuntimePermissions() throws Exception {
        JSONArray request = new JSONArray().put(new JSONObject().put("key", "permissionType").put("value", 0))
                .put(new JSONObject().put("key", "requiredPermissions").put("value", new JSONArray().put(android.Manifest.permission.CAMERA)));
        String asked = execute(ExecuteTypes.permissionsAssert, request);
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, nextStarted(ActivityForResult.class)).setup();
        Intent ask = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        ActivityController<PermissionRuntimeRequest> screen = device.app.open(trampoline, PermissionRuntimeRequest.class, ask);
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);

        // The user allows it in the system's dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        screen.get().onRequestPermissionsResult(0, new String[]{android.Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(screen.get().isFinishing());
        device.app.back(trampoline, ask, shadowOf(screen.get()).getResultCode(), null, screen);
        assertEquals(true, done(asked).getJSONObject("result").getBoolean("granted"));
    }

    @Test
    public void pingTestReportsEachPingAndTheAverage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String ping = execute(ExecuteTypes.connectivityPingTest, params("http://127.0.0.1:" + server.getAddress().getPort() + "/", 2));
            JSONObject result = done(ping).getJSONObject("result");
            assertEquals("pingTestResult", result.getString("type"));
            assertEquals(0, result.getInt("errorCode"));
            String progress = device.reply(ping, "event", 0);
            assertTrue(progress, progress.contains("pingTestProgress"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void latencyTestConnectsToTheUrl() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            BlockingQueue<Object> results = new LinkedBlockingQueue<>();
            Promise latency = new Promise();
            latency.addResolveListener(results::add);
            new LinkSpeedTests().new LatencyTest((short) 0, 1, latency, context, "http://127.0.0.1:" + server.getLocalPort() + "/");
            server.accept().close();
            JSONObject result = (JSONObject) results.poll(5, TimeUnit.SECONDS);
            assertTrue(String.valueOf(result), result.getLong("result") >= 0);
        }
    }

    @Test
    public void batteryDrainRunsUntilStopOrPowerConnected() throws Exception {
        JSONArray drain = new JSONArray().put(new JSONObject().put("key", "time").put("value", 600000))
                .put(new JSONObject().put("key", "drainingElements").put("value", new JSONObject().put("vibration", true)));
        String stopped = execute(ExecuteTypes.batteryDrain, drain);
        idle();
        device.notify(stopped, "stop");
        assertEquals("success", done(stopped).getString("value"));

        String charged = execute(ExecuteTypes.batteryDrain, drain);
        idle();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("success", done(charged).getString("value"));
    }

    @Test
    public void addressInfoComesFromALocationFix() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String address = execute(ExecuteTypes.generalAddressInfo, params(new JSONObject().put("timeout", 5000)));
        idle();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(32.1);
        location.setLongitude(34.8);
        shadowOf(manager).simulateLocation(location);
        JSONObject value = done(address).getJSONObject("value");
        assertEquals(true, value.getBoolean("status"));
        assertEquals(32.1, value.getDouble("latitude"), 0.001);
    }

    @Test
    public void qrScanAnswersTheScannedTextAndStopClosesIt() throws Exception {
        String scan = execute(ExecuteTypes.generalScanQR, params("Scan the code"));
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, nextStarted(ActivityForResult.class)).setup();
        Intent scanner = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureQR.class.getName(), scanner.getComponent().getClassName());
        ActivityController<CaptureQR> screen = device.app.open(trampoline, CaptureQR.class, scanner);
        assertEquals("Connect to web", ((TextView) screen.get().findViewById(2131231088)).getText().toString());

        // The camera sees the code: the decoder hands it to the scanner's view, and the scanner finishes with it.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo(200, 0));
        BarcodeView view = ((CompoundBarcodeView) screen.get().findViewById(2131230809)).getBarcodeView();
        ((Handler) ReflectionHelpers.getField(view, "resultHandler")).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("hello", null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        device.runUntil(screen.get()::isFinishing);
        device.app.back(trampoline, scanner, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent(), screen);
        JSONObject result = done(scan).getJSONObject("result");
        assertEquals("hello", result.getString("value"));
        assertEquals(0, result.getInt("errorCode"));

        String stopped = execute(ExecuteTypes.generalScanQR, params("Scan the code"));
        Intent again = Robolectric.buildActivity(ActivityForResult.class, nextStarted(ActivityForResult.class)).setup().get().getIntent();
        CaptureQR second = Robolectric.buildActivity(CaptureQR.class, new Intent(context, CaptureQR.class)
                .putExtra(ActivityForResult.EXTRA_REQUEST_CODE, again.getIntExtra(ActivityForResult.EXTRA_REQUEST_CODE, 0))).setup().get();
        device.notify(stopped, "stop");
        device.runUntil(second::isFinishing);
    }

    @Test
    public void factoryResetAsksForAdminAndWipesOnlyAsAdmin() throws Exception {
        String refused = execute(ExecuteTypes.systemFactoryReset, new JSONArray());
        ActivityController<MceAdminReceiver.AdminActivity> admin = Robolectric.buildActivity(MceAdminReceiver.AdminActivity.class, nextStarted(MceAdminReceiver.AdminActivity.class)).setup();
        Intent request = shadowOf(admin.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(admin.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", done(refused).getJSONObject("result").getString("value"));

        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(context, MceAdminReceiver.class));
        assertEquals("success", done(execute(ExecuteTypes.systemFactoryReset, new JSONArray())).getJSONObject("result").getString("value"));
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
    }

    @Test
    public void suggestionOpensItsSettingsScreen() throws Exception {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APN_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);

        String suggestion = execute(SuggestionTypes.suggestionApnScreen, params("suggestionApnScreen"));
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, nextStarted(ActivityForResult.class)).setup();
        Intent screen = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APN_SETTINGS, screen.getAction());
        // The user goes to the settings app and comes back.
        device.app.leave(trampoline, device.app.appController);
        device.app.back(trampoline, screen, Activity.RESULT_CANCELED, null);
        assertEquals("continueOnDevice", 3, done(suggestion).getJSONObject("result").getInt("errorCode"));
    }
}
