/*
 * Numeric request codes, one per connectivity operation, covering NFC, Wi-Fi, Bluetooth, cellular,
 * IMEI, hotspot and gateway queries.
 */
package com.dortatix.framework.services.connectivity;

public class IPC {
    /**
     * Codes run from 0 to 17 with no gaps or repeats; they are boxed and not final, so any code
     * can reassign them at run time.
     */
    public static class request {
        public static Integer SET_NFC_STATE = 0;
        public static Integer SET_WIFI_STATE = 1;
        public static Integer GET_ACCESS_POINTS_LIST = 2;
        public static Integer DETECT_NFC_TAG = 3;
        public static Integer SET_BLUETOOTH_STATE = 4;
        public static Integer GET_BLUETOOTH_STATE = 5;
        public static Integer GET_MOBILE_CONNECTION_INFO = 6;
        public static Integer IS_NFC_ENABLED = 7;
        public static Integer SCAN_BLUETOOTH_DEVICES = 8;
        public static Integer SHOW_SETTINGS_PANEL = 9;
        public static Integer GET_WIFI_STATE = 10;
        public static Integer LISTEN_TO_WIFI_STATE = 11;
        public static Integer LISTEN_TO_BLUETOOTH_STATE = 12;
        public static Integer HAS_CELLULAR_CAPABILITY = 13;
        public static Integer GET_DEVICE_IMEI = 14;
        public static Integer GET_HOTSPOT_IP_V4_ADDRESS = 15;
        public static Integer IS_HOTSPOT_ENABLED = 16;
        public static Integer GET_DEFAULT_GATEWAY = 17;
    }
}
