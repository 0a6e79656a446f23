/*
 * Builds a capability report, split into info, settings, suggestions and execute groups, for a
 * given OS version. GetCapabilities reflects over the nested classes of Types, picks a group from
 * each class's simple name, and adds one entry per field name that holds automatic and supported
 * flags. Both flags default to whether the version is ECLAIR or later. A fixed list of overrides
 * then adjusts named entries by OS version and device manufacturer. Any failure, including an
 * override naming an entry absent from the reflected fields, leaves the returned object empty.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.os.Build;

import com.dortatix.framework.services.device.Types;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCapabilities {

    private final static String CLASS_TYPE_INFO         = "InfoTypes";
    private final static String CLASS_TYPE_SETTINGS     = "SettingTypes";
    private final static String CLASS_TYPE_SUGGESTIONS  = "SuggestionTypes";
    private final static String CLASS_TYPE_EXECUTE      = "ExecuteTypes";

    /**
     * True for LG or LGE manufacturers unless the model name contains nexus in any case. It is
     * evaluated afresh on each call.
     */
    private static boolean IsDeviceAffected() {
        // LG devices, except Nexus models, are treated as affected.
        return !Build.MODEL.toLowerCase().contains("nexus") && (Build.MANUFACTURER.equalsIgnoreCase("LG") || Build.MANUFACTURER.equalsIgnoreCase("LGE"));
    }

    /**
     * getJSONObject throws JSONException when name is absent, which aborts the whole
     * GetCapabilities build.
     */
    private static void SetSupported(JSONObject json, String name, boolean value) throws JSONException {
        JSONObject config = json.getJSONObject(name);
        config.put("supported", value);
    }

    private static void SetAutomatic(JSONObject json, String name, boolean value) throws JSONException {
        JSONObject config = json.getJSONObject(name);
        config.put("automatic", value);
    }

    public JSONObject GetCapabilities(int OsVersion) {
        JSONObject ret = new JSONObject();
        JSONObject infoResult = new JSONObject();
        JSONObject suggestionsResult = new JSONObject();
        JSONObject executeResult = new JSONObject();
        JSONObject settingsResult = new JSONObject();

        // Example: OsVersion 4 makes every default false, while values set explicitly by the
        // overrides below still apply.
        boolean defaultValue = (OsVersion >= Build.VERSION_CODES.ECLAIR);

        try {
            // Create a JSON object with default fields for each capability class
            Class<?>[] Capabilities = Types.class.getDeclaredClasses();
            for (Class<?> capability : Capabilities) {
                Field[] capabilityFields = capability.getDeclaredFields();
                String capabilityClassName = capability.getSimpleName();
                JSONObject currentJsonOb = null;
                for (Field field : capabilityFields) {
                    String name = field.getName();
                    if (name.indexOf('$') == -1) // skip synthetic fields
                    {
                        JSONObject configElement = new JSONObject();
                        int capabilityEnumValue = -1;
                        switch (capabilityClassName) {
                            case CLASS_TYPE_INFO:
                                capabilityEnumValue = 0;
                                break;
                            case CLASS_TYPE_SETTINGS:
                                capabilityEnumValue = 1;
                                break;
                            case CLASS_TYPE_SUGGESTIONS:
                                capabilityEnumValue = 2;
                                break;
                            case CLASS_TYPE_EXECUTE:
                                capabilityEnumValue = 3;
                                break;
                        }
                        // An unknown class leaves capabilityEnumValue at -1. It reaches default,
                        // where continue moves on to the next field before currentJsonOb is used.
                        switch (capabilityEnumValue) {
                            case 0: // InfoTypes
                                configElement.put("automatic", defaultValue);
                                configElement.put("supported", defaultValue);
                                currentJsonOb = infoResult;
                                break;
                            case 1: // SettingTypes
                                configElement.put("automatic", defaultValue);
                                configElement.put("supported", defaultValue);
                                currentJsonOb = settingsResult;
                                break;
                            case 2: // (SuggestionTypes)
                                // Suggestions are not automatic by default. The same element is
                                // also listed under execute, since suggestions run through the
                                // execute command.
                                configElement.put("automatic", false);
                                configElement.put("supported", defaultValue);
                                // The same configElement object goes into both suggestions and
                                // execute, so a later SetSupported or SetAutomatic on
                                // executeResult for that name also changes the suggestions entry.
                                // A same-named ExecuteTypes field would replace it in execute,
                                // depending on class order.
                                suggestionsResult.put(name, configElement);
                                currentJsonOb = executeResult;
                                break;
                            case 3: // (ExecuteTypes)
                                configElement.put("automatic", defaultValue);
                                configElement.put("supported", defaultValue);
                                currentJsonOb = executeResult;
                                break;
                            default:
                                continue;
                        }
                        currentJsonOb.put(name, configElement);
                    }
                }
            }

            {
                // Overrides run after the defaults so they take precedence, and each name they use
                // must exist among the reflected fields.
                SetSupported(infoResult, "batteryUsageSinceCharge", false);
                SetAutomatic(infoResult, "batteryUsageSinceCharge", false);

                SetSupported(infoResult, "batteryAverageLifeMsec", false);
                SetAutomatic(infoResult, "batteryAverageLifeMsec", true);

                // Example: OsVersion 12 (HONEYCOMB_MR1) gives true and 11 gives false; automatic
                // keeps its default either way.
                SetSupported(infoResult, "connectivityDataAppsUsage", (OsVersion >= Build.VERSION_CODES.HONEYCOMB_MR1));

                // On an affected LG device both flags become false whatever the OsVersion.
                SetSupported(infoResult, "generalUnknownApps", !IsDeviceAffected());
                SetAutomatic(infoResult, "generalUnknownApps", !IsDeviceAffected());

                // Only enabled for devices not known to be affected.
                SetSupported(infoResult, "storageAppsUsage", !IsDeviceAffected());
                SetAutomatic(infoResult, "storageAppsUsage", !IsDeviceAffected());
            }

            {
                // Only automatic is overridden here, and supported keeps the ECLAIR-based default.
                // GPS and airplane mode are automatic only below KITKAT, and data roaming only
                // below JELLY_BEAN_MR1.
                SetAutomatic(settingsResult, "connectivityGPSEnabled", (OsVersion < Build.VERSION_CODES.KITKAT));

                SetAutomatic(settingsResult, "connectivityAirplaneModeEnabled", (OsVersion < Build.VERSION_CODES.KITKAT));

                SetAutomatic(settingsResult, "connectivityDataRoamingEnabled", (OsVersion < Build.VERSION_CODES.JELLY_BEAN_MR1));

                SetSupported(settingsResult, "connectivityNFCEnabled", false);
                SetAutomatic(settingsResult, "connectivityNFCEnabled", false);

                SetSupported(executeResult, "systemCloseProcess", false);
                SetAutomatic(executeResult, "systemCloseProcess", false);

                // Uninstalling a package is reported as supported but never automatic, for every
                // OsVersion.
                SetSupported(executeResult, "storageUninstallPackage", true);
                SetAutomatic(executeResult, "storageUninstallPackage", false);

                SetSupported(executeResult, "systemOTAUpdate", false);
                SetAutomatic(executeResult, "systemOTAUpdate", false);
            }

            ret.put("info", infoResult);
            ret.put("settings", settingsResult);
            ret.put("suggestions", suggestionsResult);
            ret.put("execute", executeResult);
        } catch (Exception excp) {
        }

        return ret;
    }
}
