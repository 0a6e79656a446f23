package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class SensorUtils {
    /**
     * Function to check if the high sampling rate
     * permissions has been granted to the app
     * @param context   context used for the check
     * @return true     if the target SDK is below S or the permission is granted
     */
    public static boolean hasHighSamplingRatePermission(Context context) {
        /* Starting android S use HIGH_SAMPLING_RATE_SENSORS permission */
        if (context.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S) {
            return true;
        }

        // From S on, sampling rates above the platform's default cap require this permission.
        int result = ContextCompat.checkSelfPermission(context,
                Manifest.permission.HIGH_SAMPLING_RATE_SENSORS);
        // Any result other than PERMISSION_GRANTED is treated as the permission not being held.
        if(result != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }
}
