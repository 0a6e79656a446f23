/*
 * Runs a screen that captures physical key presses for the HID service and reports each one as a
 * local "action.hid.service.keyPressed" broadcast carrying the key's ordinal. Volume and Back
 * arrive through onKeyDown or the predictive back handler, and Power arrives through the screen
 * turning off. Home and Recent Apps arrive through system-dialog close broadcasts, after which the
 * activity relaunches itself. Only keys named in the "keysToListen" extra are reported. A local
 * "action.hid.service.finishActivity" broadcast runs cleanup, restores the keyguard and finishes.
 */
package com.dortatix.framework.services.hid;

import compat.ReceiverCompat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackHelper;
import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackManager;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import logging.AnsiColor;

public class KeyPressActivity extends Activity {
    /**
     * These two flags record which system receivers onCreate registered, so cleanup only
     * unregisters those.
     */
    private boolean isPowerAvailable;
    private boolean isHomeOrRecentAppsAvailable;
    /**
     * These two flags keep a receiver from being unregistered twice when cleanup runs from both
     * finishActivity and onDestroy.
     */
    private boolean isHomeUnregistered;
    private boolean isPowerUnregistered;
    /**
     * Shared by onKeyDown and handleBackPressed. attachTo overwrites the same extra each time, so
     * this intent carries only the latest key.
     */
    private Intent buttonPressedIntent;
    private Activity mActivity;
    private Context mContext;
    private ArrayList<HID.PhysicalKeys> keysToListen;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so they outlive one instance: relaunches create new activities, and
     * reEnableScreenLock must find the lock that an earlier instance disabled.
     */
    private static boolean isDismissKeyguardActivated;
    private static KeyguardManager.KeyguardLock sKeyguardLock;
    private PredictiveBackManager mBackManager = null;

