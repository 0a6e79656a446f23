/*
 * Turns a numbered suggestion request into the launch of a device screen and reports the outcome
 * through a promise. The public entry point reads a suggestion id from the JSON params. The
 * private overload maps that id to one launch helper, and the helper's Result supplies the error
 * code ordinal written into the reply. Each helper builds an Intent, checks with isIntentWorks
 * that some activity resolves it, starts it, and on success marks its Result answered with
 * continueOnDevice; failures are logged and leave the Result as constructed. Generic settings
 * actions block the calling thread until ActivityForResult calls back, while the other helpers
 * return as soon as the activity is started.
 */
package com.dortatix.framework.services.device.execute;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import org.json.JSONArray;
import org.json.JSONObject;

import promise.Promise;

import deviceinfo.ResultCode;

import logging.MessageFormatter;

public class SuggestionInternal {
    /**
     * The only state: used to reach the PackageManager and the clipboard service and to start
     * activities, and handed on to the helper instance built for each dispatch.
     */
    private final Context mContext;

    public SuggestionInternal(Context context) {
        mContext = context;
    }

    /**
     * The reply has the shape {"result": {"key": key, "value": "", "errorCode": n}}. The promise
     * is resolved in the finally block, so the caller gets the wrapper even after an exception; if
     * the exception happens before wrapper.put, the wrapper resolves as an empty object.
     */
    public void handleSuggestion(int key, JSONArray params, Promise promise) {
        Log.d("mce", MessageFormatter.format("[SuggestionInternal] Executing handleSuggestion"));
        final JSONObject wrapper = new JSONObject();
        JSONObject innerWrapper = new JSONObject();

        try {
            String suggestionName = null;
            if (params != null) {
                // Only the first array element is read, and it must be an object with a string
                // "value". An empty array or a missing key throws a JSONException, which the catch
                // logs, so the promise then resolves with an empty wrapper.
                suggestionName = params.getJSONObject(0).getString("value");
            }

            // key is echoed back so the caller can match the reply to its request; value is always
            // the empty string here.
            innerWrapper.put("key", key);
            innerWrapper.put("value", "");

            if (suggestionName != null) {
                // An id that matches no case yields a fresh Result with no answer and generalError.
                innerWrapper.put("errorCode", handleSuggestion(suggestionName).getErrorCode().ordinal());
                wrapper.put("result", innerWrapper);
            } else {
                ResultCode resultCode = ResultCode.generalError;

                // With null params the reply still carries key and the empty value, with errorCode
                // set to the fixed number 1 rather than an ordinal.
                innerWrapper.put("errorCode", 1);
                Result result = new Result();
                result.setAnswer(false);
                result.setErrorCode(resultCode);
                wrapper.put("result", innerWrapper);

            }

        } catch (Exception e) {
            // Exceptions are only logged; the finally block still answers the promise, so a
            // failure never leaves the caller waiting.
            Log.d("mce", MessageFormatter.format("[SuggestionInternal] Exception (handleSuggestion): " + e));
        } finally {
            promise.resolve(wrapper);
        }
    }

