/*
 * Reads and changes device settings such as airplane mode, APNs, brightness, Bluetooth, roaming,
 * location, hotspot, Wi-Fi and Wi-Fi Direct, and reports each outcome as a Result holding an
 * answer and a ResultCode. Getters query the Settings provider, Android system services, or helper
 * classes held through the shared context and DeviceUtilites instance. Most setters turn their
 * string argument into a boolean, where only a case-insensitive "true" means on. When a direct
 * write fails or throws, several setters open a system settings screen and report
 * continueOnDevice. A few setters block the calling thread on a lock or latch until an
 * activity-result or Bluetooth callback runs, and many catch blocks only log under the tag "mce"
 * without setting an error code.
 */
package com.dortatix.framework.services.device.settings;

import logging.MessageFormatter;

import android.app.NotificationManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.diagnostics.Connectivity.BluetoothHandler;
import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import deviceinfo.ResultCode;

import androidx.core.content.ContextCompat;


public class SettingsInternal {
    /**
     * Helper bundle used only by getNFCState and getSimCardExistence, both through its
     * connectivity utility.
     */
    DeviceUtilites deviceUtilites;
    /**
     * Context used for every content resolver and system service lookup. Some methods still call
     * getApplicationContext() on it before fetching WifiManager.
     */
    Context mContext;

    /**
     * Both fields are assigned once here and never reassigned, so every method works from the same
     * context and helper instance.
     */
    public SettingsInternal(Context applicationContext) {
        this.mContext = applicationContext;
        this.deviceUtilites = DeviceUtilites.getInstance(applicationContext);
    }

