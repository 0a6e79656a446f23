/*
 * Provides a host service that reports framework info, device identifiers and locale, writes log
 * lines and opens a browser, each answering through a Promise. Initialization fills the shared
 * FrameworkInfo: the version from the package manager, a fixed name, and an identifier. The
 * identifier is read from the configuration service's preference store or, when absent or empty,
 * is a new lowercase random UUID that is saved back. setServiceMethodsMap ties numeric request
 * codes from IPC to method names plus parameter names and types. getFrameworkId blocks on a latch
 * until the info promise resolves.
 */
package com.dortatix.framework.services.host;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import logging.MessageFormatter;

public class Host extends Service {
    /**
     * Preference store name under which the identifiers entry is read; the framework identifier
     * uses its own store named framework_id instead.
     */
    private final String HOST_SERVICE_STORE_NAME = "services_host";

    /**
     * Filled by initialization and read by getFrameworkInfo and getFrameworkId; its fields stay
     * null until initialization sets them.
     */
    private final FrameworkInfo frameworkInfo;

    public Host() {
        frameworkInfo = new FrameworkInfo();
    }

    @Override
    public Promise internalServiceInitialize() {
        // Resolved with null only once the identifier is known, so callers waiting on
        // initialization see all three fields set; version and name are set synchronously before
        // that.
        final Promise pr = new Promise();
        this.frameworkInfo.version = this.getFrameworkVersion();
        this.frameworkInfo.name = "android";

        this.generateFrameworkId().addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object frameworkID) {
                Host.this.frameworkInfo.frameworkId = (String) frameworkID;
                pr.resolve(null);
            }
        });

        return pr;
    }

    private Promise generateFrameworkId() {
        final Promise frameworkIDPromise = new Promise();
        // Generated on every call but only used and persisted when no stored identifier is found.
        final String guid = UUID.randomUUID().toString().toLowerCase();

        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        // Without a configuration service the new UUID is used directly, and setFrameworkIDPref
        // skips storing it because it makes the same null check.
        if (configurationService != null) {
            Promise configFrameworkValuePromise = configurationService.getPreferenceStoreValue("framework_id", "framework_id");
            configFrameworkValuePromise.addResolveListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    // A null result means nothing is stored yet, so the fresh UUID becomes the
                    // identifier and is saved for later runs.
                    if (data == null) {
                        Host.this.setFrameworkIDPref(guid);
                        frameworkIDPromise.resolve(guid);
                    } else {
                        try {
                            // The stored entry is expected as a JSONObject wrapping the identifier
                            // under value; an empty string there is handled like no value and
                            // replaced by the new UUID.
                            JSONObject dataJson = (JSONObject) data;
                            String configFrameworkID = dataJson.getString("value");

                            if (configFrameworkID == null || configFrameworkID.length() <= 0) {
                                Host.this.setFrameworkIDPref(guid);
                                frameworkIDPromise.resolve(guid);
                            } else {
                                frameworkIDPromise.resolve(configFrameworkID);
                            }
                        } catch (JSONException e) {
                            Log.e("mce", MessageFormatter.format("[Host] (generateFrameworkId) Exception: " + e));
                        }
                    }
                }
            });
        } else {
            Host.this.setFrameworkIDPref(guid);
            frameworkIDPromise.resolve(guid);
        }

        return frameworkIDPromise;
    }

    private String getFrameworkVersion() {
        PackageManager pm = this.mContext.getPackageManager();
        String appPackageName = this.mContext.getPackageName();
        // Returned when the package lookup throws; flags 0 asks getPackageInfo for no extra data.
        String version = "1.0.0";

        try {
            version = pm.getPackageInfo(appPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("mce", MessageFormatter.format("[Host] (getFrameworkVersion) Exception: " + e));
        }

        return version;
    }

    public String getDeviceLanguage() {
        // Display names are localized to the default locale, so a French default locale gives
        // Français, which lowercases to français and maps to french; Locale.ENGLISH keeps the
        // lowercasing free of locale-specific case rules.
        String deviceDisplayLanguage = java.util.Locale.getDefault().getDisplayLanguage().toLowerCase(java.util.Locale.ENGLISH);

        switch (deviceDisplayLanguage) {
            case IPC.DisplayLanguages.ENGLISH:
                return IPC.Languages.ENGLISH;
            case IPC.DisplayLanguages.SPANISH:
                return IPC.Languages.SPANISH;
            case IPC.DisplayLanguages.FRENCH:
                return IPC.Languages.FRENCH;
            case IPC.DisplayLanguages.ITALIAN:
                return IPC.Languages.ITALIAN;
            case IPC.DisplayLanguages.PORTUGUESE:
                return IPC.Languages.PORTUGUESE;
            case IPC.DisplayLanguages.ROMANIAN:
                return IPC.Languages.ROMANIAN;
            case IPC.DisplayLanguages.TURKISH:
                return IPC.Languages.TURKISH;
            case IPC.DisplayLanguages.ARABIC:
                return IPC.Languages.ARABIC;
            case IPC.DisplayLanguages.GREEK:
                return IPC.Languages.GREEK;
            // Any language not listed, including an empty display name, falls back to english.
            default:
                return IPC.Languages.ENGLISH;
        }
    }

    public String getFrameworkId() {
        // Blocks the calling thread until the listener counts down; the one-element array lets the
        // anonymous listener hand its result back.
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] frameworkId = {null};

        this.getFrameworkInfo().addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object data) {
                // toJSON drops a key whose value is null, so before initialization sets the
                // identifier this yields an empty string rather than null.
                frameworkId[0] = ((JSONObject) data).optString("frameworkId", "");
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e("mce", MessageFormatter.format("[Host] (getFrameworkId) Failed to wait for latch: " + e));
        }

        // Still null if the wait is interrupted before the listener runs.
        return frameworkId[0];
    }

    public Promise getFrameworkInfo() {
        // Resolved immediately with a fresh JSON snapshot of the current fields.
        Promise promise = new Promise();
        promise.resolve(this.frameworkInfo.toJSON());
        return promise;
    }

    public Promise getIdentifiers() {
        final Promise pr = new Promise();
        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        if (configurationService != null) {
            Promise promise = configurationService.getPreferenceStoreValue(this.HOST_SERVICE_STORE_NAME, "identifiers");
            promise.addResolveListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    // Missing or non-object results reject with null, so callers receive no error
                    // detail.
                    if ((data == null) || !(data instanceof JSONObject)) {
                        // Current identifiers not found
                        pr.reject(null);
                    } else {
                        JSONObject jsonObject = (JSONObject) data;
                        if (jsonObject.has("value")) {
                            try {
                                jsonObject = jsonObject.getJSONObject("value");

                                // When the device array is missing, android is added first;
                                // manufacturer and model are then appended. For example, a value
                                // without device resolves with device [android, MANUFACTURER,
                                // MODEL], while an existing array gets the two entries after its
                                // own.
                                JSONArray device = jsonObject.optJSONArray("device");
                                if (device == null) {
                                    device = new JSONArray().put("android");
                                    jsonObject.put("device", device);
                                }
                                device.put(Build.MANUFACTURER).put(Build.MODEL);

                                pr.resolve(jsonObject);
                            } catch (JSONException e) {
                                Log.e("mce", MessageFormatter.format("[Host] (getIdentifiers) Configuration service: sync: getIdentifiers.onDone: value field in identifiers does not exist: " + e));
                                pr.reject(null);
                            }
                        } else {
                            pr.reject(null);
                        }
                    }
                }
            });
            // A failed store read is logged and turned into the same null rejection.
            promise.addRejectListener(new Trigger() {
                @Override
                public void onTrigger(Object error) {
                    Log.e("mce", MessageFormatter.format("[Host] (getIdentifiers) Failed to get host store, Error: " + (error != null ? error.toString() : "null")));
                    pr.reject(null);
                }
            });
        } else {
            pr.reject(null);
        }
        return pr;
    }

    public Promise getLocale() {
        // For a default locale of en_US this gives region US, language en and locale en_US.
        JSONObject locale = new JSONObject();
        Locale systemLocale = Locale.getDefault();

        try {
            locale.put("region", systemLocale.getCountry());
            locale.put("language", systemLocale.getLanguage());
            locale.put("locale", systemLocale.toString());
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[Host] (getLocale) Exception building regionalInfo json: " + e));
        }

        return Promise.ofObject(locale);
    }

    public Promise openBrowser(String uri) {
        Log.d("mce", MessageFormatter.format("[Host] Executing openBrowser"));
        Promise promise = new Promise();
        // Stays TRUE unless an exception is thrown; the finally block resolves the promise with it
        // either way, so this promise never rejects.
        Boolean opened = Boolean.TRUE;
        try {
            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
            openBrowserIntent.setData(uri == null ? null : Uri.parse(uri));
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an Activity.
            openBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //without a uri, open the platform default browser's main activity.
            if (uri == null || uri.isEmpty()) {
                PackageManager pm = mContext.getPackageManager();
                // A fixed http URL is resolved only to find which activity handles web links; if
                // none resolves, info is null, and the resulting exception makes the promise
                // resolve FALSE.
                Intent dummyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                ActivityInfo info = dummyIntent.resolveActivityInfo(pm, 0);

                Intent openBrowserMainIntent = new Intent(Intent.ACTION_MAIN);
                // Starts that browser activity as a main entry point with no data.
                openBrowserMainIntent.setClassName(info.packageName, info.name);
                openBrowserMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(openBrowserMainIntent);
            } else {
                mContext.startActivity(openBrowserIntent);
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[Host] Exception (openBrowser): " + e));
            opened = Boolean.FALSE;
        } finally {
            promise.resolve(opened);
        }

        return promise;
    }

    public Promise writeSystemLog(String message) {
        Promise promise = new Promise();
        // The message is only passed through the formatter and logged at debug level; the promise
        // resolves with null.
        Log.d("mce", MessageFormatter.format(message));
        promise.resolve(null);
        return promise;
    }

    /**
     * Stores the identifier in the framework_id store under the key generateFrameworkId reads, and
     * does nothing when no configuration service is registered.
     */
    public void setFrameworkIDPref(String frameworkId) {
        Configuration configurationService = (Configuration) ServiceManager.getService("configuration");
        if (configurationService != null) {
            configurationService.setPreferenceStoreValue("framework_id", "framework_id", frameworkId, true);
        }
    }

    @Override
    public void setServiceName() {
        mServiceName = "host";
    }


    @Override
    public void setServiceMethodsMap() {
        // Maps each request code to the method to invoke; the name and type arrays below are keyed
        // by the same method names and match each other in length and order, e.g. writeSystemLog
        // takes one String named msg and openBrowser one String named url.
        mServiceMethodsMap.put(IPC.protocol.request.GET_FRAMEWORK_INFO, "getFrameworkInfo");
        mServiceMethodsMap.put(IPC.protocol.request.GET_IDENTIFIERS, "getIdentifiers");
        mServiceMethodsMap.put(IPC.protocol.request.GET_LOCALE, "getLocale");
        mServiceMethodsMap.put(IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, "writeSystemLog");
        mServiceMethodsMap.put(IPC.protocol.request.OPEN_BROWSER, "openBrowser");

        mNativeMethodParamNames.put("getFrameworkInfo", new String[]{});
        mNativeMethodParamNames.put("getIdentifiers", new String[]{});
        mNativeMethodParamNames.put("getLocale", new String[]{});
        mNativeMethodParamNames.put("writeSystemLog", new String[]{"msg"});
        mNativeMethodParamNames.put("openBrowser", new String[]{"url"});

        mNativeMethodParamTypes.put("getFrameworkInfo", new Class[] {});
        mNativeMethodParamTypes.put("getIdentifiers", new Class[] {});
        mNativeMethodParamTypes.put("getLocale", new Class[] {});
        mNativeMethodParamTypes.put("writeSystemLog", new Class[] {String.class});
        mNativeMethodParamTypes.put("openBrowser", new Class[] {String.class});
    }
}
