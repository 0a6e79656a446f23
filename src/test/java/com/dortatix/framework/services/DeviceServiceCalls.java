package com.dortatix.framework.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import promise.Promise;

/**
 * Starts a device-facing service the way ServiceManager does (context, initialize, register) and
 * calls it through Service.call, playing the main looper until replies arrive.
 */
public final class DeviceServiceCalls {
    public final Service service;
    public final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Object done;
    private Object error;
    private boolean settled;

    public DeviceServiceCalls(Service service) {
        this.service = service;
        service.setContext(RuntimeEnvironment.getApplication());
        waitFor(service.initialize((name, instance) -> { }));
    }

    /** Sends the command; events, done and error replies are recorded as they come back. */
    public Promise call(int command, String arguments) {
        Promise promise = service.call(command, arguments);
        promise.addLatestListener(e -> events.add((String) e));
        promise.addResolveListener(r -> { done = r; settled = true; });
        promise.addRejectListener(r -> { error = r; settled = true; });
        return promise;
    }

    /** Sends a notification to the running call once the service holds it (the UI's "notify"). */
    public void notifyCall(Promise promise, String name) throws Exception {
        idleUntil(() -> !Service.getPromiseContextMap(service).isEmpty());
        promise.dispatchToEventListeners(new JSONObject().put("name", "notify").put("notification", new JSONObject().put("name", name)));
    }

    public boolean settled() {
        return settled;
    }

    /** Plays the main looper until the call settles; returns its serviceResponse ("error:" prefixed when rejected). */
    public String result() throws Exception {
        idleUntil(() -> settled);
        Object reply = done != null ? done : error;
        String response = String.valueOf(new JSONObject((String) reply).get("serviceResponse"));
        return done != null ? response : "error:" + response;
    }

    public String event(int index) throws Exception {
        idleUntil(() -> events.size() > index);
        return new JSONObject(events.get(index)).get("serviceResponse").toString();
    }

    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void waitFor(Promise promise) {
        boolean[] done = {false};
        promise.addResolveListener(r -> done[0] = true);
        idleUntil(() -> done[0]);
    }
}
