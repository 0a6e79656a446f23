/*
 * Exposes display-related device settings and window controls as a named service. Each public
 * method returns a Promise, and setServiceMethodsMap registers every callable method name,
 * parameter name and parameter type so requests can be routed to them. One-shot getters and
 * setters read or write Settings.System values, window flags or wallpaper state, and settle their
 * promise at once or from the UI thread. The listenTo methods return a long-lived promise that
 * keeps pushing change events until a "stop" notification arrives through it; their observer or
 * receiver is then unregistered. Window operations rely on FrameworkHostService.currentActivity,
 * and hideNavigationBar keeps the bar state it later restores in a field shared between its hide
 * and show calls.
 */
package com.dortatix.framework.services.display;

import compat.ReceiverCompat;

import insets.WindowInsetsHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager.LayoutParams;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

public class Display extends Service {

    /**
     * Set from outside this class. While it is null, the status bar methods reject with
     * "notSupported" instead of changing anything.
     */
    public DisplayDelegate mDisplayDelegate;
    /**
     * Channel to whoever last called registerFullscreenBackgroundHandler.
     * changeFullscreenBackgroundState pushes show and hide commands into it, and rejects while it
     * is still null.
     */
    private Promise fullscreenBackgroundHandler;
    /**
     * Saved by hideNavigationBar when hiding. On Android R and later it holds the system bars
     * behavior from WindowInsetsController; below R it holds the legacy system UI visibility
     * flags. The restore path feeds it back to the matching API, and it stays 0 until the first
     * hide.
     */
    private int originalSystemUiVisibility;
    /**
     * Created lazily on the first getDisplayCapabilities call and reused by every later call.
     */
    private DisplayCapabilities mDisplayCapabilities;

    /**
     * Static accessor used by the anonymous Runnable in hideNavigationBar to read the saved value
     * when restoring the bars.
     */
    public static int getOriginalSystemUiVisibility(Display display) {
        return display.originalSystemUiVisibility;
    }

