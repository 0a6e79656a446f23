package com.dortatix.framework.services.auth;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Request codes; setServiceMethodsMap maps each one to a method name.
             */
            public static Integer GET_AUTH_TOKEN = 0;
            public static Integer SET_AUTH_TOKEN = 1;
            public static Integer CLEAR_AUTH_TOKEN = 2;
            public static Integer LOGOUT = 3;
            public static Integer GET_USER_INFO = 4;
        }
    }

    public static class MethodNames {
        public static final String getAuthToken = "getAuthToken";
        public static final String unsupportedMethod = "unsupportedMethod";
    }
}