    /**
     * Called by the predictive back handler, and like onKeyDown it reports Back only when Back was
     * requested.
     */
    private void handleBackPressed() {
        if (keysToListen.contains(HID.PhysicalKeys.Back)) {
            HID.PhysicalKeys.Back.attachTo(buttonPressedIntent);
            localBroadcastManager.sendBroadcast(buttonPressedIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // FLAG_NOT_TOUCHABLE makes the window ignore touches, so only keys drive the test, and
        // FLAG_KEEP_SCREEN_ON stops the display from timing out meanwhile.
        int flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        window.addFlags(flags);

        this.mActivity = this;
        this.mContext = this;
        this.isHomeOrRecentAppsAvailable = false;
        this.isPowerAvailable = false;
        this.isHomeUnregistered = false;
        this.isPowerUnregistered = false;
        this.mBackManager = new PredictiveBackManager();
        this.mBackManager.setup(this, new PredictiveBackHelper.CustomBackHandler() {
            @Override
            public void onCustomBackPressed() {
                handleBackPressed();
            }
        });

        // HID sends ordinals such as "[4,6]", while relaunchActivity sends the list's toString,
        // such as "[Power, VolumeDown]". getEnumsFromJsonArray accepts both forms.
        String receivedPhysicalKeys = this.getIntent().getStringExtra("keysToListen");

        this.keysToListen = new ArrayList<>();
        try {
            // If parsing fails, keysToListen stays empty.
            this.keysToListen = getEnumsFromJsonArray(new JSONArray(receivedPhysicalKeys));
        } catch (JSONException | RuntimeException e) {
            Log.e("diagkit", AnsiColor.error("[KeyPressActivity] (onCreate) failed to handle enum keys " + e));
        }

        // Power raises no key event here, so SCREEN_OFF stands for a press. USER_PRESENT comes
        // after an unlock and triggers a relaunch.
        if (this.keysToListen.contains(HID.PhysicalKeys.Power)) {
            this.isPowerAvailable = true;

            IntentFilter powerButtonIntentFilter = new IntentFilter();
            powerButtonIntentFilter.addAction("android.intent.action.SCREEN_OFF");
            powerButtonIntentFilter.addAction("android.intent.action.USER_PRESENT");

            this.registerReceiver(this.powerButtonReceiver, powerButtonIntentFilter);
        }

        if (this.keysToListen.contains(HID.PhysicalKeys.Home) || this.keysToListen.contains(HID.PhysicalKeys.RecentApps)) {
            this.isHomeOrRecentAppsAvailable = true;

            IntentFilter homeAppsIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Up to TIRAMISU the receiver is registered directly, and later versions go through
            // ReceiverCompat.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(this.homeRecentAppsReceiver, homeAppsIntentFilter);
            } else {
                ReceiverCompat.registerReceiver(this, this.homeRecentAppsReceiver, homeAppsIntentFilter);
            }
        }

        // The local finish receiver is the only way HID closes this screen.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.buttonPressedIntent = new Intent("action.hid.service.keyPressed");

        this.localBroadcastManager.registerReceiver(finishActivity, new IntentFilter("action.hid.service.finishActivity"));
    }

    @Override
    public void onDestroy() {
        cleanup();

        super.onDestroy();
    }

    /**
     * May run twice, first from finishActivity and then from onDestroy. The flags stop the system
     * receivers from being unregistered twice, and any exception is logged so destruction
     * continues.
     */
    private void cleanup() {
        try {
            if (this.isPowerAvailable && !this.isPowerUnregistered) {
                this.isPowerUnregistered = true;

                unregisterReceiverSafe(this.powerButtonReceiver, "PowerButton");
            }

            if (this.isHomeOrRecentAppsAvailable && !this.isHomeUnregistered) {
                this.isHomeUnregistered = true;

                unregisterReceiverSafe(this.homeRecentAppsReceiver, "HomeButton");
            }

            if (this.localBroadcastManager != null) {
                this.localBroadcastManager.unregisterReceiver(finishActivity);
            }

            if (this.mBackManager != null) {
                this.mBackManager.cleanup(this);
            }
        } catch (Exception e) {
            Log.e("diagkit", AnsiColor.error("[KeyPressActivity] (cleanup) Exception: " + e));
        }
    }

    // Accepts keys given either as ordinals or as enum names
    private static ArrayList<HID.PhysicalKeys> getEnumsFromJsonArray(JSONArray physicalKeys) {
        ArrayList<HID.PhysicalKeys> returnList = new ArrayList<>();
        if (physicalKeys == null) {
            return returnList;
        }

        // Each element is tried as an ordinal first, and a cast or index failure falls back to
        // valueOf on the element as a name. An element that fits neither is logged and skipped.
        // Example: [4, "VolumeUp", 99] yields Power and VolumeUp.
        for (int i = 0; i < physicalKeys.length(); i++) {
            try {
                returnList.add(HID.PhysicalKeys.values()[(int) physicalKeys.get(i)]);
            } catch (Exception e) {
                Log.e("diagkit", AnsiColor.error("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: " + e));

                try {
                    returnList.add(HID.PhysicalKeys.valueOf((String) physicalKeys.get(i)));
                } catch (Exception e2) {
                    Log.e("diagkit", AnsiColor.error("[KeyPressActivity] (getEnumsFromJsonArray) Failed to add key to List: " + e2));
                }
            }
        }

        return returnList;
    }

    /**
     * Receivers are released while the activity is still alive, then the keyguard is restored, and
     * only then does the activity finish.
     */
    private final BroadcastReceiver finishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cleanup();
            reEnableScreenLock(mContext, mActivity);
            finish();
        }
    };

    // Home and Recent Apps presses arrive as CLOSE_SYSTEM_DIALOGS broadcasts
    private final BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver() {
        private final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        private final String SYSTEM_DIALOG_REASON_RECENT_APPS_KEY = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                // The "reason" extra tells the two keys apart, and any other reason or a missing
                // one is ignored. After reporting, the activity relaunches itself with the current
                // key list to come back in front.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                        HID.PhysicalKeys.Home.attachTo(buttonPressedIntent);
                        localBroadcastManager.sendBroadcast(buttonPressedIntent);
                        relaunchActivity(mContext, keysToListen.toString());
                    }
                    else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS_KEY)) {
                        buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                        HID.PhysicalKeys.RecentApps.attachTo(buttonPressedIntent);
                        localBroadcastManager.sendBroadcast(buttonPressedIntent);
                        relaunchActivity(mContext, keysToListen.toString());
                    }
                }
            }
        }
    };

    // A power press is detected through the screen turning off
    private final BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                // Before reporting, the keyguard is dismissed and the screen woken so this screen
                // can return. Oreo and later request keyguard dismissal for the activity, and
                // earlier versions disable the keyguard and take a wake lock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openScreenLockAndroidOreo(context, mActivity);
                } else {
                    openScreenLock(mContext);
                }

                unlockScreen();
                buttonPressedIntent = new Intent("action.hid.service.keyPressed");
                HID.PhysicalKeys.Power.attachTo(buttonPressedIntent);
                localBroadcastManager.sendBroadcast(buttonPressedIntent);

            } else if (intent != null && Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                // USER_PRESENT arrives once the device is unlocked, and relaunching brings this
                // screen back.
                relaunchActivity(context, keysToListen.toString());
            }
        }
    };

    /**
     * Takes a one-minute full wake lock that turns the screen on, then disables the keyguard. It
     * reuses any lock already stored in sKeyguardLock, so reEnableScreenLock re-enables the same
     * lock.
     */
    private static void openScreenLock(Context context) {
        PowerManager.WakeLock wakeLock;
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        try {
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "diagkit:openScreenLock");

                wakeLock.acquire(60 * 1000L /*1 minute*/);
            }

            KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyGuardManager != null) {
                KeyguardManager.KeyguardLock keyguardLock = sKeyguardLock != null
                        ? sKeyguardLock : keyGuardManager.newKeyguardLock("diagkit:openScreenLock");

                keyguardLock.disableKeyguard();
                sKeyguardLock = keyguardLock;
                isDismissKeyguardActivated = true;
            }
        } catch (Exception e) {
            Log.d("diagkit", AnsiColor.error("[KeyPressActivity] (openScreenLock) Exception: " + e));
        }
    }

    /**
     * Asks for keyguard dismissal only when the keyguard is locked, and sets the flag so
     * reEnableScreenLock has something to restore. A 60-second wake lock is taken only when the
     * screen is not interactive.
     */
    private static void openScreenLockAndroidOreo(Context context, Activity activity) {
        try {
            KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (keyGuardManager != null && keyGuardManager.isKeyguardLocked()) {
                ReceiverCompat.requestDismissKeyguard(keyGuardManager, activity);

                isDismissKeyguardActivated = true;
            }

            if (powerManager != null && !powerManager.isInteractive()) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "diagkit:openScreenLockAndroidOreo");

                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(60 * 1000L /*60 seconds*/);
                }
            }
        } catch (Exception e) {
            Log.d("diagkit", AnsiColor.error("[KeyPressActivity] (openScreenLockAndroidOreo) failed to requestDismissKeyguard " + e));
        }
    }

    /**
     * Does nothing unless a dismiss was recorded. It re-enables through the stored lock or a new
     * one, then clears both static fields, so a second call does nothing.
     */
    private static void reEnableScreenLock(Context context, Activity activity) {
        if (isDismissKeyguardActivated) {
            try {
                KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                if (keyGuardManager != null) {
                    KeyguardManager.KeyguardLock keyguardLock = sKeyguardLock != null
                            ? sKeyguardLock : keyGuardManager.newKeyguardLock("reEnableScreenLock");

                    keyguardLock.reenableKeyguard();

                    sKeyguardLock = null;
                    isDismissKeyguardActivated = false;
                }
            } catch (Exception e) {
                Log.d("diagkit", AnsiColor.error("[KeyPressActivity] (reEnableScreenLock) Exception " + e));
            }
        }
    }

    /**
     * NEW_TASK allows starting from a receiver's context, and CLEAR_TOP clears any activities
     * above an existing instance in the task.
     */
    private void relaunchActivity(Context context, String keysToListen) {
        Intent keyPressActivity = new Intent(context, KeyPressActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("keysToListen", keysToListen);

        context.startActivity(keyPressActivity);
    }

    /**
     * From O_MR1 the activity's show-when-locked and turn-screen-on settings are applied through
     * WindowFlagsHelper. FLAG_DISMISS_KEYGUARD is added on every version.
     */
    private void unlockScreen() {
        final Window window = this.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowFlagsHelper.setShowWhenLockedOn(this);
            WindowFlagsHelper.setTurnScreenOnFlag(this);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Maps only Volume Up, Volume Down and Back. A requested key is reported and consumed by
     * returning true, and every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        HID.PhysicalKeys buttonPressedEnum = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                buttonPressedEnum = HID.PhysicalKeys.VolumeUp;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                buttonPressedEnum = HID.PhysicalKeys.VolumeDown;
                break;

            case KeyEvent.KEYCODE_BACK:
                buttonPressedEnum = HID.PhysicalKeys.Back;
                break;
        }

        if (buttonPressedEnum != null && this.keysToListen.contains(buttonPressedEnum)) {
            buttonPressedEnum.attachTo(this.buttonPressedIntent);
            this.localBroadcastManager.sendBroadcast(this.buttonPressedIntent);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs a failed unregister by receiver name instead of throwing, so one failure does not stop
     * the rest of cleanup.
     */
    private void unregisterReceiverSafe(BroadcastReceiver broadcastReceiver, String receiverName) {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            String message = "[KeyPressActivity] (unregisterReceiverSafe) failed to unregister receiver: "
                    + receiverName + ",Exception: " + e;

            Log.e("diagkit", AnsiColor.error(message));
        }
    }

}
