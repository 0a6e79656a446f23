/*
 * Exposes device audio queries and controls as promise-returning methods: stream volume reads and
 * writes, tone playback, wired and USB headphone detection and monitoring, ringer and vibrator
 * state, and the active microphone's position. setServiceMethodsMap ties each IPC request code to
 * a method name and records that method's parameter names and types. Every volume and tone call
 * turns an AudioSource route into an Android stream through getStreamTypeForAudioSource. The tone
 * and headphone-listener calls return a promise that is left pending and is resolved with null
 * only when a "stop" notification reaches its event listener, or, for the listener, when its
 * timeout fires.
 */
package com.dortatix.framework.services.audio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MicrophoneInfo;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.audio.helpers.ToneHandler;
import com.dortatix.framework.services.device.helpers.PermissionManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

public class Audio extends Service {

    /**
     * The service registers under the name "audio".
     */
    @Override
    public void setServiceName() {
        mServiceName = "audio";
    }

    @Override
    public void setServiceMethodsMap() {
        // Keys are IPC request codes and values are names of public methods of this class;
        // playTone and setRingerMode get no entry, and neither does IPC's NOT_SUPPORTED_METHOD.
        mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_EARPIECE, "playToneEarpiece");

        mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "getDeviceVolumeByLevel");
        mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, "getDeviceVolumeByPercent");

        mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, "setDeviceVolumeByLevel");
        mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, "setDeviceVolumeByPercent");

        mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "playToneLoudspeaker");

        mServiceMethodsMap.put(IPC.protocol.request.IS_HEADPHONES_CONNECTED, "isHeadphoneConnected");
        mServiceMethodsMap.put(IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, "listenToHeadphonesStateChanges");

        mServiceMethodsMap.put(IPC.protocol.request.IS_SILENT_SWITCH_ON, "isSilentSwitchOn");

        mServiceMethodsMap.put(IPC.protocol.request.IS_VIBRATOR_AVAILABLE, "isVibratorAvailable");

        mServiceMethodsMap.put(IPC.protocol.request.GET_RINGER_MODE, "getRingerMode");

        mServiceMethodsMap.put(IPC.protocol.request.GET_MICROPHONE_LOCATION, "getMicrophoneLocation");


        // Each name array lists that method's parameters in declaration order, and an empty array
        // marks a method that takes no arguments.
        mNativeMethodParamNames.put("playToneEarpiece", new String[]{"params"});

        mNativeMethodParamNames.put("getDeviceVolumeByLevel", new String[]{"audioSource"});
        mNativeMethodParamNames.put("getDeviceVolumeByPercent", new String[]{"audioSource"});

        mNativeMethodParamNames.put("setDeviceVolumeByLevel", new String[]{"volumeLevelToSet", "audioSource"});
        mNativeMethodParamNames.put("setDeviceVolumeByPercent", new String[]{"volumeLevelToSet", "audioSource"});

        mNativeMethodParamNames.put("playToneLoudspeaker", new String[]{"params"});

        mNativeMethodParamNames.put("isHeadphoneConnected", new String[]{});
        mNativeMethodParamNames.put("listenToHeadphonesStateChanges", new String[]{"durationMs"});

        mNativeMethodParamNames.put("isSilentSwitchOn", new String[]{});

        mNativeMethodParamNames.put("isVibratorAvailable", new String[]{});

        mNativeMethodParamNames.put("getRingerMode", new String[]{});

        mNativeMethodParamNames.put("getMicrophoneLocation", new String[]{});


        // Types must match the Java signatures exactly, including primitives:
        // setDeviceVolumeByLevel takes a double level, while setDeviceVolumeByPercent takes an int
        // percent.
        mNativeMethodParamTypes.put("playToneEarpiece", new Class[]{JSONObject.class});

        mNativeMethodParamTypes.put("getDeviceVolumeByLevel", new Class[]{int.class});
        mNativeMethodParamTypes.put("getDeviceVolumeByPercent", new Class[]{int.class});

        mNativeMethodParamTypes.put("setDeviceVolumeByLevel", new Class[]{double.class, int.class});
        mNativeMethodParamTypes.put("setDeviceVolumeByPercent", new Class[]{int.class, int.class});

        mNativeMethodParamTypes.put("playToneLoudspeaker", new Class[]{JSONObject.class});

        mNativeMethodParamTypes.put("isHeadphoneConnected", new Class[]{});
        mNativeMethodParamTypes.put("listenToHeadphonesStateChanges", new Class[]{int.class});

        mNativeMethodParamTypes.put("isSilentSwitchOn", new Class[]{});

        mNativeMethodParamTypes.put("isVibratorAvailable", new Class[]{});

        mNativeMethodParamTypes.put("getRingerMode", new Class[]{});

        mNativeMethodParamTypes.put("getMicrophoneLocation", new Class[]{});

    }

    /**
     * Route identifiers passed in as audioSource; only EARPIECE changes the chosen stream, and
     * only LOUDSPEAKER turns the speakerphone on.
     */
    public static class AudioSource {
        public static int LOUDSPEAKER = 1;
        public static int HEADPHONES = 2;
        public static int EARPIECE = 0;
        public static int UNKNOWN = -1;
    }

    /**
     * EARPIECE (0) maps to the voice-call stream, and every other value, including HEADPHONES,
     * UNKNOWN and unlisted ints, maps to the music stream.
     */
    public static int getStreamTypeForAudioSource(int audioSource) {
        return audioSource == AudioSource.EARPIECE ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /**
     * Resolves the raw volume index of the route's stream, not a percentage.
     */
    public Promise getDeviceVolumeByLevel(final int audioSource) {
        Promise promise = new Promise();
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamType = getStreamTypeForAudioSource(audioSource);
            int currentVolume = audioManager.getStreamVolume(streamType);

            promise.resolve(currentVolume);
        } else {
            // -1 is the sentinel for a missing AudioManager, and a real stream volume can never
            // take that value.
            promise.resolve(-1);
        }

        return promise;
    }

    public Promise getDeviceVolumeByPercent(final int audioSource) {
        Promise promise = new Promise();
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamType = getStreamTypeForAudioSource(audioSource);
            int currentVolume = audioManager.getStreamVolume(streamType);
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            // Converts to a percentage as a double, e.g. volume 7 of max 15 gives 700/15 = 46.67.
            double currentPercentLevel = ((double)currentVolume*100)/maxVolume;
            promise.resolve(currentPercentLevel);
        } else {
            promise.resolve(-1);
        }

        return promise;
    }

    /**
     * Resolves {x, y, z} for the first active microphone, or rejects with "missingPermission" or
     * "notSupported"; any exception, including JSONException from put, ends in the outer catch.
     */
    public Promise getMicrophoneLocation() {

        Promise promise = new Promise();

        try {
            if (!PermissionManager.hasPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
                Log.w("mce", MessageFormatter.format("[Audio] (getMicrophoneLocation) Missing microphone permission"));
                promise.reject("missingPermission");
            } else {
                // AudioRecord.getActiveMicrophones and MicrophoneInfo need API level P, so older
                // devices are rejected below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AudioHelper.noOp();
                    // The builder gets no settings here, so the record is built with its default
                    // configuration.
                    AudioRecord audioRecord = AudioHelper.newAudioRecordBuilder().build();
                    MicrophoneInfo.Coordinate3F coordinate;
                    // The finally block releases the AudioRecord even when get(0) throws on an
                    // empty microphone list; that exception then reaches the outer catch and
                    // rejects the promise.
                    try {
                        MicrophoneInfo microphoneInfo = audioRecord.getActiveMicrophones().get(0);
                        coordinate = microphoneInfo.getPosition();
                    } finally {
                        audioRecord.release();
                    }
                    // The platform reports a position it cannot determine as POSITION_UNKNOWN, so
                    // this case is rejected rather than returned as coordinates.
                    if (MicrophoneInfo.POSITION_UNKNOWN.equals(coordinate)) {
                        Log.w("mce", MessageFormatter.format("[Audio] (getMicrophoneLocation) Received Unknown position for current device"));
                        promise.reject("notSupported");
                    } else {
                        JSONObject response = new JSONObject();
                        response.put("x", coordinate.x);
                        response.put("y", coordinate.y);
                        response.put("z", coordinate.z);
                        promise.resolve(response);
                    }
                } else {
                    Log.e("mce", MessageFormatter.format("[Audio] (getMicrophoneLocation) Call requires API level " + Build.VERSION_CODES.P + " (current device's API is " + Build.VERSION.SDK_INT + ")"));
                    promise.reject("notSupported");
                }
            }
        } catch (Exception e) {
            // Any failure is passed to StringJoins.logAndReject together with this promise, so the
            // caller still gets an answer.
            StringJoins.logAndReject(StringJoins.join("[Audio] (getMicrophoneLocation) Exception ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    /**
     * Resolves the raw AudioManager ringer mode constant; isSilentSwitchOn builds on this value.
     */
    public Promise getRingerMode() {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        return Promise.ofObject(audioManager.getRingerMode());
    }

    public Promise isHeadphoneConnected() {
        Promise promise = new Promise();
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);;

        boolean isConnected = false;

        // AudioManager.getDevices needs API level M, so on older devices, or without a manager,
        // the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            // The scan stops at the first wired headphone, wired headset, USB headset or USB
            // accessory it finds; Bluetooth outputs are never counted.
            for (final AudioDeviceInfo info : AudioHelper.getAllAudioDevices(audioManager))
                if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || info.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                        info.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
                    isConnected = true;
                    break;
                }
        }

        promise.resolve(isConnected);

        return promise;
    }


    public Promise isSilentSwitchOn() {
        // Blocks on getRingerMode's promise and reports true only for RINGER_MODE_SILENT, so
        // vibrate mode counts as not silent.
        return Promise.ofObject((int)getRingerMode().waitForValue() == AudioManager.RINGER_MODE_SILENT);
    }


    public Promise isVibratorAvailable() {
        boolean isAvailable = false;

        // A missing Vibrator service and a device without vibration hardware both give false.
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            isAvailable = true;
        }

        return Promise.ofObject(isAvailable);
    }

    /**
     * Listens for headset plug broadcasts and dispatches each change as a "headphoneStateChanged"
     * notification; a durationMs of -1 or less means listening goes on until a "stop" notification
     * arrives.
     */
    public Promise listenToHeadphonesStateChanges(int durationMs) {
        Promise promise = new Promise();

        final BroadcastReceiver headphonesListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean    isHeadsetPlugged = false;
                boolean    isHeadsetSupportsMic = false;
                try {
                    // A missing extra defaults to 0, which reads as unplugged, or as having no
                    // microphone.
                    isHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
                    isHeadsetSupportsMic = intent.getIntExtra("microphone", 0) == 1;
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset state: ", e)));
                    isHeadsetSupportsMic = false;
                }

                try {
                    String headsetPortName = intent.getStringExtra("portName");
                    // Events for a plugged port whose name contains "usb" and that has no
                    // microphone are dropped, while unplug events on the same port are still
                    // reported.
                    if (headsetPortName != null) {
                        headsetPortName = headsetPortName.toLowerCase();
                        if (headsetPortName.contains("usb")) {
                            if (isHeadsetPlugged && !isHeadsetSupportsMic)
                                return;                         // a plugged USB port without a microphone is not reported
                        }
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset portName: ", e)));
                }

                // Report the new state to the listener
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("name","headphoneStateChanged");
                    notification.put("data", new JSONObject().put("isHeadsetPlugged", isHeadsetPlugged).put("isHeadsetSupportsMic",isHeadsetSupportsMic));
                    // dispatchLatest sends an update without settling the promise, so a single
                    // call can report many plug changes.
                    promise.dispatchLatest(notification);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Audio] (listenToHeadphonesStateChanges) failed to post event: ", e)));
                }
            }
        };

        // The receiver is registered before the timeout and stop listener are set up; both of
        // those exit paths unregister it and resolve the promise with null.
        mContext.registerReceiver(headphonesListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // The executor is created even when no timeout is scheduled, and the stop path shuts it
        // down with shutdownNow, which also cancels any pending timeout.
        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
        // A durationMs of 0 fires at once, and 5000 unregisters the receiver and resolves after
        // five seconds.
        if (durationMs > -1) {
            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    testTimer.shutdown();
                    try {
                        mContext.unregisterReceiver(headphonesListener);
                        promise.resolve(null);
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[Audio] (listenToHeadphonesStateChanges) failed to report timeout ", e)));
                    }
                }
            }, durationMs, TimeUnit.MILLISECONDS);
        }

        // Only a notification whose name is "stop" ends listening; other notifications are
        // ignored, and payloads without a "notification" object are only logged.
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    JSONObject notification = ((JSONObject)result).getJSONObject("notification");
                    if (notification.getString("name").equals("stop")) {
                        if (testTimer != null)
                            testTimer.shutdownNow();
                        mContext.unregisterReceiver(headphonesListener);
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Audio] (listenToHeadphonesStateChanges) (onTrigger) Exception ", e)));
                }
            }
        });

        return promise;
    }

    /****************************************************************************************************************************************************/
    /*                                                                                                                                                  */
    /* Shared                                                                                                                                           */
    /*                                                                                                                                                  */
    /****************************************************************************************************************************************************/

    public Promise playTone(JSONObject params, final int audioSource) {
        // promise is captured by the anonymous Trigger below, so it must stay effectively final.
        Promise promise = new Promise();

        int volumeLevel = 0;
        int frequency = 0;
        int duration = 0;
        try {
            // All three fields are required ints; a missing or non-numeric field returns the
            // rejected promise without changing the volume or playing anything.
            volumeLevel = params.getInt("volumeLevel");
            frequency = params.getInt("frequency");
            duration = params.getInt("duration");
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[playTone] failed to get values from json ", e), new Object[0], "mce", promise, null);
            return promise;
        }

        // volumeLevel is treated as a percentage of the route's maximum, and this call also
        // switches the speakerphone on only for LOUDSPEAKER, before the tone starts.
        setDeviceVolumeByPercent(volumeLevel, audioSource);

        int streamType = getStreamTypeForAudioSource(audioSource);
        // The promise is handed to ToneHandler together with the stream chosen for the route.
        final ToneHandler toneHandler = new ToneHandler(mContext, true, promise, frequency, duration, 44100, streamType);

        // A "stop" notification stops the handler and resolves the promise with null; other
        // notifications leave the tone playing.
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    JSONObject notification = ((JSONObject)result).getJSONObject("notification");
                    if (notification.getString("name").equals("stop")) {
                        toneHandler.stop();
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Log.d("mce", MessageFormatter.format(StringJoins.join("[playTone] Exception (onTrigger): ", e)));
                }
            }
        });

        return promise;
    }

    /****************************************************************************************************************************************************/
    /*                                                                                                                                                  */
    /* Calling route - public                                                                                                                           */
    /*                                                                                                                                                  */
    /****************************************************************************************************************************************************/

    public Promise playToneEarpiece(JSONObject params) {
        return playTone(params, AudioSource.EARPIECE);
    }

    /****************************************************************************************************************************************************/
    /*                                                                                                                                                  */
    /* Loudspeaker route - public                                                                                                                       */
    /*                                                                                                                                                  */
    /****************************************************************************************************************************************************/

    public Promise playToneLoudspeaker(JSONObject params) {
        return playTone(params, AudioSource.LOUDSPEAKER);
    }

    /**
     * level is a volume index, and the cast truncates it, e.g. 7.9 becomes 7; the promise resolves
     * with null even when no AudioManager is available.
     */
    public Promise setDeviceVolumeByLevel(double level, final int audioSource) {
        Promise promise = new Promise();

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamType = getStreamTypeForAudioSource(audioSource);
            int currentVolume = audioManager.getStreamVolume(streamType);

            // The comparison is made in double, so with current volume 7 a level of 7.9 still
            // differs and sets index 7 again; flag 0 changes the volume without showing the system
            // UI.
            if (currentVolume != level) {
                audioManager.setStreamVolume(streamType, (int)level, 0);
            }

            // The speakerphone is switched after the volume here, and on for LOUDSPEAKER only, so
            // any other route turns it off.
            audioManager.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);
        }

        promise.resolve(null);

        return promise;
    }

    /**
     * percent is scaled to the stream's index range, e.g. 50% of max 15 gives 750/15 truncated to
     * 7.
     */
    public Promise setDeviceVolumeByPercent(int percent, final int audioSource) {
        Promise promise = new Promise();

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int streamType = getStreamTypeForAudioSource(audioSource);

            // Unlike setDeviceVolumeByLevel, the speakerphone route is set before the volume.
            audioManager.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);

            int currentVolume = audioManager.getStreamVolume(streamType);
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            double currentPercentLevel = ((double)currentVolume*100)/maxVolume;

            // The exact double comparison rarely holds, e.g. index 7 of 15 reads as 46.67%, which
            // is not 50, so index 7 is set again; skipping the write is only an optimisation.
            if (currentPercentLevel != percent) {
                audioManager.setStreamVolume(streamType, (int)(((double)percent*maxVolume)/100), 0);
            }
        }

        promise.resolve(null);

        return promise;
    }

    /**
     * Only SILENT, VIBRATE and NORMAL are applied; the mode is read back, so the boolean reports
     * whether it actually took effect.
     */
    public Promise setRingerMode(int mode) {
        if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE ||
            mode == AudioManager.RINGER_MODE_NORMAL) {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(mode);

            boolean isMode = audioManager.getRingerMode() == mode;

            return Promise.ofObject(isMode);
        }

        // Any other mode gets the string "missingParams" back instead of a boolean, and the
        // AudioManager is never touched.
        return Promise.ofString("missingParams");
    }

}
