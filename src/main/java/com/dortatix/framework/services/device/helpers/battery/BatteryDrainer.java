/*
 * Runs a timed battery drain made of optional loads. The constructor reads which loads to enable
 * from the "drainingElements" option, schedules a one-shot timer, then starts each enabled load:
 * Bluetooth discovery, maximum screen brightness, a busy CPU loop, the rear torch, vibration and
 * location updates. closeResources undoes them and sets bIsTestFinish, which the CPU loop polls.
 * It runs from the timer after the duration, or through abortBatteryDrainer when external power
 * connects or the option is absent. Both paths then run onFinish.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.os.VibrationEffect;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;

import strings.StringJoins;
import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.Connectivity.BluetoothHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

/*
Draining phone's battery
 */
public class BatteryDrainer {
    /**
     * closeResources writes this flag and the CPU loop reads it on its own thread through
     * isTestFinished; volatile makes the write visible to that thread so the loop stops.
     */
    private volatile boolean bIsTestFinish;
    /**
     * Registered in the constructor before the options are read, so connecting power can end the
     * run at any point. closeResources unregisters it and only logs if that fails.
     */
    private BroadcastReceiver mConnectedReceiverFromUsb = null;

    /**
     * Opened only on the pre-Marshmallow torch path in activateFlash. closeResources stops its
     * preview and releases it whenever it is non-null, even when the device turned out to have no
     * flash.
     */
    private Camera mCamera;
    /**
     * Set in the constructor, where a non-positive duration becomes 60000 ms.
     */
    private int mTestDuration = 0; // in milisecond
    /**
     * Set on the Marshmallow-and-later path right after the torch request, whether or not that
     * request succeeded, so closeResources sends the matching off request.
     */
    private boolean mShouldToggleFlash;
    private Vibrator mVibrator;

    /**
     * These five flags start true. When drainingElements is present they are overwritten from it,
     * and any key missing there reads as false. closeResources uses them as guards.
     */
    private boolean mScreenBrightness = true;
    private boolean mRearFlash = true;
    private boolean mVibration = true;
    private boolean mGPS = true;
    private boolean mBluetooth = true;
    /**
     * True only when this class asked to switch on an adapter that was off. closeResources
     * therefore never turns off Bluetooth that was already on before the test.
     */
    private boolean mBluetoothTurnedOn = false;

    /**
     * Set once listeners are registered. It blocks a second registration and gates their removal
     * in closeResources.
     */
    private boolean isLocationListenersWorking = false;
    private LocationManager locationManager = null;
    private List<LocationListener> locationLiseners = null;

    /**
     * Brightness value and mode are read before maximum brightness is forced. closeResources
     * restores them only when mBrightnessCaptured shows that both reads succeeded.
     */
    private int currentBrightnessValue;
    private int currentBrightnessMode;
    private boolean mBrightnessCaptured = false;

    /**
     * Single-thread scheduler that fires once after mTestDuration. closeResources calls
     * shutdownNow on it, which drops the pending run when the test is aborted early.
     */
    private ScheduledExecutorService testTimer;
    private Runnable mOnFinish = null;

