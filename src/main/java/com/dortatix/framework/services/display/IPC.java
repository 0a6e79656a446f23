package com.dortatix.framework.services.display;

/**
 * Request codes of the display service, numbered in the order of Display's method map.
 */
public class IPC {

    public static class request {
        public static Integer RESET_LIVE_WALLPAPER = 0;
        public static Integer IS_LIVE_WALLPAPER_EXISTS = 1;
        public static Integer SET_TOUCH_FEEDBACK_STATE = 2;
        public static Integer IS_TOUCH_FEEDBACK_ENABLED = 3;
        public static Integer SET_AUTO_BRIGHTNESS_STATE = 4;
        public static Integer GET_AUTO_BRIGHTNESS_STATE = 5;
        public static Integer SET_SCREEN_TIMEOUT = 6;
        public static Integer GET_SCREEN_TIMEOUT = 7;
        public static Integer SET_BRIGHTNESS_LEVEL = 8;
        public static Integer GET_BRIGHTNESS_LEVEL = 9;
        public static Integer GET_DISPLAY_CUTOUT_HEIGHT = 10;
        public static Integer LISTEN_TO_TOUCH_FEEDBACK_STATE = 11;
        public static Integer LISTEN_TO_AUTO_BRIGHTNESS_STATE = 12;
        public static Integer LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE = 13;
        public static Integer LISTEN_TO_SCREEN_TIMEOUT_CHANGE = 14;
        public static Integer LISTEN_TO_WALLPAPER_CHANGE = 15;
        public static Integer REGISTER_FULLSCREEN_BACKGROUND_HANDLER = 16;
        public static Integer CHANGE_FULLSCREEN_BACKGROUND_STATE = 17;
        public static Integer LISTEN_TO_APP_ACTIVITY = 18;
        public static Integer KEEP_SCREEN_ON = 19;
        public static Integer SET_STATUS_BAR_BACKGROUND_COLOR = 20;
        public static Integer SET_STATUS_BAR_STYLE = 21;
        public static Integer HIDE_NAVIGATION_BAR = 22;
        public static Integer GET_DISPLAY_CAPABILITIES = 23;
        public static Integer HANDLE_BACK_BUTTON_BEHAVIOR = 24;
    }

    /**
     * Status bar content style; the raw value is the string the web UI sends.
     */
    public enum StatusBarStyle {
        LIGHT("light"),
        DARK("dark");

        private final String rawValue;

        StatusBarStyle(String rawValue) {
            this.rawValue = rawValue;
        }

        public String getRawValue() {
            return rawValue;
        }

        /**
         * An unknown value gives null.
         */
        public static StatusBarStyle fromRawValue(String rawValue) {
            for (StatusBarStyle style : values()) {
                if (style.rawValue.equalsIgnoreCase(rawValue)) {
                    return style;
                }
            }
            return null;
        }
    }
}
