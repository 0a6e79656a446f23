/*
 * Reaches the android.os.BatteryStats class by reflection. The constructor keeps its Class object.
 * GetStaticInt reads one of its public static int fields by name and returns -1 when the class or
 * field cannot be read.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.util.Log;

import strings.StringJoins;

import java.lang.reflect.Field;

import logging.MessageFormatter;

public class BatteryStats {
    /**
     * Stays null if the class lookup in the constructor fails.
     */
    Class<?> m_rBatteryStat = null;

    public BatteryStats() {
        try {
            m_rBatteryStat = Class.forName("android.os.BatteryStats");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStats] (BatteryStats) Exception: ", e)));
        }
    }

    static public int GetStaticInt(String name) {
        int retVal = -1;

        try {
            Class batteryStats = Class.forName("android.os.BatteryStats");
            // getField finds only public fields, including inherited ones. getInt(null) then needs
            // the field to be static and of a type that widens to int.
            Field field = batteryStats.getField(name);


            field.setAccessible(true);
            retVal = field.getInt(null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStats] (GetStaticInt) Exception: ", e)));
        }

        return retVal;
    }

}
