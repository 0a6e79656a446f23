package com.dortatix.framework.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.dortatix.framework.services.device.Types.ExecuteTypes;
import com.dortatix.framework.services.device.Types.InfoTypes;
import com.dortatix.framework.services.device.Types.SettingTypes;
import com.dortatix.framework.services.device.Types.SuggestionTypes;
import com.dortatix.framework.services.device.execute.MceAdminReceiver;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import promise.Promise;

/** The Device service's jobs: handshake, device info, settings, executes, suggestions. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class DeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void start() {
        device = new Device();
        device.setContext(context);
        await(device.initialize((name, service) -> { }));
    }

    private static Promise await(Promise promise) {
        for (long end = System.currentTimeMillis() + 10000; promise.resolvedValues.isEmpty() && System.currentTimeMillis() < end; ) {
            idle();
        }
        return promise;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The service's answer (serviceResponse) to one command. */
    private static JSONObject answer(Promise call) throws Exception {
        assertTrue("answered", !await(call).resolvedValues.isEmpty());
        return new JSONObject((String) call.resolvedValues.get(0)).getJSONObject("serviceResponse");
    }

    private JSONObject device(int command, JSONObject args) throws Exception {
        return answer(device.call(command, args.toString()));
    }

    private Promise execute(int code, JSONArray params) throws Exception {
        return device.call(1, new JSONObject().put("code", code).put("params", params).toString());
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

    private static Intent nextStarted() {
        Intent intent = null;
        for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; idle()) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("an activity starts", intent);
        return intent;
    }

    @Test
    public void handshake() throws Exception {
        assertEquals("{result: 1}", new JSONObject((String) await(device.call(0, "{}")).resolvedValues.get(0)).getString("serviceResponse"));
    }

    @Test
    public void deviceInfoAnswersEachKeyAndCachesTheStaticOnes() throws Exception {
        JSONArray values = device(2, new JSONObject().put("values", keys(InfoTypes.generalDeviceModel, InfoTypes.generalFrameworkVersion,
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
            JSONObject again = device(2, new JSONObject().put("values", keys(InfoTypes.generalDeviceModel))).getJSONArray("values").getJSONObject(0);
            assertEquals("answered from the cache", model, again.getString("value"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
    }

    @Test
    public void settingsAreSetOnTheDeviceAndReadBack() throws Exception {
        JSONArray set = new JSONArray()
                .put(new JSONObject().put("key", SettingTypes.displayBrightnessLevel).put("value", "50"))
                .put(new JSONObject().put("key", SettingTypes.connectivityWifiEnabled).put("value", "false"))
                .put(new JSONObject().put("key", SettingTypes.displayScreenOffTimeout).put("value", "60000"))
                .put(new JSONObject().put("key", SettingTypes.connectivityNFCEnabled).put("value", "true"));
        JSONArray setValues = device(4, new JSONObject().put("values", set)).getJSONArray("values");
        for (int i = 0; i < 3; i++) {
            assertEquals(0, setValues.getJSONObject(i).getInt("errorCode"));
        }
        assertEquals("NFC cannot be set", 2, setValues.getJSONObject(3).getInt("errorCode"));
        assertEquals(127, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(false, ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        JSONArray values = device(3, new JSONObject().put("values", keys(SettingTypes.displayBrightnessLevel,
                SettingTypes.connectivityWifiEnabled, SettingTypes.displayScreenOffTimeout))).getJSONArray("values");
        assertEquals(49, values.getJSONObject(0).getInt("value"));
        assertEquals(false, values.getJSONObject(1).getBoolean("value"));
        assertEquals(60000, values.getJSONObject(2).getInt("value"));
    }

    @Test
    public void appAndSystemExecutesOpenTheirScreens() throws Exception {
        assertEquals(0, answer(execute(ExecuteTypes.generalOpenDialer, params("123"))).getInt("errorCode"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        assertEquals(3, answer(execute(ExecuteTypes.storageUninstallPackage, params("com.example"))).getJSONObject("result").getInt("errorCode"));
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, nextStarted().getAction());
        assertEquals(2, answer(execute(ExecuteTypes.systemCloseProcess, new JSONArray())).getJSONObject("result").getInt("errorCode"));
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
            Promise ping = execute(ExecuteTypes.connectivityPingTest, params("http://127.0.0.1:" + server.getAddress().getPort() + "/", 2));
            JSONObject result = answer(ping).getJSONObject("result");
            assertEquals("pingTestResult", result.getString("type"));
            assertEquals(0, result.getInt("errorCode"));
            String progress = (String) ping.latestValues.get(0);
            assertTrue(progress, progress.contains("pingTestProgress"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void batteryDrainRunsUntilStopOrPowerConnected() throws Exception {
        JSONArray drain = new JSONArray().put(new JSONObject().put("key", "time").put("value", 600000))
                .put(new JSONObject().put("key", "drainingElements").put("value", new JSONObject().put("vibration", true)));
        Promise stopped = execute(ExecuteTypes.batteryDrain, drain);
        for (int i = 0; i < 50; i++) {
            idle();
        }
        assertTrue("still draining", stopped.resolvedValues.isEmpty());
        stopped.dispatchToEventListeners(new JSONObject().put("name", "notify").put("notification", new JSONObject().put("name", "stop")));
        assertEquals("success", answer(stopped).getString("value"));

        Promise charged = execute(ExecuteTypes.batteryDrain, drain);
        for (int i = 0; i < 50; i++) {
            idle();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("success", answer(charged).getString("value"));
    }

    @Test
    public void addressInfoComesFromALocationFix() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Promise call = execute(ExecuteTypes.generalAddressInfo, params(new JSONObject().put("timeout", 5000)));
        for (int i = 0; i < 50; i++) {
            idle();
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(32.1);
        location.setLongitude(34.8);
        shadowOf(manager).simulateLocation(location);
        JSONObject value = answer(call).getJSONObject("value");
        assertEquals(true, value.getBoolean("status"));
        assertEquals(32.1, value.getDouble("latitude"), 0.001);
    }

    @Test
    public void qrScanAnswersTheScannedText() throws Exception {
        Promise scan = execute(ExecuteTypes.generalScanQR, params("Scan the code"));
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, nextStarted()).setup();
        Intent scanner = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureQR.class.getName(), scanner.getComponent().getClassName());
        CaptureQR screen = Robolectric.buildActivity(CaptureQR.class, scanner).setup().get();
        assertEquals("Connect to web", ((android.widget.TextView) screen.findViewById(2131231088)).getText().toString());

        shadowOf(trampoline.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        JSONObject result = answer(scan).getJSONObject("result");
        assertEquals("hello", result.getString("value"));
        assertEquals(0, result.getInt("errorCode"));
    }

    @Test
    public void factoryResetAsksForAdminAndWipesOnlyAsAdmin() throws Exception {
        Promise refused = execute(ExecuteTypes.systemFactoryReset, new JSONArray());
        ActivityController<MceAdminReceiver.AdminActivity> admin = Robolectric.buildActivity(MceAdminReceiver.AdminActivity.class, nextStarted()).setup();
        Intent request = shadowOf(admin.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(admin.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answer(refused).getJSONObject("result").getString("value"));

        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(context, MceAdminReceiver.class));
        assertEquals("success", answer(execute(ExecuteTypes.systemFactoryReset, new JSONArray())).getJSONObject("result").getString("value"));
        assertEquals(1, shadowOf(policy).getWipeCalledTimes());
    }

    @Test
    public void suggestionOpensItsSettingsScreen() throws Exception {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APN_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);

        Promise suggestion = execute(SuggestionTypes.suggestionApnScreen, params("suggestionApnScreen"));
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, nextStarted()).setup();
        Intent screen = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APN_SETTINGS, screen.getAction());
        shadowOf(trampoline.get()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("continueOnDevice", 3, answer(suggestion).getJSONObject("result").getInt("errorCode"));
    }
}
