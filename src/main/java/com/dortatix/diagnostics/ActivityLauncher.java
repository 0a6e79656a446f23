package com.dortatix.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import logging.MessageFormatter;

/**
 * Maps a DiagnosticsTestEnum value to the activity that runs that test and starts it. All the work
 * happens in the constructor, so creating an instance launches the test at once; the object keeps
 * no state afterwards.
 */
public class ActivityLauncher {

    /**
     * testEnum and currentContext must be non-null. A null testEnum makes the switch throw before
     * the try block, so that exception reaches the caller instead of being logged.
     */
    public ActivityLauncher(int sessionId, DiagnosticsTestEnum testEnum, Context currentContext) {
        // An enum value with no case below keeps this empty Intent, which names no activity.
        // Starting it then fails inside the try block and is only logged.
        Intent testIntent = new Intent();
        // Every test except the physical buttons test is hidden from recents
        int startActivityFlags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // This logs every launch at error level under the "diag" tag, before the enum is mapped.
        Log.e("diag", MessageFormatter.format("Starting Test ActivityLauncher"));
        switch (testEnum) {

            case DISPLAY_DEAD_PIXELS_INTERACTIVE:
                // Each intent is built with the application context, but it is started with
                // currentContext below.
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.DeadPixelTestActivity");
                break;
            case DISPLAY_TOUCHSCREEN_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity");
                break;
            case DISPLAY_SCREEN_DIMMING_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.DimmingTestActivity");
                break;
            case DISPLAY_ZOOM_GESTURE_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.ZoomTestActivity");
                break;
            case DISPLAY_SWIPE_GESTURE_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity");
                break;
            case KEYPAD_BACKLIGHT_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.KeyPadTests.KeypadBackLightTest");
                break;
            case AUDIO_VIBRATION_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.VibrationTest");
                break;
            case AUDIO_LOUDSPEAKER_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.LoudSpeakerTest");
                break;
            case AUDIO_HEADSET_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.HeadsetTest");
                break;
            case AUDIO_MICROPHONE_1_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.MicrophoneTest");
                break;
            // This uses the same activity as microphone 1. The only difference is the secondMic
            // extra, which microphone 1 never sets.
            case AUDIO_MICROPHONE_2_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.MicrophoneTest");
                testIntent.putExtra("secondMic", true);
                break;
            case AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.SpeechRecognition");
                break;
            case CAMERA_FLASH_INTERACTIVE:
                // SDK_INT > 23 means API 24 and above, which use the classes ending in 2; API 23
                // and below use the other classes. In this flash case the two branches pass
                // opposite cameraType values, 1 and 0. The front flash case mirrors this with 0
                // and 1, so change both cases together.
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraFlashTest2");
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraFlashTest");
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE:
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraFlashTest2");
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraFlashTest");
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CAMERA_REAR_CAMERA_INTERACTIVE:
                // Rear picture and video cases pass cameraType 0 on both API branches, and the
                // front cases pass 1.
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraPictureTest");
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraPictureTest");
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_INTERACTIVE:
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraPictureTest");
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraPictureTest");
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CONNECTIVITY_BLUETOOTH_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.BluetoothTest");
                break;
            case CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.WifiDetectionTest");
                break;
            case BATTERY_AC_CHARGING_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.ACChargingTest");
                break;
            case SENSORS_LIGHT_SENSOR_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.LightSensorTest");
                break;
            case SENSORS_PROXIMITY_SENSOR_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.ProximitySensorTest");
                break;
            case SENSORS_PRESSURE_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.PressureSensorTest");
                // The pressure test receives the bounds min 1000 and max 1040 as int extras.
                testIntent.putExtra("min", 1000);
                testIntent.putExtra("max", 1040);
                break;
            case SENSORS_HUMIDITY_TEST_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.HumiditySensorTest");
                // This case sends min 20 and max 80. SENSORS_HUMIDITY_SENSOR_QUALIFICATION below
                // starts the same activity without any min or max extras.
                testIntent.putExtra("min", 20);
                testIntent.putExtra("max", 80);
                break;
            // This starts the same activity as the humidity case above but sends no min or max
            // extras.
            case SENSORS_HUMIDITY_SENSOR_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.HumiditySensorTest");
                break;
            case GENERAL_CPU_OVERLOAD_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.General.CpuTest");
                break;
            case BATTERY_VOLTAGE_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryVoltageTest");
                break;
            case BATTERY_TEMPERATURE_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryTempertureTest");
                break;
            case BATTERY_LEVEL_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryLevelTest");
                break;
            case CONNECTIVIYT_NFC_STATUS_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.NFCStatusActivity");
                break;
            case CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.SignalStrengthActivity");
                break;
            case AUDIO_EARPHONES_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.EarphonesNew");
                break;
            case GENERAL_UP_TIME_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.General.UpTimeQualification");
                break;
            case BATTERY_USB_CHARGING_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryUsbCharging");
                break;
            case SENSORS_ACCELEROMETER_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.AccelerometerTest");
                break;
            case CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE:
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraVideoTest2");
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraVideoTest2");
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE:
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraVideoTest2");
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.CameraVideoTest2");
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.DataConnectivityTest");
                break;
            case SENSORS_GYROSCOPE_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.Gyroscope_Sensor");
                break;
            case GENERAL_USER_INSTALLED_APPS_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.General.InstalledApplication");
                break;
            case AUDIO_EARPIECE_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.AudioTests.Earpiece");
                break;
            case DISPLAY_TOUCH_ACCURACY_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.TouchAccuracy");
                break;
            case DISPLAY_MULTITOUCH_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.MultiTouch");
                break;
            case DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.Discoloration");
                break;
            case KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.KeyPadTests.KeypadPhysicalButtonsTest");
                // Clearing this drops EXCLUDE_FROM_RECENTS, so this is the only test whose
                // activity can appear in the recents list. The flags set after the switch still
                // apply.
                startActivityFlags = 0;
                break;
            case CONNECTIVITY_BASEBAND_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.Baseband_Qualification");
                break;
            case CONNECTIVITY_GPS_SIGNAL_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.GPS_STATUS");
                break;
            case DISPLAY_GHOST_SCREEN_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity");
                break;
            case BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryDrainTestOD");
                break;
            case CAMERA_FRONT_FACE_DETECTOR:
                // As with flash, the two branches pass opposite cameraType values here (0 versus
                // 1), and the rear face detector case mirrors this. The picture and video cases
                // pass the same value in both branches.
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.FaceDetectorTest");
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.FaceDetectorTest");
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CAMERA_REAR_FACE_DETECTOR:
                if (Build.VERSION.SDK_INT > 23) {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.FaceDetectorTest");
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Camera.FaceDetectorTest");
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CONNECTIVITY_NFC_TEST_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.NFCTest");
                break;
            case BATTERY_WIRELESS_CHARGING_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.WirelessChargeTest");
                break;
            case SENSORS_TOUCH_ID_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Sensors.TouchIDTest");
                break;
            case BATTERY_HEALTH_QUALIFICATION:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Battery.BatteryHealthTest");
                break;
            case CONNECTIVITY_VOICE_CALL_INTERACTIVE:
                testIntent = new Intent().setClassName(currentContext.getApplicationContext(), "com.dortatix.diagnostics.Connectivity.VoiceCall");
                break;
        }


        // setFlags replaces any flags set earlier, so every flag must be OR-ed in here. NEW_TASK
        // is needed because currentContext may not be an Activity. CLEAR_TOP finishes any
        // activities above an existing instance of the test activity and brings that instance
        // forward. startActivityFlags adds EXCLUDE_FROM_RECENTS for every case except the physical
        // buttons test.
        testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | startActivityFlags);
        // This is added after the switch because each case replaces testIntent with a new Intent,
        // so an extra put before it would be lost. Every test therefore receives the session id.
        testIntent.putExtra("sessionId", sessionId);

        // Any exception from startActivity is logged together with the enum name and then
        // swallowed. The caller gets no sign that the test did not start.
        try {
            currentContext.startActivity(testIntent);
        } catch (Exception e) {
            // testEnum cannot be null at this point, because a null value would already have
            // failed at the switch, so calling name() here is always reached with a value.
            Log.e("diag", MessageFormatter.format("[ActivityLauncher] testEnum: " + testEnum.name() + " Exception: " + e));
        }
    }
}
