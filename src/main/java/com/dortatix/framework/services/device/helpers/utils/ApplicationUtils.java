/*
 * Static helpers over PackageManager, ActivityManager and UsageStatsManager that look up installed
 * packages, build JSON descriptions of them, check for or wait on activities, and open the
 * platform's app details and uninstall screens. GetInstalledAppsInformation joins three sources
 * (the installed-app list, a last-used map from usage stats and a running-apps map) by passing
 * each ApplicationInfo through GetApplicationBaseJson, and GetUserInstalledAppsInformation then
 * filters that array on IsThirdParty. The class holds no fields; the only shared state touched is
 * ObjectHolder.instance, which two process helpers create lazily. Many lookups log or swallow
 * failures and return a fallback such as false, -1, an empty string, an empty map or empty JSON
 * instead of throwing.
 */
package com.dortatix.framework.services.device.helpers.utils;

import app.tasks.ObjectHolder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import strings.StringJoins;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

@SuppressWarnings("SameParameterValue")
public class ApplicationUtils {

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, so only
     * activities that accept default-category launches count.
     */
    public static boolean ActivityExists(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Reports the exported flag of the first resolved activity only; it returns false when nothing
     * resolves or reading the result throws.
     */
    public static boolean ActivityExported(Context context, Intent intent) {
        List<ResolveInfo> activityLst = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean exportable = false;
        try {
            if (activityLst.size() > 0) {
                exportable = activityLst.get(0).activityInfo.exported;
            }
        } catch (Exception ignored) {
        }
        return exportable;
    }

    public static void CloseSystemDialogs(Context context) {
        try {
            // The broadcast is sent only when the device runs below R and this app targets below
            // S; in every other case the call does nothing.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S)) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Exception excp) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (CloseSystemDialogs) Exception: ", excp)));
        }
    }

    /**
     * Builds an explicit intent for the component. setFlags replaces any existing flags with
     * NEW_TASK, which startActivity needs from a non-activity context, and addFlags then adds
     * CLEAR_TOP on top of it.
     */
    public static Intent GetActivityIntent(ComponentName name) {
        Intent intent = new Intent();
        intent.setComponent(name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Precondition: the package must have a launch intent, because its component is read without a
     * null check. The icon comes from that launcher activity, and the method returns null when
     * getActivityIcon cannot find it.
     */
    public static Drawable GetAppIcon(Context context, String packageName){
        PackageManager pm = context.getPackageManager();
        Intent intentfile = pm.getLaunchIntentForPackage(packageName);
        Intent intent = new Intent();
        intent.setComponent(intentfile.getComponent());
        Drawable icon = null;
        try {
            icon = pm.getActivityIcon(intent);
        }
        catch (PackageManager.NameNotFoundException exception) {
            // Nothing to do here
        }
        return icon;
    }

    /**
     * Returns the class part of the package's launch component by cutting up
     * ComponentName.toString(), which has the form ComponentInfo{pkg/cls}. For example,
     * ComponentInfo{com.a/com.a.Main} keeps everything after the slash minus the trailing brace,
     * giving com.a.Main. The same launch-intent precondition as GetAppIcon applies.
     */
    public static String GetAppLaunchingActivity(Context context, String pkg_name) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg_name);

        ComponentName cn = launchIntent.getComponent();
        String fullPackage = cn.toString();
        String className = fullPackage.substring(fullPackage.indexOf("/") + 1, fullPackage.length() - 1);
        return className;
    }

    /**
     * Falls back to the literal text (unknown) when the package is not installed, so callers never
     * receive null.
     */
    public static String GetAppName(Context context, String pkg_name) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(pkg_name, 0);
        } catch (PackageManager.NameNotFoundException e) {}

