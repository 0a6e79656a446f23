package com.dortatix.framework.services.pairing;

/**
 * Request codes of the pairing service, numbered in the order of its method map.
 */
public class IPC {

    public static class protocol {
        public static class request {
            public static Integer REGISTER_LISTENER = 0;
            public static Integer CONNECT = 1;
            public static Integer GET_CONNECTION_STATUS = 2;
        }
    }
}
