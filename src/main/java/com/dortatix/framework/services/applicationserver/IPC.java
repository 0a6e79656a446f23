package com.dortatix.framework.services.applicationserver;

/**
 * Request codes of the applicationServer service (its one command).
 */
public class IPC {
    public static class protocol {
        public static class request {
            public static final Integer GET_BASE_PATH = 0;
        }
    }
}
