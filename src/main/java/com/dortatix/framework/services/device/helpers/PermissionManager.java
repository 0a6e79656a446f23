/*
 * Checks and requests Android permissions and returns each answer as a Promise, usually resolved
 * with a JSON object {granted: true/false}. Runtime permissions go through the
 * PermissionRuntimeRequest activity via ActivityForResult. Special permissions go through
 * RequestSecurityPermission: it opens a settings screen, shows instruction toasts and holds a wake
 * lock, then re-checks once one of the app's own activities resumes. The toasts live in a shared
 * static list so any caller can cancel them. AssertPermissions dispatches a PermissionTypes code
 * using the context held by the GetInstance singleton. Helpers also map permissions to groups and
 * track "never ask again" through SharedPreferences.
 */
package com.dortatix.framework.services.device.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dortatix.framework.services.audio.AudioHelper;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.dortatix.framework.services.guidance.InternalAccessibilityService;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import logging.MessageFormatter;

/**
 * Most members are static; only AssertPermissions and requestWifiDirectPermission use the instance
 * and its stored context.
 */
public class PermissionManager {
    /**
     * Context captured by the first GetInstance call; every later AssertPermissions dispatch uses
     * it.
     */
    private final Context mContext;
    /**
     * Lazily created singleton, with no synchronization around creation.
     */
    private static PermissionManager mInstance;
    /**
     * Every instruction toast shown through ShowLongToast is recorded here so clearToasts can
     * cancel it; it is a Vector because toasts may be added and cleared from different threads.
     */
    private static final Vector<Toast> instructionToasts = new Vector<>();


    private PermissionManager(Context context) {
        this.mContext = context;
    }
    /**
     * Integer codes accepted by AssertPermissions; each value selects one case of its switch.
     */
    public static class PermissionTypes {
        public static final int runtimePermissions = 0;
        public static final int dataUsageStats = 1;
        public static final int systemSettingsWrite = 2;
        public static final int accessibilityService = 3;
        public static final int manageExternalStorage = 4;
        public static final int installApps = 5;

        public static final int wifiDirect = 6;
    }

    /**
     * MODE_ALLOWED always counts as granted. MODE_DEFAULT counts as granted below M, and from M on
     * depends on the PACKAGE_USAGE_STATS permission. Every other mode is false.
     */
    public static boolean CheckUsageStatsPermission(Context context) {
        int api = android.os.Build.VERSION.SDK_INT;
        int mode;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports the app-op mode for this process's uid and package instead of
        // throwing, so the mode can be compared directly below.
        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }

