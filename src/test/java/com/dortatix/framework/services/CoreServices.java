package com.dortatix.framework.services;

import backend.BackendServer;

import com.dortatix.AppHarness;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.auth.AuthMemory;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.sdk.SdkCore;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Launches the app as Android would (AppHarness), as a new process:
 * the singletons an earlier start left behind in this JVM are cleared first, the storage stays. Requests
 * go through the page's bridge; a reply reads "done:" or "error:" followed by its data.
 */
public final class CoreServices {
    private static AppHarness harness;

    /** The backend stand-in, started unless it runs. */
    public static BackendServer server() throws Exception {
        return BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    public static AppHarness launch() throws Exception {
        if (ServiceManager.getInstance() != null) {
            // The last process stops its timers, as the app does when it leaves the screen, and ends.
            for (Service service : ServiceManager.getServiceMap().values()) {
                if (service instanceof Logging) {
                    ((Logging) service).cancelTimers();
                } else if (service instanceof Auth) {
                    ((Auth) service).cancelTimerTask();
                }
            }
        }
        for (Class<?> type : new Class<?>[]{ServiceManager.class, SdkCore.class}) {
            Field instance = type.getDeclaredField(type == SdkCore.class ? "instance" : "mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FrameworkHostService.startedState.value = false;
        FrameworkHostService.readyTask.resolvedValues.clear();
        AuthMemory.clear();
        harness = AppHarness.launch();
        harness.runUntil(() -> FrameworkHostService.kernelTask != null && !FrameworkHostService.kernelTask.resolvedValues.isEmpty(), 20000);
        return harness;
    }

    /** Sends without waiting: for commands that answer nothing. */
    public static void send(String service, int command, String data) throws Exception {
        harness.bridge().request(new JSONObject().put("service", service).put("context", "send")
                .put("request", new JSONObject().put("command", command).put("data", data)).toString());
    }

    public static String request(String service, int command, String data) throws Exception {
        JSONObject reply = harness.request(service, command, data);
        return reply == null ? null : reply.getString("role") + ":" + reply.opt("data");
    }
}
