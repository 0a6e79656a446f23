package com.dortatix.framework.services.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;

import com.dortatix.framework.services.DeviceBridge;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void toneOnEarpieceStopsEarlyAndToneOnLoudspeakerEndsByItself() throws Exception {
        DeviceBridge audio = new DeviceBridge("audio");
        String tone = audio.open(IPC.protocol.request.PLAY_TONE_EARPIECE, "{\"params\":{\"volumeLevel\":100,\"frequency\":1000,\"duration\":60000}}");
        audio.notify(tone, "stop");
        assertEquals("", audio.reply(tone, "done", 0));
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        assertEquals("", audio.call(IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "{\"params\":{\"volumeLevel\":50,\"frequency\":440,\"duration\":200}}"));
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void volumeByLevelAndByPercent() throws Exception {
        DeviceBridge audio = new DeviceBridge("audio");
        audio.call(IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, "{\"volumeLevelToSet\":5,\"audioSource\":1}");
        assertEquals("5", audio.call(IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "{\"audioSource\":1}"));
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(String.valueOf(500.0 / max), audio.call(IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, "{\"audioSource\":1}"));
        audio.call(IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, "{\"volumeLevelToSet\":100,\"audioSource\":1}");
        assertEquals(String.valueOf(max), audio.call(IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "{\"audioSource\":1}"));
    }

    @Test
    public void headsetConnectedAndPlugEventsUntilStop() throws Exception {
        DeviceBridge audio = new DeviceBridge("audio");
        assertEquals("false", audio.call(IPC.protocol.request.IS_HEADPHONES_CONNECTED, "{}"));
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertEquals("true", audio.call(IPC.protocol.request.IS_HEADPHONES_CONNECTED, "{}"));

        String listen = audio.open(IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, "{\"durationMs\":-1}");
        audio.runUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        assertEquals("{\"name\":\"headphoneStateChanged\",\"data\":{\"isHeadsetPlugged\":true,\"isHeadsetSupportsMic\":true}}", audio.reply(listen, "event", 0));
        audio.notify(listen, "stop");
        assertEquals("", audio.reply(listen, "done", 0));
    }

    @Test
    public void ringerVibratorAndMicrophone() throws Exception {
        DeviceBridge audio = new DeviceBridge("audio");
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("true", audio.call(IPC.protocol.request.IS_SILENT_SWITCH_ON, "{}"));
        assertEquals(String.valueOf(AudioManager.RINGER_MODE_SILENT), audio.call(IPC.protocol.request.GET_RINGER_MODE, "{}"));
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("false", audio.call(IPC.protocol.request.IS_SILENT_SWITCH_ON, "{}"));
        shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        assertEquals("true", audio.call(IPC.protocol.request.IS_VIBRATOR_AVAILABLE, "{}"));
        assertEquals("error:missingPermission", audio.call(IPC.protocol.request.GET_MICROPHONE_LOCATION, "{}"));
    }
}