    /**
     * Precondition: id is non-null, which the public caller ensures, because a switch on a null
     * String throws. The helpers run on a fresh instance that shares mContext and holds no other
     * state, so they behave as they would on this one.
     */
    private Result handleSuggestion(final String id) {
        Result result = new Result();
        final SuggestionInternal sh = new SuggestionInternal(mContext);

        switch (id) {
            case "suggestionApnScreen":
                result = sh.redirectToGenericIntentScreens(android.provider.Settings.ACTION_APN_SETTINGS);
                break;
            case "suggestionSecurityScreen":
                result = sh.redirectToGenericIntentScreens(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                break;
            case "suggestionPowerSavingModeScreen":
                result = sh.redirectToGenericIntentScreens(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
                // The helpers set an answer only on success, so a null answer means the settings
                // action did not resolve or failed to start. In that case an explicit settings
                // component is tried instead.
                if (result.getAnswer() == null) {
                    result = sh.redirectToNotGenericIntentScreens(
                            "com.android.settings",
                            "com.android.settings.Settings$GenericPowerSavingModeActivity");
                }
                break;
            case "suggestionPowerHTC":
                // Component launches like this one simply return an unanswered Result when that
                // package or class is absent on the device.
                result = sh.redirectToNotGenericIntentScreens(
                        "com.htc.htcpowermanager",
                        "com.htc.htcpowermanager.PowerManagerActivity");
                break;
            case "suggestionApplicationManager":
                result = sh.redirectToGenericIntentScreens(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                break;
            case "suggestionAutoRestart":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.android.settings",
                        "com.android.settings.Settings$GeneralDeviceSettingsActivity");
                break;
            case "suggestionBatteryScreen":
                result = sh.redirectToGenericIntentScreens(
                        Intent.ACTION_POWER_USAGE_SUMMARY);
                break;
            case "suggestionOpenDefaultBrowser":
                result = sh.redirectToDefaultBrowser();
                break;
            case "suggestionInternalStorageScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                break;
            case "suggestionExternalStorageScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                break;
            case "suggestionMemoryInfo":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.android.settings",
                        "com.android.settings.Settings$MemorySettingsActivity");
                break;
            case "suggestionDeviceAdminScreen":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.android.settings",
                        "com.android.settings.DeviceAdminSettings");
                break;
            case "suggestionAboutScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
                break;
            case "suggestionAccountsSettingsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_SYNC_SETTINGS);
                break;
            case "suggestionDeviceSettings":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_SETTINGS);
                break;
            case "suggestionDeveloperOptionsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                break;
            case "suggestionBluetoothSettingsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case "suggestionHTCDiagnosticsAppScreen":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.htc.guide",
                        "com.htc.guide.Diagnostic.DiagnosticActivity");
                break;
            case "suggestionCallsSettingsScreen":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.android.phone",
                        "com.android.phone.callsettings.CallSettingsActivity");
                break;
            case "suggestionDialerSprintMenu":
                // The fixed code is placed on the clipboard and the dialer is opened empty; the
                // code is not dialed.
                result = sh.redirectToDialerWithClipboard("##72786#");
                break;
            case "suggestionDialerPrlUpdate":
                result = sh.redirectToDialerWithClipboard("##873283#");
                break;
            case "suggestionSoundsAndVibrationScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_SOUND_SETTINGS);
                break;
            case "suggestionAirplaneModeScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                break;
            case "suggestionWifiSettingsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                break;
            case "suggestionWifiNetworksScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                break;
            case "suggestionOpenBrowserInfo":
                // Unlike suggestionOpenDefaultBrowser, this opens the browser's app-details
                // settings page rather than the browser itself.
                result = sh.redirectToDefaultBrowserInfo();
                break;
            case "suggestionWallpaperPicker":
                result = sh.redirectToWallPaperPicker();
                break;
            case "suggestionMobileNetworksScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                break;
            case "suggestionCameraInfo":
                result = sh.redirectToCameraInfoScreen();
                break;
            case "suggestionNFCSettingsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_NFC_SETTINGS);
                break;
            case "suggestionDataUsageScreen":
                result = sh.redirectToNotGenericIntentScreens(
                        "com.android.settings",
                        "com.android.settings.Settings$DataUsageSummaryActivity");
                break;
            case "suggestionDisplaySettingsScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                break;
            case "suggestionLanguageAndInputScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                break;
            case "suggestionBackAndRestoreScreen":
                result = sh.redirectToGenericIntentScreens(
                        android.provider.Settings.ACTION_PRIVACY_SETTINGS);
                // Same fallback pattern as the power saving case: the explicit settings component
                // is tried only when the generic privacy action produced no answer.
                if (result.getAnswer() == null) {
                    result = sh.redirectToNotGenericIntentScreens(
                            "com.android.settings",
                            "com.android.settings.Settings$PrivacySettingsActivity");
                }
                break;
        }

        return result;
    }

    /**
     * Finds the package whose activity handles image capture and opens that package's app-details
     * settings page. The Result stays unanswered if there is no PackageManager, no capture
     * handler, or the start fails.
     */
    public Result redirectToCameraInfoScreen() {
        Result result = new Result();
        final PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final ComponentName cn = intent.resolveActivity(pm);
            if (cn != null) {
                String packName = cn.getPackageName();
                final Intent intentSetting = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Lets startActivity work from a Context that is not an Activity.
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // The outer try catches failures while building the package Uri; the inner try
                    // catches failures from starting the activity. Both are only logged.
                    intentSetting.setData(Uri.fromParts("package", packName, null));
                    try {
                        mContext.startActivity(intentSetting);
                        result.setAnswer(true);
                        result.setErrorCode(ResultCode.continueOnDevice);
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format(
                                "[SuggestionInternal] Exception starting activity (redirectToCameraInfoScreen): " + e));
                    }
                } catch (Exception e) {
                    Log.d("mce", MessageFormatter.format(
                            "[SuggestionInternal] Exception creating uri (redirectToCameraInfoScreen): " + e));
                }
            }
        }
        return result;
    }

    /**
     * Resolves a VIEW intent for a web URL to find the activity that would handle it, then
     * launches that activity by its explicit component. A null PackageManager throws inside the
     * try and is logged, leaving the Result unanswered.
     */
    public Result redirectToDefaultBrowser() {
        Result result = new Result();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.google.com"));
            ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(browserIntent, 0);
            if (resolveInfo != null) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Success or failure comes entirely from redirectToNotGenericIntentScreens, which
                // sends a MAIN intent to that exact component.
                result = redirectToNotGenericIntentScreens(activityInfo.packageName, activityInfo.name);
            } else {
                Log.d("mce", MessageFormatter.format(
                        "[SuggestionInternal] No info for default browser"));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToDefaultBrowser): " + e));
        }
        return result;
    }

    /**
     * Opens the app-details page of the package that handles web URLs. When no handler resolves,
     * or the details screen is missing, it falls back to the list of managed applications.
     */
    public Result redirectToDefaultBrowserInfo() {
        Result result = new Result();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.google.com"));
            ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(browserIntent, 0);
            try {
                if (resolveInfo != null) {
                    String currentBrowserPkg = resolveInfo.activityInfo.packageName;
                    Intent newIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    newIntent.setData(Uri.parse("package:" + currentBrowserPkg));
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(newIntent);
                } else {
                    Log.d("mce", MessageFormatter.format(
                            "[SuggestionInternal] No info for default browser"));
                    Intent newIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(newIntent);
                }
            } catch (ActivityNotFoundException e) {
                Intent newIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(newIntent);
            }
            // This point is reached after any one of the three launches succeeds, so the answer
            // does not show which screen opened.
            result.setAnswer(true);
            result.setErrorCode(ResultCode.continueOnDevice);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToDefaultBrowserInfo): " + e));
        }
        return result;
    }

    /**
     * Offers a chooser for ACTION_SET_WALLPAPER. The first attempt uses no FLAG_ACTIVITY_NEW_TASK;
     * if starting the chooser throws, it retries once with that flag added to the chooser intent.
     */
    private Result redirectToWallPaperPicker() {
        Result result = new Result();
        final Intent crop = new Intent(Intent.ACTION_SET_WALLPAPER);
        try {
            // The resolve check runs on the raw wallpaper intent, not on the chooser wrapper. If
            // no app handles that action, nothing is launched and the answer stays unset.
            if (isIntentWorks(crop)) {
                mContext.startActivity(Intent.createChooser(crop, "Select Wallpaper"));
                result.setAnswer(true);
                result.setErrorCode(ResultCode.continueOnDevice);
            } else {
                Log.d("mce", MessageFormatter.format("[startActivity] cant open new intent - intent equals null"));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToWallPaperPicker): " + e));
            try {
                // Adding FLAG_ACTIVITY_NEW_TASK lets the start succeed from a Context that is not
                // an Activity. The answer is set only if this second attempt starts.
                mContext.startActivity(Intent.createChooser(crop, "Select Wallpaper").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.setAnswer(true);
                result.setErrorCode(ResultCode.continueOnDevice);
            } catch (Exception e2) {
                Log.d("mce", MessageFormatter.format(
                        "[SuggestionInternal] Exception2 starting activity (redirectToWallPaperPicker): " + e2));
            }
        }
        return result;
    }

    /**
     * Copies code to the clipboard as plain text with no label, then opens the dialer so the user
     * can paste it. Nothing happens if no dialer resolves ACTION_DIAL.
     */
    private Result redirectToDialerWithClipboard(String code) {
        Result result = new Result();
        final Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
        dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (isIntentWorks(dialerIntent)) {
                // A pool thread keeps its Looper from an earlier call.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // The clipboard manager is fetched only after the thread has a Looper, so the
                // lookup never runs on a thread without one.
                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, code);
                clipboardManager.setPrimaryClip(clipData);
                mContext.startActivity(dialerIntent);
                result.setAnswer(true);
                result.setErrorCode(ResultCode.continueOnDevice);
            } else {
                Log.d("mce", MessageFormatter.format("[startActivity] cant open new intent - intent equals null"));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToDialerWithClipboard): " + e));
        }
        return result;
    }

    /**
     * FLAG_ACTIVITY_MULTIPLE_TASK is the only flag added here; the launch itself goes through
     * ActivityForResult, and this thread blocks on lock until its callback runs.
     */
    private Result redirectToGenericIntentScreens(String action) {
        Result result = new Result();
        final Object lock = new Object();
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            if (isIntentWorks(intent)) {
                // Block until the launched screen reports back
                synchronized (lock) {
                    ActivityForResult.startActivityForResult(mContext, intent,
                            new ActivityForResult.ActivityResultRunnable() {
                                @Override
                                public void run(int resultCode, Intent data) {
                                    synchronized (lock) {
                                        // One waiter exists per call because each call creates its
                                        // own lock object.
                                        lock.notify();
                                    }
                                }
                            });

                    try {
                        // If the wait ends with an exception such as an interrupt, the exception
                        // is logged and the code still falls through to mark the Result as a
                        // success.
                        lock.wait();
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format(
                                "[SuggestionInternal] failed to wait on object (redirectToNotGenericIntentScreens): " + e));
                    }
                }

                // The answer and error code are set once the wait has ended; the resultCode and
                // data from the callback are ignored.
                result.setAnswer(true);
                result.setErrorCode(ResultCode.continueOnDevice);

            } else {
                Log.d("mce", MessageFormatter.format(
                        "[startActivity] cant open new intent - intent equals null"));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToGenericIntentScreens): " + e));
        }
        return result;
    }

    /**
     * Starts a MAIN intent aimed at an explicit package and class. The resolve check first turns a
     * missing component into an unanswered Result, so no exception reaches the caller.
     */
    public Result redirectToNotGenericIntentScreens(String packageName, String className) {
        Result result = new Result();

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, className));
        // The flag lets startActivity work from a Context that is not an Activity, as in the other
        // component launches.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (isIntentWorks(intent)) {

                mContext.startActivity(intent);
                result.setAnswer(true);
                result.setErrorCode(ResultCode.continueOnDevice);

            } else {
                Log.d("mce", MessageFormatter.format("[startActivity] cant open new intent - intent equals null"));
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(
                    "[SuggestionInternal] Exception starting activity (redirectToNotGenericIntentScreens): " + e));
        }
        return result;
    }

    /**
     * Flags 0 apply no MATCH_DEFAULT_ONLY filter, so any matching activity counts. A null intent
     * returns false before the PackageManager is queried.
     */
    private boolean isIntentWorks(Intent intent) {
        return intent != null && mContext.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
