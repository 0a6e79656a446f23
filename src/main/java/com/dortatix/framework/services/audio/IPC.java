/*
 * Integer request codes for the audio service, which Audio.setServiceMethodsMap uses as keys to
 * its method names. No code 5 is defined, and the list runs to 13.
 */
package com.dortatix.framework.services.audio;

public class IPC {

    public static class protocol {
        public static class request {
            public static Integer PLAY_TONE_EARPIECE = 0;
            public static Integer GET_DEVICE_VOLUME_BY_LEVEL = 1;
            public static Integer GET_DEVICE_VOLUME_BY_PERCENT = 2;
            public static Integer SET_DEVICE_VOLUME_BY_LEVEL = 3;
            public static Integer SET_DEVICE_VOLUME_BY_PERCENT = 4;

            public static Integer PLAY_TONE_LOUDSPEAKER = 6;

            public static Integer IS_HEADPHONES_CONNECTED = 7;
            public static Integer LISTEN_TO_HEADPHONE_STATE = 8;

            /**
             * No Audio method is registered under this code.
             */
            public static Integer NOT_SUPPORTED_METHOD = 9;

            public static Integer IS_SILENT_SWITCH_ON = 10;

            public static Integer IS_VIBRATOR_AVAILABLE = 11;

            public static Integer GET_RINGER_MODE = 12;

            public static Integer GET_MICROPHONE_LOCATION = 13;
        }
    }

}