        // MODE_DEFAULT means the app-op defers to the regular permission, so the result falls back
        // to PACKAGE_USAGE_STATS from M on.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return api < android.os.Build.VERSION_CODES.M ? true :
                    context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed
     * later are ignored.
     */
    public static PermissionManager GetInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PermissionManager(context);
        }
        return mInstance;
    }

    /**
     * Requests the usage stats permission
     *
     * @return Promise resolved with {granted: true/false}
     */
    public static Promise RequestPackageUsageStatsPermission(final Context context,
                                                             boolean openScreenOnly,
                                                             JSONArray toastInstructionsJSONArray,
                                                             JSONArray fallbackInstructionsJSONArray) {
        // Prebuilt success object, returned only when access is already granted; otherwise the
        // result comes from RequestSecurityPermission.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("granted", true);
        } catch (JSONException e) {
            Log.e("mce",
                    MessageFormatter.format(
                            "[PermissionManager] (RequestPackageUsageStatsPermission) Exception "
                                    + e));
        }

        // If already granted, return success.
        if (PermissionManager.CheckUsageStatsPermission(context)) {
            return Promise.ofObject(jsonObject);
        }

        // Used only if neither the package-specific nor the plain usage-access intent resolves to
        // an activity.
        Intent fallbackIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        // The callback re-runs CheckUsageStatsPermission once the user comes back to the app, so
        // the resolved "granted" reflects the state after the settings screen.
        return PermissionManager.RequestSecurityPermission(context, openScreenOnly,
                Settings.ACTION_USAGE_ACCESS_SETTINGS, fallbackIntent, toastInstructionsJSONArray,
                fallbackInstructionsJSONArray, new PermissionCheckCallback() {
                    @Override
                    public boolean check() {
                        return PermissionManager.CheckUsageStatsPermission(context);
                    }
                });
    }

    /**
     * Resolves with {granted, userAllNeverAgain}, both derived from the result code of
     * PermissionRuntimeRequest; this promise never rejects.
     */
    public static Promise RequestRuntimePermissions(Context context, String[] permissionsToRequest) {
        final Promise promise = new Promise();
        // The permission names travel to the request activity as the "requirePermissions"
        // string-array extra.
        Intent intent = new Intent(context, PermissionRuntimeRequest.class);
        intent.putExtra("requirePermissions", permissionsToRequest);

        // The callback runs when the request activity finishes, and its result code alone decides
        // both flags.
        ActivityForResult.startActivityForResult(context, intent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // "granted" is true only for RESULT_REQUESTED_ALL_GRANTED, so any partial
                    // grant reports false.
                    jsonObject.put("granted", PermissionRuntimeRequest.RESULT_REQUESTED_ALL_GRANTED == resultCode);
                    jsonObject.put("userAllNeverAgain", PermissionRuntimeRequest.RESULT_DENIED_ALL_NEVER_AGAIN == resultCode);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format("[PermissionManager] (RequestRuntimePermissions) Exception " + e));
                }
                promise.resolve(jsonObject);
            }
        });
        return promise;
    }

    /**
     * Opens a special-permission settings screen and resolves after the user returns. With
     * openScreenOnly it resolves with null right after launching; otherwise it resolves with
     * {granted: permissionAssertCallback.check()} on the first resume of an app activity. It
     * rejects with null only when the instruction JSON cannot be parsed.
     * FrameworkHostService.currentActivity must be non-null when this is called.
     */
    public static Promise RequestSecurityPermission(final Context context,
                                                    boolean openScreenOnly,
                                                    final String action,
                                                    final Intent fallbackIntent,
                                                    final JSONArray instructionsToastSequence,
                                                    final JSONArray fallbackInstructionsToastSequence,
                                                    final PermissionCheckCallback permissionAssertCallback) {
        // Activity class names captured at call time; only a resume of one of these, the host
        // activity of that moment or KeepScreenOn, counts as returning to the app.
        final List APP_ACTIVITIES = Arrays.asList(FrameworkHostService.currentActivity.getClass().getName(), KeepScreenOn.class.getName());
        final Promise promise = new Promise();
        // One-element array so the anonymous lifecycle callback can flip the flag and handle only
        // the first matching resume.
        final boolean[] isOnResumeCalled = {false};

        final DeviceUtilites deviceUtilites = DeviceUtilites.getInstance(context);

        // Main-thread handler: the settings launch and the toasts run on the UI thread, and its
        // pending toast posts are dropped in bulk when the user returns.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                PackageManager packageManager = context.getPackageManager();
                // First choice: the action with a "package:<own package>" data URI, which opens
                // the page for this app directly where the settings app supports it.
                Intent specialIntent = new Intent(action).setData(Uri.parse("package:" + context.getPackageName()));
                intent = specialIntent;

                // If there's no resolveActivity with this specific intent try the default action
                if (intent.resolveActivity(packageManager) == null) {
                    // Start with Default action (not using getData addition)
                    specialIntent = new Intent(action);
                    intent = specialIntent;
                }

                // Set to 1 when the fallback intent is used, which also switches the toast text to
                // the fallback instructions.
                int nonPkg = 0;
                // If there's still no resolveActivity, use the fallback intent
                if (intent.resolveActivity(packageManager) == null) {
                    nonPkg = 1;
                    intent = fallbackIntent;
                }

                // NO_HISTORY keeps the settings screen out of the back stack once left; NEW_TASK
                // is needed because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                try {
                    // The primary instructions pair with the action intents; the fallback
                    // instructions pair with fallbackIntent.
                    JSONArray jsonArray = instructionsToastSequence;
                    if (nonPkg != 0) {
                        jsonArray = fallbackInstructionsToastSequence;
                    }

                    // Held while the user works in the settings screen. It is released when an app
                    // activity resumes, or right away if the app label or instructions cannot be
                    // read, or when only the screen is opened.
                    deviceUtilites.getPowerUtil().SetWakelock(true);

                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                    CharSequence appName = context.getPackageManager().getApplicationLabel(applicationInfo);

                    // With no instructions supplied, two default lines naming the app label are
                    // used; a null fallback sequence gets the same defaults.
                    if (jsonArray == null) {
                        jsonArray = new JSONArray("[\"Select the " + appName + " app then permit access.\", \"When done return to the " + appName + " app.\"]");
                    }

                    // From O_MR1 the toasts are posted to the handler, so they can be cancelled
                    // with its other callbacks when the user returns; below it they are shown at
                    // once in order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        int delay = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final String instruction = jsonArray.getString(i);
                            Runnable toastRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ShowLongToast(context, instruction);
                                }
                            };
                            if (delay == 0) {
                                uiHandler.post(toastRunnable);
                            } else {
                                // The first instruction is posted immediately and each later one
                                // with a fixed 3700 ms delay from posting; for three instructions
                                // that is 0, 3700 and 3700 ms.
                                uiHandler.postDelayed(toastRunnable, 3700);
                            }
                            delay = 1;
                        }
                    } else {
                        // Here every toast is created and shown synchronously on the UI thread,
                        // one after another.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final String finalInstruction = jsonArray.getString(i);
                            ShowLongToast(context, finalInstruction);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Without the app label the toasts are skipped and the wake lock released, but
                    // the settings screen still opens and the promise still waits for the return.
                    Log.e("mce", MessageFormatter.format("[PermissionManager] (RequestSecurityPermission) failed to get app label " + e));
                    deviceUtilites.getPowerUtil().SetWakelock(false);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format("[PermissionManager] (RequestSecurityPermission) Exception: " + e));
                    deviceUtilites.getPowerUtil().SetWakelock(false);
                    // Malformed instruction JSON rejects with null and returns before the settings
                    // screen is launched.
                    promise.reject(null);
                    return;
                }
                // A null result runnable: the answer comes from the lifecycle callback below, not
                // from an activity result.
                ActivityForResult.startActivityForResult(context, intent, null);

                // The lifecycle callback is registered after startActivityForResult, on the
                // Application of the current host activity.
                if (!openScreenOnly) {
                    FrameworkHostService.currentActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityResumed(Activity activity) {
                            // Resumes of other activities, such as the settings screen, fall to
                            // the else branch, and later app resumes are ignored once the flag is
                            // set.
                            if (isOnResumeCalled[0] == false && APP_ACTIVITIES.contains(activity.getClass().getName())) {
                                isOnResumeCalled[0] = true;
                                // Turn off this WakeLock
                                deviceUtilites.getPowerUtil().SetWakelock(false);

                                // Clear all pending messages/callbacks
                                uiHandler.removeCallbacksAndMessages(null);
                                // Cancels toasts already shown, since removing handler callbacks
                                // only stops toasts not yet posted.
                                PermissionManager.clearInstructionToasts();

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // The check runs after the user returns, so it reads the
                                    // permission state the settings screen left behind.
                                    jsonObject.put("granted", permissionAssertCallback.check());
                                } catch (JSONException e) {
                                    Log.e("mce", MessageFormatter.format("[PermissionManager] (onActivityResumed) Exception " + e));
                                }
                                promise.resolve(jsonObject);
                                // Unregistering makes this a one-shot listener; without it every
                                // later resume would be logged as ignored.
                                FrameworkHostService.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            } else {
                                // Also reached for app activities after the first match only if
                                // the callback is still registered, which does not happen once it
                                // unregisters.
                                Log.w("mce", MessageFormatter.format("[PermissionManager] (onActivityResumed) ignoring non-app activities: " + activity.getClass().getName()));

                            }
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                        }

                        @Override
                        public void onActivityCreated(Activity activity, Bundle bundle) {
                        }
                    });
                } else {
                    // In open-screen-only mode nothing waits for the user, so the wake lock is
                    // released and the promise resolves with null instead of a JSON object.
                    deviceUtilites.getPowerUtil().SetWakelock(false);
                    promise.resolve(null);
                }
            }
        });
        return promise;
    }


    /**
     * Below M, or when Settings.System.canWrite already allows it, resolves at once with {granted:
     * true}; otherwise opens the write-settings screen.
     */
    public static Promise RequestSystemSettingsWritePermission(final Context context,
                                                               boolean openScreenOnly,
                                                               JSONArray toastInstructionsJSONArray,
                                                               JSONArray fallbackInstructionsJSONArray) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("granted", true);
        } catch (JSONException e) {
            Log.e("mce",
                    MessageFormatter.format(
                            "[PermissionManager] (RequestSystemSettingsWritePermission) Exception "
                                    + e));
        }

        // Nothing to do here for versions below MarshMallow
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return Promise.ofObject(jsonObject);
        }

        if (hasWriteSettingsPermissions(context)) {
            return Promise.ofObject(jsonObject);
        }

        // Use app settings page (fallback) if intent action is not supported
        Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds "package:<own package>" so the fallback opens this app's own details page.
        fallbackIntent.setData(Uri.fromParts("package", context.getPackageName(), null));

        // The callback re-checks canWrite after the user returns, giving the final "granted"
        // value.
        return PermissionManager.RequestSecurityPermission(context, openScreenOnly,
                Settings.ACTION_MANAGE_WRITE_SETTINGS, fallbackIntent,
                toastInstructionsJSONArray, fallbackInstructionsJSONArray, new PermissionCheckCallback() {
                    @Override
                    public boolean check() {
                        return hasWriteSettingsPermissions(context);
                    }
                });
    }

    /**
     * May be called from any thread: a thread without a Looper gets one prepared first, because
     * creating a Toast needs a Looper on the calling thread.
     */
    public static void ShowLongToast(final Context context, final String message) {
        // Looper.prepare is only allowed once per thread, hence the null check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Null or empty messages are skipped silently and nothing is recorded.
        if (message != null && !message.isEmpty()) {
            Toast toast1 = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
            toast1.show();

            Toast toast2 = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
            toast2.show();

            // Both toasts are recorded so a later clearInstructionToasts can cancel each of them.
            PermissionManager.instructionToasts.add(toast1);
            PermissionManager.instructionToasts.add(toast2);
        }

    }

    /**
     * Public entry point to cancel every recorded instruction toast and empty the list.
     */
    public static void clearInstructionToasts() {
        PermissionManager.clearToasts();
    }

    /**
     * Any exception during cancellation is logged at debug level and swallowed, and in that case
     * the list may be left uncleared.
     */
    private static void clearToasts() {
        try {
            for (Toast toast : PermissionManager.instructionToasts)
                toast.cancel();

            PermissionManager.instructionToasts.clear();
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[PermissionManager] (clearToasts) Error clearing toasts: " + e));
        }
    }

    /**
     * The private constructor means only code inside PermissionManager can create subclasses, such
     * as the anonymous checks passed to RequestSecurityPermission.
     */
    public abstract static class PermissionCheckCallback {
        private PermissionCheckCallback() {
        }

        public abstract boolean check();
    }


    /**
     * Looks up a permission name in fixed group tables built on each call and returns the matching
     * "android.permission-group.*" key, or null when no table contains it.
     */
    public static String getGroupForPermission(String permission) {
        String[] GROUP_PHONE = {
                "android.permission.ACCEPT_HANDOVER",
                "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
                "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
                "android.permission.ANSWER_PHONE_CALLS",
                "android.permission.CALL_PHONE",
                "android.permission.READ_PHONE_NUMBERS",
                "android.permission.READ_PHONE_STATE",
                "android.permission.USE_SIP",
                "com.android.voicemail.permission.ADD_VOICEMAIL",
                "android.permission.READ_NETWORK_USAGE_HISTORY"};

        String[] GROUP_STORAGE = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_IMAGES"
        };


        String[] GROUP_LOCATION = {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION",};

        String[] GROUP_CONTACTS = {
                "android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",};

        String[] GROUP_CALENDAR = {
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR"};
        String[] GROUP_CALL_LOG = {
                "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG",
                "android.permission.PROCESS_OUTGOING_CALLS"
        };
        String[] GROUP_CAMERA = {"android.permission.CAMERA", "android.permission.FLASHLIGHT"};
        String[] GROUP_MICROPHONE = {"android.permission.RECORD_AUDIO"};

        String[] GROUP_BODY_SENSORS = {"android.permission.BODY_SENSORS",
                "android.permission.USE_BIOMETRIC",
                "android.permission.USE_FINGERPRINT",
                "android.permission.BODY_SENSORS_BACKGROUND",};

        String[] GROUP_SMS = {"android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.READ_SMS",
                "android.permission.RECEIVE_WAP_PUSH",
                "android.permission.RECEIVE_MMS"};

        String[] GROUP_NEARBY_DEVICES = {"android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES"};

        String[] GROUP_NOTIFICATIONS =      {
                "android.permission.POST_NOTIFICATIONS"};

        // HashMap iteration order is unspecified; ACCESS_MEDIA_LOCATION appears in both STORAGE
        // and LOCATION, so which group it maps to depends on that order.
        Map<String, String[]> resultMap = new HashMap<String, String[]>();
        resultMap.put("android.permission-group.PHONE", GROUP_PHONE);
        resultMap.put("android.permission-group.STORAGE", GROUP_STORAGE);
        resultMap.put("android.permission-group.CONTACTS", GROUP_CONTACTS);
        resultMap.put("android.permission-group.CAMERA", GROUP_CAMERA);
        resultMap.put("android.permission-group.LOCATION", GROUP_LOCATION);
        resultMap.put("android.permission-group.MICROPHONE", GROUP_MICROPHONE);
        resultMap.put("android.permission-group.SENSORS", GROUP_BODY_SENSORS);
        resultMap.put("android.permission-group.SMS", GROUP_SMS);
        resultMap.put("android.permission-group.CALENDAR", GROUP_CALENDAR);
        resultMap.put("android.permission-group.CALL_LOG", GROUP_CALL_LOG);
        resultMap.put("android.permission-group.NEARBY_DEVICES", GROUP_NEARBY_DEVICES);
        resultMap.put("android.permission-group.NOTIFICATIONS", GROUP_NOTIFICATIONS);

        // The raw Set is cast back to Set<String> in the loop; every key put above is a String.
        Set s = resultMap.keySet();

        try {
            // A null permission throws inside equals, is caught below and ends in the "not found"
            // log with a null result.
            for (String key : (Set<String>) s) {
                String[] allowedPermissions = resultMap.get(key);
                for (String item : allowedPermissions) {
                    if (permission.equals(item)) {
                        return key;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (getGroupForPermission) Exception: " + e));
        }
        // Reached on both a miss and a caught exception.
        Log.e("mce", MessageFormatter.format("[PermissionManager] (getGroupForPermission) not found permission group for: " + permission));
        return null;
    }

    /**
     * Builds {groupName: [permission, ...]} for the required runtime permissions that are still
     * ungranted, for example {"android.permission-group.CAMERA": ["android.permission.CAMERA"]}.
     * Returns null if there is no PackageManager or if any step throws.
     */
    public static JSONObject getPermissionGroupMapping(Context activity) {
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) {
            return null;
        }

        JSONObject result = new JSONObject();
        try {
            // Only ungranted, non-special permissions appear here, because
            // getRequiredRuntimePermissions filters both.
            for (String permission : PermissionManager.getRequiredRuntimePermissions(activity)) {
                PermissionInfo permissionInfo;
                try {
                    // Permissions unknown to the system are logged and skipped rather than
                    // aborting the whole mapping.
                    permissionInfo = packageManager.getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("mce", MessageFormatter.format("[PermissionManager] (getPermissionGroupMapping) getPermissionInfo Exception: " + e));
                    continue;
                }

                // Some runtime permissions may not provide a permissionInfo.group
                // if so, then use getGroupForPermission to get the group
                if (permissionInfo.group == null
                        || permissionInfo.group.equals("null")
                        || permissionInfo.group.contains("UNDEFINED")) {
                    // The platform group is replaced by the local table lookup; a permission found
                    // in neither is left out of the result.
                    String alternativeGroup = PermissionManager.getGroupForPermission(permission);
                    if (alternativeGroup != null) {
                        permissionInfo.group = alternativeGroup;
                    } else {
                        // Unable to get a valid group, discard
                        continue;
                    }
                }

                // Creates the group's array on first use so later permissions of the same group
                // are appended to it.
                if (!result.has(permissionInfo.group)) {
                    result.put(permissionInfo.group, new JSONArray());
                }

                // The array stored in the object is returned by reference, so putting into it
                // updates the result directly.
                JSONArray groupArray = (JSONArray) result.get(permissionInfo.group);
                groupArray.put(permission);
            }
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (getPermissionGroupMapping) Exception: " + ex));
            return null;
        }

        return result;
    }

    /**
     * Reads the flag written by setShouldShowStatus; a permission never marked reads false.
     */
    public static boolean getRationaleDisplayStatus(Context context, String permission) {
        SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        return genPrefs.getBoolean(permission, false);
    }

    // Gets all required permissions (from manifest) except for special permissions (those are received before)
    public static String[] getRequiredRuntimePermissions(Context context) throws PackageManager.NameNotFoundException {
        // Kept only: manifest-requested permissions that are not in the special list and are not
        // yet granted.
        Vector<String> retVal = new Vector<String>();

        // Remove WRITE_APN_SETTINGS,WRITE_SETTINGS, SYSTEM_ALERT_WINDOW (this isolates only runtime permissions)
        List<String> specialPermissions = Arrays.asList(
                Manifest.permission.WRITE_APN_SETTINGS,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_SECURE_SETTINGS,
                "android.hardware.camera.autofocus",
                "android.permission.READ_PRIVILEGED_PHONE_STATE", //this is a system permission for system apps and doesn't require user input
                "android.permission.SYSTEM_ALERT_WINDOW",
                Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.PACKAGE_USAGE_STATS,
                "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.REAL_GET_TASKS", //this is a system permission and doesn't require user input
                "android.permission.MODIFY_PHONE_STATE");

        // requestedPermissions comes from the app's own manifest via GET_PERMISSIONS; a missing
        // package throws NameNotFoundException to the caller.
        String[] requestedPermissions = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;


        // Each requested permission is checked against the live grant state, so the result shrinks
        // as the user grants permissions.
        for (String permission : requestedPermissions) {
            if (!specialPermissions.contains(permission) &&
                    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                retVal.add(permission);
            }
        }
        return retVal.toArray(new String[]{});
    }

    public static boolean hasAccessibilityServiceEnabled(Context context) {
        // AccessibilityService is supported on SDK 22+ only
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (hasAccessibilityServiceEnabled) AccessibilityService is not supported!"));
            return false;
        }

        // Entries are matched as "<package>/<canonical class name>", the form used in
        // ENABLED_ACCESSIBILITY_SERVICES.
        String accessibilityServiceName = context.getPackageName() + "/" + InternalAccessibilityService.class.getCanonicalName();
        try {
            int accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            // The secure setting holds colon-separated service entries, for example
            // "a.b/a.b.X:c.d/c.d.Y", split here into "a.b/a.b.X" and "c.d/c.d.Y".
            TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');

            // Only when the global accessibility switch is 1 is the service list read; any other
            // value returns false.
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(context.getApplicationContext()
                        .getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    stringColonSplitter.setString(settingValue);
                    while (stringColonSplitter.hasNext()) {
                        // Case-insensitive comparison of each entry with this app's service name;
                        // the first match returns true.
                        if (stringColonSplitter.next().equalsIgnoreCase(accessibilityServiceName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (hasAccessibilityServiceEnabled) Error finding setting, " +
                    "default accessibility not found: " + e));
        }

        return false;
    }

    /**
     * False whenever REQUEST_INSTALL_PACKAGES is not in the manifest; true below O when it is;
     * from O on it follows canRequestPackageInstalls.
     */
    public static boolean hasInstallAppsPermission(Context context) {
        // Permission doesn't exists in manifest, return false
        if (!isPermissionExistsInManifest(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            return false;
        }

        // Stays true on versions below O, where no per-app install setting is queried.
        boolean hasInstallAppsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = context.getPackageManager();
            hasInstallAppsPermission = packageManager.canRequestPackageInstalls();
        }

        return hasInstallAppsPermission;
    }

    /**
     * From R: true if the app is an external storage manager, else the legacy-storage flag; on Q:
     * the legacy-storage flag only; below Q: always true.
     */
    public static boolean hasManageExternalStoragePermission() {
        boolean hasPermission = true;
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.R) {
            try {
                // Called through reflection to avoid using the API 30 method directly
                Method isExternalStorageManagerMethod = Environment.class.getMethod("isExternalStorageManager");
                // Invoked with a null target because isExternalStorageManager is static.
                hasPermission = (boolean) isExternalStorageManagerMethod.invoke(null);
                if(hasPermission)
                {
                    return true;
                }
                // Without all-files access, legacy external storage still counts as having the
                // permission.
                return Environment.isExternalStorageLegacy();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.e("mce", MessageFormatter.format("[PermissionManager] (hasManageExternalStoragePermission) failed to access method, Exception: " + e));
                return false;
            }
        } else if (api == Build.VERSION_CODES.Q) {
            // Q has no all-files access permission, so only legacy external storage is checked.
            return Environment.isExternalStorageLegacy();
        }

        // Only reached below Q, where hasPermission is still its initial true.
        return hasPermission;
    }

    /**
     * Uses ContextCompat.checkSelfPermission, so the result is the grant state for this app's own
     * process.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    /**
     * The READ_MEDIA_AUDIO check applies only when both the device and the app's targetSdkVersion
     * are at least TIRAMISU; otherwise READ_EXTERNAL_STORAGE decides.
     */
    public static boolean hasReadAudiosPermission(Context activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return PermissionManager.hasPermission(activity, Manifest.permission.READ_MEDIA_AUDIO);
        }

        return PermissionManager.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Uses the same device and target-SDK condition as the three media checks below.
     */
    public static boolean hasReadExternalStorage(Context activity) {
        int api = android.os.Build.VERSION.SDK_INT;
        // Android Tiramisu will replace images/audios/videos Permissions (READ_EXTERNAL_STORAGE is no longer supported)
        if (api >= android.os.Build.VERSION_CODES.TIRAMISU && activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (hasReadExternalStorage) READ_EXTERNAL_STORAGE is not supported for SDK: " + api + " validating new permissions"));
            // All three media permissions must be granted; any one missing makes the result false.
            return PermissionManager.hasReadAudiosPermission(activity) && PermissionManager.hasReadVideosPermission(activity) && PermissionManager.hasReadImagesPermission(activity);
        }

        return PermissionManager.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Same switch as hasReadAudiosPermission, checking READ_MEDIA_IMAGES on the new path.
     */
    public static boolean hasReadImagesPermission(Context activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return PermissionManager.hasPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
        }

        return PermissionManager.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Same switch as hasReadAudiosPermission, checking READ_MEDIA_VIDEO on the new path.
     */
    public static boolean hasReadVideosPermission(Context activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return PermissionManager.hasPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
        }

        return PermissionManager.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * NEARBY_WIFI_DEVICES when both device and target SDK are at least TIRAMISU, otherwise
     * ACCESS_FINE_LOCATION; requestWifiDirectPermission requests the same permission this method
     * checks.
     */
    public static boolean hasWifiDirectPermission(Context activity) {
        int api = Build.VERSION.SDK_INT;
        if (api >= android.os.Build.VERSION_CODES.TIRAMISU &&
                activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, "android.permission.NEARBY_WIFI_DEVICES") == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Below M there is no runtime write-settings grant, so true is returned.
     */
    public static boolean hasWriteSettingsPermissions(Context context) {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(context);
        }
        return hasPermission;
    }

    /**
     * Returns true only if the exact permission string is listed in the app's requested
     * permissions; a missing package logs and returns false.
     */
    public static boolean isPermissionExistsInManifest(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionsArray = packageInfo.requestedPermissions;

            // Case-sensitive exact match against each requested permission.
            for (String appPermission : permissionsArray) {
                if (permission.equals(appPermission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (isPermissionExistsInManifest) Exception: " + e));
            return false;
        }

        return false;
    }

    /**
     * True below M; from M the answer comes from AudioHelper.checkWriteSecureSettingsPermission
     * compared with PERMISSION_GRANTED.
     */
    public static boolean isWriteSecureSettingsGranted(Context context) {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AudioHelper.checkWriteSecureSettingsPermission(context) == PackageManager.PERMISSION_GRANTED) {
            isGranted = true;
        }

        return isGranted;
    }

    /**
     * Requires FrameworkHostService.currentActivity to be set. Compares the stored flag with the
     * current rationale state: stored true and current false gives true; both false or both true
     * gives false.
     */
    public static boolean neverAskAgainSelected(String permission) {
        boolean prevShouldShowStatus = getRationaleDisplayStatus(FrameworkHostService.currentActivity, permission);
        boolean currShouldShowStatus = ActivityCompat.shouldShowRequestPermissionRationale(FrameworkHostService.currentActivity, permission);
        // The answer is true whenever the two states differ, in either direction.
        return prevShouldShowStatus != currShouldShowStatus;
    }

    // return promise resolved object: {granted: true/false}
    public static Promise requestEnableAccessibilityService(final Context context, JSONArray instructionsJSONArray) {
        // Shared by the launch result callback and the failure path below.
        final Promise promise = new Promise();

        // Already enabled resolves at once with {granted: true}, and no settings screen or toast
        // is shown.
        if (hasAccessibilityServiceEnabled(context)) {
            try {
                return Promise.ofObject(new JSONObject().put("granted", true));
            } catch (JSONException e) {
                Log.e("mce",
                        MessageFormatter.format(
                                "[PermissionManager] (requestEnableAccessibilityService) resolveImmediate Exception "
                                        + e));
                // When the immediate success object cannot be built, the promise is rejected and
                // the method still goes on to open the settings screen.
                promise.reject(null);
            }
        }

        try {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            // First choice: the settings app's installed-services accessibility screen, addressed
            // by explicit component.
            launchIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccessibilityInstalledServiceActivity"));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Fall back to the general accessibility settings screen
            PackageManager packageManager = context.getPackageManager();
            // If that component does not resolve on this device, the general accessibility
            // settings action is used instead.
            if (packageManager.resolveActivity(launchIntent, 0) == null) {
                launchIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // When the launched screen returns, the service state is re-read to produce the
            // "granted" value.
            ActivityForResult.startActivityForResult(context, launchIntent, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    try {
                        // The answer reflects the state after the user leaves the settings screen,
                        // not the activity result code.
                        promise.resolve(new JSONObject().put("granted", PermissionManager.hasAccessibilityServiceEnabled(context)));
                    } catch (JSONException e) {
                        Log.e("mce",
                                MessageFormatter.format(
                                        "[PermissionManager] (requestEnableAccessibilityService) resolve Exception "
                                                + e));
                        promise.reject(null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (requestEnableAccessibilityService) failed to launch accessibility service " + e));
            // ExecuteInternal.assertPermissions listens for resolve only, so a reject would leave it waiting.
            try {
                promise.resolve(new JSONObject().put("granted", false));
            } catch (JSONException je) {
                promise.reject(null);
            }
        }
        // Toasts are shown after the launch is started, so they appear over the settings screen.
        try {
            // get toast instructions
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

            CharSequence appName = context.getPackageManager().getApplicationLabel(applicationInfo);

            if (instructionsJSONArray == null) {
                // Generate default instructions array
                instructionsJSONArray = new JSONArray("[\"Select the " + appName + " app then permit access.\", \"When done return to the " + appName + " app.\"]");
            }

            // Only the first instruction is shown here; further entries in the array are not
            // displayed.
            PermissionManager.ShowLongToast(context, instructionsJSONArray.getString(0));
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Log.e("mce", MessageFormatter.format("[PermissionManager] (requestEnableAccessibilityService) failed to get toast instructions " + e));
        }

        return promise;
    }

    // return promise resolved object: {granted: true/false}
    public static Promise requestInstallApps(final Context context,
                                             boolean openScreenOnly,
                                             JSONArray toastInstructionsJSONArray,
                                             JSONArray fallbackInstructionsJSONArray) {
        // Starts as success and is flipped to false only when the manifest lacks the permission.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("granted", true);
        } catch (JSONException e) {
            Log.e("mce",
                    MessageFormatter.format(
                            "[PermissionManager] (requestInstallApps) Exception 1 " + e));
        }

        // Permission doesn't exists in manifest, return error
        if (!isPermissionExistsInManifest(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            // The missing manifest entry resolves with {granted: false}; it does not reject.
            Log.e("mce", MessageFormatter.format("[PermissionManager] (requestInstallApps) permission cannot be requested, " +
                    "REQUEST_INSTALL_PACKAGES is missing from manifest!"));
            try {
                jsonObject.put("granted", false);
            } catch (JSONException e) {
                Log.e("mce", MessageFormatter.format("[PermissionManager] (requestInstallApps) Exception 2 " + e));
            }

            return Promise.ofObject(jsonObject);
        }

        // Nothing to do here for versions below Oreo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Promise.ofObject(jsonObject);
        }

        // Also true below O, but that case already returned above.
        if (hasInstallAppsPermission(context)) {
            return Promise.ofObject(jsonObject);
        }

        // The fallback intent is the same action without package data; RequestSecurityPermission
        // tries the package-specific form first.
        return PermissionManager.RequestSecurityPermission(context, openScreenOnly,
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                toastInstructionsJSONArray, fallbackInstructionsJSONArray, new PermissionCheckCallback() {
                    @Override
                    public boolean check() {
                        return hasInstallAppsPermission(context);
                    }
                });
    }

    // return promise resolved object: {granted: true/false}
    public static Promise requestManageExternalStorage(final Context context,
                                                       boolean openScreenOnly,
                                                       JSONArray toastInstructionsJSONArray,
                                                       JSONArray fallbackInstructionsJSONArray) {
        // Success object returned for early exits; a denied request is answered by
        // RequestSecurityPermission instead.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("granted", true);
        } catch (JSONException e) {
            Log.e("mce",
                    MessageFormatter.format(
                            "[PermissionManager] (requestManageExternalStorage) Exception "
                                    + e));
        }

        // Below Q nothing needs requesting, so the result is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Promise.ofObject(jsonObject);
        }

        // Already holding all-files access or legacy storage resolves at once.
        if (hasManageExternalStoragePermission()) {
            return Promise.ofObject(jsonObject);
        }

        // Fallback intent (without package data) if the package specific intent is not supported
        Intent fallbackIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

        // The primary action gets "package:<own package>" data inside RequestSecurityPermission;
        // fallbackIntent is the same action without it.
        return PermissionManager.RequestSecurityPermission(context, openScreenOnly,
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                fallbackIntent, toastInstructionsJSONArray, fallbackInstructionsJSONArray,
                new PermissionCheckCallback() {
                    @Override
                    public boolean check() {
                        return hasManageExternalStoragePermission();
                    }
                });
    }

    /**
     * Resolves {granted: true} at once if already held; otherwise requests the single runtime
     * permission matching hasWifiDirectPermission's branch.
     */
    private Promise requestWifiDirectPermission(Context activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("granted", true);
        } catch (JSONException e) {
            Log.e("mce",
                    MessageFormatter.format(
                            "[PermissionManager] (requestWifiDirectPermission) Exception "
                                    + e));
        }
        int api = Build.VERSION.SDK_INT;
        // The early success path skips the runtime request activity entirely.
        if (PermissionManager.hasWifiDirectPermission(activity)) {
            return Promise.ofObject(jsonObject);
        } else {
            // Same device and target-SDK condition as hasWifiDirectPermission, so the requested
            // permission is the one that check reads.
            if (api >= android.os.Build.VERSION_CODES.TIRAMISU &&
                    activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
                return RequestRuntimePermissions(activity, new String[]{"android.permission.NEARBY_WIFI_DEVICES"});
            } else {
                return RequestRuntimePermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }
        }
    }

    /**
     * Marks the permission as having shown its rationale; neverAskAgainSelected later compares
     * this flag with the live rationale state.
     */
    public static void setShouldShowStatus(Context context, String permission) {
        SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = genPrefs.edit();
        editor.putBoolean(permission, true);
        // commit writes synchronously, so a neverAskAgainSelected call that follows sees the new
        // value.
        editor.commit();
    }

    // Iterate through all required permissions, check if user selected "never ask again"
    public static JSONObject userOptedNeverShowAgain(Context activity) throws PackageManager.NameNotFoundException {
        JSONObject permissionData = new JSONObject();
        // Only ungranted, non-special permissions are included; getRequiredRuntimePermissions may
        // throw NameNotFoundException to the caller.
        for (String permission : getRequiredRuntimePermissions(activity)) {
            try {
                // A failure for one permission is logged and that key is left out; the loop moves
                // on to the next.
                if (PermissionManager.neverAskAgainSelected(permission)) {
                    permissionData.putOpt(permission, true);
                } else {
                    permissionData.putOpt(permission, false);
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[PermissionManager] (userOptedNeverShowAgain) Exception: " + e));
            }
        }

        return permissionData;
    }


    /**
     * Dispatches a PermissionTypes code to the matching request; permissionType is unboxed by the
     * switch, so it must not be null. Special-permission requests always wait for the user's
     * return (openScreenOnly false).
     */
    public Promise AssertPermissions(Integer permissionType,
                                     JSONArray toastInstructionsJSONArray,
                                     JSONArray fallbackInstructionsJSONArray,
                                     JSONArray permissionsJSONArray) {
        // Cases use the PermissionTypes constants; any other code reaches default.
        switch (permissionType) {
            case PermissionTypes.runtimePermissions: {// requestPermissions
                Vector<String> permissionsToRequest = new Vector<>();
                // A null array requests an empty permission list; entries that cannot be read as
                // strings are logged and skipped.
                if (permissionsJSONArray != null) {
                    for (int i = 0; i < permissionsJSONArray.length(); i++) {
                        try {
                            permissionsToRequest.add(permissionsJSONArray.getString(i));
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[PermissionManager] (AssertPermissions) Exception " + e));
                        }
                    }
                }
                // The request runs against the singleton's stored context, not the caller's.
                return PermissionManager.RequestRuntimePermissions(mContext, permissionsToRequest.toArray(new String[]{}));
            }
            case PermissionTypes.wifiDirect:
                return requestWifiDirectPermission(mContext);

            case PermissionTypes.dataUsageStats: // requestPackageUsageStats
                return PermissionManager.RequestPackageUsageStatsPermission(mContext, false, toastInstructionsJSONArray, fallbackInstructionsJSONArray);
            case PermissionTypes.systemSettingsWrite: // requestWriteSettingsPermission
                return PermissionManager.RequestSystemSettingsWritePermission(mContext, false, toastInstructionsJSONArray, fallbackInstructionsJSONArray);
            case PermissionTypes.accessibilityService: // requestEnableAccessibilityService
                return PermissionManager.requestEnableAccessibilityService(mContext, toastInstructionsJSONArray);
            case PermissionTypes.manageExternalStorage: // requestManageExternalStorage
                return PermissionManager.requestManageExternalStorage(mContext, false, toastInstructionsJSONArray, fallbackInstructionsJSONArray);
            case PermissionTypes.installApps: // requestInstallApps
                return PermissionManager.requestInstallApps(mContext, false, toastInstructionsJSONArray, fallbackInstructionsJSONArray);
            // Unknown codes resolve with a plain Boolean false rather than a {granted} JSON
            // object.
            default:
                return Promise.ofObject(false);
        }
    }
}
