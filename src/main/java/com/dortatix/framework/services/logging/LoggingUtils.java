package com.dortatix.framework.services.logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class LoggingUtils {
    /**
     * The app's versionName as {raw, normalized}; normalized pads each dot-separated part to 8
     * digits, so "3.306.3" gives "00000003.00000306.00000003".
     */
    public static JSONObject getPackageVersion(Context context) {
        JSONObject packageVersion = new JSONObject();
        try {
            String raw = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder normalized = new StringBuilder();
            for (String part : raw.split("\\.")) {
                if (normalized.length() > 0) {
                    normalized.append(".");
                }
                for (int pad = part.length(); pad < 8; pad++) {
                    normalized.append("0");
                }
                normalized.append(part);
            }
            packageVersion.put("raw", raw);
            packageVersion.put("normalized", normalized.toString());
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.e("mce", MessageFormatter.format("[LoggingUtils] (getPackageVersion) Exception: " + e));
        }
        return packageVersion;
    }
}
