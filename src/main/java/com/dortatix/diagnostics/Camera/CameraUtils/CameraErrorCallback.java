/*
 * Logs every camera error code the platform reports, formatted through the shared message
 * formatter, without acting on the camera itself.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import android.hardware.Camera;
import android.util.Log;

import strings.StringJoins;

import logging.MessageFormatter;

public class CameraErrorCallback implements Camera.ErrorCallback {
    @Override
    public void onError(int error, Camera camera) {
        Log.e("mce", MessageFormatter.format(StringJoins.join(error, "[CameraErrorCallback] (onError) Encountered an unexpected camera error: ")));
    }
}
