/*
 * Ties a camera's preview to the lifecycle of a drawing surface. Once the surface exists it
 * becomes the preview target; each size or format change re-attaches it and restarts the preview;
 * destroying the surface stops the preview and releases the camera. The camera can be swapped
 * through updateCallbackCamera. While the camera is null, every callback skips the camera calls
 * and only tracks the holder, and camera exceptions are logged rather than rethrown.
 */
package com.dortatix.diagnostics.Camera.CameraUtils;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import strings.StringJoins;

import logging.MessageFormatter;

public class CameraSurfaceCallback implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraSurfaceCallback(Camera camera){
        mCamera = camera;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        try {
            if(mCamera != null)
                mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraSurfaceCallback] (surfaceChanged) Exception: ", e)));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                // After release this Camera object can't be used again, so a new camera has to be
                // passed to updateCallbackCamera before the surface returns.
                mCamera.release();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraSurfaceCallback] (surfaceDestroyed) Exception: ", e)));
        }
        mHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            if(mCamera != null){
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraSurfaceCallback] (surfaceChanged) Exception: ", e)));
        }
    }

    public void updateCallbackCamera(Camera camera){
        this.mCamera = camera;
    }
}
