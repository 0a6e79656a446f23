package com.dortatix.framework.services;

import com.dortatix.AppHarness;

import org.json.JSONObject;

/**
 * The web UI's side of a device-facing service: requests, notifications and replies through the
 * app's AndroidWebViewBridge, with the app launched by AppHarness.
 */
public final class DeviceBridge {
    public final AppHarness app;
    private final String service;
    private int context;

    /**
     * Each test has a new Application, while the framework's singletons live as long as the test JVM:
     * they are cleared so that the kernel boots its services again on this Application.
     */
    public DeviceBridge(String service) throws Exception {
        java.lang.reflect.Field instance = com.dortatix.framework.kernel.ServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        com.dortatix.frameworkhost.FrameworkHostService.startedState.value = false;
        this.service = service;
        this.app = AppHarness.launch();
    }

    /** The reply's data, prefixed "error:" when the call was rejected. */
    public String call(int command, String data) throws Exception {
        JSONObject reply = app.request(service, command, data);
        return (reply.getString("role").equals("error") ? "error:" : "") + reply.get("data");
    }

    /** Sends a request and returns its context once the service holds the call (or after 2 s, for a call answered at once). */
    public String open(int command, String data) throws Exception {
        String requestContext = service + "-" + (++context);
        java.util.Map calls = Service.getPromiseContextMap(com.dortatix.framework.kernel.ServiceManager.getService(service));
        int before = calls.size();
        app.bridge().request(new JSONObject().put("service", service).put("context", requestContext)
                .put("request", new JSONObject().put("command", command).put("data", data)).toString());
        app.runUntil(() -> calls.size() > before, 2000);
        return requestContext;
    }

    /** Sends the UI's notification (e.g. "stop") to an open request. */
    public void notify(String requestContext, String name) throws Exception {
        app.bridge().request(new JSONObject().put("service", service).put("context", requestContext).put("role", "notify")
                .put("name", "notify").put("notification", new JSONObject().put("name", name)).toString());
    }

    /** The index-th reply of the given role ("event", "done", "error") for the request, as {name, data} or data. */
    public String reply(String requestContext, String role, int index) {
        String[] found = new String[1];
        if (!app.runUntil(() -> {
            int seen = 0;
            for (JSONObject reply : app.replies) {
                if (requestContext.equals(reply.optString("context")) && role.equals(reply.optString("role")) && seen++ == index) {
                    found[0] = role.equals("event") ? "{\"name\":" + JSONObject.quote(reply.optString("name")) + ",\"data\":" + reply.opt("data") + "}" : String.valueOf(reply.opt("data"));
                    return true;
                }
            }
            return false;
        }, 10000)) {
            throw new AssertionError("no " + role + " reply for " + requestContext);
        }
        return found[0];
    }

    public void runUntil(AppHarness.Condition condition) {
        if (!app.runUntil(condition, 10000)) {
            throw new AssertionError("condition not met in time");
        }
    }
}
