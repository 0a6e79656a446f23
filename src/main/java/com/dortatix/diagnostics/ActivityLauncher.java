/*
 * Maps one diagnostics test identifier to the Android activity that runs it, and starts that
 * activity immediately inside the ActivityLauncher constructor. The constructor picks an activity
 * class with a switch over DiagnosticsTestEnum. It then adds per-test extras such as a camera
 * selector, a second-microphone switch or min and max bounds. Shared launch flags and the session
 * id are applied last, before startActivity is called on the supplied context. Nothing outlives
 * the call, and a failed launch is logged rather than thrown.
 */
package com.dortatix.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dortatix.diagnostics.AudioTests.EarphonesNew;
import com.dortatix.diagnostics.AudioTests.Earpiece;
import com.dortatix.diagnostics.AudioTests.HeadsetTest;
import com.dortatix.diagnostics.AudioTests.LoudSpeakerTest;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.AudioTests.SpeechRecognition;
import com.dortatix.diagnostics.AudioTests.VibrationTest;
import com.dortatix.diagnostics.Battery.ACChargingTest;
import com.dortatix.diagnostics.Battery.BatteryDrainTestOD;
import com.dortatix.diagnostics.Battery.BatteryHealthTest;
import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.diagnostics.Battery.BatteryTempertureTest;
import com.dortatix.diagnostics.Battery.BatteryUsbCharging;
import com.dortatix.diagnostics.Battery.BatteryVoltageTest;
import com.dortatix.diagnostics.Battery.WirelessChargeTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest2;
import com.dortatix.diagnostics.Camera.CameraPictureTest;
import com.dortatix.diagnostics.Camera.CameraVideoTest2;
import com.dortatix.diagnostics.Camera.FaceDetectorTest;
import com.dortatix.diagnostics.Connectivity.Baseband_Qualification;
import com.dortatix.diagnostics.Connectivity.BluetoothTest;
import com.dortatix.diagnostics.Connectivity.DataConnectivityTest;
import com.dortatix.diagnostics.Connectivity.GPS_STATUS;
import com.dortatix.diagnostics.Connectivity.NFCStatusActivity;
import com.dortatix.diagnostics.Connectivity.NFCTest;
import com.dortatix.diagnostics.Connectivity.SignalStrengthActivity;
import com.dortatix.diagnostics.Connectivity.WifiDetectionTest;
import com.dortatix.diagnostics.DisplayTests.DeadPixelTestActivity;
import com.dortatix.diagnostics.DisplayTests.DimmingTestActivity;
import com.dortatix.diagnostics.DisplayTests.Discoloration;
import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;
import com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.MultiTouch;
import com.dortatix.diagnostics.DisplayTests.TouchAccuracy;
import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;
import com.dortatix.diagnostics.General.CpuTest;
import com.dortatix.diagnostics.General.InstalledApplication;
import com.dortatix.diagnostics.General.UpTimeQualification;
import com.dortatix.diagnostics.KeyPadTests.KeypadBackLightTest;
import com.dortatix.diagnostics.KeyPadTests.KeypadPhysicalButtonsTest;
import com.dortatix.diagnostics.Sensors.AccelerometerTest;
import com.dortatix.diagnostics.Sensors.Gyroscope_Sensor;
import com.dortatix.diagnostics.Sensors.HumiditySensorTest;
import com.dortatix.diagnostics.Sensors.LightSensorTest;
import com.dortatix.diagnostics.Sensors.PressureSensorTest;
import com.dortatix.diagnostics.Sensors.ProximitySensorTest;
import com.dortatix.diagnostics.Sensors.TouchIDTest;
import com.dortatix.diagnostics.Connectivity.VoiceCall;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import logging.MessageFormatter;

/**
 * Holds no fields, so creating an instance is the whole action. Callers construct it only for the
 * side effect of starting a test screen and can drop the reference straight away.
 */
public class ActivityLauncher {

