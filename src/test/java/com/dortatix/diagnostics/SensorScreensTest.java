package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.dortatix.diagnostics.General.CpuTest;
import com.dortatix.diagnostics.General.InstalledApplication;
import com.dortatix.diagnostics.General.UpTimeQualification;
import com.dortatix.diagnostics.Sensors.AccelerometerTest;
import com.dortatix.diagnostics.Sensors.Gyroscope_Sensor;
import com.dortatix.diagnostics.Sensors.HumiditySensorTest;
import com.dortatix.diagnostics.Sensors.LightSensorTest;
import com.dortatix.diagnostics.Sensors.PressureSensorTest;
import com.dortatix.diagnostics.Sensors.ProximitySensorTest;
import com.dortatix.diagnostics.Sensors.TouchIDTest;
import com.dortatix.framework.services.DeviceBridge;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The sensor and general test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        // The test sessions' event bus outlives each test's app; sessions a test left open would see the next test's events.
        org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        device = new DeviceBridge("device");
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.app.step();
    }

    private static void assertResult(String expected, String reason, JSONObject result) throws Exception {
        assertEquals(result.toString(), expected, result.getString("result"));
        assertEquals(result.toString(), reason, result.getString("reason"));
    }

    @Test
    public void accelerometerPassesOnceTiltedEveryWayAndCancelsWithoutTheSensor() throws Exception {
        ScreenRun run = new ScreenRun(device, "SENSORS_ACCELEROMETER_INTERACTIVE");
        run.screen(AccelerometerTest.class);
        assertResult("cancelled", "Hardware isn't available", run.result());

        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER);
        run = new ScreenRun(device, "SENSORS_ACCELEROMETER_INTERACTIVE", "testParam01", "4");
        DisplayScreensTest.screenshot(run.screen(AccelerometerTest.class));
        send(sensor, 6, 0, 8);
        send(sensor, -6, 0, 8);
        send(sensor, 0, 6, 8);
        send(sensor, 0, -6, 8);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void gyroscopePassesWhenTurnedAboutEachAxisAndTimesOut() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_GYROSCOPE);
        ScreenRun run = new ScreenRun(device, "SENSORS_GYROSCOPE_INTERACTIVE");
        DisplayScreensTest.screenshot(run.screen(Gyroscope_Sensor.class));
        send(sensor, 3, 0, 0);
        send(sensor, 0, -2.5f, 0);
        send(sensor, 0, 0, 2);
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "SENSORS_GYROSCOPE_INTERACTIVE", "timeout", "5");
        run.screen(Gyroscope_Sensor.class);
        send(sensor, 3, 3, 0);
        advance(5000);
        assertResult("fail", "Timeout", run.result());
    }

    @Test
    public void cpuPassesWhenEveryCoreFinishesItsWorkAndTimesOut() throws Exception {
        ScreenRun run = new ScreenRun(device, "GENERAL_CPU_OVERLOAD_QUALIFICATION", "testParam01", "10");
        DisplayScreensTest.screenshot(run.screen(CpuTest.class));
        assertResult("pass", "Test Success", run.result());

        // 10^12 square roots a core: no machine finishes them within a second
        run = new ScreenRun(device, "GENERAL_CPU_OVERLOAD_QUALIFICATION", "testParam01", "1000000", "timeout", "1");
        run.screen(CpuTest.class);
        advance(1000);
        assertResult("fail", "Timeout", run.result());
    }

    @Test
    public void installedApplicationsPassWithNoneAndFailWithAUserApp() throws Exception {
        ScreenRun run = new ScreenRun(device, "GENERAL_USER_INSTALLED_APPS_QUALIFICATION");
        DisplayScreensTest.screenshot(run.screen(InstalledApplication.class));
        assertResult("pass", "Test Success", run.result());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.user";
        shadowOf(context.getPackageManager()).installPackage(app);
        run = new ScreenRun(device, "GENERAL_USER_INSTALLED_APPS_QUALIFICATION");
        run.screen(InstalledApplication.class);
        assertResult("fail", "Test Failed", run.result());
    }

    @Test
    public void upTimePassesUnderTheLimitAndFailsOverIt() throws Exception {
        ScreenRun run = new ScreenRun(device, "GENERAL_UP_TIME_QUALIFICATION");
        DisplayScreensTest.screenshot(run.screen(UpTimeQualification.class));
        assertResult("pass", "Test Success", run.result());

        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        run = new ScreenRun(device, "GENERAL_UP_TIME_QUALIFICATION", "testParam01", "2");
        run.screen(UpTimeQualification.class);
        assertResult("fail", "Test Failed", run.result());
    }

    @Test
    public void pressurePassesOnAReadingInRangeAndFailsOutsideIt() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        ScreenRun run = new ScreenRun(device, "SENSORS_PRESSURE_QUALIFICATION");
        DisplayScreensTest.screenshot(run.screen(PressureSensorTest.class));
        send(sensor, 1013);
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "SENSORS_PRESSURE_QUALIFICATION");
        run.screen(PressureSensorTest.class);
        send(sensor, 850);
        assertResult("fail", "Test Failed", run.result());
    }

    @Test
    public void humidityPassesInTheLaunchersRangeAndCancelsWithoutTheSensor() throws Exception {
        ScreenRun run = new ScreenRun(device, "SENSORS_HUMIDITY_TEST_QUALIFICATION");
        run.screen(HumiditySensorTest.class);
        assertResult("cancelled", "Hardware isn't available", run.result());

        Sensor sensor = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        run = new ScreenRun(device, "SENSORS_HUMIDITY_TEST_QUALIFICATION");
        DisplayScreensTest.screenshot(run.screen(HumiditySensorTest.class));
        send(sensor, 45);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void lightSensorPassesWhenCoveredAndUncoveredAndCancelsWithoutTheSensor() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ScreenRun run = new ScreenRun(device, "SENSORS_LIGHT_SENSOR_INTERACTIVE");
        run.screen(LightSensorTest.class);
        assertResult("cancelled", "Hardware isn't available", run.result());
        assertEquals(100, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        Sensor sensor = addSensor(Sensor.TYPE_LIGHT);
        run = new ScreenRun(device, "SENSORS_LIGHT_SENSOR_INTERACTIVE", "testParam04", "1");
        DisplayScreensTest.screenshot(run.screen(LightSensorTest.class));
        for (int i = 0; i < 12; i++) {
            send(sensor, 200);
        }
        send(sensor, 10);
        send(sensor, 200);
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void proximityPassesWhenCoveredAndTimesOut() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5);
        ScreenRun run = new ScreenRun(device, "SENSORS_PROXIMITY_SENSOR_INTERACTIVE", "testParam03", "2");
        DisplayScreensTest.screenshot(run.screen(ProximitySensorTest.class));
        for (int i = 0; i < 2; i++) {
            send(sensor, 5);
            send(sensor, 0);
        }
        assertResult("pass", "Test Success", run.result());

        run = new ScreenRun(device, "SENSORS_PROXIMITY_SENSOR_INTERACTIVE", "timeout", "1");
        run.screen(ProximitySensorTest.class);
        assertResult("fail", "Timeout", run.result());
    }

    @Test
    public void touchIdPassesOnAFingerprintAndCancelsWithoutTheReader() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ScreenRun run = new ScreenRun(device, "SENSORS_TOUCH_ID_INTERACTIVE");
        run.screen(TouchIDTest.class);
        assertResult("cancelled", "notSupported", run.result());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        run = new ScreenRun(device, "SENSORS_TOUCH_ID_INTERACTIVE");
        DisplayScreensTest.screenshot(run.screen(TouchIDTest.class));
        fingerprints.authenticationSucceeds();
        assertResult("pass", "Test Success", run.result());
    }

    @Test
    public void touchIdCancelsWithoutTheFingerprintServiceAndFailsWhenSetupCannotOpen() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        ScreenRun run = new ScreenRun(device, "SENSORS_TOUCH_ID_INTERACTIVE");
        run.screen(TouchIDTest.class);
        assertResult("cancelled", "notSupported", run.result());

        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(false);
        run = new ScreenRun(device, "SENSORS_TOUCH_ID_INTERACTIVE");
        run.screen(TouchIDTest.class);
        shadowOf((Application) context).checkActivities(true);
        device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertResult("fail", "Test Failed", run.result());
    }
}
