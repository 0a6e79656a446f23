package compat;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

/** API-level calls kept in one place by the callers (outlined helpers). */
public final class PrintSupport {
    private PrintSupport() {
    }

    public static AudioDeviceInfo[] getDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    public static int checkBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
    }
}
