package com.dortatix.diagnostics;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.dortatix.diagnostics.Battery.ACChargingTest;
import com.dortatix.diagnostics.Battery.ACChargingTest2;
import com.dortatix.diagnostics.Battery.BatteryDrainTestOD;
import com.dortatix.diagnostics.Battery.BatteryHealthTest;
import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.diagnostics.Battery.BatteryTempertureTest;
import com.dortatix.diagnostics.Battery.BatteryUsbCharging;
import com.dortatix.diagnostics.Battery.BatteryVoltageTest;
import com.dortatix.diagnostics.Battery.WirelessChargeTest;
import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battery test screens, each started by name through Device execute from the app's start; the battery's
 * side is the system's sticky ACTION_BATTERY_CHANGED and the power (dis)connected broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        device = ScreenRun.launch();
    }

    private void battery(String extra, int value) {
        battery(extra, value, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    }

    private void battery(String extra, int value, String extra2, int value2) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(extra, value).putExtra(extra2, value2));
    }

    private void unplug() {
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    }

    private static void assertResult(String result, String reason, JSONObject answer) throws Exception {
        assertEquals(answer.toString(), result, answer.getString("result"));
        assertEquals(answer.toString(), reason, answer.getString("reason"));
    }

    private JSONObject run(String test, Class<? extends Activity> screen, Object... options) throws Exception {
        ScreenRun run = new ScreenRun(device, test, options);
        run.screen(screen);
        return run.result();
    }

    @Test
    public void levelPassesAtTheMinimumAndFailsBelow() throws Exception {
        battery(BatteryManager.EXTRA_LEVEL, 80);
        assertResult("pass", TEST_PASSED_REASON, run("BATTERY_LEVEL_QUALIFICATION", BatteryLevelTest.class));
        battery(BatteryManager.EXTRA_LEVEL, 10);
        assertResult("fail", TEST_FAILED_REASON, run("BATTERY_LEVEL_QUALIFICATION", BatteryLevelTest.class));
    }

    @Test
    public void temperaturePassesUpToTheLimit() throws Exception {
        battery(BatteryManager.EXTRA_TEMPERATURE, 250);
        assertResult("pass", TEST_PASSED_REASON, run("BATTERY_TEMPERATURE_QUALIFICATION", BatteryTempertureTest.class));
        battery(BatteryManager.EXTRA_TEMPERATURE, 250);
        assertResult("fail", TEST_FAILED_REASON, run("BATTERY_TEMPERATURE_QUALIFICATION", BatteryTempertureTest.class, "testParam01", "20"));
    }

    @Test
    public void voltagePassesInsideTheRange() throws Exception {
        battery(BatteryManager.EXTRA_VOLTAGE, 3900);
        assertResult("pass", TEST_PASSED_REASON, run("BATTERY_VOLTAGE_QUALIFICATION", BatteryVoltageTest.class));
        battery(BatteryManager.EXTRA_VOLTAGE, 4900);
        assertResult("fail", TEST_FAILED_REASON, run("BATTERY_VOLTAGE_QUALIFICATION", BatteryVoltageTest.class));
    }

    @Test
    public void healthPassesWhenGood() throws Exception {
        battery(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        assertResult("pass", TEST_PASSED_REASON, run("BATTERY_HEALTH_QUALIFICATION", BatteryHealthTest.class));
        battery(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_DEAD);
        assertResult("fail", TEST_FAILED_REASON, run("BATTERY_HEALTH_QUALIFICATION", BatteryHealthTest.class));
    }

    @Test
    public void wirelessChargingPassesOnAWirelessChargerAndTimesOutWithout() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertResult("pass", TEST_PASSED_REASON, run("BATTERY_WIRELESS_CHARGING_INTERACTIVE", WirelessChargeTest.class));
        battery(BatteryManager.EXTRA_PLUGGED, 0);
        assertResult("fail", TEST_TIMEOUT_REASON, run("BATTERY_WIRELESS_CHARGING_INTERACTIVE", WirelessChargeTest.class, "timeout", "1"));
    }

    /** USB seen, unplugged and plugged again: charging passes; not charging fails once, and the timeout adds no second answer. */
    @Test
    public void usbChargingPassesWhenItChargesAgainAfterReplugging() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        ScreenRun run = new ScreenRun(device, "BATTERY_USB_CHARGING_INTERACTIVE");
        run.screen(BatteryUsbCharging.class);
        run.runFor(100);
        unplug();
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        run = new ScreenRun(device, "BATTERY_USB_CHARGING_INTERACTIVE", "timeout", "1");
        run.screen(BatteryUsbCharging.class);
        run.runFor(100);
        unplug();
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertResult("fail", "Device not charging.", run.result());
        run.runFor(1500);
        assertEquals(1, run.answers());
    }

    /** AC seen: the second screen asks to unplug; unplugging passes, leaving the second screen aborts. */
    @Test
    public void acChargingPassesOnUnplugAfterTheSecondScreen() throws Exception {
        battery(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        ScreenRun run = new ScreenRun(device, "BATTERY_AC_CHARGING_INTERACTIVE");
        run.screen(ACChargingTest.class);
        run.screen(ACChargingTest2.class);
        unplug();
        assertResult("pass", TEST_PASSED_REASON, run.result());

        run = new ScreenRun(device, "BATTERY_AC_CHARGING_INTERACTIVE");
        run.screen(ACChargingTest.class);
        run.screen(ACChargingTest2.class).findViewById(R.id.btn_diagnostics_abort).performClick();
        assertResult("aborted", "Back key pressed", run.result());
    }

    /** Bluetooth, brightness, torch, vibration and CPU load for the test time: a small drop passes; a low battery cancels. */
    @Test
    public void drainPassesWhenTheLevelHoldsUnderLoadAndCancelsOnALowBattery() throws Exception {
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        battery(BatteryManager.EXTRA_LEVEL, 80);
        ScreenRun run = new ScreenRun(device, "BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE", "testParam05", "100", "testParam06", "0",
                "testParam07", "1", "testParam09", "0", "testParam10", "0", "testParam11", "0");
        run.screen(BatteryDrainTestOD.class);
        run.runFor(200);
        run.later(1500);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        battery(BatteryManager.EXTRA_LEVEL, 10);
        run = new ScreenRun(device, "BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE");
        run.screen(BatteryDrainTestOD.class);
        assertResult("cancelled", "Battery level too low", run.result());
    }
}
