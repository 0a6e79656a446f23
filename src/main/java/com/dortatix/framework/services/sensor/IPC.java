package com.dortatix.framework.services.sensor;

/**
 * Request codes of the sensor service, numbered in the order of Sensor's method map.
 */
public class IPC {

    public static class request {
        public static Integer IS_PEN_EXISTS = 0;
        public static Integer IS_FINGERPRINT_WORKING = 1;
        public static Integer GET_BAROMETER_DATA = 2;
        public static Integer GET_PROXIMITY_DATA = 3;
        public static Integer GET_LIGHT_DATA = 4;
        public static Integer GET_MAGNETOMETER_DATA = 5;
        public static Integer GET_HEART_RATE_DATA = 6;
        public static Integer GET_ACCELEROMETER_DATA = 7;
        public static Integer GET_GYROSCOPE_DATA = 8;
        public static Integer IS_PEN_SUPPORTED = 9;
    }
}
