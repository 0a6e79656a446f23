package com.dortatix.framework.services.discovery;

/**
 * Request codes of the discovery service, numbered in the order of its method map.
 */
public class IPC {

    public static class protocol {
        public static class request {
            public static Integer SET_DISCOVERABLE = 0;
            public static Integer GET_SUPPORTED_DISCOVERY_METHODS = 1;
            public static Integer DISCOVER = 2;
            public static Integer GET_SERVICE_MANIFEST = 3;
        }
    }
}
