package com.dortatix.framework.services.power;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.dortatix.framework.services.DeviceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void runUntilRegistered(DeviceBridge power, String action) {
        power.runUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
    }

    @Test
    public void chargingStateAndEventsUntilStop() throws Exception {
        DeviceBridge power = new DeviceBridge("power");
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("{\"isCharging\":true,\"pluggedSource\":\"usb\"}", power.call(IPC.request.GET_CHARGING_STATE, "{}"));

        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
        String listen = power.open(IPC.request.LISTEN_TO_CHARGING_STATE, "{}");
        runUntilRegistered(power, BatteryManager.ACTION_CHARGING);
        context.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        assertEquals("{\"name\":\"batteryCharge\",\"data\":{\"charging\":true}}", power.reply(listen, "event", 0));
        power.notify(listen, "stop");
        assertEquals("", power.reply(listen, "done", 0));
    }

    @Test
    public void powerSaveModeGetSetAndListenUntilStop() throws Exception {
        DeviceBridge power = new DeviceBridge("power");
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals("true", power.call(IPC.request.IS_POWER_SAVE_MODE_ENABLED, "{}"));

        assertEquals("error:missingPermission", power.call(IPC.request.SET_BATTERY_SAVE_MODE_STATE, "{\"enable\":true}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertEquals("true", power.call(IPC.request.SET_BATTERY_SAVE_MODE_STATE, "{\"enable\":true}"));
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), "low_power"));

        String listen = power.open(IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, "{}");
        runUntilRegistered(power, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals("{\"name\":\"powerSaveMode\",\"data\":{\"enabled\":true}}", power.reply(listen, "event", 0));
        power.notify(listen, "stop");
        assertEquals("", power.reply(listen, "done", 0));
    }
}