    /**
     * Turns on the legacy torch by setting FLASH_MODE_TORCH and starting the preview. It needs
     * mCamera already opened with a preview display, and does nothing when deviceHasFlash returns
     * false.
     */
    private void CameraFlash5Under(Context context) {
        try {
            if (!deviceHasFlash(context)) {
                return;
            }
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
            if (Build.MANUFACTURER.equalsIgnoreCase("lge")) {
                mCamera.setPreviewTexture(new SurfaceTexture(0));
            }
            mCamera.startPreview();
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] Error starting flash under 5: ", ex)));
        }
    }

    /**
     * Static accessor the CPU loop uses to poll the volatile finish flag of its enclosing drainer.
     */
    public static boolean isTestFinished(BatteryDrainer drainer) {
        return drainer.bIsTestFinish;
    }


    /**
     * Switches Bluetooth through BluetoothHandler. Enabling acts only on an adapter that is off,
     * and discovery starts only after the handler reports success. On Android 12 and later, both
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted, otherwise nothing happens; with no
     * adapter it also does nothing.
     */
    private void activateBluetooth(Context context, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
                Log.e("mce", MessageFormatter.format("[BatteryDrainer] (activateBluetooth) missing bluetooth permission, ignoring bluetooth"));
                return;
            }
        }
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (enable) {
                if (!mBluetoothAdapter.isEnabled()) {
                    // Recorded before the asynchronous result arrives, so closeResources still
                    // sends an off request if enabling fails or is still pending.
                    mBluetoothTurnedOn = true;
                    // enable bluetooth
                    BluetoothHandler
                            .getInstance(context)
                            .setBluetoothState(
                                    true,
                                    new BluetoothHandler.BluetoothResultCallback() {
                                        @Override
                                        public void onResult(boolean state) {
                                            if (state) {
                                                mBluetoothAdapter
                                                        .startDiscovery();
                                            } else {
                                                Log.e("mce", MessageFormatter.format("[BatteryDrainer] (activateBluetooth) Couldn't enable bluetooth"));
                                            }
                                        }
                                    });
                }
            } else {
                //stop bluetooth activities

                mBluetoothAdapter.cancelDiscovery();
                // Discovery is cancelled before the off request. In the shown code this branch is
                // reached only from closeResources, when mBluetoothTurnedOn is set.
                BluetoothHandler.getInstance(context)
                        .setBluetoothState(
                                false,
                                new BluetoothHandler.BluetoothResultCallback() {
                                    @Override
                                    public void onResult(boolean state) {
                                        if (!state) {
                                            Log.e("mce", MessageFormatter.format("[BatteryDrainer] (activateBluetooth) Couldn't disable bluetooth"));
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Starts the rear torch. Marshmallow and later use the camera2 torch call. Older versions open
     * the legacy camera, give it a SurfaceView holder as preview display and then switch the torch
     * on.
     */
    private void activateFlash(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(true, context);
            mShouldToggleFlash = true;
        } else {
            try {
                mCamera = Camera.open();
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] Error activating flash for android 5 and below: ", ex)));
                // If the camera cannot be opened, mCamera stays null and closeResources skips the
                // release.
                return;
            }
            // A camera without a usable flash stays open here and is released later in
            // closeResources.
            if (!deviceHasFlash(context)) {
                return;
            }
            try {
                CameraSurfaceCallback cameraPreviewCallback = new CameraSurfaceCallback(mCamera);
                SurfaceView surface = new SurfaceView(context);
                surface.getHolder().addCallback(cameraPreviewCallback);
                mCamera.setPreviewDisplay(surface.getHolder());
                CameraFlash5Under(context);

            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] Error activating flash: ", e)));
            }
        }
    }

    /**
     * Registers location listeners when permission allows. Before Marshmallow, permissions are
     * granted at install; from Marshmallow on, both fine and coarse location must be granted.
     * Returns the system LocationManager, or the passed-in manager unchanged when permission is
     * missing. The listeners are kept in locationLiseners so they can be removed later.
     */
    private LocationManager activateGPS(final Context context, LocationManager locManager) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || ((ContextCompat
                .checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

            String svcName = Context.LOCATION_SERVICE;
            locManager = (LocationManager) context.getSystemService(svcName);

            if (locManager != null) {
                locationLiseners = requestLocationUpdates(locManager, true, null);
            }
        } else {
            Log.d("mce", MessageFormatter.format("[BatteryDrainer] Location permission not granted"));
        }
        return locManager;
    }

    /**
     * Vibrates until cancelled, because repeat index 0 loops the pattern from its start. On Oreo
     * and later both 500 ms steps run at amplitude 255, the maximum, so vibration is continuous.
     * The older API reads the pattern as 500 ms off, then 500 ms on.
     */
    private void activateVibrator(Context context) {
        long[] pattern = {500l, 500l};
        int[] amplitudes = {0xFF, 0xFF};
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mVibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 0));
            } else {
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    /**
     * Undoes the loads that were started and marks the test finished. It runs on the timer thread
     * when the duration ends, or on the caller's thread through abortBatteryDrainer. Each step
     * checks both the option flag and the state recorded when that load started.
     */
    private void closeResources(Context context) {
        // Stopping the timer first drops its pending run when this is an early abort.
        if (testTimer != null && !testTimer.isShutdown()) {
            testTimer.shutdownNow();
        }
        // Setting the flag ends the busy loop started by overloadCpu.
        this.bIsTestFinish = true;
        if (mGPS && isLocationListenersWorking && (locationManager != null)) {
            requestLocationUpdates(locationManager, false, locationLiseners);
        }
        if (mBluetooth && mBluetoothTurnedOn) {
            activateBluetooth(context, false);
        }
        // The torch is switched off here only on the camera2 path, where mShouldToggleFlash was
        // set.
        if (mRearFlash && mShouldToggleFlash && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            toggleFlashAboveMarshmallow(false, context);
        }
        if (mRearFlash && (mCamera != null)) {
            mCamera.stopPreview();
            mCamera.release();
        }

        // Restores the mode before the value. Both values were captured by initCurrBrightness, and
        // this step is skipped if its reads failed.
        if (mScreenBrightness && mBrightnessCaptured) {
            try {
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        currentBrightnessMode);
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] Failed to set brightness mode ", ex)));
            }

            try {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, currentBrightnessValue);
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] Failed to set brightness value ", ex)));
            }
        }

        // Cancelling stops the repeating vibration. Clearing the field keeps a later call from
        // cancelling again.
        if (mVibration && (mVibrator != null)) {
            mVibrator.cancel();
            mVibrator = null;
        }
        // Unregistering is attempted on every call. A receiver that is not registered makes this
        // throw, and the exception is only logged.
        try {
            context.unregisterReceiver(mConnectedReceiverFromUsb);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] failed to unregister usb connection Receiver ", e)));
        }
    }

    /**
     * Checks the legacy camera only. Returns false when mCamera is null, when the camera reports
     * no current flash mode, or when its supported flash modes are empty or just "off". Otherwise
     * the FEATURE_CAMERA_FLASH system feature decides.
     */
    private boolean deviceHasFlash(Context a_oContext) {
        // First check if camera is available
        if (mCamera == null) {
            return false;
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getFlashMode() == null) {
                return false;
            }

            List<String> supportedFlashModes = parameters
                    .getSupportedFlashModes();
            if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                    || supportedFlashModes.size() == 1
                    && supportedFlashModes.get(0).equals(
                    Camera.Parameters.FLASH_MODE_OFF)) {
                return false;
            }
        }
        // Check if device support flash
        return a_oContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Returns the id of the first camera whose LENS_FACING is back. Returns null when there is no
     * CameraManager, no back camera, or the id list cannot be read. An id whose characteristics
     * cannot be read is skipped.
     */
    private String getRearCameraId(Context context) {
        String mCameraId = null;
        CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (mCameraManager == null) {
                return null;
            }

            for (String id : mCameraManager.getCameraIdList()) {

                CameraCharacteristics cc = null;
                try {
                    cc = mCameraManager.getCameraCharacteristics(id);
                } catch (CameraAccessException e) {
                    Log.e("mce", MessageFormatter.format("[BatteryDrainer][getRearCameraId] Exception: " + e));
                }
                if (cc == null) {
                    continue;
                }
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing != null
                        && facing
                        .intValue() == CameraMetadata.LENS_FACING_BACK) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer][getRearCameraId] Exception: ", e)));
        }
        return mCameraId;
    }

    /**
     * Reads a boolean option. It gives false for a null object, a missing key, or a value that
     * JSONObject.getBoolean cannot read as a boolean, so an absent draining element stays off.
     */
    private boolean getSpecificValueForKeyFromJSON(JSONObject obj, String key) {
        boolean res = false;
        if (obj != null) {
            try {
                res = obj.getBoolean(key);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[getSpecificValueForKeyFromJSON] failed to find value in jsonObject ", e)));
            }
        }
        return res;
    }

    /**
     * Saves the current brightness and mode, then forces manual mode and brightness 255. If either
     * read throws, the outer catch skips the writes. A failed write is only logged.
     */
    private void initCurrBrightness(Context context) {
        try {
            // Get the current system brightness
            currentBrightnessValue = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            currentBrightnessMode = Settings.System
                    .getInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Set only after both reads succeed and before any write, so closeResources restores
            // the saved values even if the writes below fail.
            mBrightnessCaptured = true;

            // make sure to set the brighness mode to manual so it change the
            // actual brightness values
            if (currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                try {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[BatteryDrainer] Exception: " + e));
                }
            }

            // set brightness to maximum
            try {
                Settings.System
                        .putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, 255);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[BatteryDrainer] Exception: " + e));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] initCurrBrightness Exception: ", e)));
        }
    }

    /**
     * Ends the run as soon as external power is connected, by calling abortBatteryDrainer with the
     * context the broadcast delivers.
     */
    private void initPowerConnectionListener(final Context context) {

        mConnectedReceiverFromUsb = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                abortBatteryDrainer(receiverContext);
            }
        };
        context.registerReceiver(mConnectedReceiverFromUsb,
                new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    /**
     * Schedules a single run after mTestDuration milliseconds. closeResources and onFinish then
     * execute on the timer's own thread, not the caller's.
     */
    private void initTestTimer(final Context context) {
        testTimer = Executors.newSingleThreadScheduledExecutor();
        testTimer.schedule(new Runnable() {
            @Override
            public void run() {
                closeResources(context);
                notifyFinish();
            }
        }, mTestDuration, TimeUnit.MILLISECONDS);
    }

    /**
     * onFinish may be null, in which case finishing notifies nobody.
     */
    private void notifyFinish() {
        if (mOnFinish != null) {
            mOnFinish.run();
        }
    }

    /**
     * Starts a busy loop on its own single-thread executor, 100 ms after the call. Calling
     * shutdown right after schedule still lets the delayed task run, because a
     * ScheduledThreadPoolExecutor keeps delayed tasks after shutdown by default. The thread then
     * ends once the loop returns.
     */
    private void overloadCpu() {
        ScheduledExecutorService cpuOverloadService = Executors
                .newSingleThreadScheduledExecutor();

        cpuOverloadService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    // i is an int, so the i < Long.MAX_VALUE bound and the i * i test always hold,
                    // and only the finish flag ends the loop. Traced from 0: 0 becomes 1, 1
                    // becomes 2, then 2 maps to (int) sqrt(2) = 1 and back to 2. The loop keeps
                    // computing that square root until bIsTestFinish is set.
                    while (!isTestFinished(BatteryDrainer.this) && i < Long.MAX_VALUE) {
                        if (i * i <= Long.MAX_VALUE) {
                            i = (int) Math.sqrt((float) i);
                        }
                        i++;
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] overloadCpu Exception: ", e)));
                }
            }
        }, 100l, TimeUnit.MILLISECONDS);
        cpuOverloadService.shutdown();

    }

    /**
     * Adds or removes location listeners. With enable true and nothing registered yet, it
     * registers one listener per enabled provider with minimum time 0 and distance 0, so each
     * provider reports as often as it can, and returns the new list. With enable false it removes
     * the given listeners and returns null. With enable true while listeners already run, it also
     * returns null.
     */
    private List<LocationListener> requestLocationUpdates(
            final LocationManager manager, boolean enable,
            List<LocationListener> listeners) {
        if (enable && !isLocationListenersWorking) {
            // Callbacks are delivered on the main Looper, so the calling thread needs none.
            ArrayList<LocationListener> locationLiseners = new ArrayList<LocationListener>();

            for (String provider : manager.getProviders(true)) {
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // A listener unregisters itself when its provider is disabled.
                        manager.removeUpdates(this);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {

                    }
                };
                locationLiseners.add(locationListener);
                manager.requestLocationUpdates(provider, 0L, 0.0F,
                        locationListener, Looper.getMainLooper());

            }

            // Set even when no provider is enabled and the list is empty, which still blocks a
            // later registration.
            isLocationListenersWorking = true;
            return locationLiseners;
        } else if (!enable) {
            if (listeners != null && (listeners.size() > 0)) {
                for (LocationListener lis : listeners) {
                    manager.removeUpdates(lis);
                }
            }
        }
        return null;
    }

    /**
     * Turns the rear camera's torch on or off through CameraManager.setTorchMode, which is looked
     * up and invoked by reflection. It does nothing when no back-facing camera is found, and logs
     * any failure, including a missing method, at debug level.
     */
    private void toggleFlashAboveMarshmallow(boolean enable, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId;
                Class<?> clazz = mCameraManager.getClass();
                Method setTorchMode = clazz.getMethod("setTorchMode", String.class, boolean.class);
                cameraId = getRearCameraId(context);
                if (cameraId != null) {
                    CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    // FLASH_INFO_AVAILABLE decides whether the torch call is made at all.
                    if (flashAvailable) {
                        setTorchMode.invoke(mCameraManager, cameraId, enable);
                    } else {
                        Log.d("mce", MessageFormatter.format("[BatteryDrainer][toggleFlashAboveMarshmallow] Device doesn't have flash"));
                    }
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer][toggleFlashAboveMarshmallow] Exception: ", e)));
            }
        }
    }

    /**
     * Starts the drain immediately. options is scanned for an object whose "key" is
     * "drainingElements", and that object's "value" supplies the load flags. Without it the run is
     * aborted inside the constructor, so onFinish runs before the constructor returns.
     */
    public BatteryDrainer(Context context, int testDuration, JSONArray options,
                          Runnable onFinish) {
        mOnFinish = onFinish;
        initPowerConnectionListener(context);

        JSONObject drainingElementsJSON = null;
        // A later matching entry overrides an earlier one. An entry that is not an object or lacks
        // "key" is logged and skipped.
        for (int i = 0; (options != null) && (i < options.length()); i++) {
            try {
                if (options.getJSONObject(i).getString("key")
                        .equals("drainingElements")) {
                    drainingElementsJSON = options.getJSONObject(i)
                            .getJSONObject("value");
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainer] failed to get drainingElements ", e)));
            }

        }
        if (drainingElementsJSON != null) {
            boolean cpuExhaustion = getSpecificValueForKeyFromJSON(drainingElementsJSON, "cpuExhaustion");
            mScreenBrightness = getSpecificValueForKeyFromJSON(drainingElementsJSON, "screenBrightness");
            mRearFlash = getSpecificValueForKeyFromJSON(drainingElementsJSON, "rearFlash");
            mVibration = getSpecificValueForKeyFromJSON(drainingElementsJSON, "vibration");
            mGPS = getSpecificValueForKeyFromJSON(drainingElementsJSON, "gps");
            mBluetooth = getSpecificValueForKeyFromJSON(drainingElementsJSON, "bluetooth");

            // Example: testDuration 0 or -5 gives 60000 ms, while 30000 stays 30000.
            mTestDuration = (testDuration <= 0) ? (60 * 1000) : testDuration;
            // The timer starts before the loads, so their start-up time counts toward the
            // duration.
            initTestTimer(context);

            if (mBluetooth) {
                activateBluetooth(context, true);
            }
            if (mScreenBrightness) {
                initCurrBrightness(context);
            }
            if (cpuExhaustion) {
                overloadCpu();
            }
            if (mRearFlash) {
                activateFlash(context);
            }
            if (mVibration) {
                activateVibrator(context);
            }
            // activateGPS receives the field, which is still null here, and its result becomes the
            // manager that closeResources uses.
            if (mGPS) {
                locationManager = activateGPS(context, locationManager);
            }
        } else {
            abortBatteryDrainer(context);
        }
    }

    /**
     * Public entry used by the power receiver and the constructor; a caller can also use it to
     * stop the run early.
     */
    public void abortBatteryDrainer(Context context) {
        closeResources(context);
        notifyFinish();
    }

}
