package com.dortatix.framework.services.hid;

/**
 * Request codes of the hid service, numbered in the order of HID's method map.
 */
public class IPC {

    public static class request {
        public static Integer GET_AVAILABLE_PHYSICAL_KEYS = 0;
        public static Integer LISTEN_TO_KEY_PRESS = 1;
    }
}