    /**
     * Watches one Settings.System integer and reports it as a boolean, where only the stored value
     * 1 counts as enabled. The returned promise is both the event stream and the control channel:
     * a "stop" notification tears down the observer and its thread, then resolves the promise.
     */
    private Promise listenToSettingsChangeBoolean(final String settingName, final String notificationName) {
        final Promise promise = new Promise();

        // Each listener gets its own thread so content change callbacks run off the main thread.
        // The thread name is built from the notification name, e.g. "autoBrightnessState" joined
        // with "HandlerThread".
        HandlerThread mHandlerThread = new HandlerThread(StringJoins.join(notificationName, "HandlerThread"));
        mHandlerThread.start();

        // The handler binds the observer's callbacks to that thread's looper. The thread must be
        // started before getLooper is called, which is why start comes first.
        Handler mHandler = new Handler(mHandlerThread.getLooper());
        final ContentResolver contentResolver = this.mContext.getContentResolver();

        Uri settingUri = Settings.System.getUriFor(settingName);

        final ContentObserver settingsChangeObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                // Re-reads the setting on every change rather than using the notification itself.
                // A missing setting reads as 0 and so reports disabled.
                int propertyValueNum = android.provider.Settings.System.getInt(mContext.getContentResolver(), settingName, 0);
                boolean propertyValue = (propertyValueNum == 1);

                try {
                    // Event shape is {"name": notificationName, "data": {"enabled": bool}}. If
                    // building it fails, the change is only logged and the observer stays
                    // registered.
                    promise.dispatchLatest(new JSONObject()
                            .put("name", notificationName)
                            .put("data", new JSONObject().put("enabled", propertyValue)));
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(
                            StringJoins.join("[Display] (" + "listenToSettingsChangeBoolean" + ") failed to send event ", e)));
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                // Returning true lets onChange also run for notifications marked as self changes.
                return true;
            }
        };

        // notifyForDescendants is false, so only this exact setting URI triggers onChange.
        contentResolver.registerContentObserver(settingUri, false, settingsChangeObserver);

        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(final Object event) {

                try {
                    // Control events nest the command under "notification" then "name". Any name
                    // other than "stop" is ignored and the listener keeps running; a malformed
                    // event falls into the JSONException handler below and is only logged.
                    String internalEventName = ((JSONObject) event).getJSONObject("notification").getString("name");
                    if (!internalEventName.equals("stop")) {
                        return;
                    }
                    try {
                        // Unregistering before quitting the thread stops further callbacks from
                        // being queued on a looper that is about to end.
                        contentResolver.unregisterContentObserver(settingsChangeObserver);
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[Display] (" + "listenToSettingsChangeBoolean" + ") unregisterReceiver in stop event Exception: " + e));
                    }
                    try {
                        mHandlerThread.quit();
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[Display] (" + "listenToSettingsChangeBoolean" + ") failed to quit HandlerThread " + e));
                    }
                    // Resolving marks the stream as finished after cleanup, whether or not either
                    // cleanup step threw.
                    promise.resolve(null);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "listenToSettingsChangeBoolean" + ") (onTrigger) Exception ", e)));
                }
            }
        });

        return promise;
    }

    /**
     * Convenience overload that passes -1, the sentinel meaning the raw setting value is reported
     * without scaling.
     */
    private Promise listenToSettingsChangeInteger(String settingName, String notificationName) {
        return this.listenToSettingsChangeInteger(settingName, notificationName, -1.0f);
    }


    /**
     * Same lifecycle as the boolean variant, but reports the integer under "value" and can rescale
     * it to a percentage of normalizeValue.
     */
    private Promise listenToSettingsChangeInteger(final String settingName, final String notificationName, final float normalizeValue) {
        final Promise promise = new Promise();

        HandlerThread mHandlerThread = new HandlerThread(StringJoins.join(notificationName, "HandlerThread"));
        mHandlerThread.start();

        Handler mHandler = new Handler(mHandlerThread.getLooper());
        final ContentResolver contentResolver = this.mContext.getContentResolver();

        Uri settingUri = Settings.System.getUriFor(settingName);

        final ContentObserver settingsChangeObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                // An unset setting reads as 0, which also stays 0 after scaling.
                int propertyValueNum = android.provider.Settings.System.getInt(mContext.getContentResolver(), settingName, 0);

                if (-1.0f != normalizeValue) {
                    // Float division, then truncation: with normalizeValue 255, a raw brightness
                    // of 191 gives 191 / 255 = 0.749, times 100 = 74.9, sent as 74. Without
                    // scaling, as for the screen timeout, the stored value is sent unchanged.
                    propertyValueNum = (int) ((propertyValueNum / normalizeValue) * 100);
                }

                try {
                    promise.dispatchLatest(new JSONObject()
                            .put("name", notificationName)
                            .put("data", new JSONObject().put("value", propertyValueNum)));
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(
                            StringJoins.join("[Display] (" + "listenToSettingsChangeInteger" + ") failed to send event ", e)));
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };

        contentResolver.registerContentObserver(settingUri, false, settingsChangeObserver);
        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(final Object event) {
                try {
                    // Stop handling mirrors the boolean listener: only "stop" tears down the
                    // observer and thread; other names return early.
                    String internalEventName = ((JSONObject) event).getJSONObject("notification").getString("name");
                    if (!internalEventName.equals("stop")) {
                        return;
                    }
                    try {
                        contentResolver.unregisterContentObserver(settingsChangeObserver);
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[Display] (" + "listenToSettingsChangeInteger" + ") unregisterReceiver in stop event Exception: " + e));
                    }
                    try {
                        mHandlerThread.quit();
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[Display] (" + "listenToSettingsChangeInteger" + ") failed to quit HandlerThread " + e));
                    }
                    promise.resolve(null);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "listenToSettingsChangeInteger" + ") (onTrigger) Exception ", e)));
                }
            }
        });

        return promise;
    }

    /**
     * Forwards show or hide commands to the registered fullscreen background handler. Action 1
     * sends "showBackground" with the caller's data and action 0 sends "hideBackground" with an
     * empty object; any other action dispatches nothing yet still resolves.
     */
    public Promise changeFullscreenBackgroundState(int action, JSONObject data) {
        Promise promise = new Promise();
        if (this.fullscreenBackgroundHandler != null) {
            JSONObject actionToDispatch = new JSONObject();
            try {
                switch (action) {
                    case 1://show background
                        actionToDispatch.put("name", "showBackground");
                        actionToDispatch.put("data", data);
                        this.fullscreenBackgroundHandler.dispatchLatest(actionToDispatch);
                        break;
                    case 0://hide background
                        actionToDispatch.put("name", "hideBackground");
                        actionToDispatch.put("data", new JSONObject());
                        this.fullscreenBackgroundHandler.dispatchLatest(actionToDispatch);
                        break;
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (changeFullscreenBackgroundState) Exception: ", e)));
            }
            // Resolution only confirms that a handler exists. A failure while building or
            // dispatching the command is logged, and the promise still resolves.
            promise.resolve(null);
        } else {
            // No handler registered yet, so the caller gets a rejection with a null reason.
            promise.reject(null);
            Log.e("mce", MessageFormatter.format("[Display] (changeFullscreenBackgroundState) Handler is not registered! - Ignoring"));
        }
        return promise;
    }

    public Promise getAutoBrightnessState() {
        Promise promise = new Promise();
        try {
            // Mode 1 is automatic brightness. An unset value reads as -1, so it resolves false
            // rather than rejecting.
            promise.resolve(android.provider.Settings.System.getInt(this.mContext.getContentResolver(), "screen_brightness_mode", -1) == 1);
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (getAutoBrightnessState) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    public Promise getBrightnessLevel() {
        Promise promise = new Promise();
        try {
            // Converts the stored 0 to 255 brightness to a 0 to 100 percentage with truncation,
            // e.g. 128 / 255 * 100 = 50.19 gives 50. This getInt has no default, so a missing
            // setting throws and the promise is rejected.
            promise.resolve(((int) ((((float) android.provider.Settings.System.getInt(this.mContext.getContentResolver(), "screen_brightness")) / 255.0f) * 100.0f)));
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (getBrightnessLevel) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    /**
     * Needs an activity; without one it returns a promise already carrying the string
     * "generalError".
     */
    public Promise getDisplayCapabilities() {
        if (FrameworkHostService.currentActivity == null) {
            return Promise.ofString("generalError");
        }
        if (mDisplayCapabilities == null) {
            mDisplayCapabilities = new DisplayCapabilities();
        }
        // start runs on every call, using the one shared instance against whatever activity is
        // current at that moment.
        final Promise displayCapabilitiesPromise = mDisplayCapabilities.start(FrameworkHostService.currentActivity);
        // The caller steers the capabilities session through notifications on the returned
        // promise: "stop" ends it and "toggleRear" flips rear screen mode. Any other name is
        // ignored.
        displayCapabilitiesPromise.addEventListener(event -> {
            try {
                String internalEventName = ((JSONObject) event).getJSONObject("notification").getString("name");
                if (internalEventName.equals("stop")) {
                    mDisplayCapabilities.stop();
                } else if (internalEventName.equals("toggleRear")) {
                    mDisplayCapabilities.toggleRearScreenMode();
                }
            } catch (JSONException e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "getDisplayCapabilities" + ") (onTrigger) Exception ", e)));
            }
        });
        return displayCapabilitiesPromise;
    }

    /**
     * Reports the top safe inset of the display cutout in pixels. It falls back to 0 below Android
     * P, without an activity, without a cutout, or when reading the insets throws, e.g. when
     * getRootWindowInsets returns null for a detached view.
     */
    public Promise getDisplayCutoutHeight() {
        Promise promise = new Promise();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (FrameworkHostService.currentActivity != null) {
                    DisplayCutout displayCutout = FrameworkHostService.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        promise.resolve(displayCutout.getSafeInsetTop());
                        return promise;
                    }
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (getDisplayCutoutTop) Exception while reading displayCutout rects:", e)));
            }
        }
        promise.resolve(0);
        return promise;
    }

    public Promise getScreenTimeout() {
        Promise promise = new Promise();
        try {
            // The value is in milliseconds; an unset setting reads as -1.
            long timeout = android.provider.Settings.System.getLong(this.mContext.getContentResolver(), "screen_off_timeout", -1);
            // Integer.MAX_VALUE is treated as never timing out and is mapped to the same -1, so
            // callers see one value for both unset and infinite.
            if (timeout == Integer.MAX_VALUE) {
                timeout = -1;
            }
            promise.resolve(timeout);
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (getScreenTimeout) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    /**
     * Stores the inverted flag in the cached preferences, so enabled true saves disabled false.
     * The method always resolves true and does not touch the activity itself.
     */
    public Promise handleBackButtonBehavior(boolean enabled) {
        SharedPreferencesHandler.saveBooleanValueInCache(this.mContext, "setBackButtonDisabled", "disabled", !enabled, false);
        return Promise.ofObject(true);
    }

    /**
     * Hides the status and navigation bars when enable is true and restores them when false. The
     * current state is captured synchronously before the UI work is posted, and the promise
     * resolves only once the Runnable has run on the UI thread.
     */
    public Promise hideNavigationBar(boolean enable) {
        Promise promise = new Promise();
        Activity activity = FrameworkHostService.currentActivity;

        try {
            if (activity != null) {
                // State is saved only when hiding, so a show call restores whatever the last hide
                // saved, or 0 if no hide has happened yet.
                if (enable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsetsController windowInsetsController = activity.getWindow().getDecorView().getWindowInsetsController();
                        // A null controller throws here, and the outer catch turns that into a
                        // rejection with false before any UI work is posted.
                        Objects.requireNonNull(windowInsetsController);
                        originalSystemUiVisibility = windowInsetsController.getSystemBarsBehavior();
                    } else {
                        originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View decorView = activity.getWindow().getDecorView();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WindowInsetsController windowInsetsController = decorView.getWindowInsetsController();
                            // Inside the posted task, a null controller just skips the change and
                            // the promise still resolves true.
                            if (windowInsetsController != null) {
                                if (enable) {
                                    WindowInsetsHelper.prepareHideSystemBars(activity.getWindow());
                                    windowInsetsController.hide(WindowInsets.Type.systemBars());
                                    // The helper calls are paired with the direction:
                                    // prepareHideSystemBars and applyHideSystemBarsBehavior wrap
                                    // the hide, prepareShowSystemBars precedes the show, and the
                                    // saved behavior is put back after showing.
                                    WindowInsetsHelper.applyHideSystemBarsBehavior(windowInsetsController);
                                } else {
                                    WindowInsetsHelper.prepareShowSystemBars(activity.getWindow());
                                    windowInsetsController.show(WindowInsets.Type.systemBars());
                                    windowInsetsController.setSystemBarsBehavior(Display.getOriginalSystemUiVisibility(Display.this));
                                }
                            }
                        } else {
                            if (enable) {
                                // Legacy path: the immersive sticky flag keeps the bars hidden
                                // again after a swipe briefly reveals them.
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            } else {
                                // Restores the full visibility flags saved by the last hide.
                                decorView.setSystemUiVisibility(Display.getOriginalSystemUiVisibility(Display.this));
                            }
                        }

                        promise.resolve(true);
                    }
                });

            } else {
                Log.e("mce", MessageFormatter.format("[Display] (" + "hideNavigationBar" + ") FrameworkHost activity is null"));
                promise.reject(false);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "hideNavigationBar" + ") Exception: ", e)));
            promise.reject(false);
        }
        return promise;
    }

    public Promise isLiveWallpaperExists() {
        Promise promise = new Promise();
        try {
            // getWallpaperInfo returns null for a static image wallpaper, so true means a live
            // wallpaper component is in use.
            promise.resolve((WallpaperManager.getInstance(this.mContext)).getWallpaperInfo() != null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (isLiveWallpaperExists) Exception: ", e)));
            promise.reject(null);
        }
        return promise;
    }

    public Promise isTouchFeedbackEnabled() {
        Promise promise = new Promise();

        try {
            // Only the stored value 1 counts as enabled; a missing setting reads as 0 and resolves
            // false.
            promise.resolve(android.provider.Settings.System.getInt(this.mContext.getContentResolver(), "haptic_feedback_enabled", 0) == 1);
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (isTouchFeedbackEnabled) Exception: ", e), new Object[0], "mce", promise, null);
        }

        return promise;
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the current activity's window. When the flag already
     * matches the request, the promise resolves at once; otherwise the change is posted to the UI
     * thread and the promise resolves from there.
     */
    public Promise keepScreenOn(final boolean enable) {
        Promise promise = new Promise();
        final Activity activity = FrameworkHostService.currentActivity;
        if (activity != null) {
            // Bit test on the window flags: if flags include FLAG_KEEP_SCREEN_ON (0x80), masking
            // leaves 0x80, which is nonzero and means set.
            boolean isFlagEnabled = (activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            if (isFlagEnabled && enable) {
                promise.resolve(null);
            } else if (!isFlagEnabled && !enable) {
                promise.resolve(null);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        promise.resolve(null);
                    }
                });
            }
        } else {
            // With no activity there is no window to change, so the call is logged and rejected.
            StringJoins.logAndReject("[Display] (" + "keepScreenOn" + ") FrameworkHost activity is null", new Object[0], "mce", promise, null);
        }

        return promise;

    }

    /**
     * Turns three local app lifecycle broadcasts into named events on the returned promise, each
     * with an empty data object. Pause becomes "appMinimized", resume becomes "appResumed" and
     * destroy becomes "appDestroyed".
     */
    public Promise listenToAppActivity() {
        final Promise promise = new Promise();

        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    // A one-element array holds the mapped name. The filter below admits only the
                    // three handled actions, so the switch sets a name for each delivered intent.
                    String[] internalEventName = {null};
                    switch (action) {
                        case "com.dortatix.action.onPause":
                            internalEventName[0] = "appMinimized";
                            break;
                        case "com.dortatix.action.onResume":
                            internalEventName[0] = "appResumed";
                            break;
                        case "com.dortatix.action.onDestroy":
                            internalEventName[0] = "appDestroyed";
                            break;
                    }
                    // dispatchEvent is used here, where the settings and wallpaper listeners use
                    // dispatchLatest.
                    promise.dispatchEvent(internalEventName[0], new JSONObject());
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortatix.action.onPause");
        intentFilter.addAction("com.dortatix.action.onResume");
        intentFilter.addAction("com.dortatix.action.onDestroy");

        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object event) {
                // Unlike the other listeners, the stop command is read from a top-level "name"
                // field and compared without case. An event without that field yields an empty
                // string and is ignored. This path unregisters the receiver without resolving the
                // promise.
                String internalEventName = ((JSONObject) event).optString("name", "");
                try {
                    if (broadcastReceiver != null && internalEventName.equalsIgnoreCase("stop")) {
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
                    }

                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "listenToAppActivity" + ") (onTrigger) failed to unregister receiver: ", e)));
                }
            }
        });

        try {
            // Registration and the stop path's unregistration go through the same LocalBroadcastManager.getInstance(mContext)
            // call chain, so they must stay paired.
            LocalBroadcastManager.getInstance(this.mContext).registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "listenToAppActivity" + ") failed to register receiver: ", e)));
        }

        return promise;
    }

    public Promise listenToAutoBrightnessState() {
        // Stored mode 1 means automatic, so events carry enabled true while automatic brightness
        // is on.
        return this.listenToSettingsChangeBoolean("screen_brightness_mode", "autoBrightnessState");
    }

    public Promise listenToBrightnessLevelChange() {
        // Scaled against 255 so events carry brightness as a percentage, the same scale
        // getBrightnessLevel reports.
        return this.listenToSettingsChangeInteger("screen_brightness", "brightnessLevel", 255.0f);
    }

    public Promise listenToScreenTimeoutChange() {
        // No scaling, so events carry the raw timeout in milliseconds; unlike getScreenTimeout,
        // Integer.MAX_VALUE is passed through as is.
        return this.listenToSettingsChangeInteger("screen_off_timeout", "screenTimeoutLevel");
    }

    public Promise listenToTouchFeedbackState() {
        // Reports haptic feedback as enabled only when the setting holds 1.
        return this.listenToSettingsChangeBoolean("haptic_feedback_enabled", "touchFeedbackState");
    }

    /**
     * Reports each WALLPAPER_CHANGED broadcast as a "liveWallpaperChange" event. Its
     * isLiveWallpaper flag uses the same null check as isLiveWallpaperExists. A "stop"
     * notification unregisters the receiver and resolves the promise.
     */
    public Promise listenToWallpaperChange() {
        final Promise promise = new Promise();
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("android.intent.action.WALLPAPER_CHANGED")) {
                    // Wallpaper info is queried when the broadcast arrives, so the event reflects
                    // the wallpaper just set.
                    WallpaperInfo wallpaperInfo = (WallpaperManager.getInstance(mContext)).getWallpaperInfo();
                    try {
                        promise.dispatchLatest(new JSONObject()
                                .put("name", "liveWallpaperChange")
                                .put("data", new JSONObject().put("isLiveWallpaper", (wallpaperInfo != null))));
                    } catch (JSONException e) {
                        Log.e("mce", MessageFormatter.format(
                                StringJoins.join("[Display] (" + "listenToWallpaperChange" + ") failed to send event ", e)));
                    }
                }
            }
        };

        promise.addEventListener(new Trigger() {
            @Override
            public void onTrigger(Object event) {
                try {
                    String internalEventName = ((JSONObject) event).getJSONObject("notification").getString("name");
                    if (!internalEventName.equals("stop")) {
                        return;
                    }

                    try {
                        // Uses the same context that registers the receiver below. The call is
                        // wrapped so that an unregister failure only produces a log line before
                        // the promise resolves.
                        mContext.unregisterReceiver(mReceiver);
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format(
                                "[Display] (" + "listenToWallpaperChange" + ") unregisterReceiver in stop event Exception: " + e));
                    }

                    promise.resolve(null);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Display] (" + "listenToWallpaperChange" + ") (onTrigger) Exception ", e)));
                }
            }
        });

        // The stop listener is attached before the receiver is registered, so the teardown path
        // exists as soon as events can flow.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");

        // Up to Android 13 (TIRAMISU), the receiver is registered directly on the context; newer
        // releases go through ReceiverCompat.registerReceiver instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            this.mContext.registerReceiver(mReceiver, filter);
        } else {
            ReceiverCompat.registerReceiver(mContext, mReceiver, filter);
        }

        return promise;
    }

    /**
     * Each call replaces the previous handler, so only the most recent caller receives show and
     * hide commands.
     */
    public Promise registerFullscreenBackgroundHandler() {
        this.fullscreenBackgroundHandler = new Promise();
        return this.fullscreenBackgroundHandler;
    }

    public Promise resetLiveWallpaper() {
        Promise promise = new Promise();
        // clear() resets the wallpaper to the system default, which also removes any live
        // wallpaper.
        WallpaperManager wallpapers = WallpaperManager.getInstance(mContext);
        try {
            wallpapers.clear();
        } catch (IOException e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (resetLiveWallpaper) Exception: ", e), new Object[0], "mce", promise, null);
            return promise;
        }
        promise.resolve(null);
        return promise;
    }

    public Promise setAutoBrightnessState(boolean enable) {
        Promise promise = new Promise();
        try {
            // Writes 1 for automatic and 0 for manual, and resolves with putInt's boolean result.
            // A denied write throws and rejects the promise.
            promise.resolve(android.provider.Settings.System.putInt(this.mContext.getContentResolver(), "screen_brightness_mode", enable ? 1 : 0));
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (setAutoBrightnessState) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    public Promise setBrightnessLevel(int level) {
        Promise promise = new Promise();
        // Maps a 0 to 100 percentage onto the 0 to 255 range by multiplying first and then
        // integer-dividing, e.g. 50 gives 12750 / 100 = 127. Values outside 0 to 100 are not
        // clamped.
        level *= 255;
        try {
            promise.resolve(android.provider.Settings.System.putInt(this.mContext.getContentResolver(), "screen_brightness", level / 100));
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (setBrightnessLevel) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }

    public Promise setScreenTimeout(int timeoff) {
        Promise promise = new Promise();

        try {
            // Expects milliseconds, the unit getScreenTimeout reports, and writes the value
            // unchanged.
            promise.resolve(android.provider.Settings.System.putInt(this.mContext.getContentResolver(), "screen_off_timeout", timeoff));
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (setScreenTimeout) Exception: ", e), new Object[0], "mce", promise, null);
        }

        return promise;
    }

    /**
     * Fills three tables: request id to method name, method name to ordered parameter names, and
     * method name to parameter types. For each name, the names array and types array must agree in
     * order and length with the public method's signature. For example,
     * changeFullscreenBackgroundState takes "action" as int and "backgroundData" as JSONObject.
     */
    @Override
    public void setServiceMethodsMap() {
        this.mServiceMethodsMap.put(IPC.request.RESET_LIVE_WALLPAPER, "resetLiveWallpaper");
        this.mServiceMethodsMap.put(IPC.request.IS_LIVE_WALLPAPER_EXISTS, "isLiveWallpaperExists");
        this.mServiceMethodsMap.put(IPC.request.SET_TOUCH_FEEDBACK_STATE, "setTouchFeedbackState");
        this.mServiceMethodsMap.put(IPC.request.IS_TOUCH_FEEDBACK_ENABLED, "isTouchFeedbackEnabled");
        this.mServiceMethodsMap.put(IPC.request.SET_AUTO_BRIGHTNESS_STATE, "setAutoBrightnessState");
        this.mServiceMethodsMap.put(IPC.request.GET_AUTO_BRIGHTNESS_STATE, "getAutoBrightnessState");
        this.mServiceMethodsMap.put(IPC.request.SET_SCREEN_TIMEOUT, "setScreenTimeout");
        this.mServiceMethodsMap.put(IPC.request.GET_SCREEN_TIMEOUT, "getScreenTimeout");
        this.mServiceMethodsMap.put(IPC.request.SET_BRIGHTNESS_LEVEL, "setBrightnessLevel");
        this.mServiceMethodsMap.put(IPC.request.GET_BRIGHTNESS_LEVEL, "getBrightnessLevel");
        this.mServiceMethodsMap.put(IPC.request.GET_DISPLAY_CUTOUT_HEIGHT, "getDisplayCutoutHeight");

        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_TOUCH_FEEDBACK_STATE, "listenToTouchFeedbackState");
        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_AUTO_BRIGHTNESS_STATE, "listenToAutoBrightnessState");
        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE, "listenToBrightnessLevelChange");
        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_SCREEN_TIMEOUT_CHANGE, "listenToScreenTimeoutChange");
        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_WALLPAPER_CHANGE, "listenToWallpaperChange");
        this.mServiceMethodsMap.put(IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER, "registerFullscreenBackgroundHandler");
        this.mServiceMethodsMap.put(IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, "changeFullscreenBackgroundState");
        this.mServiceMethodsMap.put(IPC.request.LISTEN_TO_APP_ACTIVITY, "listenToAppActivity");
        this.mServiceMethodsMap.put(IPC.request.KEEP_SCREEN_ON, "keepScreenOn");
        this.mServiceMethodsMap.put(IPC.request.SET_STATUS_BAR_BACKGROUND_COLOR, "setStatusBarBackgroundColor");
        this.mServiceMethodsMap.put(IPC.request.SET_STATUS_BAR_STYLE, "setStatusBarStyle");
        this.mServiceMethodsMap.put(IPC.request.HIDE_NAVIGATION_BAR, "hideNavigationBar");
        this.mServiceMethodsMap.put(IPC.request.GET_DISPLAY_CAPABILITIES, "getDisplayCapabilities");
        this.mServiceMethodsMap.put(IPC.request.HANDLE_BACK_BUTTON_BEHAVIOR, "handleBackButtonBehavior");

        // Parameter names are the keys read from incoming request data, and their order matches
        // the types array below.
        this.mNativeMethodParamNames.put("resetLiveWallpaper", new String[]{});
        this.mNativeMethodParamNames.put("isLiveWallpaperExists", new String[]{});
        this.mNativeMethodParamNames.put("setTouchFeedbackState", new String[]{"turnOn"});
        this.mNativeMethodParamNames.put("isTouchFeedbackEnabled", new String[]{});
        this.mNativeMethodParamNames.put("setAutoBrightnessState", new String[]{"enable"});
        this.mNativeMethodParamNames.put("getAutoBrightnessState", new String[]{});
        this.mNativeMethodParamNames.put("setScreenTimeout", new String[]{"timeout"});
        this.mNativeMethodParamNames.put("getScreenTimeout", new String[]{});
        this.mNativeMethodParamNames.put("setBrightnessLevel", new String[]{"level"});
        this.mNativeMethodParamNames.put("getBrightnessLevel", new String[]{});
        this.mNativeMethodParamNames.put("getDisplayCutoutHeight", new String[]{});
        this.mNativeMethodParamNames.put("listenToTouchFeedbackState", new String[]{});
        this.mNativeMethodParamNames.put("listenToAutoBrightnessState", new String[]{});
        this.mNativeMethodParamNames.put("listenToBrightnessLevelChange", new String[]{});
        this.mNativeMethodParamNames.put("listenToScreenTimeoutChange", new String[]{});
        this.mNativeMethodParamNames.put("listenToWallpaperChange", new String[]{});
        this.mNativeMethodParamNames.put("registerFullscreenBackgroundHandler", new String[]{});
        this.mNativeMethodParamNames.put("changeFullscreenBackgroundState", new String[]{"action", "backgroundData"});
        this.mNativeMethodParamNames.put("listenToAppActivity", new String[]{});
        this.mNativeMethodParamNames.put("keepScreenOn", new String[]{"enable"});
        this.mNativeMethodParamNames.put("setStatusBarBackgroundColor", new String[]{"color"});
        this.mNativeMethodParamNames.put("setStatusBarStyle", new String[]{"style"});
        this.mNativeMethodParamNames.put("hideNavigationBar", new String[]{"enable"});
        this.mNativeMethodParamNames.put("getDisplayCapabilities", new String[]{});
        this.mNativeMethodParamNames.put("handleBackButtonBehavior", new String[]{"enable"});

        // Primitive parameters are declared with Boolean.TYPE and Integer.TYPE so they match the
        // boolean and int signatures, not boxed ones.
        this.mNativeMethodParamTypes.put("resetLiveWallpaper", new Class[]{});
        this.mNativeMethodParamTypes.put("isLiveWallpaperExists", new Class[]{});
        this.mNativeMethodParamTypes.put("setTouchFeedbackState", new Class[]{Boolean.TYPE});
        this.mNativeMethodParamTypes.put("isTouchFeedbackEnabled", new Class[]{});
        this.mNativeMethodParamTypes.put("setAutoBrightnessState", new Class[]{Boolean.TYPE});
        this.mNativeMethodParamTypes.put("getAutoBrightnessState", new Class[]{});
        this.mNativeMethodParamTypes.put("setScreenTimeout", new Class[]{Integer.TYPE});
        this.mNativeMethodParamTypes.put("getScreenTimeout", new Class[]{});
        this.mNativeMethodParamTypes.put("setBrightnessLevel", new Class[]{Integer.TYPE});
        this.mNativeMethodParamTypes.put("getBrightnessLevel", new Class[]{});
        this.mNativeMethodParamTypes.put("getDisplayCutoutHeight", new Class[]{});
        this.mNativeMethodParamTypes.put("listenToTouchFeedbackState", new Class[]{});
        this.mNativeMethodParamTypes.put("listenToAutoBrightnessState", new Class[]{});
        this.mNativeMethodParamTypes.put("listenToBrightnessLevelChange", new Class[]{});
        this.mNativeMethodParamTypes.put("listenToScreenTimeoutChange", new Class[]{});
        this.mNativeMethodParamTypes.put("listenToWallpaperChange", new Class[]{});
        this.mNativeMethodParamTypes.put("registerFullscreenBackgroundHandler", new Class[]{});
        this.mNativeMethodParamTypes.put("changeFullscreenBackgroundState", new Class[]{Integer.TYPE, JSONObject.class});
        this.mNativeMethodParamTypes.put("listenToAppActivity", new Class[]{});
        this.mNativeMethodParamTypes.put("keepScreenOn", new Class[]{Boolean.TYPE});
        this.mNativeMethodParamTypes.put("setStatusBarBackgroundColor", new Class[]{String.class});
        this.mNativeMethodParamTypes.put("setStatusBarStyle", new Class[]{String.class});
        this.mNativeMethodParamTypes.put("hideNavigationBar", new Class[]{Boolean.TYPE});
        this.mNativeMethodParamTypes.put("getDisplayCapabilities", new Class[]{});
        this.mNativeMethodParamTypes.put("handleBackButtonBehavior", new Class[]{Boolean.TYPE});
    }

    @Override
    public void setServiceName() {
        // Name under which these methods are exposed.
        this.mServiceName = "display";
    }

    /**
     * Passes the raw color string unchanged; parsing and applying it are left to the delegate.
     */
    public Promise setStatusBarBackgroundColor(String color) {
        Promise promise = new Promise();
        if (this.mDisplayDelegate != null) {
            this.mDisplayDelegate.setStatusBarColor(color);
            promise.resolve(null);
        } else {
            promise.reject("notSupported");
        }
        return promise;
    }

    public Promise setStatusBarStyle(String style) {
        Promise promise = new Promise();
        if (this.mDisplayDelegate != null) {
            // The raw style string is converted with IPC.StatusBarStyle.fromRawValue before it
            // reaches the delegate.
            this.mDisplayDelegate.setStatusBarStyle(IPC.StatusBarStyle.fromRawValue(style));
            promise.resolve(null);
        } else {
            promise.reject("notSupported");
        }
        return promise;
    }

    public Promise setTouchFeedbackState(boolean turnOn) {
        Promise promise = new Promise();

        // From Android M, writing system settings needs a runtime grant. Without it, the call
        // rejects with null before trying the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this.mContext)) {
            promise.reject(null);
            return promise;
        }

        try {
            // Writes 1 or 0 to HAPTIC_FEEDBACK_ENABLED and resolves with putInt's boolean result.
            promise.resolve(android.provider.Settings.System.putInt(this.mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, turnOn ? 1 : 0));
        } catch (Exception e) {
            StringJoins.logAndReject(StringJoins.join("[Display] (setTouchFeedbackState) Exception: ", e), new Object[0], "mce", promise, null);
        }
        return promise;
    }
}
