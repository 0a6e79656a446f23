package com.dortatix.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import promise.Promise;

/**
 * The SDK's state: the default domain version, and SDK events kept until the framework is ready,
 * then written through the Logging service.
 */
public final class SdkCore {
    private static SdkCore instance;

    public JSONObject domainVersion = null;
    public Object promise = new Promise();
    public Object logging = null;

    private SdkCore() {
        ((Promise) this.promise).addResolveListener(new LoggingServiceTrigger(this));
    }

    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * Resource strings are read where used; there is no copy to refresh.
     */
    public void updateStringsCache() {
    }

    public static void sendEvent(String eventType, JSONObject info) {
        SdkCore core = getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject log = new JSONObject().put("event_type", eventType).put("event_info", new JSONObject().put(eventType, info))
                    .put("event_severity", "info").put("event_id", UUID.randomUUID().toString()).put("context", new JSONObject())
                    .put("package_version", core.domainVersion).put("event_time", format.format(new Date()));
            ((Promise) core.promise).addResolveListener(new FrameworkInitTrigger(core, 1, new JSONArray().put(log)));
        } catch (Exception e) {
        }
    }
}
