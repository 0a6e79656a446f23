package com.dortatix.framework.services.datastore;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Request codes; setServiceMethodsMap maps each one to a method name.
             */
            public static Integer GetDBKeyValue = 0;
            public static Integer SetDBKeyValue = 1;
        }
    }
}
