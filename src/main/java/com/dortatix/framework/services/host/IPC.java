/*
 * Holds constants for the host service: localized display-language names that getDeviceLanguage
 * compares against, the language values it returns for each, and integer request codes that
 * setServiceMethodsMap binds to method names.
 */
package com.dortatix.framework.services.host;

public class IPC {
    // Matched against the device display language lowercased with Locale.ENGLISH
    public static class DisplayLanguages {
        public final static String TURKISH = "türkçe";
        public final static String PORTUGUESE = "português";
        public final static String ROMANIAN = "română";
        public final static String ENGLISH = "english";
        public final static String SPANISH = "español";
        public final static String FRENCH = "français";
        public final static String ITALIAN = "italiano";
        public final static String GREEK = "ελληνικά";
        public final static String ARABIC = "العربية";
    }

    /**
     * The returned values mix two-letter codes for Turkish and Greek with full English names for
     * the rest, so callers receive both forms.
     */
    public static class Languages {
        public final static String TURKISH = "tr";
        public final static String PORTUGUESE = "portuguese";
        public final static String ROMANIAN = "romanian";
        public final static String ENGLISH = "english";
        public final static String SPANISH = "spanish";
        public final static String FRENCH = "french";
        public final static String ITALIAN = "italian";
        public final static String GREEK = "el";
        public final static String ARABIC = "arabic";
    }

    public static class protocol {
        public static class request {
            /**
             * The codes are not contiguous and jump from 4 to 8; they are boxed Integers used as
             * map keys.
             */
            public static Integer GET_FRAMEWORK_INFO = 0;
            public static Integer GET_IDENTIFIERS = 1;
            public static Integer GET_LOCALE = 2;
            public static Integer GET_PATH = 3;
            public static Integer GET_WRITE_TO_SYSTEM_LOG = 4;
            public static Integer OPEN_BROWSER = 8;
        }
    }
}
