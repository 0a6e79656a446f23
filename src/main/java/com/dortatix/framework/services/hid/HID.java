/*
 * Exposes a "hid" service with two promise-returning calls: one reports which physical keys the
 * device can be tested on, as PhysicalKeys ordinals, and the other starts KeyPressActivity and
 * relays the key presses it reports. listenToKeyPress first checks the requested ordinals against
 * getAvailablePhysicalKeys. It then registers a local receiver for "action.hid.service.keyPressed"
 * and dispatches each matching key as a keyPressed event on its promise. The session ends when the
 * optional timer fires or when a "stop" event reaches the promise. Both paths resolve the promise,
 * broadcast "action.hid.service.finishActivity" so the activity closes, and unregister the
 * receiver.
 */
package com.dortatix.framework.services.hid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.framework.services.Service;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.AnsiColor;

public class HID extends Service {
    @Override
    public void setServiceName() {
        mServiceName = "hid";
    }

    /**
     * Maps each IPC request to a method name and records, per method, the parameter names and
     * types used to call it. For each method the two arrays must keep the same length and order,
     * so listenToKeyPress takes a JSONArray and then a primitive int.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "getAvailablePhysicalKeys");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_KEY_PRESS, "listenToKeyPress");

        mNativeMethodParamNames.put("getAvailablePhysicalKeys", new String[] {});
        mNativeMethodParamNames.put("listenToKeyPress", new String[] {"physicalKeys", "durationMs"});

        mNativeMethodParamTypes.put("getAvailablePhysicalKeys", new Class[] {});
        mNativeMethodParamTypes.put("listenToKeyPress", new Class[] {JSONArray.class, Integer.TYPE});
    }

    /**
     * Needs no setup, so the promise resolves at once with null.
     */
    @Override
    public Promise internalServiceInitialize() {
        final Promise promise = new Promise();

        promise.resolve(null);

        return promise;
    }

    /**
     * Builds the list in a fixed order: Power, VolumeDown and VolumeUp are always included, Camera
     * and Search only when KeyCharacterMap reports them, and the three navigation keys only as a
     * group. The promise is resolved before it is returned, so listenToKeyPress can read the value
     * directly.
     */
    public Promise getAvailablePhysicalKeys() {
        final Promise promise = new Promise();

        boolean hasCameraKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean hasSearchKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasAppSwitchKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        JSONArray correctOrderArray = new JSONArray();

        correctOrderArray.put(PhysicalKeys.Power.ordinal());
        correctOrderArray.put(PhysicalKeys.VolumeDown.ordinal());
        correctOrderArray.put(PhysicalKeys.VolumeUp.ordinal());

        if (hasCameraKey) {
            correctOrderArray.put(PhysicalKeys.Camera.ordinal());
        }

        if (hasSearchKey) {
            correctOrderArray.put(PhysicalKeys.Search.ordinal());
        }

        // Navigation keys count as physical only when they are not drawn on screen
        if (!(hasImmersive(mContext) && hasSoftNavigation(mContext))) {
            // Back, Home and App Switch must all be present, and if any one is missing none of
            // RecentApps, Back or Home is added. For example, a device with Back and Home but no
            // App Switch key reports only Power, VolumeDown, VolumeUp and any Camera or Search.
            if (hasBackKey && hasHomeKey && hasAppSwitchKey) {
                correctOrderArray.put(PhysicalKeys.RecentApps.ordinal());
                correctOrderArray.put(PhysicalKeys.Back.ordinal());
                correctOrderArray.put(PhysicalKeys.Home.ordinal());
            }
        }

        promise.resolve(correctOrderArray);

        return promise;
    }

    /**
     * Returns a promise that stays open for the whole session. It rejects with null for a null or
     * empty key list, and with "notSupported" when a requested key is not available. Otherwise it
     * streams keyPressed events and resolves with null when the session ends. A durationMs of -1
     * or less sets no timeout, so only a "stop" event ends the session.
     */
    public Promise listenToKeyPress(JSONArray physicalKeys, final int durationMs) {
        final Promise promise = new Promise();

        if (physicalKeys == null || physicalKeys.length() == 0) {
            promise.reject(null);
            return promise;
        }

        // getAvailablePhysicalKeys resolves its promise before returning it, so waitForValue reads
        // an already settled array here.
        final JSONArray[] availablePhysicalKeys = { (JSONArray) getAvailablePhysicalKeys().waitForValue() };
        ArrayList<PhysicalKeys> availableKeysArr = new ArrayList<>();
        final ArrayList<PhysicalKeys> listenToKeysArr = new ArrayList<>();

        // The available list holds enum ordinals, so each one is turned back into a PhysicalKeys
        // by indexing values().
        for (int i = 0; i < availablePhysicalKeys[0].length(); i++) {
            try {
                availableKeysArr.add(PhysicalKeys.values()[(int) availablePhysicalKeys[0].get(i)]);
            } catch (JSONException e) {
                Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) Failed to add key to ArrayList: " + e));
            }
        }

