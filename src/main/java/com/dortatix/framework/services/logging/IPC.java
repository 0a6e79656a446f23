package com.dortatix.framework.services.logging;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Request codes; setServiceMethodsMap maps each one to a method name.
             */
            public static Integer WRITE_EVENT = 0;
        }
    }
}
