/*
 * Maps each diagnostic test identifier to the class that runs it, and records which tests run full
 * screen. Prepare fills both static tables once, and GetDiagnosticsTest and isTestFullScreenTest
 * only read them. Before Prepare runs, lookups return null and false. Every entry registered here
 * maps to ActivityLauncher, so a non-null lookup mainly tells the caller that this library handles
 * the test. The tables are static fields shared by all callers in the process.
 */
package com.dortatix.diagnostics;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import java.util.HashMap;
import java.util.HashSet;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum.*;

public class DiagnosticsTestFactory {

    /**
     * Test identifier to runner class, declared with the raw Class type. Identifiers that were
     * never put here look up as null.
     */
    private static final HashMap<DiagnosticsTestEnum, Class> m_LibTests = new HashMap<>();
    /**
     * Full-screen subset, kept apart from the runner table. Each of its five members is also
     * registered in m_LibTests, but membership here only affects isTestFullScreenTest.
     */
    private static final HashSet<DiagnosticsTestEnum> m_FullScreenTestsList = new HashSet<>();
    /**
     * Stays true once Prepare has run, which turns every later Prepare call into a no-op.
     */
    private static boolean m_TestsPrepared = false;

    /**
     * Returns the registered class, or null when dte is null, not registered, or Prepare has not
     * run yet. For example, BATTERY_HEALTH_QUALIFICATION yields ActivityLauncher.class after
     * Prepare and null before it.
     */
    public static Class<?> GetDiagnosticsTest(DiagnosticsTestEnum dte) {
        return dte != null ? m_LibTests.get(dte) : null;
    }

    /**
     * Must run before either lookup gives useful answers. Calling it again does nothing, so
     * callers can invoke it on every entry path.
     */
    public static void Prepare() {

        if (!m_TestsPrepared) {
            // The flag is set before the tables are filled, so a repeat call returns at once
            // instead of re-adding entries.
            m_TestsPrepared = true;

            // To support a new test, add its put here. Qualified and statically imported constants
            // name the same enum, and a repeated key would silently overwrite the earlier entry.
            m_LibTests.put(DiagnosticsTestEnum.DISPLAY_ZOOM_GESTURE_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_SWIPE_GESTURE_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_DEAD_PIXELS_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_TOUCHSCREEN_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_SCREEN_DIMMING_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(KEYPAD_BACKLIGHT_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_VIBRATION_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_LOUDSPEAKER_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_HEADSET_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_MICROPHONE_1_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_MICROPHONE_2_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_FLASH_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_FRONT_CAMERA_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_REAR_CAMERA_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_BLUETOOTH_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(BATTERY_AC_CHARGING_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(SENSORS_LIGHT_SENSOR_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(SENSORS_PROXIMITY_SENSOR_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(GENERAL_CPU_OVERLOAD_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(SENSORS_PRESSURE_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(SENSORS_HUMIDITY_SENSOR_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(SENSORS_HUMIDITY_TEST_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_REFERRER_EXTRACTOR, ActivityLauncher.class);
            m_LibTests.put(BATTERY_LEVEL_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(BATTERY_TEMPERATURE_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(BATTERY_VOLTAGE_QUALIFICATION, ActivityLauncher.class);
            // The constant is referenced exactly as the enum spells it, so the key matches that
            // enum value.
            m_LibTests.put(CONNECTIVIYT_NFC_STATUS_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(AUDIO_EARPHONES_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(GENERAL_UP_TIME_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(BATTERY_USB_CHARGING_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(SENSORS_ACCELEROMETER_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(SENSORS_GYROSCOPE_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(GENERAL_USER_INSTALLED_APPS_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(AUDIO_EARPIECE_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_TOUCH_ACCURACY_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_MULTITOUCH_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_VOICE_CALL_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(DiagnosticsTestEnum.KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_BASEBAND_QUALIFICATION, ActivityLauncher.class);
            m_LibTests.put(DISPLAY_GHOST_SCREEN_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CAMERA_FRONT_FACE_DETECTOR, ActivityLauncher.class);
            m_LibTests.put(CAMERA_REAR_FACE_DETECTOR, ActivityLauncher.class);
            m_LibTests.put(BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_NFC_TEST_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(BATTERY_WIRELESS_CHARGING_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(SENSORS_TOUCH_ID_INTERACTIVE, ActivityLauncher.class);
            m_LibTests.put(CONNECTIVITY_GPS_SIGNAL_QUALIFICATION, ActivityLauncher.class);
            // This is the last runner entry. Any identifier missing from this list makes
            // GetDiagnosticsTest return null for it.
            m_LibTests.put(BATTERY_HEALTH_QUALIFICATION, ActivityLauncher.class);

            // Only tests listed from here on report true from isTestFullScreenTest. A test
            // registered above but absent here, such as KEYPAD_BACKLIGHT_INTERACTIVE, reports
            // false.
            m_FullScreenTestsList.add(DiagnosticsTestEnum.CONNECTIVITY_VOICE_CALL_INTERACTIVE);
            m_FullScreenTestsList.add(DISPLAY_DEAD_PIXELS_INTERACTIVE);
            m_FullScreenTestsList.add(DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE);
            m_FullScreenTestsList.add(DISPLAY_MULTITOUCH_INTERACTIVE);
            m_FullScreenTestsList.add(DISPLAY_TOUCHSCREEN_INTERACTIVE);
        }
    }

    /**
     * Null and non-listed identifiers both give false. This also holds before Prepare, because the
     * set is still empty then, so DISPLAY_MULTITOUCH_INTERACTIVE gives false until Prepare has run
     * and true afterwards.
     */
    public static boolean isTestFullScreenTest(DiagnosticsTestEnum dte) {
        return dte != null && m_FullScreenTestsList.contains(dte);
    }
}
