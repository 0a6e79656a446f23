package com.dortatix.framework.services.debuglogger;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Request codes; setServiceMethodsMap maps each one to a method name.
             */
            public static Integer LOG = 0;
            public static Integer ERROR = 1;
            public static Integer WARNING = 2;
            public static Integer DEBUG = 3;
            public static Integer INFO = 4;
            public static Integer SEND_LOGS = 5;
        }
    }
}
