/*
 * Static wrappers around Android calls that need API level M (23) or later: audio device listing,
 * a fresh AudioRecord builder, StaticLayout text direction and several permission checks. The
 * class is abstract and holds only static methods, so it is never instantiated. Audio calls
 * getAllAudioDevices only after an M check and newAudioRecordBuilder only after a P check.
 */
package com.dortatix.framework.services.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class AudioHelper {

    /**
     * Returns every input and output device the AudioManager knows about, which
     * isHeadphoneConnected then filters by type.
     */
    public static AudioDeviceInfo[] getAllAudioDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    }

    public static void setStaticLayoutTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirection) {
        builder.setTextDirection(textDirection);
    }

    /**
     * Returns an unconfigured builder, so the caller decides on any settings before calling build.
     */
    public static AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    /**
     * Does nothing and returns at once.
     */
    public static void noOp() {

    }

    /**
     * Each check returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the context's
     * own process, as Context.checkSelfPermission does.
     */
    public static int checkCoarseLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static int checkFineLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static int checkReadCallLogPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CALL_LOG);
    }

    public static int checkReadPhoneStatePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public static int checkReadSmsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_SMS);
    }

    public static int checkDumpPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.DUMP);
    }

    public static int checkRequestDeletePackagesPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.REQUEST_DELETE_PACKAGES);
    }

    public static int checkWriteSecureSettingsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    public static int checkBluetoothAdminPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
    }
}