        return (String)(appInfo != null?pm.getApplicationLabel(appInfo):"(unknown)");
    }

    /**
     * Builds one app's entry for GetInstalledAppsInformation. lastUsedApps must be non-null
     * because it is read without a check, while runningApplications may be null. A null appInfo
     * yields an empty object.
     */
    public static JSONObject GetApplicationBaseJson(Context context, ApplicationInfo appInfo, HashMap<String, Boolean> runningApplications, HashMap<String, Long> lastUsedApps) {
        JSONObject jsonObject = new JSONObject();

        if(appInfo != null) {
            // Get required application information
            PackageManager packageManager = context.getPackageManager();
            // PackageStats serves here only to carry the package name for the Name field and the
            // running-apps lookup.
            PackageStats stats = new PackageStats(appInfo.packageName);

            String BOM_characteristics;

            try {
                byte[] BOM_bytes = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                BOM_characteristics = new String(BOM_bytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetApplicationBaseJson) Exception_1: ", e)));
                BOM_characteristics = "";
            }

            String applicationLabel = (String) packageManager.getApplicationLabel(appInfo);
            int applicationUid = appInfo.uid;

            // Some applications have Utf8 BOM characteristics in the beginning, we want to remove it.
            if (applicationLabel != null) {
                applicationLabel=applicationLabel.replaceAll(BOM_characteristics,"");
            }
            // Collect the relevant application data
            try {
                // All fields are put in order inside one try. A failure part way, for example
                // getPackageInfo throwing for a package removed in the meantime, leaves uid, Name
                // and Label set but drops InstallTime and every later key, IsThirdParty included.
                jsonObject.put("uid", applicationUid);
                jsonObject.put("Name", stats.packageName);
                jsonObject.put("Label", applicationLabel);
                jsonObject.put("InstallTime", packageManager.getPackageInfo(appInfo.packageName, 0).firstInstallTime);
                jsonObject.put("Enabled", appInfo.enabled);
                // -1 marks a package that has no usage record.
                jsonObject.put("LastUsed", lastUsedApps.containsKey(appInfo.packageName) ? lastUsedApps.get(appInfo.packageName) : -1);
                // Running is only ever written as true, so readers must treat a missing key as not
                // running.
                if(runningApplications != null && runningApplications.containsKey(stats.packageName)) {
                    jsonObject.put("Running", true);
                }

                // IsThirdParty is false when either the system flag or the updated-system flag is
                // set, the same rule isSystemApp uses.
                jsonObject.put("IsThirdParty", ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ? false : true);
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetApplicationBaseJson) Exception_2: ", e)));
            }
        }

        return  jsonObject;
    }

    public static HashMap<String, Boolean> GetCurrentRunningApps(Context context) {
        return new HashMap<>();
    }

    public static List<ApplicationInfo> GetInstalledApps(Context context, int flags) {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    /**
     * Instance method, unlike most helpers here. It builds a lighter descriptor with version data
     * for every installed package, disabled ones included; a package whose lookup throws is logged
     * and left out of the array.
     */
    public JSONArray GetInstalledPackagesList(Context context) {
        JSONArray jsonArray = new JSONArray();
        List<ApplicationInfo> pkgAppsList = GetInstalledApps(context, PackageManager.GET_DISABLED_COMPONENTS);
        PackageManager packageManager = context.getPackageManager();
        String currentPackageName = context.getPackageName();

        // Loop through all apps and collect relevant descriptors
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ApplicationInfo appInfo = pkgAppsList.get(i);
            if (appInfo != null) {
                try {
                    // Same classification as IsThirdParty in GetApplicationBaseJson, written as
                    // the negation of that test.
                    boolean isThirdPartyApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) && ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
                    int versionCode = -1;
                    String versionName = "";

                    PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                        versionName = packageInfo.versionName;
                    }

                    JSONObject jsonObject = new JSONObject();
                    // Backslashes are doubled before the value enters the JSON; JSONObject applies
                    // its own escaping on top of this when serialised.
                    jsonObject.put("packageName", appInfo.packageName.replace("\\", "\\\\"));
                    jsonObject.put("label", packageManager.getApplicationLabel(appInfo).toString().replace("\\", "\\\\"));
                    jsonObject.put("Enabled", appInfo.enabled);
                    jsonObject.put("isThirdParty", isThirdPartyApp);
                    // org.json's put removes the key when given a null value. So isCurrentApp
                    // appears, as true, only on this app's own entry, and versionName disappears
                    // the same way for a package that reports none.
                    jsonObject.put("isCurrentApp", currentPackageName.equals(appInfo.packageName) ? true : null);
                    jsonObject.put("versionCode", versionCode);
                    jsonObject.put("versionName", versionName);

                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    Log.d("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetInstalledPackagesList) Exception: ", e)));
                }
            }
        }

        return jsonArray;
    }

    /**
     * Returns a JSON string with the APK path, package name and APK size in bytes for each app.
     * Both system and updated-system packages are skipped.
     */
    public static String GetInstalledPackagesInfo(Context context) {
        // Create array to hold packages
        JSONArray jsonArray = new JSONArray();

        List<ApplicationInfo> pkgAppsList = GetInstalledApps(context, PackageManager.GET_DISABLED_COMPONENTS);

        // Loop through all apps and collect relevant descriptors
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ApplicationInfo appInfo = pkgAppsList.get(i);
            boolean isOriginalApp = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            if (!isOriginalApp) {
                try {
                    // Create object to hold package information
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Path", appInfo.sourceDir);
                    jsonObject.put("Package", appInfo.packageName);
                    // File.length() returns 0 instead of throwing when the path cannot be read, so
                    // a Size of zero can mean an unreadable APK.
                    jsonObject.put("Size", (new File(appInfo.sourceDir)).length());
                    // Insert object to array
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetInstalledPackagesInfo) Exception: ", e)));
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Each installed ApplicationInfo, disabled ones included, yields one array element in list
     * order. GetCurrentRunningApps returns an empty map, so no element gets a Running key.
     */
    public static JSONArray GetInstalledAppsInformation(Context context) {
        // Create main object to hold one JSON object per application
        JSONArray jsonArray = new JSONArray();

        // Get application lists of running and non-running apps
        HashMap<String, Boolean> runningApplications = GetCurrentRunningApps(context);

        // Add all application to JSON object
        List<ApplicationInfo> pkgAppsList = GetInstalledApps(context, PackageManager.GET_DISABLED_COMPONENTS);

        // Usage stats are fetched once up front and shared across all entries, rather than queried
        // for each app.
        HashMap<String, Long> lastUsedApps = GetLastUsedApplications(context);

        // Loop through all apps and collect relevant descriptors
        for (int i = 0; i < pkgAppsList.size(); i++) {
            JSONObject jsonAppObject = GetApplicationBaseJson(context, pkgAppsList.get(i), runningApplications, lastUsedApps);
            jsonArray.put(jsonAppObject);
        }

        return jsonArray;
    }

    /**
     * Keeps only the entries from GetInstalledAppsInformation whose IsThirdParty is true. An entry
     * without that key, because its base JSON failed part way, makes getBoolean throw; the
     * exception is logged and the entry dropped.
     */
    public JSONArray GetUserInstalledAppsInformation(Context context) {
        JSONArray jsonAppArray = GetInstalledAppsInformation(context);
        JSONArray jsonResult = new JSONArray();
        for (int i = 0; i < jsonAppArray.length(); i++) {
            try {
                JSONObject jsonAppObject = jsonAppArray.getJSONObject(i);
                if(jsonAppObject.getBoolean("IsThirdParty")) {
                    jsonResult.put(jsonAppObject);
                }
            } catch (JSONException e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetUserInstalledAppsInformation) Exception: ", e)));
            }
        }
        return jsonResult;
    }

    /**
     * Maps package name to last-used epoch milliseconds taken from yearly usage buckets. It needs
     * API 22 or later and an available usage stats service. If either is missing, or the query
     * returns nothing (as happens without usage access), the map is empty.
     */
    public static HashMap<String, Long> GetLastUsedApplications(Context context) {
        HashMap<String, Long> packageLastTimeUsedMap = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            long end = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            if (usageStatsManager != null) {
                // The query window starts on a fixed calendar day set below, keeps the current
                // time of day, and ends now.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH,1);
                calendar.set(Calendar.MONTH,0);
                calendar.set(Calendar.YEAR,2017);

                List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, calendar.getTimeInMillis(), end);

                if(queryUsageStats != null && !queryUsageStats.isEmpty()) {
                    // A package can appear in several yearly buckets, and each later put
                    // overwrites the earlier one. The stored value therefore comes from the last
                    // bucket in list order, which need not be the most recent time.
                    for (UsageStats usageStats : queryUsageStats) {
                        long lastTimeUsed = usageStats.getLastTimeUsed();
                        packageLastTimeUsedMap.put(usageStats.getPackageName(), lastTimeUsed);
                    }
                }
            }
        }
        return packageLastTimeUsedMap;
    }

    /**
     * Unlike GetAppName, this returns null for an unknown package. It strips the BOM using the
     * shared Definitions constant.
     */
    public static String GetPackageLabel(Context context, String pkg_name) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(pkg_name, 0);
        } catch (final PackageManager.NameNotFoundException e) {}

        String appLabel = (String)(appInfo != null?packageManager.getApplicationLabel(appInfo):null);

        if(appLabel != null){
            // Some applications has Utf8 BOM characteristics in the beginning, we want to remove it.
            appLabel=appLabel.replaceAll(Definitions.UTF8_STRING_BOM,"");
        }
        return appLabel;
    }

    /**
     * Returns the hex MD5 of this app's own APK, found through launcher activities whose package
     * matches ours ignoring case. The result is an empty string when nothing matches or any step
     * throws.
     */
    public static String GetPackageMD5(Context context) {
        String ret = "";
        InputStream fis = null;
        try {
            Intent intent = new Intent("android.intent.action.MAIN", null);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent,0);

            intent.addCategory("android.intent.category.LAUNCHER");
            activities = context.getPackageManager().queryIntentActivities(intent, 0);
            String package_name = context.getPackageName();

            // Loop through all intents and match their package name with ours
            for (ResolveInfo ri : activities) {
                if (ri.activityInfo.packageName.compareToIgnoreCase(package_name)==0)
                {
                    // Use this intent with matching package name
                    ActivityInfo app = ri.activityInfo;

                    // MD5 file
                    fis = new FileInputStream(app.applicationInfo.publicSourceDir);
                    // Reads in 1 KB chunks until read returns -1, feeding only the bytes actually
                    // read into the digest.
                    byte[] buffer = new byte[1024];
                    MessageDigest complete = MessageDigest.getInstance("MD5");
                    int numRead = 0;
                    do {
                        numRead = fis.read(buffer);
                        if (numRead > 0) {
                            complete.update(buffer, 0, numRead);
                        }
                    } while (numRead != -1);

                    // fis is closed here and again in finally. Each match reopens the file, so if
                    // several launcher activities match, one 32-character digest is appended per
                    // match; two matches give 64 characters.
                    fis.close();

                    byte[] b = complete.digest();

                    for (int i = 0; i < b.length; i++) {
                        // Adding 0x100 forces three hex digits, and substring(1) keeps the last
                        // two, which preserves leading zeros. For example, byte 0x0A gives 266,
                        // which is hex 10a, which becomes 0a.
                        ret += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ApplicationUtils] (GetPackageMD5) Exception: " + e));
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[ApplicationUtils] (GetPackageMD5) failed to close stream ", e)));
            }
        }
        return ret;
    }

    /**
     * True when either the system flag or the updated-system flag is set. An unknown package is
     * logged and reported as false.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException nnf) {
            Log.e("mce", MessageFormatter.format("[ApplicationUtils] (isSystemApp) NameNotFoundException: " + nnf));
        }
        return false;
    }

    /**
     * Compares each task's base activity (not its top activity) by full class name, ignoring case,
     * and stops at the first match.
     */
    @SuppressLint("DefaultLocale")
    public static boolean IsActivityDisplayed(Context context, String activity) {
        // Get activities in focus
        boolean ret = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE))
        {
            if (task.baseActivity.getClassName().compareToIgnoreCase(activity)==0)
            {
                ret = true;
                break;
            }
        }

        return ret;
    }

    // Check if this app current activity is running or not
    public static boolean IsActivityRunning(Context context, Class<?> activityClass){
        // Same base-activity check as IsActivityDisplayed, but it takes a Class and compares its
        // binary name, so a nested class must appear in the $ form.
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> tasks =
                ((ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    public static HashMap<String, Boolean> GetRunningProccessesAboveMarshmallow() {
        HashMap<String, Boolean> ret = new HashMap<>();

        // Creates the shared ObjectHolder.instance on first use. GetUidForPid does the same, so
        // whichever method runs first creates it.
        if (ObjectHolder.instance == null) {
            ObjectHolder.instance = new ObjectHolder(28);
        }
        // The process listing is not available, so the result is a fixed marker
        String result = "notSupported";
        // The fixed marker splits into a single line, so the lines.length > 2 test fails and an
        // empty map is returned. The parsing below expects a header row at index 1 with a NAME
        // column, and takes the token after that column from each later row.
        String[] lines = result.split("\\n");

        if (lines.length > 2) {
            String[][] splittedLines = new String[2][12];
            splittedLines[0] = lines[1].split("\\s+");
            int startingLine = 2;

            for (int i = startingLine; i < lines.length; i++) {
                try {
                    splittedLines[1] = lines[i].split("\\s+");
                    int packNameIndex = Arrays.asList(splittedLines[0]).indexOf("NAME");
                    ret.put(splittedLines[1][packNameIndex + 1], true);
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * Returns the uid of process pid, or -1 when none is found. Up to LOLLIPOP it scans
     * getRunningAppProcesses. On later versions it parses the same one-line fixed marker, which
     * has too few lines, so the result is -1 and appList is never read.
     */
    public static int GetUidForPid(Context context, int pid, List<ApplicationInfo> appList) {
        int ret = -1;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.pid == pid) {
                    ret = procInfo.uid;
                    break;
                }
            }
        } else {
            if (ObjectHolder.instance == null) {
                ObjectHolder.instance = new ObjectHolder(28);
            }
            // The process listing is not available, so the result is a fixed marker
            String result = "notSupported";

            String[] lines = result.split("\\n");

            if (lines.length > 2) {
                String[][] splittedLines = new String[2][12];
                splittedLines[0] = lines[1].split("\\s+");
                splittedLines[1] = lines[2].split("\\s+");

                int packNameIndex = Arrays.asList(splittedLines[0]).indexOf("NAME");
                String targetPackage = splittedLines[1][packNameIndex + 1];

                for (ApplicationInfo applicationInfo : appList) {
                    if (applicationInfo.packageName.compareTo(targetPackage) == 0) {
                        ret = applicationInfo.uid;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    // Start application details screen
    public static boolean StartAppDetailsScreen(Context context, String PackName) {
        // A null package name starts nothing and returns false. startActivity sits outside the
        // try, so a launch failure propagates to the caller, unlike in
        // StartAppUninstallationScreen.
        Intent intent = null;
        if(PackName != null) {
            try {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The package: scheme URI tells the settings screen which app to show.
                Uri uri = Uri.parse("package:" + PackName);
                intent.setData(uri);
            } catch (Exception e) {
            }
        }

        if(intent != null) {
            context.startActivity(intent);
        }

        return (intent != null);
    }

    /**
     * Calls IsActivityDisplayed back to back with no pause until timeout milliseconds have passed.
     * A timeout of zero or less returns false without checking even once.
     */
    public static boolean WaitForActivity(Context context, String name, int timeout) {
        long startTime = System.currentTimeMillis();

        while(((System.currentTimeMillis() - startTime) < timeout)) {
            if(ApplicationUtils.IsActivityDisplayed(context, name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * startActivity runs inside the try, so true means the uninstall screen was launched. A null
     * name and a failed launch both give false.
     */
    public static boolean StartAppUninstallationScreen(Context context, String PackName) {
        Intent intent = null;
        if(PackName != null) {
            try {
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("package:" + PackName);
                uninstallIntent.setData(uri);
                context.startActivity(uninstallIntent);
                intent = uninstallIntent;
            } catch (Exception ex) {
            }
        }

        return (intent != null);
    }
}
