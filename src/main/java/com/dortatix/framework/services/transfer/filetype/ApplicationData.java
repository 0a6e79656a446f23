/*
 * Describes one installed app for transfer: package id, label, system flag and an icon string
 * supplied by the caller, plus an icon Drawable and a storage size that the constructor looks up
 * from the system. toJSON wraps the caller-supplied fields and the size in an object with a
 * success status, the Apps type ordinal and a details object; the Drawable is never serialized.
 */
package com.dortatix.framework.services.transfer.filetype;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.logger.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationData {
    private String label;
    private long size;
    private Drawable appIcon;
    private String packageId;
    private String iconBase64;
    private boolean isSystemApp;

    public ApplicationData(Context context, String packageId, String label, String base64Image, boolean isSystem) {
        this.packageId = packageId;
        this.label = label;
        this.iconBase64 = base64Image;
        this.isSystemApp = isSystem;
        // Both lookups log failures instead of throwing, so construction always completes; a
        // failed lookup leaves a null icon or a size of 0.
        appIcon = getAppIcon(context, packageId);
        size = queryAppSize(context, packageId);
    }

    /**
     * On Android O (API 26) and later, sums the app, cache and data bytes that StorageStatsManager
     * reports for the current user on the default storage volume. On older versions, or when the
     * package is not found or the query throws IOException, it returns 0. For example, 40 MB of
     * app, 5 MB of cache and 15 MB of data give 60 MB.
     */
    public long queryAppSize(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            UserHandle userHandle = Process.myUserHandle();

            try {
                StorageStats stats = storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, userHandle);
                return stats.getAppBytes() + stats.getCacheBytes() + stats.getDataBytes();
            } catch (PackageManager.NameNotFoundException | IOException e) {
                Logger.error("[ApplicationData] (queryAppSize) failed to get package size for: " + packageName);
            }
        }

        return 0L;
    }

    /**
     * Returns null when there is no package manager or the package is not installed; the failure
     * is logged rather than thrown.
     */
    private Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                icon = pm.getApplicationIcon(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("[ApplicationData] (getAppIcon) failed to get app icon for: " + packageName);
        }

        return icon;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    public void setSystemApp(boolean systemApp) {
        isSystemApp = systemApp;
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        JSONObject all = new JSONObject();
        try {
            // Status and type are written as enum ordinals, so the receiving side must share the
            // same constant order.
            object.put("status", Transfer.ContentStatus.Success.ordinal());
            object.put("type", Transfer.SupportedTypes.Apps.ordinal());

            all.put("packageId", packageId);
            all.put("label", label);
            all.put("size", size);
            // An empty string is always written here, so the iconBase64 field never reaches the
            // JSON.
            all.put("iconBase64", "");
            all.put("isSystemApp", isSystemApp);
            object.put("details", all);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            Logger.error("[ApplicationData] (toJSON) failed to parse object to json " + e);
        }
        return object;
    }
}