    /**
     * Reads the global airplane flag with a default of -1. 1 gives true and 0 gives false, both
     * with success. A missing key (-1) or any other value gives false, and this method sets no
     * error code for that case.
     */
    public Result getAirplaneModeState() {
        Result result = new Result();
        try {
            int airplaneMode = Settings.System.getInt(this.mContext.getContentResolver(), "airplane_mode_on", -1);
            try {
                if (airplaneMode == 1) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(true);
                } else if (airplaneMode == 0) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(false);
                } else {
                    result.setAnswer(false);
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getAirplaneModeState): ", e)));
                return result;
            }
        } catch (Exception e2) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getAirplaneModeState): ", e2)));
            return result;
        }
        return result;
    }

    /**
     * Builds a JSON array with one object per APN row of the "current" carriers query, keyed by
     * the projected column names. A row is flagged activeApn when its name matches the preferred
     * APN. On success the error code is success. On any exception the answer is null and the error
     * code is generalError.
     */
    public Result getApn() {
        Result result = new Result();
        JSONArray apns = new JSONArray();
        String[] projection = {"apn", "type", "mmsc", "mmsproxy", "mmsport"};
        Cursor currentCursor = null;
        Cursor preferredCursor = null;
        try {
            // SqliteWrapper is a hidden API, so it is reached through reflection
            Method queryMethod = Class.forName("android.database.sqlite.SqliteWrapper").getMethod("query", Context.class, ContentResolver.class, Uri.class, String[].class, String.class, String[].class, String.class);
            // Both queries use the same projection, so column 0 of each row is always "apn". The
            // comparison further down relies on this.
            currentCursor = (Cursor) queryMethod.invoke(null, this.mContext, this.mContext.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), projection, null, null, null);
            preferredCursor = (Cursor) queryMethod.invoke(null, this.mContext, this.mContext.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn"), projection, null, null, null);
            // The current-cursor branch runs when the current query returned a cursor, or when the
            // preferred query returned none. The else branch runs only when current is null and
            // preferred is not.
            if (currentCursor != null || preferredCursor == null) {
                int columnCount = currentCursor.getColumnCount();
                // The preferred cursor is moved once to its first row and never advanced. Every
                // current row is therefore compared against that single preferred entry.
                currentCursor.moveToFirst();
                if (preferredCursor != null) {
                    preferredCursor.moveToFirst();
                }
                while (!currentCursor.isAfterLast()) {
                    JSONObject apn = new JSONObject();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = currentCursor.getColumnName(i);
                        if (columnName != null) {
                            try {
                                // Under org.json put semantics a null column value removes the key
                                // instead of storing null. The has("apn") check below therefore
                                // also skips rows whose APN name is null.
                                apn.put(columnName, currentCursor.getString(i));
                            } catch (JSONException e3) {
                                Log.d("mce", MessageFormatter.format("[SettingsInternal] Exception (getApn): " + e3));
                            }
                        }
                    }
                    // Marks the row active only when the preferred cursor has at least one row and
                    // its first column equals this row's name. Rows that do not match get no
                    // activeApn key at all rather than false.
                    if (apn.has("apn") && preferredCursor != null && preferredCursor.getCount() > 0 && apn.get("apn").equals(preferredCursor.getString(0))) {
                        apn.put("activeApn", true);
                    }
                    if (apn.has("type")) {
                        String types = String.valueOf(apn.get("type"));
                        // Splits the stored comma list into an array, so "default,supl" becomes
                        // ["default","supl"]. A JSONException from these puts is outside the inner
                        // try and fails the whole call through the outer catch.
                        apn.put("type", new JSONArray(types.split(",")));
                    }
                    apns.put(apn);
                    currentCursor.moveToNext();
                }
            } else {
                // Only the preferred APN could be read, so every entry is the active one
                int columnCount = preferredCursor.getColumnCount();
                preferredCursor.moveToFirst();
                while (!preferredCursor.isAfterLast()) {
                    JSONObject apn = new JSONObject();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = preferredCursor.getColumnName(i);
                        if (columnName != null) {
                            try {
                                apn.put(columnName, preferredCursor.getString(i));
                            } catch (JSONException e4) {
                                Log.d("mce", MessageFormatter.format("[SettingsInternal] Exception (getApn): " + e4));
                            }
                        }
                    }
                    if (apn.has("type")) {
                        String types = String.valueOf(apn.get("type"));
                        apn.put("type", new JSONArray(types.split(",")));
                    }
                    // Unlike the current-cursor branch, each row read here is marked active
                    // without any comparison.
                    apn.put("activeApn", true);
                    apns.put(apn);
                    preferredCursor.moveToNext();
                }
            }
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[SettingsInternal] Exception (getApn): " + e));
            result.setErrorCode(ResultCode.generalError);
            apns = null;
        } finally {
            // Both cursors are closed on the success and failure paths alike, and the answer is
            // set here. On failure apns was set to null in the catch, so the answer is null.
            if (currentCursor != null && !currentCursor.isClosed()) {
                currentCursor.close();
            }
            if (preferredCursor != null && !preferredCursor.isClosed()) {
                preferredCursor.close();
            }
            result.setAnswer(apns);
        }
        return result;
    }

    /**
     * Reads the brightness mode with a default of -1. 1 means automatic and gives true, 0 gives
     * false, and both set success. A missing key gives false with no error code set.
     */
    public Result getAutoScreenBrightnessState() {
        Result result = new Result();
        try {
            int brightnessMode = Settings.System.getInt(this.mContext.getContentResolver(), "screen_brightness_mode", -1);
            try {
                if (brightnessMode == 1) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(true);
                } else if (brightnessMode == 0) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(false);
                } else {
                    result.setAnswer(false);
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getAutoScreenBrightnessState): ", e)));
                return result;
            }
        } catch (Exception e2) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getAutoScreenBrightnessState): ", e2)));
            return result;
        }
        return result;
    }

    /**
     * Answers whether the default Bluetooth adapter is enabled. If there is no adapter or the call
     * throws, the exception is logged and the Result keeps no answer or error code.
     */
    public Result getBluetoothState() {
        Result result = new Result();
        try {
            result.setAnswer(BluetoothAdapter.getDefaultAdapter().isEnabled());
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getBluetoothState): ", e)));
        }
        return result;
    }

    /**
     * Maps the current interruption filter to an enabled flag and a status label, and always
     * answers with the JSON object even after an exception. ALL gives enabled false with status
     * "Off". PRIORITY, NONE and ALARMS give enabled true with their labels. UNKNOWN gives
     * "Unknown" with enabled false.
     */
    public Result getDNDStatus() {
        Result result = new Result();
        JSONObject dndStatus = new JSONObject();
        try {
            String status = "";
            boolean enabled = false;
            // Interruption filters exist only from API 23, so older devices get notSupported with
            // enabled false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                result.setErrorCode(ResultCode.notSupported);
                status = "Not Supported";
            } else {
                int currentInterruptionFilter = ((NotificationManager) this.mContext.getSystemService("notification")).getCurrentInterruptionFilter();
                if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    boolean filterEnabled = true;
                    if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                            result.setErrorCode(ResultCode.success);
                            status = "Priority Silence";
                        } else if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                            result.setErrorCode(ResultCode.success);
                            status = "Total Silence";
                        } else if (currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                            // A filter value outside the four known constants still counts as
                            // success, with enabled false and an empty status string.
                            result.setErrorCode(ResultCode.success);
                            filterEnabled = false;
                        } else {
                            result.setErrorCode(ResultCode.success);
                            status = "Alarms Only";
                        }
                    } else {
                        result.setErrorCode(ResultCode.success);
                        status = "Off";
                        filterEnabled = false;
                    }
                    enabled = filterEnabled;
                } else {
                    result.setErrorCode(ResultCode.success);
                    status = "Unknown";
                }
            }
            dndStatus.put("enabled", enabled);
            dndStatus.put("status", status);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getDNDStatus): ", e)));
            // Whatever keys were added before the exception remain in the answer, which is still
            // set below.
            result.setErrorCode(ResultCode.generalError);
        }
        result.setAnswer(dndStatus);
        return result;
    }

    /**
     * Answers true if either the global data_roaming flag or any per-slot flag is 1. On API 29 and
     * above, when READ_PHONE_STATE is granted, the per-slot result is replaced by
     * TelephonyManager.isDataRoamingEnabled(). The global flag is still ORed in.
     */
    public Result getDataRoamingState() {
        Result result = new Result();
        try {
            boolean roamingEnabled;
            try {
                roamingEnabled = 1 == Settings.Global.getInt(this.mContext.getContentResolver(), "data_roaming", -1);
            } catch (Exception e1) {
                Log.e("mce", MessageFormatter.format("[SettingsInternal] (getDataRoamingState) failed to get data roaming, Exception1: " + e1));
                roamingEnabled = false;
            }
            // Per-subscription roaming values are stored as data_roaming0 .. data_roaming5
            boolean slotRoamingEnabled = false;
            // The scan stops at the first slot set to 1, or at the first slot whose read throws.
            // Later slots are then not checked.
            for (int i = 0; i < 6; i++) {
                try {
                    if (1 == Settings.Global.getInt(this.mContext.getContentResolver(), "data_roaming" + i, -1)) {
                        slotRoamingEnabled = true;
                        break;
                    }
                } catch (Exception e2) {
                    Log.e("mce", MessageFormatter.format("[SettingsInternal] (getDataRoamingState) failed to get data roaming, Exception2: " + e2));
                    break;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!PermissionManager.hasPermission(this.mContext, "android.permission.READ_PHONE_STATE")) {
                    Log.w("mce", MessageFormatter.format("[SettingsInternal] (getDataRoamingState) missing phoneState permission"));
                } else {
                    // This overwrites any true found in the slot loop, so on API 29 and above the
                    // loop result only matters when the permission is missing.
                    slotRoamingEnabled = ((TelephonyManager) this.mContext.getSystemService("phone")).isDataRoamingEnabled();
                }
            }
            result.setAnswer(roamingEnabled || slotRoamingEnabled);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            result.setErrorCode(ResultCode.generalError);
            result.setAnswer(Boolean.FALSE);
            Log.e("mce", MessageFormatter.format("[SettingsInternal] Exception (getDataRoamingState): " + e));
        }
        return result;
    }

    /**
     * The ConnectivityManager lookup is outside the try. The answer is true only when an active
     * network exists and is connected or connecting, and no active network gives false with
     * success.
     */
    public Result getDataState() {
        Result result = new Result();
        ConnectivityManager connectivityManager = (ConnectivityManager) this.mContext.getSystemService("connectivity");
        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result.setAnswer(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getDataState): ", e)));
        }
        return result;
    }

    /**
     * Reports the account-wide automatic sync switch. There is no try block, so any exception
     * reaches the caller.
     */
    public Result getDataSync() {
        Result result = new Result();
        result.setAnswer(Boolean.valueOf(ContentResolver.getMasterSyncAutomatically()));
        result.setErrorCode(ResultCode.success);
        return result;
    }

    /**
     * Returns a constant false with success. Nothing on the device is queried.
     */
    public Result getFRPEnabled() {
        Result result = new Result();
        result.setAnswer(Boolean.FALSE);
        result.setErrorCode(ResultCode.success);
        return result;
    }

    /**
     * Reports whether the "gps" location provider is enabled. On failure the exception is logged
     * and no answer or error code is set.
     */
    public Result getGPSState() {
        Result result = new Result();
        try {
            result.setAnswer(((LocationManager) this.mContext.getSystemService("location")).isProviderEnabled("gps"));
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getGPSState): ", e)));
        }
        return result;
    }

    /**
     * Calls the hidden getWifiApState through reflection. A missing WifiManager, a reflection
     * failure, or an unlisted state returns the Result with no answer or error code set.
     */
    public Result getHotSpotEnabled() {
        Result result = new Result();
        try {
            WifiManager wifiManager = (WifiManager) this.mContext.getSystemService("wifi");
            if (wifiManager == null) {
                return result;
            }
            int intValue = ((Integer) wifiManager.getClass().getMethod("getWifiApState", new Class[0]).invoke(wifiManager, new Object[0])).intValue();
            try {
                // 10/11: hotspot disabling/disabled, 12/13: enabling/enabled
                if (intValue != 10 && intValue != 11) {
                    if (intValue != 12 && intValue != 13) {
                        return result;
                    }
                    result.setAnswer(Boolean.TRUE);
                    result.setErrorCode(ResultCode.success);
                    return result;
                }
                result.setAnswer(Boolean.FALSE);
                result.setErrorCode(ResultCode.success);
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getHotSpotEnabled): ", e)));
                return result;
            }
        } catch (Exception e2) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getHotSpotEnabled): ", e2)));
            return result;
        }
        return result;
    }

    /**
     * Before API 31 no runtime permission is checked. From API 31 a missing BLUETOOTH_CONNECT
     * gives generalError with no answer.
     */
    public Result getIsBluetoothDiscoverable() {
        Result result = new Result();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this.mContext, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Only SCAN_MODE_CONNECTABLE_DISCOVERABLE counts as discoverable, so a
                // connectable-only or off adapter answers false.
                boolean discoverable = BluetoothAdapter.getDefaultAdapter().getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                result.setErrorCode(ResultCode.success);
                result.setAnswer(discoverable);
            } catch (Exception e) {
                result.setErrorCode(ResultCode.generalError);
                Log.d("mce", MessageFormatter.format("[SettingsInternal] Exception (getIsBluetoothDiscoverable): " + e));
            }
        } else {
            result.setErrorCode(ResultCode.generalError);
        }
        return result;
    }

    /**
     * A null WallpaperInfo means no live wallpaper service is set, so the answer is true exactly
     * when a live wallpaper is active.
     */
    public Result getLiveWallpaper() {
        Result result = new Result();
        try {
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this.mContext).getWallpaperInfo();
            try {
                if (wallpaperInfo == null) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(false);
                } else {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(true);
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getLiveWallpaper): ", e)));
                return result;
            }
        } catch (Exception e2) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getLiveWallpaper): ", e2)));
            return result;
        }
        return result;
    }

    /**
     * Passes on whatever the connectivity utility reports for NFC. An exception leaves the Result
     * with no answer or error code.
     */
    public Result getNFCState() {
        Result result = new Result();
        try {
            result.setAnswer(this.deviceUtilites.getConnectivityUtil().GetNFCStatus(this.mContext));
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getNFCState): ", e)));
        }
        return result;
    }

    /**
     * Same as getGPSState, but checks the "network" location provider.
     */
    public Result getNetworkLocationState() {
        Result result = new Result();
        try {
            result.setAnswer(((LocationManager) this.mContext.getSystemService("location")).isProviderEnabled("network"));
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getNetworkLocationState): ", e)));
        }
        return result;
    }

    /**
     * Collects permission and access flags from PermissionManager into one JSON object under fixed
     * keys. If any check throws, the partial object is dropped and neither answer nor error code
     * is set.
     */
    public Result getPermissionData() {
        Result result = new Result();
        try {
            JSONObject permissionData = new JSONObject();
            permissionData.put("hasAccessibilityServiceEnabled", PermissionManager.hasAccessibilityServiceEnabled(this.mContext));
            permissionData.put("hasDataUsagePermissions", PermissionManager.CheckUsageStatsPermission(this.mContext));
            permissionData.put("hasSystemSettingsPermissions", PermissionManager.hasWriteSettingsPermissions(this.mContext));
            permissionData.put("hasSystemSecureSettingsPermissions", PermissionManager.isWriteSecureSettingsGranted(this.mContext));
            permissionData.put("hasManageExternalStoragePermission", PermissionManager.hasManageExternalStoragePermission());
            permissionData.put("hasInstallApplicationsPermission", PermissionManager.hasInstallAppsPermission(this.mContext));
            permissionData.put("hasWifiDirectPermission", PermissionManager.hasWifiDirectPermission(this.mContext));
            permissionData.put("requiredRuntimePermissionsByGroup", PermissionManager.getPermissionGroupMapping(this.mContext));
            permissionData.put("neverAskAgainStatus", PermissionManager.userOptedNeverShowAgain(this.mContext));
            result.setAnswer(permissionData);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getPermissionData): ", e)));
        }
        return result;
    }

    /**
     * Answers the PowerManager battery-saver flag with success. A failure in the service lookup is
     * logged and leaves the Result unset.
     */
    public Result getPowerSavingMode() {
        Result result = new Result();
        try {
            boolean isPowerSaveMode = ((PowerManager) this.mContext.getSystemService("power")).isPowerSaveMode();
            try {
                if (isPowerSaveMode) {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(true);
                } else {
                    result.setErrorCode(ResultCode.success);
                    result.setAnswer(false);
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getPowerSavingMode): ", e)));
                return result;
            }
        } catch (Exception e2) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getPowerSavingMode): ", e2)));
            return result;
        }
        return result;
    }

    /**
     * Converts the 0–255 stored brightness to a truncated percentage, so 128 gives 128 / 255 * 100
     * = 50.19, which becomes 50.
     */
    public Result getScreenBrightnessLevel() {
        Result result = new Result();
        try {
            // getInt without a default throws when the setting is absent, and that case ends in
            // the catch with -1 and generalError.
            result.setAnswer((int) ((Settings.System.getInt(this.mContext.getContentResolver(), "screen_brightness") / 255.0f) * 100.0f));
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getScreenBrightnessLevel): ", e)));
            result.setAnswer(-1);
            result.setErrorCode(ResultCode.generalError);
        }
        return result;
    }

    /**
     * Answers the stored screen-off timeout, in milliseconds, as a string such as "30000", or
     * "unknown" when the setting is absent.
     */
    public Result getScreenOffTimeout() {
        Result result = new Result();
        try {
            String answer = "unknown";
            int timeout = Settings.System.getInt(this.mContext.getContentResolver(), "screen_off_timeout", -1);
            if (timeout != -1) {
                answer = String.valueOf(timeout);
            }
            result.setAnswer(answer);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getScreenOffTimeout): ", e)));
        }
        return result;
    }

    /**
     * No try block here, so an exception from the connectivity utility reaches the caller.
     */
    public Result getSimCardExistence() {
        Result result = new Result();
        result.setAnswer(this.deviceUtilites.getConnectivityUtil().GetSimCardExistence());
        result.setErrorCode(ResultCode.success);
        return result;
    }

    /**
     * Reports whether Wi-Fi is enabled, using the application context's WifiManager. A failure is
     * logged and leaves the Result unset.
     */
    public Result getWifiState() {
        Result result = new Result();
        try {
            result.setAnswer(((WifiManager) this.mContext.getApplicationContext().getSystemService("wifi")).isWifiEnabled());
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (getWifiState): ", e)));
        }
        return result;
    }

    public Result keepDeviceScreenOn(String value) {
        Log.d("mce", MessageFormatter.format("[SettingsInternal] keepDeviceScreenOn"));
        Result result = new Result();
        // Only a case-insensitive "true" keeps the screen on, and any other string turns it off. A
        // null value throws a NullPointerException.
        result.setErrorCode(new PowerUtils(this.mContext).KeepDeviceScreenTurnedOn(value.compareToIgnoreCase("true") == 0) ? ResultCode.success : ResultCode.generalError);
        return result;
    }

    /**
     * Opens the airplane-mode settings screen and waits until the activity result arrives, then
     * reports continueOnDevice whatever the user chose.
     */
    public Result setAirplaneModeState(String value) {
        Result result = new Result();
        // A fresh lock per call, so concurrent calls never wake each other.
        final Object lock = new Object();
        try {
            // The monitor is held from before the activity starts until wait() releases it. A
            // callback running on another thread can therefore only notify once this thread is
            // already waiting.
            synchronized (lock) {
                ActivityForResult.startActivityForResult(this.mContext, new Intent("android.settings.AIRPLANE_MODE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                // Block until the user returns from the settings screen
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.e("mce", MessageFormatter.format("[SettingsInternal] InterruptedException (setAirplaneModeState) " + e));
                }
            }
            // An interrupted wait also reaches this line, so an interrupted call still reports
            // continueOnDevice.
            result.setErrorCode(ResultCode.continueOnDevice);
        } catch (ActivityNotFoundException e2) {
            Log.e("mce", MessageFormatter.format("[SettingsInternal] ActivityNotFoundException (setAirplaneModeState) " + e2));
            // The settings provider is written directly only when no activity handles the
            // airplane-mode settings intent. This is the only place the requested state in value is
            // used.
            if (Settings.Global.putInt(this.mContext.getContentResolver(), "airplane_mode_on", value.compareToIgnoreCase("true") == 0 ? 1 : 0)) {
                result.setErrorCode(ResultCode.success);
            }
        }
        return result;
    }

    /**
     * Writes the brightness mode directly: 1 (automatic) for "true" and 0 (manual) for anything
     * else.
     */
    public Result setAutoScreenBrightnessState(String value) {
        Result result = new Result();
        // A false return from the write leaves the error code unset. A null value throws here,
        // because this call is not inside a try block.
        if (Settings.System.putInt(this.mContext.getContentResolver(), "screen_brightness_mode", value.compareToIgnoreCase("true") == 0 ? 1 : 0)) {
            result.setErrorCode(ResultCode.success);
        }
        return result;
    }

    /**
     * A true value requests a discoverable duration of 0 and any other value requests 1 second.
     * Success means only that the request activity started, not that the user accepted.
     */
    public Result setBluetoothDiscoverable(String value) {
        Result result = new Result();
        int duration = value.compareToIgnoreCase("true") == 0 ? 0 : 1;
        try {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", duration);
            // A null callback is passed, so nothing waits for or reads the user's answer.
            ActivityForResult.startActivityForResult(this.mContext, intent, null);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (setBluetoothDiscoverable): ", e)));
            result.setErrorCode(ResultCode.generalError);
        }
        return result;
    }

    /**
     * Waits on a latch until BluetoothHandler reports back, then copies the reported boolean into
     * the answer. true gives success and false gives generalError.
     */
    public Result setBluetoothState(String value) {
        final Result result = new Result();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this.mContext, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            BluetoothHandler.getInstance(this.mContext).setBluetoothState(value.compareToIgnoreCase("true") == 0, new BluetoothHandler.BluetoothResultCallback() {
                @Override
                public void onResult(boolean state) {
                    result.setAnswer(state);
                    result.setErrorCode(state ? ResultCode.success : ResultCode.generalError);
                    countDownLatch.countDown();
                }
            });
            try {
                // The await has no timeout, so the call blocks until onResult runs. An interrupt
                // returns whatever the callback had set, possibly nothing.
                countDownLatch.await();
            } catch (InterruptedException e) {
                Log.e("mce", MessageFormatter.format("[SettingsInternal] (setBluetoothState) Exception: " + e));
            }
        } else {
            result.setErrorCode(ResultCode.generalError);
        }
        return result;
    }

    /**
     * First tries to write the global data_roaming flag directly. When the write fails or throws,
     * it opens the data roaming settings screen, waits for the activity result, and reports
     * continueOnDevice.
     */
    public Result setDataRoamingState(String value) {
        boolean written;
        Result result = new Result();
        try {
            written = Settings.Global.putInt(this.mContext.getContentResolver(), "data_roaming", value.compareToIgnoreCase("true") == 0 ? 1 : 0);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] (setDataRoamingState) failed to set data roaming value: ", e)));
            written = false;
        }
        if (written) {
            result.setErrorCode(ResultCode.success);
        } else {
            try {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // The first attempt uses the implicit intent without FLAG_ACTIVITY_NEW_TASK. Any
                // exception, including an interrupted await, moves to the explicit-component
                // attempt below.
                ActivityForResult.startActivityForResult(this.mContext, new Intent("android.settings.DATA_ROAMING_SETTINGS"), new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        Log.d("mce", MessageFormatter.format("[SettingsInternal] (setDataRoamingState) user returned from settings 1"));
                        countDownLatch.countDown();
                    }
                });
                countDownLatch.await();
                result.setErrorCode(ResultCode.continueOnDevice);
            } catch (Exception e2) {
                try {
                    final CountDownLatch countDownLatch2 = new CountDownLatch(1);
                    // The second attempt names the phone settings activity directly and adds
                    // FLAG_ACTIVITY_NEW_TASK. If it also fails, the error code stays unset.
                    Intent roamingIntent = new Intent("android.settings.DATA_ROAMING_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    roamingIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
                    ActivityForResult.startActivityForResult(this.mContext, roamingIntent, new ActivityForResult.ActivityResultRunnable() {
                        @Override
                        public void run(int resultCode, Intent data) {
                            Log.d("mce", MessageFormatter.format("[SettingsInternal] (setDataRoamingState) user returned from settings 2"));
                            countDownLatch2.countDown();
                        }
                    });
                    countDownLatch2.await();
                    result.setErrorCode(ResultCode.continueOnDevice);
                } catch (Exception e3) {
                    Log.d("mce", MessageFormatter.format("[SettingsInternal] (setDataRoamingState) Set connectivityDataRoamingEnabled after ActivityNotFoundException to " + value + " Exception: " + e3));
                }
                // Logged after the second attempt whether or not that attempt succeeded.
                Log.d("mce", MessageFormatter.format("Set connectivityDataRoamingEnabled to " + value + " Exception: " + e2));
            }
        }
        return result;
    }

    /**
     * Delegates to ConnectivityUsage.toggleGPS. If that throws, the location settings screen opens
     * and the result is continueOnDevice.
     */
    public Result setGPSState(String value) {
        Result result = new Result();
        try {
            ConnectivityUsage.toggleGPS(this.mContext, value.compareToIgnoreCase("true") == 0);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext is not an Activity. This call is
            // not guarded, so a failure here reaches the caller.
            this.mContext.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            result.setErrorCode(ResultCode.continueOnDevice);
        }
        return result;
    }

    /**
     * Calls the hidden setWifiApEnabled through reflection with a null configuration. Success
     * means only that the call did not throw, because its boolean return value is ignored.
     */
    public Result setHotSpotEnabled(String value) {
        Result result = new Result();
        Boolean enable = Boolean.valueOf(value.compareToIgnoreCase("true") == 0);
        try {
            WifiManager wifiManager = (WifiManager) this.mContext.getSystemService("wifi");
            wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE).invoke(wifiManager, null, enable);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (setHotSpotEnabled): ", e)));
        }
        return result;
    }

    /**
     * Returns notSupported for any value without touching NFC.
     */
    public Result setNFCState(String value) {
        Result result = new Result();
        result.setErrorCode(ResultCode.notSupported);
        return result;
    }

    /**
     * Success is set whenever no exception occurs, because the putInt return value is ignored.
     */
    public Result setScreenBrightnessLevel(String value) {
        Result result = new Result();
        try {
            // The cast binds before the multiply, so the percentage is truncated first: "50.7"
            // becomes 50, then 50 * 255 / 100 = 127. A non-numeric value throws and leaves the
            // error code unset.
            Settings.System.putInt(this.mContext.getContentResolver(), "screen_brightness", (int) Double.parseDouble(value) * 255 / 100);
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (setScreenBrightnessLevel): ", e)));
        }
        return result;
    }

    /**
     * The value must be an integer string in milliseconds, for example "60000". A parse failure or
     * a false return from the write leaves the error code unset.
     */
    public Result setScreenOffTimeout(String value) {
        Log.d("mce", MessageFormatter.format("[SettingsInternal] setScreenOffTimeout:" + value));
        Result result = new Result();
        try {
            if (Settings.System.putInt(this.mContext.getContentResolver(), "screen_off_timeout", Integer.parseInt(value))) {
                result.setErrorCode(ResultCode.success);
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] Exception (setScreenOffTimeout): ", e)));
        }
        return result;
    }

    /**
     * Wi-Fi is changed only when it is currently disabled, and then to the requested state. If
     * that change returns false, the method returns before touching Wi-Fi Direct. When Wi-Fi is
     * already on, it goes straight to the P2P call.
     */
    public Result setWifiP2pEnabled(String value) {
        Result result = new Result();
        WifiManager wifiManager = (WifiManager) this.mContext.getApplicationContext().getSystemService("wifi");
        if (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(value.compareToIgnoreCase("true") == 0)) {
            return result;
        }
        WifiP2pManager wifiP2pManager = (WifiP2pManager) this.mContext.getSystemService("wifip2p");
        // The channel is bound to the main looper with no disconnect listener. enableP2p and
        // disableP2p are hidden and are reached through reflection on this channel.
        WifiP2pManager.Channel channel = wifiP2pManager.initialize(this.mContext.getApplicationContext(), Looper.getMainLooper(), null);
        try {
            Class.forName("android.net.wifi.p2p.WifiP2pManager").getMethod(value.compareToIgnoreCase("true") == 0 ? "enableP2p" : "disableP2p", WifiP2pManager.Channel.class).invoke(wifiP2pManager, channel);
            // Success means only that the reflective enableP2p or disableP2p call did not throw.
            result.setErrorCode(ResultCode.success);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] setWifiP2pEnabled Exception: ", e)));
        }
        try {
            // Channel.close() exists only from API 27, so older devices skip the close.
            if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                channel.close();
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SettingsInternal] setWifiP2pEnabled close Exception: ", e)));
        }
        return result;
    }

    /**
     * The error code is success only when setWifiEnabled returns true, otherwise it is left unset.
     * A null value throws here because there is no try block.
     */
    public Result setWifiState(String value) {
        Result result = new Result();
        if (((WifiManager) this.mContext.getApplicationContext().getSystemService("wifi")).setWifiEnabled(value.compareToIgnoreCase("true") == 0)) {
            result.setErrorCode(ResultCode.success);
        }
        return result;
    }
}
