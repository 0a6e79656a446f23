package com.dortatix.framework.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;

import com.dortatix.AppHarness;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.auth.AuthMemory;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.sdk.SdkCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import promise.Promise;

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

    /** The services alone on the test's application (no screen): assets installed, ServiceManager booted. */
    public static void start(Application app) throws Exception {
        harness = null;
        Field instance = ServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AuthMemory.clear();
        File dir = new File(app.getFilesDir(), "configuration");
        if (!dir.exists()) {
            dir.mkdirs();
            for (String name : app.getAssets().list("configuration")) {
                try (InputStream in = app.getAssets().open("configuration/" + name);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    in.transferTo(out);
                }
            }
        }
        await(ServiceManager.initialize(app));
    }

    /** Through the bridge once launched, else through ServiceManager.serviceCall, the join the bridge's router calls. */
    public static String request(String service, int command, String data) throws Exception {
        if (harness == null) {
            return await(ServiceManager.serviceCall(service, command, data));
        }
        JSONObject reply = harness.request(service, command, data);
        return reply == null ? null : reply.getString("role") + ":" + reply.opt("data");
    }

    /** "done:" or "error:" with the reply's serviceResponse, or null when none came in 10 s. */
    public static String await(Promise call) throws Exception {
        List<String> replies = new ArrayList<>();
        call.addResolveListener(reply -> replies.add("done:" + response(reply)));
        call.addRejectListener(reply -> replies.add("error:" + response(reply)));
        for (int i = 0; i < 2000 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return replies.isEmpty() ? null : replies.get(0);
    }

    private static Object response(Object reply) {
        try {
            return new JSONObject((String) reply).opt("serviceResponse");
        } catch (Exception e) {
            return reply;
        }
    }
}
