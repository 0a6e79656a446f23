/*
 * Exposes device hardware checks as requests that return a Promise. It streams readings from the
 * accelerometer, barometer, gyroscope, heart-rate, light, magnetometer and proximity sensors,
 * probes fingerprint status on Samsung devices, and runs two pen checks. Each sensor method
 * follows one shape: check the system feature, register a SensorEventListener that hands every
 * reading to the promise as a JSON event, then race three ends. These are a duration timer that
 * resolves, a 3 second watchdog that rejects with sensorIsNotResponding when no qualifying reading
 * came, and a stop notification that resolves at once; whichever end acts also unregisters the
 * listener. setServiceMethodsMap ties request keys to these methods and records their parameter
 * names and types.
 */
package com.dortatix.framework.services.sensor;

import compat.ReceiverCompat;

import tasks.TaskHelper;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.audio.AudioHelper;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

/**
 * Extends Service by filling in its service name and its method tables; every request method here
 * returns a Promise.
 */
public class Sensor extends Service {

    /**
     * Fills the inherited mServiceName with the fixed string sensor.
     */
    @Override
    public void setServiceName() {
        mServiceName = "sensor";
    }

    /**
     * Reports an LG pen when any installed package name, lowercased, contains com.lge.penprime. It
     * reads the package list from the application context with flags 0 and stops at the first hit;
     * an empty list gives false.
     */
    private static boolean isLGPenSupported(Context context) {
        boolean isLgPenSupported = false;
        List installedPackages = context.getApplicationContext().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); i++) {
            String packageName = ((PackageInfo) installedPackages.get(i)).packageName;
            if (packageName.toLowerCase().contains("com.lge.penprime")) {
                isLgPenSupported = true;
                break;
            }
        }
        return isLgPenSupported;
    }

    /**
     * Reports a pen when any input device name, lowercased, contains pen, for example a device
     * named Stylus Pen. With no input manager ("input" is the service key) or no devices it
     * returns false.
     */
    private static boolean isSamsungPenSupported(Context context) {
        InputManager inputManager = (InputManager) context.getSystemService("input");
        boolean isPenSupported = false;
        if (inputManager != null) {
            for (int deviceId : inputManager.getInputDeviceIds()) {
                if (inputManager.getInputDevice(deviceId).getName().toLowerCase().contains("pen")) {
                    isPenSupported = true;
                    break;
                }
            }
        }
        return isPenSupported;
    }

    /**
     * Streams x, y and z acceleration as accelerometerData events. testDuration is in
     * milliseconds: 0 or more schedules a resolve after that delay, while any negative value
     * leaves the stream open until a stop notification or until the watchdog rejects. The promise
     * is returned at once, and all later settling happens on the two timer threads or in the
     * trigger.
     */
    public Promise getAccelerometerData(final int testDuration) {
        final Promise promise = new Promise();

        // A missing feature rejects with notSupported before any listener or thread exists, so
        // nothing needs cleaning up on this path.
        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer")) {
            promise.reject("notSupported");
        } else {
            // "sensor" is the value of Context.SENSOR_SERVICE. A null manager leads to the null
            // rejection at the end of this branch.
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                // One-element arrays let the anonymous listener and timers share mutable state
                // through a final local. The flag turns true on the first reading, and
                // the 3 second task rejects only while it is still false.
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                final android.hardware.Sensor accelerometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
                final SensorEventListener sensorEventListener = new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Any reading counts as a response, whatever its x value.
                        if (!sensorIsNotResponding[0]) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            // Each reading is wrapped as {name: accelerometerData, data: {x, y,
                            // z}} and passed to dispatchLatest. A failure while building or
                            // dispatching is logged, and the listener stays registered.
                            promise.dispatchLatest(new JSONObject().put("name", "accelerometerData").put("data", new JSONObject()
                                    .put("x", event.values[0])
                                    .put("y", event.values[1])
                                    .put("z", event.values[2])
                            ));
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getAccelerometerData) failed to report event ", e)));
                        }
                    }
                };

                // Registration happens before the timers are created, so readings may already set
                // the shared flag before either timer is scheduled; the watchdog reads that flag
                // only later.
                sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                // Two single-thread schedulers: testTimer carries the duration timeout and is the
                // one the stop trigger cancels, while testTimer2 carries the 3 second watchdog and
                // shuts itself down when it runs.
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // Only a duration of 0 or more arms the timeout. For example, -1 means run until
                // stopped, while 5000 resolves after five seconds.
                if (testDuration > -1) {
                    testTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Resolves with null before unregistering. The catch keeps a
                                // failure in either call from skipping the shutdown below.
                                promise.resolve(null);
                                sensorManager.unregisterListener(sensorEventListener);
                            } catch (Exception e) {
                                Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getAccelerometerData) failed to report timeout ", e)));
                            }
                            // Shutting down after the task lets the scheduler thread end, and a
                            // later stop trigger then sees isShutdown and skips shutdownNow.
                            testTimer.shutdown();
                        }
                    }, testDuration, TimeUnit.MILLISECONDS);
                }
                // Watchdog at 3000 ms after the call. It rejects and unregisters only if no
                // reading arrived by then.
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The scheduler is shut first, so its thread ends whatever the flag says.
                        // The stop trigger does not cancel this task.
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                // Listeners added with addEventListener receive a params object that must carry
                // notification.name. Only the value stop acts; other names are ignored, and a
                // missing key is logged as a JSONException.
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {
                        JSONObject param = (JSONObject) params;
                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                // shutdownNow drops the still-pending timeout task, so the stop
                                // resolve is not followed by the timer's resolve. The isShutdown
                                // check skips a scheduler whose timeout already ran.
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getAccelerometerData) (onTrigger) Exception ", e)));
                        }
                    }
                });
            } else {
                // A null SensorManager rejects with null rather than with a reason string, unlike
                // the notSupported case.
                promise.reject(null);
            }
        }

        return promise;
    }

    /**
     * Streams air pressure as barometerData events with one millibarsOfPressure value. Unlike the
     * accelerometer and gyroscope methods, the duration timer is always armed. A negative duration
     * makes it fire at once, because ScheduledExecutorService treats zero and negative delays as
     * immediate.
     */
    public Promise getBarometerData(final int duration) {
        final Promise promise = new Promise();

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.barometer")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                // Holds the latest pressure so the anonymous listener can write it. It starts at 0
                // and every reading overwrites it.
                final float[] millibarsOfPressure = new float[1];
                millibarsOfPressure[0] = 0.0f;
                final android.hardware.Sensor barometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);
                final SensorEventListener sensorEventListener = new SensorEventListener() {

                    @Override
                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Only a pressure above 0 counts as a response. A sensor that keeps
                        // reporting 0 is rejected by the watchdog even though its events arrive,
                        // and those zero readings are still dispatched.
                        if (!sensorIsNotResponding[0] && event.values[0] > 0) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            millibarsOfPressure[0] = event.values[0];
                            promise.dispatchLatest(new JSONObject().put("name", "barometerData").put("data",
                                    new JSONObject().put("millibarsOfPressure", millibarsOfPressure[0])));
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getBarometerData) failed to report event ", e)));
                        }
                    }
                };

                sensorManager.registerListener(sensorEventListener, barometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // Always armed: a duration of 0 or below resolves and unregisters as soon as the
                // scheduler thread runs, which may be before the first reading.
                testTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            promise.resolve(null);
                            sensorManager.unregisterListener(sensorEventListener);
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getBarometerData) failed to report timeout ", e)));
                        }
                        testTimer.shutdown();
                    }
                }, (long) duration, TimeUnit.MILLISECONDS);
                // Watchdog: 3000 ms after the call, it rejects with sensorIsNotResponding and
                // unregisters if no positive pressure was seen.
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {
                        JSONObject param = (JSONObject) params;
                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getBarometerData) (onTrigger) Exception ", e)));
                        }
                    }
                });
            } else {
                promise.reject(null);
            }
        }

        return promise;
    }

    /**
     * Streams angular rate around x, y and z as gyroscopeData events, with the same optional
     * timeout as getAccelerometerData. A negative testDuration leaves only the stop notification
     * and the watchdog to end the stream.
     */
    public Promise getGyroscopeData(final int testDuration) {
        final Promise promise = new Promise();

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                final android.hardware.Sensor gyroscopeSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);
                final SensorEventListener sensorEventListener = new SensorEventListener() {
                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    public void onSensorChanged(SensorEvent event) {
                        // A reading counts as a response only when its x value differs from -1.0.
                        // A sensor stuck at x = -1.0 still has its events dispatched, but the
                        // watchdog rejects it after 3 seconds.
                        if (!sensorIsNotResponding[0] && event.values[0] != -1.0f) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            promise.dispatchLatest(new JSONObject().put("name", "gyroscopeData").put("data", new JSONObject()
                                    .put("x", event.values[0])
                                    .put("y", event.values[1])
                                    .put("z", event.values[2])));
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getGyroscopeData) failed to report event ", e)));
                        }
                    }
                };

                sensorManager.registerListener(sensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // The int parameter caps the timeout at Integer.MAX_VALUE milliseconds, about 24.8
                // days; the cast to long serves only the schedule call.
                if (testDuration > -1) {
                    testTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                promise.resolve(null);
                                sensorManager.unregisterListener(sensorEventListener);
                            } catch (Exception e) {
                                Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getGyroscopeData) failed to report timeout ", e)));
                            }
                            testTimer.shutdown();
                        }
                    }, (long) testDuration, TimeUnit.MILLISECONDS);
                }
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {
                        JSONObject param = (JSONObject) params;
                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getGyroscopeData) (onTrigger) Exception ", e)));

                        }
                    }
                });
            } else {
                promise.reject(null);
            }
        }

        return promise;
    }

    /**
     * Streams heart-rate readings as heartRateData events. It differs from the other sensor
     * methods in two ways: it checks the BODY_SENSORS runtime permission first, and it rejects
     * notSupported when the feature is declared but no default heart-rate sensor is returned.
     */
    public Promise getHeartRateData(final int testDuration) {
        final Promise promise = new Promise();

        // Runtime permissions exist from API 23 (M), so the check is skipped below it. A missing
        // grant returns before any listener or timer is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, "android.permission.BODY_SENSORS") != PackageManager.PERMISSION_GRANTED) {
            Log.d("appfw", MessageFormatter.format("[Sensor] (getHeartRateData) Permission Not Granted"));
            promise.reject("missingPermission");
            return promise;
        }

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.heartrate")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                final android.hardware.Sensor heartRateSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE);
                // A declared feature does not guarantee a default sensor. Rejecting here keeps a
                // null sensor out of registerListener and leaves no timers behind.
                if (heartRateSensor == null) {
                    promise.reject("notSupported");
                    return promise;
                } else {
                    final SensorEventListener sensorEventListener = new SensorEventListener() {

                        @Override
                        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                        }

                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            // Any event with at least one value counts as a response, even a
                            // reading of 0.
                            if (!sensorIsNotResponding[0] && event.values.length > 0) {
                                sensorIsNotResponding[0] = true;
                            }
                            // Dispatch also requires the event to come from a heart-rate sensor,
                            // so a response can be counted without a reading being sent.
                            if (event.sensor.getType() == android.hardware.Sensor.TYPE_HEART_RATE && event.values.length > 0) {
                                try {
                                    promise.dispatchLatest(new JSONObject().put("name", "heartRateData").put(
                                            "data", new JSONObject().put("heartRate", event.values[0])));
                                } catch (Exception e) {
                                    Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getHeartRateData) failed to report event ", e)));
                                }
                            }
                        }
                    };

                    sensorManager.registerListener(sensorEventListener, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                    final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                    // The timeout is armed whatever testDuration is. A value of 0 or below
                    // resolves and unregisters at once.
                    testTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                promise.resolve(null);
                                sensorManager.unregisterListener(sensorEventListener);
                            } catch (Exception e) {
                                Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getMagnetometerData) failed to report timeout ", e)));
                            }
                            testTimer.shutdown();
                        }
                    }, (long) testDuration, TimeUnit.MILLISECONDS);
                    // Watchdog: rejects with sensorIsNotResponding and unregisters when no event
                    // with values arrived within 3000 ms.
                    testTimer2.schedule(new Runnable() {
                        @Override
                        public void run() {
                            testTimer2.shutdown();
                            if (!sensorIsNotResponding[0]) {
                                promise.reject("sensorIsNotResponding");
                                sensorManager.unregisterListener(sensorEventListener);
                            }
                        }
                    }, 3000, TimeUnit.MILLISECONDS);
                    promise.addEventListener(new Trigger() {
                        @Override
                        public void onTrigger(Object params) {
                            JSONObject param = (JSONObject) params;
                            try {
                                if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                    if (!(testTimer == null || testTimer.isShutdown())) {
                                        testTimer.shutdownNow();
                                    }
                                    sensorManager.unregisterListener(sensorEventListener);
                                    promise.resolve(null);
                                }
                            } catch (JSONException e) {
                                Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getMagnetometerData) (onTrigger) Exception ", e)));
                            }
                        }
                    });
                }
            } else {
                promise.reject(null);
            }
        }

        return promise;
    }

    /**
     * Turns light readings into an on/off isIlluminated flag instead of raw lux, and dispatches it
     * as a lightData event on every reading. The flag flips only when consecutive readings differ
     * by more than 50 percent relative to the newer one, after both are scaled against the
     * sensor's maximum range.
     */
    public Promise getLightData(final int testDuration) {
        final Promise promise = new Promise();

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.light")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                final boolean[] isIlluminated = new boolean[1];
                isIlluminated[0] = false;
                final float[] illuminance = new float[1];
                illuminance[0] = 0.0f;
                final android.hardware.Sensor lightSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
                // The maximum range scales each reading to a percentage. For a sensor with
                // maxRange 1000, a reading of 250 lux is 25 percent.
                final float maxRange = lightSensor.getMaximumRange();
                // lastPercent starts at 0 as a Java array default. The first nonzero reading
                // therefore gives a relative change of +100 percent and sets isIlluminated.
                final double[] lastPercent = new double[1];
                final double[] currentPercent = new double[1];
                final SensorEventListener sensorEventListener = new SensorEventListener() {

                    @Override
                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Any reading counts as a response, including 0 in full darkness.
                        if (!sensorIsNotResponding[0]) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            illuminance[0] = event.values[0];
                            currentPercent[0] = (double) ((illuminance[0] * 100.0f) / maxRange);
                            // The change is measured relative to the new value: going from 10 to 3
                            // percent gives (3 - 10) * 100 / 3 ≈ -233, and going from 3 to 10
                            // gives +70. A reading of 0 divides by zero in double arithmetic.
                            // After a positive reading the result is negative infinity, which
                            // clears the flag; after another 0 it is NaN, which fails both
                            // comparisons and leaves the flag unchanged.
                            double relativePercent = ((currentPercent[0] - lastPercent[0]) * 100.0d) / currentPercent[0];
                            // Changes between -50 and +50 percent keep the previous state, so
                            // small flicker does not toggle the flag.
                            if (relativePercent < -50.0d) {
                                if (isIlluminated[0]) {
                                    isIlluminated[0] = false;
                                }
                            } else if (relativePercent > 50.0d && !isIlluminated[0]) {
                                isIlluminated[0] = true;
                            }
                            promise.dispatchLatest(new JSONObject().put("name", "lightData").put("data",
                                    new JSONObject().put("isIlluminated", isIlluminated[0])));
                            // The baseline is stored only after a successful dispatch. If building
                            // or dispatching fails, the next reading is compared with the older
                            // baseline.
                            lastPercent[0] = currentPercent[0];
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getLightSensorData) failed to report event ", e)));
                        }
                    }
                };

                sensorManager.registerListener(sensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // Always armed: a testDuration of 0 or below resolves and unregisters as soon as
                // the scheduler thread runs.
                testTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            promise.resolve(null);
                            sensorManager.unregisterListener(sensorEventListener);
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getLightSensorData) failed to report timeout ", e)));
                        }
                        testTimer.shutdown();
                    }
                }, (long) testDuration, TimeUnit.MILLISECONDS);
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {
                        JSONObject param = (JSONObject) params;
                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getLightSensorData) (onTrigger) Exception ", e)));
                        }
                    }
                });
            } else {
                promise.reject(null);
            }
        }

        return promise;
    }

    /**
     * Reports a compass heading as magnetometerData events, an integer azimuth in degrees. It is
     * computed from only the x and y field components of each reading, so device tilt is not taken
     * into account.
     */
    public Promise getMagnetometerData(final int timeOut) {
        final Promise promise = new Promise();

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.compass")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                // Whole-degree heading shared with the listener; each reading overwrites it.
                final int[] azimuth = new int[1];
                azimuth[0] = 0;
                android.hardware.Sensor magneticFieldSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
                final SensorEventListener sensorEventListener = new SensorEventListener() {

                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    public void onSensorChanged(SensorEvent event) {
                        // A reading counts as a response only when x is not exactly 0.
                        if (!sensorIsNotResponding[0] && event.values[0] != 0.0f) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            // atan2(y, x) gives -180 to 180 degrees. Adding 360 and taking the
                            // remainder maps it to 0 up to just below 360, and the int cast then
                            // truncates. Example: x = 0, y = -20 gives -90, then 270; x = 10, y =
                            // 0 gives 0, then 360 % 360 = 0.
                            azimuth[0] = (int) ((Math.toDegrees(Math.atan2((double) event.values[1], (double) event.values[0])) + 360.0d) % 360.0d);
                            promise.dispatchLatest(new JSONObject().put("name", "magnetometerData").put(
                                    "data", new JSONObject().put("azimuth", azimuth[0])));
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getMagnetometerData) failed to report event ", e)));
                        }
                    }
                };

                sensorManager.registerListener(sensorEventListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // timeOut plays the same part as the other methods' duration: when it elapses, the
                // stream resolves and the listener is removed.
                testTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            promise.resolve(null);
                            sensorManager.unregisterListener(sensorEventListener);
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getMagnetometerData) failed to report timeout ", e)));
                        }
                        testTimer.shutdown();
                    }
                }, (long) timeOut, TimeUnit.MILLISECONDS);
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {

                        JSONObject param = (JSONObject) params;
                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getMagnetometerData) (onTrigger) Exception ", e)));
                        }
                    }
                });
            } else {
                promise.reject(null);
            }
        }
        return promise;
    }

    /**
     * Reports whether the proximity sensor is covered, as proximityData events. The first value of
     * each reading is the reported distance, and covered means it equals exactly 0.
     */
    public Promise getProximityData(final int testDuration) {
        final Promise promise = new Promise();

        if (!mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.proximity")) {
            promise.reject("notSupported");
        } else {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService("sensor");
            if (sensorManager != null) {
                final boolean[] sensorIsNotResponding = new boolean[1];
                sensorIsNotResponding[0] = false;
                // Holds the latest first value of a proximity event. Only whether it equals 0 is
                // reported.
                final float[] illuminance = new float[1];
                illuminance[0] = 0.0f;
                android.hardware.Sensor proximitySensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);

                final SensorEventListener sensorEventListener = new SensorEventListener() {

                    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                    }

                    public void onSensorChanged(SensorEvent event) {
                        // Any reading counts as a response, including 0 while covered.
                        if (!sensorIsNotResponding[0]) {
                            sensorIsNotResponding[0] = true;
                        }
                        try {
                            illuminance[0] = event.values[0];
                            // Only an exact 0.0 reads as covered: 0.0 gives true, and 5.0 gives
                            // false.
                            promise.dispatchLatest(new JSONObject().put("name", "proximityData").put("data",
                                    new JSONObject().put("isSensorCovered", illuminance[0] == 0.0f)));
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getProximityData) failed to report event ", e)));
                        }
                    }
                };

                sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();
                final ScheduledExecutorService testTimer2 = Executors.newSingleThreadScheduledExecutor();
                // Always armed: a testDuration of 0 or below resolves and unregisters at once.
                testTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            promise.resolve(null);
                            sensorManager.unregisterListener(sensorEventListener);
                        } catch (Exception e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getProximityData) failed to report timeout ", e)));
                        }
                        testTimer.shutdown();
                    }
                }, (long) testDuration, TimeUnit.MILLISECONDS);
                testTimer2.schedule(new Runnable() {
                    @Override
                    public void run() {
                        testTimer2.shutdown();
                        if (!sensorIsNotResponding[0]) {
                            promise.reject("sensorIsNotResponding");
                            sensorManager.unregisterListener(sensorEventListener);
                        }
                    }
                }, 3000, TimeUnit.MILLISECONDS);
                promise.addEventListener(new Trigger() {
                    @Override
                    public void onTrigger(Object params) {
                        JSONObject param = (JSONObject) params;

                        try {
                            if (param.getJSONObject("notification").getString("name").equals("stop")) {
                                if (!(testTimer == null || testTimer.isShutdown())) {
                                    testTimer.shutdownNow();
                                }
                                sensorManager.unregisterListener(sensorEventListener);
                                promise.resolve(null);
                            }
                        } catch (JSONException e) {
                            Log.e("appfw", MessageFormatter.format(StringJoins.join("[Sensor] (getProximityData) (onTrigger) Exception ", e)));
                        }
                    }
                });
            } else {
                promise.reject(null);
            }
        }
        return promise;
    }

    /**
     * Checks the fingerprint sensor on Samsung devices by reading the dumpsys output of the
     * fingerprint service. On Android N and later it first opens a fingerprint settings screen,
     * waits 2 seconds and brings the host activity back, then runs dumpsys. The promise resolves
     * true or false from the reported status, or rejects with a reason string or with null.
     * Everything runs on the calling thread, so the result is known before return.
     */
    public Promise isFingerprintWorking() {
        Promise promise = new Promise();

        String serviceDump, statusPattern;
        boolean opensSettings;
        // Any manufacturer other than samsung, compared case-insensitively, rejects notSupported
        // at once.
        if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            promise.reject("notSupported");
            return promise;
        }

        opensSettings = false;
        serviceDump = "dumpsys fingerprint";
        // Defaults for every version above M. The pattern captures an optional minus sign and
        // digits after "status" and a colon; for example, "status : -1" captures -1.
        statusPattern = "status\\s*:\\s*(-{0,1}\\d*)";
        // Reading dumpsys needs the DUMP permission. On M and later, a missing grant as reported
        // by AudioHelper.checkDumpPermission rejects missingPermission before any activity is
        // opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AudioHelper.checkDumpPermission(mContext) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("missingPermission");
            return promise;
        }

        Intent i = new Intent();
        // NEW_TASK lets the start succeed from a context that is not an activity.
        // EXCLUDE_FROM_RECENTS keeps the opened screen out of the recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        boolean retValue = true;

        // On Q and later, a device with no secure lock screen rejects
        // fingerprintNotInitializedAndroid10; otherwise the enroll settings action is opened. A
        // null KeyguardManager skips the lock check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService("keyguard");
            if (km != null && !km.isDeviceSecure()) {
                promise.reject("fingerprintNotInitializedAndroid10");
                return promise;
            }
            opensSettings = true;
            i.setAction("android.settings.FINGERPRINT_ENROLL");
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            serviceDump = "dumpsys fingerprint_service";
            statusPattern = "Sensor Status : (.*)";
        } else {
            // From N up to P, the MAIN action opens the explicit settings component
            // FingerprintEntry.
            opensSettings = true;
            i.setAction("android.intent.action.MAIN");
            i.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.fingerprint.FingerprintEntry"));
        }

        // No other code can reach this local lock to notify it, so the wait below acts as a pause
        // of about 2 seconds.
        Object lock = new Object();
        // opensSettings is true on every path from N upward, not only on Q. It selects the
        // settings-launch step.
        if (opensSettings) {
            try {
                // When isIntentWorks returns false, the method rejects with null and nothing is
                // started.
                if (!ActivityForResult.isIntentWorks(mContext, i)) {
                    Log.d("appfw", MessageFormatter.format("[Sensor] (isFingerprintWorking) intent is not valid"));
                    promise.reject(null);
                    return promise;
                }
                mContext.startActivity(i);

                synchronized (lock) {
                    // Leaves the settings screen in the foreground for 2000 ms before the host
                    // activity is brought back. An InterruptedException here falls to the outer
                    // catch, which rejects with null.
                    lock.wait(2000);
                    // The target is the class of FrameworkHostService.currentActivity; if that
                    // field is null, getClass throws and the outer catch rejects with null.
                    // SINGLE_TOP with CLEAR_TOP reuses an existing instance and clears the
                    // activities above it.
                    Intent intent = new Intent(mContext, FrameworkHostService.currentActivity.getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // From S onward a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                    // is set there; earlier versions pass 0.
                    int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
                    PendingIntent pendingIntent;
                    // Above TIRAMISU the PendingIntent carries ActivityOptions prepared by
                    // TaskHelper.allowBackgroundStart, because those versions restrict activity
                    // starts from the background.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                        pendingIntent = PendingIntent.getActivity(mContext, 0, intent, mutability);
                    } else {
                        ActivityOptions options = ActivityOptions.makeBasic();
                        TaskHelper.allowBackgroundStart(options);
                        pendingIntent = PendingIntent.getActivity(mContext, 0, intent, mutability, options.toBundle());
                    }
                    try {
                        // A cancelled PendingIntent is only logged, and the dumpsys check still
                        // runs.
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.e("appfw", MessageFormatter.format("[Sensor] (isFingerprintWorking) failed to bring app to front Exception: " + e));
                    }
                }
            } catch (Exception e) {
                Log.e("appfw", MessageFormatter.format("[Sensor] (isFingerprintWorking) failed to build intent: " + e));
                promise.reject(null);
                return promise;
            }
        }

        try {
            // Runs dumpsys as a child process and reads all of its standard output. Lines are
            // appended without separators, so the whole dump becomes one string.
            Process p = Runtime.getRuntime().exec(serviceDump);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder outData = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                outData.append(line);
            }
            bufferedReader.close();
            p.destroy();
            String output = outData.toString();

            // A dump reporting that the service can't be found rejects notSupported. An empty
            // output falls through to the checks below.
            if (output.length() > 0 && output.contains("Can't find service")) {
                promise.reject("notSupported");
                return promise;
            }
            // On M and below, the result is true when VCS_SENSOR_STATUS_OK or SENSOR_OK appears
            // anywhere in the output, and false otherwise.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (!output.contains("VCS_SENSOR_STATUS_OK") && !output.contains("SENSOR_OK")) {
                    retValue = false;
                }
                promise.resolve(retValue);
                return promise;
            }

            try {
                // find takes the first status match in the output, and no match rejects with null.
                // Both patterns define exactly one group, so the find result is what decides.
                Matcher matcher = Pattern.compile(statusPattern, Pattern.MULTILINE).matcher(output);
                if (!matcher.find() || matcher.groupCount() <= 0) {
                    promise.reject(null);
                    return promise;
                }
                // An empty capture, as in "status:" followed by no digits, or a lone minus sign
                // makes parseInt throw; the inner catch turns that into a null rejection.
                int status = Integer.parseInt(matcher.group(1));
                // Status mapping: 1 or above resolves true, 0 rejects sensorStateOff, and negative
                // values such as -1 resolve false.
                if (status >= 1) {
                    promise.resolve(true);
                    return promise;
                }
                if (status == 0) {
                    promise.reject("sensorStateOff");
                    return promise;
                }
                promise.resolve(false);
                return promise;
            } catch (Exception e) {
                Log.e("appfw", MessageFormatter.format("[Sensor] (isFingerprintWorking) Exception while try to get dumpsys " + e));
                promise.reject(null);
                return promise;
            }
        } catch (IOException e2) {
            promise.reject(null);
            Log.e("appfw", MessageFormatter.format("[Sensor] (isFingerprintWorking) Exception: " + e2));
            return promise;
        }
    }

    /**
     * Asks the pen accessory broadcast whether a pen is inserted, blocking the calling thread for
     * up to 5 seconds while waiting. LG devices are checked first, then Samsung; any other device,
     * or one failing its pen detection, rejects notSupported. The pen state resolves the promise,
     * and a timeout rejects it with null.
     */
    public Promise isPenExists() {
        boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        // Both the lg and lge manufacturer strings are accepted, compared case-insensitively.
        boolean isLG = Build.MANUFACTURER.equalsIgnoreCase("lg") || Build.MANUFACTURER.equalsIgnoreCase("lge");
        final IntentFilter intentFilter = new IntentFilter();
        final Promise promise = new Promise();
        if (isLG && isLGPenSupported(mContext)) {
            intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_PEN_EVENT");
        } else if (!isSamsung || !isSamsungPenSupported(mContext)) {
            promise.reject("notSupported");
            return promise;
        } else {
            intentFilter.addAction("com.samsung.pen.INSERT");
        }

        final Object lock = new Object();
        // Shared between the receiver and the waiting thread under lock. Once it is true, later
        // broadcasts are ignored and the waiting loop stops.
        final boolean[] isReceived = new boolean[1];

        BroadcastReceiver penReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    // Only the first broadcast settles the promise. A second delivery, or one
                    // arriving after the timeout set the flag, returns here.
                    if (isReceived[0]) {
                        return;
                    }
                    try {
                        boolean isPenExists = false;
                        if (intent != null) {
                            if (isLG) {
                                // LG reports the state as an int extra where 1 means present. A
                                // missing extra defaults to 0, which means absent.
                                if (intent.getIntExtra("com.lge.intent.extra.ACCESSORY_PEN_STATE", 0) == 1) {
                                    isPenExists = true;
                                }
                            } else if (isSamsung) {
                                // Samsung reports a boolean penInsert extra, and a missing extra
                                // means false. A null intent resolves false on either route.
                                isPenExists = intent.getBooleanExtra("penInsert", false);
                            }
                        }
                        promise.resolve(isPenExists);
                    } catch (Exception e) {
                        Log.e("appfw", MessageFormatter.format("[Sensor] (PenExistence) Exception in pen BroadcastReceiver " + e));
                    }
                    // Set even when resolving threw, so the waiting thread is woken and does not
                    // also reject.
                    isReceived[0] = true;
                    lock.notify();
                }
            }
        };

        // Up to TIRAMISU the plain registerReceiver is used; later versions go through
        // ReceiverCompat.registerReceiver.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(penReceiver, intentFilter);
        else
            ReceiverCompat.registerReceiver(mContext, penReceiver, intentFilter);

        synchronized (lock) {
            try {
                // An absolute deadline lets the loop survive spurious wakeups, because each pass
                // waits only for the time left. For example, the first pass waits 5000 ms, and a
                // pass after waking 1800 ms in waits 3200 ms.
                long deadline = System.currentTimeMillis() + 5000;
                while (!isReceived[0] && System.currentTimeMillis() < deadline) {
                    // Math.max keeps the argument at 1 or above, because wait(0) would wait with
                    // no limit.
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                // On timeout, the flag is set under the lock before rejecting, so a broadcast that
                // arrives later cannot also resolve.
                if (!isReceived[0]) {
                    isReceived[0] = true;
                    promise.reject(null);
                }
            } catch (InterruptedException e) {
                Log.e("appfw", MessageFormatter.format("[Sensor] (PenExistence) failed to wait " + e));
            }
        }

        // Reached after registration on every path, including an interrupted wait, so the receiver
        // does not outlive the call.
        mContext.unregisterReceiver(penReceiver);
        return promise;
    }

    /**
     * Resolves true when any input device reports a stylus source, and false otherwise. It never
     * rejects and settles before returning.
     */
    public Promise isPenSupported() {
        boolean isPenSupported = false;
        Promise promise = new Promise();

        InputManager inputManager = (InputManager) mContext.getSystemService("input");
        if (inputManager != null) {
            int[] deviceIds = inputManager.getInputDeviceIds();
            int i = 0;
            while (true) {
                // Ends the scan on a null id array or after the last id. Because the loop breaks
                // on the first stylus, reaching the end means the result is false.
                if (deviceIds == null || i >= deviceIds.length) {
                    break;
                }
                InputDevice inputDevice = inputManager.getInputDevice(deviceIds[i]);
                if (inputDevice != null) {
                    // SOURCE_BLUETOOTH_STYLUS exists from API 23 (M), so older versions test only
                    // SOURCE_STYLUS.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (inputDevice.supportsSource(InputDevice.SOURCE_STYLUS)
                                || inputDevice.supportsSource(InputDevice.SOURCE_BLUETOOTH_STYLUS)) {
                            isPenSupported = true;
                        } else {
                            isPenSupported = false;
                        }
                    } else {
                        isPenSupported = inputDevice.supportsSource(InputDevice.SOURCE_STYLUS);
                    }
                    // Breaking on the first match keeps a later non-stylus device from overwriting
                    // true with false.
                    if (isPenSupported) {
                        break;
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }

        promise.resolve(isPenSupported);
        return promise;
    }

    /**
     * Publishes the request table: each IPC.request key maps to a method name, and the two further
     * maps give that method's parameter names and types under the same name key. The sensor
     * methods take one int named durationMs, and the other methods take no arguments.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.IS_PEN_EXISTS, "isPenExists");
        mServiceMethodsMap.put(IPC.request.IS_FINGERPRINT_WORKING, "isFingerprintWorking");
        mServiceMethodsMap.put(IPC.request.GET_BAROMETER_DATA, "getBarometerData");
        mServiceMethodsMap.put(IPC.request.GET_PROXIMITY_DATA, "getProximityData");
        mServiceMethodsMap.put(IPC.request.GET_LIGHT_DATA, "getLightData");
        mServiceMethodsMap.put(IPC.request.GET_MAGNETOMETER_DATA, "getMagnetometerData");
        mServiceMethodsMap.put(IPC.request.GET_HEART_RATE_DATA, "getHeartRateData");
        mServiceMethodsMap.put(IPC.request.GET_ACCELEROMETER_DATA, "getAccelerometerData");
        mServiceMethodsMap.put(IPC.request.GET_GYROSCOPE_DATA, "getGyroscopeData");
        mServiceMethodsMap.put(IPC.request.IS_PEN_SUPPORTED, "isPenSupported");

        // Each name array lines up by position with the type array registered below for the same
        // method.
        mNativeMethodParamNames.put("isPenExists", new String[]{});
        mNativeMethodParamNames.put("isFingerprintWorking", new String[]{});
        mNativeMethodParamNames.put("getBarometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getProximityData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getLightData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getMagnetometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getHeartRateData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getAccelerometerData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("getGyroscopeData", new String[]{"durationMs"});
        mNativeMethodParamNames.put("isPenSupported", new String[]{});

        // int.class matches the primitive int parameter that each sensor method declares, and the
        // empty arrays match the methods that take no arguments.
        mNativeMethodParamTypes.put("isPenExists", new Class[]{});
        mNativeMethodParamTypes.put("isFingerprintWorking", new Class[]{});
        mNativeMethodParamTypes.put("getBarometerData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getProximityData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getLightData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getMagnetometerData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getHeartRateData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getAccelerometerData", new Class[]{int.class});
        mNativeMethodParamTypes.put("getGyroscopeData", new Class[]{int.class});
        mNativeMethodParamTypes.put("isPenSupported", new Class[]{});
    }
}
