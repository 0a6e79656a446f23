package com.dortatix.diagnostics;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.dortatix.diagnostics.AudioTests.EarphonesNew;
import com.dortatix.diagnostics.AudioTests.Earpiece;
import com.dortatix.diagnostics.AudioTests.HeadsetTest;
import com.dortatix.diagnostics.AudioTests.LoudSpeakerTest;
import com.dortatix.diagnostics.AudioTests.Mic2;
import com.dortatix.diagnostics.AudioTests.SpeechRecognition;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.AudioTests.VibrationTest;
import com.dortatix.framework.services.DeviceBridge;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The audio test screens, each started by name through Device execute from the app's start; Robolectric's
 * shadows play the vibrator, audio manager, headset jack and microphone, and the user answers the question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        device = ScreenRun.launch();
    }

    private static void assertResult(String result, String reason, JSONObject answer) throws Exception {
        assertEquals(answer.toString(), result, answer.getString("result"));
        assertEquals(answer.toString(), reason, answer.optString("reason"));
    }

    /** The user speaks into a microphone that delivers 8000 samples a second, as a real one does. */
    private static void microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                android.os.SystemClock.sleep(Math.max(1, sizeInShorts / 8));
                java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                return sizeInShorts;
            }
        });
    }

    private void headset(int state) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    @Test
    public void vibrationAsksAfterVibratingAndCancelsWithoutAVibrator() throws Exception {
        ScreenRun run = new ScreenRun(device, "AUDIO_VIBRATION_INTERACTIVE", "testParam01", "50");
        run.screen(VibrationTest.class);
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

        shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        run = new ScreenRun(device, "AUDIO_VIBRATION_INTERACTIVE", "testParam01", "50");
        run.screen(VibrationTest.class);
        assertResult("cancelled", "Hardware isn't available", run.result());
    }

    @Test
    public void loudspeakerPlaysOnTheSpeakerAndTheUserAnswers() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ScreenRun run = new ScreenRun(device, "AUDIO_LOUDSPEAKER_INTERACTIVE", "testParam02", "100");
        run.screen(LoudSpeakerTest.class);
        run.runFor(100);
        assertTrue(audio.isSpeakerphoneOn());
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        run = new ScreenRun(device, "AUDIO_LOUDSPEAKER_INTERACTIVE", "testParam02", "100");
        run.screen(LoudSpeakerTest.class);
        run.answer(false);
        assertResult("fail", TEST_FAILED_REASON, run.result());
    }

    @Test
    public void earpiecePlaysOnTheEarpieceAndCancelsWithoutOne() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setOutputDevices(Collections.singletonList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        ScreenRun run = new ScreenRun(device, "AUDIO_EARPIECE_INTERACTIVE", "testParam02", "100");
        run.screen(Earpiece.class);
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        shadowOf(audio).setOutputDevices(Collections.emptyList());
        run = new ScreenRun(device, "AUDIO_EARPIECE_INTERACTIVE", "testParam02", "100");
        run.screen(Earpiece.class);
        assertResult("cancelled", "hardware Isn't Available", run.result());
    }

    @Test
    public void headsetPlaysWhenPluggedRestartsOnBackAndTimesOutUnplugged() throws Exception {
        headset(1);
        ScreenRun run = new ScreenRun(device, "AUDIO_HEADSET_INTERACTIVE", "testParam02", "100", "testParam03", "100");
        HeadsetTest screen = run.screen(HeadsetTest.class);
        screen.onTestCancelBackKey();
        run.screen(HeadsetTest.class);
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        headset(0);
        run = new ScreenRun(device, "AUDIO_HEADSET_INTERACTIVE", "timeout", "1");
        run.screen(HeadsetTest.class);
        assertResult("fail", TEST_TIMEOUT_REASON, run.result());
    }

    @Test
    public void microphoneRecordsAndPlaysBackOnTheSecondScreen() throws Exception {
        microphone();
        ScreenRun run = new ScreenRun(device, "AUDIO_MICROPHONE_1_INTERACTIVE", "testParam01", "1");
        run.screen(MicrophoneTest.class);
        run.screen(Mic2.class);
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        run = new ScreenRun(device, "AUDIO_MICROPHONE_2_INTERACTIVE", "testParam01", "1");
        run.screen(MicrophoneTest.class);
        Mic2 second = run.screen(Mic2.class);
        run.runFor(200);
        second.findViewById(R.id.btn_diagnostics_abort).performClick();
        assertResult("aborted", "", run.result());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        run = new ScreenRun(device, "AUDIO_MICROPHONE_1_INTERACTIVE");
        run.screen(MicrophoneTest.class);
        assertResult("aborted", "Missing Permission", run.result());
    }

    @Test
    public void speechRecognitionPassesOnThePassWordAndCancelsOnANetworkError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PackageManager packages = context.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "Recognize";
        shadowOf(packages).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.voice";
        service.serviceInfo.name = "RecognitionService";
        shadowOf(packages).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);

        ScreenRun run = new ScreenRun(device, "AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE");
        run.screen(SpeechRecognition.class);
        run.runFor(100);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(Collections.singletonList("Hello")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        run.later(1000);
        assertResult("pass", TEST_PASSED_REASON, run.result());

        run = new ScreenRun(device, "AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE");
        run.screen(SpeechRecognition.class);
        run.runFor(100);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertResult("cancelled", "Not Supported", run.result());
    }

    @Test
    public void earphonesRecordAndPlayBackUntilUnpluggedThenAsk() throws Exception {
        microphone();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
        headset(1);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ScreenRun run = new ScreenRun(device, "AUDIO_EARPHONES_INTERACTIVE", "testParam01", "1");
        run.screen(EarphonesNew.class);
        run.runFor(500);
        headset(0);
        run.answer(true);
        assertResult("pass", TEST_PASSED_REASON, run.result());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        run = new ScreenRun(device, "AUDIO_EARPHONES_INTERACTIVE", "timeout", "1");
        run.screen(EarphonesNew.class);
        assertResult("fail", TEST_TIMEOUT_REASON, run.result());
    }
}