    /**
     * sessionId is forwarded unchanged to the started activity as the "sessionId" int extra, and
     * testEnum selects the activity. currentContext supplies the application context that names
     * the component and also performs the launch. A null testEnum makes the switch throw a
     * NullPointerException outside the try block, so that failure reaches the caller.
     */
    public ActivityLauncher(int sessionId, DiagnosticsTestEnum testEnum, Context currentContext) {
        // Placeholder intent with no component. It is only used when no case below matches the
        // test value. It then gets the flags and sessionId but names no activity, so startActivity
        // cannot resolve it and the catch block logs the failure.
        Intent testIntent = new Intent();
        // Every test except the physical buttons test is hidden from recents
        int startActivityFlags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Logs on the same "diag" tag as the failure path before any branching, so each
        // construction leaves at least one entry even when no launch follows.
        Log.e("diag", MessageFormatter.format("Starting Test ActivityLauncher"));
        // Each case builds an explicit intent from the application context and an activity class.
        // Several cases share one class and differ only in extras: the two microphone cases, the
        // two humidity cases, the flash pair, and the camera picture, video and face detector
        // pairs.
        switch (testEnum) {

            case DISPLAY_DEAD_PIXELS_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), DeadPixelTestActivity.class);
                break;
            case DISPLAY_TOUCHSCREEN_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), TouchScreenTestActivity.class);
                break;
            case DISPLAY_SCREEN_DIMMING_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), DimmingTestActivity.class);
                break;
            case DISPLAY_ZOOM_GESTURE_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), ZoomTestActivity.class);
                break;
            case DISPLAY_SWIPE_GESTURE_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), GestureSwipeTestActivity.class);
                break;
            case KEYPAD_BACKLIGHT_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), KeypadBackLightTest.class);
                break;
            case AUDIO_VIBRATION_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), VibrationTest.class);
                break;
            case AUDIO_LOUDSPEAKER_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), LoudSpeakerTest.class);
                break;
            case AUDIO_HEADSET_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), HeadsetTest.class);
                break;
            case AUDIO_MICROPHONE_1_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), MicrophoneTest.class);
                break;
            case AUDIO_MICROPHONE_2_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), MicrophoneTest.class);
                // The second microphone case reuses MicrophoneTest and differs from the first only
                // by this boolean. The first case sets no "secondMic" extra at all, so that
                // activity sees the key as absent rather than false.
                testIntent.putExtra("secondMic", true);
                break;
            case AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), SpeechRecognition.class);
                break;
            case CAMERA_FLASH_INTERACTIVE:
                // The split is at API level 23 (Marshmallow): level 24 and up gets
                // CameraFlashTest2, level 23 and below gets CameraFlashTest. For this case the two
                // classes receive opposite cameraType values, 1 for CameraFlashTest2 and 0 for
                // CameraFlashTest. Changing one value means checking it against the class that
                // reads it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraFlashTest2.class);
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraFlashTest.class);
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE:
                // Same version split as the flash case above, with the cameraType values swapped.
                // On API 24 and above CameraFlashTest2 gets 0; on older levels CameraFlashTest
                // gets 1.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraFlashTest2.class);
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraFlashTest.class);
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CAMERA_REAR_CAMERA_INTERACTIVE:
                // Both branches build the same intent, CameraPictureTest with cameraType 0, so the
                // API level has no effect on the outcome here. The front camera case below passes
                // 1 the same way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraPictureTest.class);
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraPictureTest.class);
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_INTERACTIVE:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraPictureTest.class);
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraPictureTest.class);
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CONNECTIVITY_BLUETOOTH_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), BluetoothTest.class);
                break;
            case CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), WifiDetectionTest.class);
                break;
            case BATTERY_AC_CHARGING_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), ACChargingTest.class);
                break;
            case SENSORS_LIGHT_SENSOR_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), LightSensorTest.class);
                break;
            case SENSORS_PROXIMITY_SENSOR_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), ProximitySensorTest.class);
                break;
            case SENSORS_PRESSURE_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), PressureSensorTest.class);
                // Bounds 1000 and 1040 travel as int extras "min" and "max". Changing the range
                // given to PressureSensorTest means editing only these two numbers.
                testIntent.putExtra("min", 1000);
                testIntent.putExtra("max", 1040);
                break;
            case SENSORS_HUMIDITY_TEST_QUALIFICATION:
                // HumiditySensorTest is started by two cases. This one passes min 20 and max 80,
                // while the sensor qualification case below passes no bounds. In that case the
                // activity has to cope with missing "min" and "max" extras on its own.
                testIntent = new Intent(currentContext.getApplicationContext(), HumiditySensorTest.class);
                testIntent.putExtra("min", 20);
                testIntent.putExtra("max", 80);
                break;
            case SENSORS_HUMIDITY_SENSOR_QUALIFICATION:
                // Same activity as the case above, but without bounds. Only the enum value decides
                // whether the range extras are present.
                testIntent = new Intent(currentContext.getApplicationContext(), HumiditySensorTest.class);
                break;
            case GENERAL_CPU_OVERLOAD_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), CpuTest.class);
                break;
            case BATTERY_VOLTAGE_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryVoltageTest.class);
                break;
            case BATTERY_TEMPERATURE_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryTempertureTest.class);
                break;
            case BATTERY_LEVEL_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryLevelTest.class);
                break;
            case CONNECTIVIYT_NFC_STATUS_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), NFCStatusActivity.class);
                break;
            case CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), SignalStrengthActivity.class);
                break;
            case AUDIO_EARPHONES_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), EarphonesNew.class);
                break;
            case GENERAL_UP_TIME_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), UpTimeQualification.class);
                break;
            case BATTERY_USB_CHARGING_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryUsbCharging.class);
                break;
            case SENSORS_ACCELEROMETER_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), AccelerometerTest.class);
                break;
            case CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE:
                // As with the picture test, the version check changes nothing. CameraVideoTest2 is
                // chosen on every API level, with cameraType 0 here and 1 in the front video case.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraVideoTest2.class);
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraVideoTest2.class);
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraVideoTest2.class);
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), CameraVideoTest2.class);
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), DataConnectivityTest.class);
                break;
            case SENSORS_GYROSCOPE_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), Gyroscope_Sensor.class);
                break;
            case GENERAL_USER_INSTALLED_APPS_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), InstalledApplication.class);
                break;
            case AUDIO_EARPIECE_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), Earpiece.class);
                break;
            case DISPLAY_TOUCH_ACCURACY_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), TouchAccuracy.class);
                break;
            case DISPLAY_MULTITOUCH_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), MultiTouch.class);
                break;
            case DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), Discoloration.class);
                break;
            case KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), KeypadPhysicalButtonsTest.class);
                // Zero here removes the exclude-from-recents bit that the OR below would otherwise
                // add. NEW_TASK, CLEAR_TOP and NO_ANIMATION are still applied to this intent.
                startActivityFlags = 0;
                break;
            case CONNECTIVITY_BASEBAND_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), Baseband_Qualification.class);
                break;
            case CONNECTIVITY_GPS_SIGNAL_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), GPS_STATUS.class);
                break;
            case DISPLAY_GHOST_SCREEN_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), GhostScreenTestActivity.class);
                break;
            case BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryDrainTestOD.class);
                break;
            case CAMERA_FRONT_FACE_DETECTOR:
                // Both branches start FaceDetectorTest, which reads cameraType as the legacy camera
                // id and facing (0 back, 1 front), so both pass 1 here and 0 in the rear face
                // detector case, as the picture and video cases do.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), FaceDetectorTest.class);
                    testIntent.putExtra("cameraType", 1);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), FaceDetectorTest.class);
                    testIntent.putExtra("cameraType", 1);
                }
                break;
            case CAMERA_REAR_FACE_DETECTOR:
                // Rear counterpart of the face detector case above, with cameraType 0 on both API
                // branches.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    testIntent = new Intent(currentContext.getApplicationContext(), FaceDetectorTest.class);
                    testIntent.putExtra("cameraType", 0);
                } else {
                    testIntent = new Intent(currentContext.getApplicationContext(), FaceDetectorTest.class);
                    testIntent.putExtra("cameraType", 0);
                }
                break;
            case CONNECTIVITY_NFC_TEST_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), NFCTest.class);
                break;
            case BATTERY_WIRELESS_CHARGING_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), WirelessChargeTest.class);
                break;
            case SENSORS_TOUCH_ID_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), TouchIDTest.class);
                break;
            case BATTERY_HEALTH_QUALIFICATION:
                testIntent = new Intent(currentContext.getApplicationContext(), BatteryHealthTest.class);
                break;
            case CONNECTIVITY_VOICE_CALL_INTERACTIVE:
                testIntent = new Intent(currentContext.getApplicationContext(), VoiceCall.class);
                break;
        }


        // setFlags replaces the whole flag set, so any flag a case had added with addFlags would
        // be lost here; no case adds one. FLAG_ACTIVITY_NEW_TASK lets a context that is not an
        // Activity start the screen. CLEAR_TOP finishes activities above an existing instance of
        // the target in its task and brings that instance forward. NO_ANIMATION suppresses the
        // transition. For example, the vibration test ends up with NEW_TASK | CLEAR_TOP |
        // NO_ANIMATION | EXCLUDE_FROM_RECENTS, while the physical buttons test gets only the first
        // three.
        testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | startActivityFlags);
        // Attached after the switch so that every path, the placeholder intent included, carries
        // the session id. Moving it into individual cases would leave the other tests without one.
        // A case that put its own "sessionId" extra would be overwritten here.
        testIntent.putExtra("sessionId", sessionId);

        try {
            // Launches through currentContext rather than the application context used to build
            // the intent. The component name is the same either way, and the NEW_TASK flag set
            // above allows the start from a non-Activity context.
            currentContext.startActivity(testIntent);
        } catch (Exception e) {
            // Any exception from the launch, such as an unresolvable intent or a denied
            // permission, is caught and logged under the "diag" tag with the enum name. The
            // constructor then returns normally, so the caller gets no signal that the test screen
            // never opened.
            Log.e("diag", MessageFormatter.format("[ActivityLauncher] testEnum: " + testEnum.name() + " Exception: " + e));
        }
    }
}
