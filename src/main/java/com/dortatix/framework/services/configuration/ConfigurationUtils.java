/*
 * Loads JSON assets and builds a map from domain names to version strings. ProcessDomainVersions
 * returns the caller's version map if it has any keys. Otherwise it reads defaultSettings.json
 * through LoadJSONFromAsset and gives every listed domain that file's defaultDomainVersion.
 * Failures are logged, not thrown: the loader then returns null and ProcessDomainVersions returns
 * an empty object.
 */
package com.dortatix.framework.services.configuration;

import android.content.Context;
import android.util.Log;

import strings.StringJoins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class ConfigurationUtils {
    public static JSONObject LoadJSONFromAsset(String assetName, Context context){
        JSONObject jObj = null;

        try {
            InputStream is = context.getAssets().open(assetName);
            // available() is taken as the whole asset size, and a single read is expected to fill
            // the buffer before the bytes are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonStr = new String(buffer, StandardCharsets.UTF_8);
            // CRLF, CR and LF are all removed before parsing, so "a\r\nb" becomes "ab", including
            // inside string values.
            String cleanJsonString = jsonStr.replaceAll("\\r\\n|\\r|\\n", "");
            jObj = new JSONObject(cleanJsonString);
        } catch (IOException | JSONException e) {
            Log.e("mce", MessageFormatter.format("[ConfigurationUtils] (ProcessDomainVersions) failed to parse " + assetName + ", Exception: " + e.toString()));
        }
        // Stays null when opening, reading or parsing fails.
        return jObj;
    }


    public static JSONObject ProcessDomainVersions(JSONArray domains, JSONObject domainsVersions, Context context){
        try {
            if (domains == null){
                throw new Exception("domains is null");
            }
            else if (domainsVersions != null && domainsVersions.keys().hasNext()){
                return domainsVersions;
            }
            JSONObject defaultGlobalSettings = LoadJSONFromAsset("defaultSettings.json", context);
            if (defaultGlobalSettings == null){
                throw new Exception("defaultSettings is null");
            }
            JSONObject defaultDomainsVersions = new JSONObject();
            for (int i=0 ; i<domains.length(); i++)
            {
                // For domains ["a","b"] and defaultDomainVersion "2" this builds
                // {"a":"2","b":"2"}; a repeated name just overwrites with the same value.
                defaultDomainsVersions.put(domains.getString(i), defaultGlobalSettings.optString("defaultDomainVersion"));
            }
            return defaultDomainsVersions;
        }
        catch (Exception e){
            Log.e("mce", MessageFormatter.format(StringJoins.join("[ConfigurationUtils] (ProcessDomainVersions) Exception: ", e)));
            // A null domain list, an unreadable settings asset or a non-string array entry all end
            // here.
            return new JSONObject();
        }
    }
}
