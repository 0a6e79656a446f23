/*
 * Maps a diagnostics test name to the root RelativeLayout of that test's screen. findViewByString
 * sorts the names into three groups. Status-style checks such as CPU, connectivity, battery level
 * and the sensor readings share MainRelativeLayoutSec. The physical buttons test has its own
 * KeypadPhysicalButtonsTest view. Interactive audio, touch, charging and sensor tests use
 * generic_relative_header. The view is looked up in the activity passed in, so that activity's
 * layout must already be set; the mapper keeps no state besides its name constants and the one
 * shared object that getInstance creates lazily.
 */
package com.dortatix.diagnostics;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 *
 * Class is responsible for keeping mapping between Diagnostics Activity Names and corresponding Layout View.
 * This mapper class helps to provide the correct layout view based on activity class name at runtime.
 *
 */

public class DiagnosticsMainLayoutMapper extends Activity {

    /**
     * These are instance fields, but being final with literal initializers makes them constant
     * expressions, which is what lets the switch use them as case labels. Names must match
     * exactly, case and underscores included, as in Baseband_Qualification or GPS_STATUS.
     */
    private final String
            KEYPAD_BACK_LIGHT_TEST = "KeypadBackLightTest",
            KEYPAD_PHYSICAL_BUTTONS_TEST = "KeypadPhysicalButtonsTest",
            GESTURE_SWIPE_TEST_ACTIVITY = "GestureSwipeTestActivity",
            GHOST_SCREEN_TEST_ACTIVITY = "GhostScreenTestActivity",
            EARPHONES_NEW = "EarphonesNew",
            EARPIECE = "Earpiece",
            LOUD_SPEAKER_TEST = "LoudSpeakerTest",
            VIBRATION_TEST = "VibrationTest",
            MICROPHONE_TEST = "MicrophoneTest",
            BATTERY_USB_CHARGING = "BatteryUsbCharging",
            AC_CHARGING_TEST = "ACChargingTest",
            WIRELESS_CHARGE_TEST = "WirelessChargeTest",
            HEADSET_TEST = "HeadsetTest",
            PROXIMITY_SENSOR_TEST = "ProximitySensorTest",
            TOUCH_ID_TEST = "TouchIDTest",
            BATTERY_LEVEL_TEST = "BatteryLevelTest",
            BATTERY_VOLTAGE_TEST = "BatteryVoltageTest",
            BATTERY_TEMPERATURE_TEST = "BatteryTempertureTest",
            HUMIDITY_SENSOR_TEST = "HumiditySensorTest",
            LIGHT_SENSOR_TEST = "LightSensorTest",
            NFC_TEST = "NFCTest",
            SPEECH_RECOGNITION = "SpeechRecognition",
            BATTERY_DRAIN_TEST_OD = "BatteryDrainTestOD",
            PRESSURE_SENSOR_TEST = "PressureSensorTest",
            CPU_TEST = "CpuTest",
            WIFI_DETECTION_TEST = "WifiDetectionTest",
            BLUETOOTH_TEST = "BluetoothTest",
            SIGNAL_STRENGTH_ACTIVITY = "SignalStrengthActivity",
            DATA_CONNECTIVITY_TEST = "DataConnectivityTest",
            NFC_STATUS_ACTIVITY = "NFCStatusActivity",
            UP_TIME_QUALIFICATION = "UpTimeQualification",
            BATTERY_HEALTH_TEST = "BatteryHealthTest",
            BASEBAND_QUALIFICATION = "Baseband_Qualification",
            INSTALLED_APPLICATION ="InstalledApplication",
            GPS_STATUS = "GPS_STATUS";

    /**
     * Holds the single shared mapper handed out by getInstance.
     */
    private static DiagnosticsMainLayoutMapper mDiagnosticsMainLayoutMapper;

    private DiagnosticsMainLayoutMapper() {
        //singleton class
    }

    public static DiagnosticsMainLayoutMapper getInstance() {
        if (mDiagnosticsMainLayoutMapper == null) {
            mDiagnosticsMainLayoutMapper = new DiagnosticsMainLayoutMapper();
        }
        return mDiagnosticsMainLayoutMapper;
    }

    /**
     * A null activityName throws NullPointerException, because a switch on a String calls
     * hashCode. An unknown name returns null, and so does a known name whose view id is absent
     * from the activity's layout.
     */
    public RelativeLayout findViewByString(Activity activity, String activityName) {
        switch (activityName) {
            case CPU_TEST:
            case WIFI_DETECTION_TEST:
            case BLUETOOTH_TEST:
            case SIGNAL_STRENGTH_ACTIVITY:
            case DATA_CONNECTIVITY_TEST:
            case NFC_STATUS_ACTIVITY:
            case UP_TIME_QUALIFICATION:
            case BATTERY_HEALTH_TEST:
            case BATTERY_VOLTAGE_TEST:
            case BASEBAND_QUALIFICATION:
            case GPS_STATUS:
            case BATTERY_TEMPERATURE_TEST:
            case INSTALLED_APPLICATION:
            case HUMIDITY_SENSOR_TEST:
            case BATTERY_LEVEL_TEST:
            case PRESSURE_SENSOR_TEST:
                // Example: "CpuTest" falls through the cases above to this return and gets the
                // view with id MainRelativeLayoutSec; the cast requires that view to be a
                // RelativeLayout, or ClassCastException is thrown.
                return (RelativeLayout) activity.findViewById(R.id.MainRelativeLayoutSec);
            case KEYPAD_PHYSICAL_BUTTONS_TEST:
                // Only this name maps to a view id of its own.
                return (RelativeLayout) activity.findViewById(R.id.KeypadPhysicalButtonsTest);
            case KEYPAD_BACK_LIGHT_TEST:
            case GESTURE_SWIPE_TEST_ACTIVITY:
            case GHOST_SCREEN_TEST_ACTIVITY:
            case EARPHONES_NEW:
            case EARPIECE:
            case LOUD_SPEAKER_TEST:
            case VIBRATION_TEST:
            case HEADSET_TEST:
            case MICROPHONE_TEST:
            case BATTERY_USB_CHARGING:
            case AC_CHARGING_TEST:
            case WIRELESS_CHARGE_TEST:
            case PROXIMITY_SENSOR_TEST:
            case LIGHT_SENSOR_TEST:
            case SPEECH_RECOGNITION:
            case NFC_TEST:
            case TOUCH_ID_TEST:
            case BATTERY_DRAIN_TEST_OD:
                return (RelativeLayout) activity.findViewById(R.id.generic_relative_header);
            default:
                // Any name not listed above lands here, for instance a new test name that was
                // added without a case.
                return null;
        }
    }
}
