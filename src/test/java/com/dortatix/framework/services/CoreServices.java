package com.dortatix.framework.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.AuthMemory;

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
 * Starts the framework's services on the test's application as a fresh app start does (the
 * configuration assets installed, ServiceManager booted), with the backend stand-in running, and
 * sends requests through ServiceManager.serviceCall, the join the bridge's router calls.
 */
public final class CoreServices {
    public static BackendServer server() throws Exception {
        return BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /** A new app process on the same storage: the singletons of the last one are gone. */
    public static void start(Application app) throws Exception {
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

    /** "done:" or "error:" with the reply's serviceResponse, or null when none came in 10 s. */
    public static String request(String service, int command, String data) throws Exception {
        return await(ServiceManager.serviceCall(service, command, data));
    }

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