        // Callers also send ordinals: for example [0, 4] becomes Camera and Power.
        for (int i = 0; i < physicalKeys.length(); i++) {
            try {
                listenToKeysArr.add(PhysicalKeys.values()[(int) physicalKeys.get(i)]);
            } catch (JSONException e) {
                Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) Failed to add key to ArrayList: " + e));
            }
        }

        // Every requested key must be available. A single missing key rejects the whole request
        // with "notSupported" before any receiver, timer or activity is set up.
        for (int i = 0; i < physicalKeys.length(); i++) {
            if (!availableKeysArr.contains(listenToKeysArr.get(i))) {
                promise.reject("notSupported");
                return promise;
            }
        }

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // Runs for each keyPressed broadcast from KeyPressActivity and ignores keys outside the
        // requested list. A matching key is sent as {"name":"keyPressed","data":{"keyName":...}}
        // with the enum name, e.g. "VolumeUp".
        final BroadcastReceiver physicalKeysReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PhysicalKeys receivedKey = PhysicalKeys.detachFrom(intent);

                if (listenToKeysArr.contains(receivedKey)) {
                    try {
                        JSONObject keyPressedData = new JSONObject()
                                .put("name", "keyPressed")
                                .put("data", new JSONObject()
                                        .put("keyName", receivedKey.name()));

                        promise.dispatchLatest(keyPressedData);
                    } catch (JSONException e) {
                        Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) failed to put values in JSON " + e));
                    }
                }
            }
        };

        // Registered before KeyPressActivity is started, so presses the activity reports from its
        // first moments reach this receiver.
        localBroadcastManager.registerReceiver(physicalKeysReceiver, new IntentFilter("action.hid.service.keyPressed"));

        final ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();

        // With a duration, the timer ends the session after durationMs: it resolves, tells
        // KeyPressActivity to finish and stops listening, and the executor shuts itself down
        // whether or not that succeeds. Without a duration, the executor is shut down at once.
        if (durationMs > -1) {
            testTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            promise.resolve(null);
                            localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                            localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                        } catch (Exception e) {
                            Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) failed to report timeout " + e));
                        } finally {
                            testTimer.shutdown();
                        }
                    }
                },
                durationMs,
                TimeUnit.MILLISECONDS
            );
        } else {
            testTimer.shutdown();
        }

        // Reacts to events sent into the promise. The event name is read from "name", or from
        // notification.name when "name" is empty or "notify". Only "stop" acts: it cancels any
        // pending timer with shutdownNow and runs the same finish steps as the timeout. Example:
        // {"name":"notify","notification":{"name":"stop"}} ends the session.
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object data) {
                try {
                    JSONObject promiseData = (JSONObject) data;
                    String dataName = promiseData.optString("name");

                    if (dataName.isEmpty() || dataName.equalsIgnoreCase("notify")) {
                        dataName = promiseData.getJSONObject("notification").getString("name");
                    }

                    if (dataName.equals("stop")) {
                        if (durationMs > -1) {
                            if (testTimer != null) {
                                testTimer.shutdownNow();
                            }
                        }

                        try {
                            promise.resolve(null);
                            localBroadcastManager.sendBroadcast(new Intent("action.hid.service.finishActivity"));
                            localBroadcastManager.unregisterReceiver(physicalKeysReceiver);
                        } catch (Exception e) {
                            Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) unregisterReceiver in stop event Exception: " + e));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) (onTrigger) Exception: " + e));
                }
            }
        });

        // The requested keys reach the activity as the JSON text of the caller's array, e.g.
        // "[4,6]". A failure to start the activity is only logged, and the promise is still
        // returned open.
        try {
            final Intent keyPressActivity = new Intent(mContext, KeyPressActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .putExtra("keysToListen", physicalKeys.toString());

            mContext.startActivity(keyPressActivity);
        } catch (Exception e) {
            Log.e("diagkit", AnsiColor.error("[HID] (listenToKeyPress) failed to start KeyPressActivity, Exception: " + e));
        }

        return promise;
    }

    /**
     * The order of the constants is part of the data exchanged: ordinals are what the service
     * returns, what callers send and what intents carry. Reordering or inserting constants
     * therefore changes the meaning of every stored number, while appending keeps the existing
     * numbers.
     */
    public enum PhysicalKeys {
        Camera,
        Search,
        Back,
        Home,
        Power,
        VolumeUp,
        VolumeDown,
        RecentApps,
        Silent,
        Action;

        // Intent extra key under which the ordinal is carried
        private static final String name = PhysicalKeys.class.getName();

        /**
         * Stores this key's ordinal in the intent under the class-name extra, and detachFrom reads
         * it back.
         */
        public void attachTo(Intent intent) {
            intent.putExtra(name, ordinal());
        }

        /**
         * Throws IllegalStateException when the extra is missing instead of falling back to a
         * default key.
         */
        public static PhysicalKeys detachFrom(Intent intent) {
            if (!intent.hasExtra(name)) {
                throw new IllegalStateException();
            }

            return values()[intent.getIntExtra(name, -1)];
        }
    }

    // True when the real display is larger than the area available to apps
    public static boolean hasImmersive(Context context) {
        int realHeight = 0;
        int realWidth = 0;
        int height = 0;
        int width = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            // From R on, both sizes come from the Screen helper, and earlier versions compare
            // Display.getRealMetrics with getMetrics. For example, a real height of 2400 against
            // an app height of 2280 gives true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Point realPoint = Screen.getRealScreenSize(context);

                realHeight = realPoint.y;
                realWidth = realPoint.x;

                Point point = Screen.getScreenSize(context);

                height = point.y;
                width = point.x;
            } else {
                Display display = wm.getDefaultDisplay();

                DisplayMetrics realDisplayMetrics = new DisplayMetrics();

                display.getRealMetrics(realDisplayMetrics);

                realHeight = realDisplayMetrics.heightPixels;
                realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();

                display.getMetrics(displayMetrics);

                height = displayMetrics.heightPixels;
                width = displayMetrics.widthPixels;
            }

            return ((realWidth > width) || (realHeight > height));
        } else {
            // Without a WindowManager every size stays 0, so this comparison is false.
            return (realWidth > width) || (realHeight > height);
        }
    }

    /**
     * Treats the absence of a permanent menu key as navigation being drawn on screen.
     */
    private static boolean hasSoftNavigation(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

}
