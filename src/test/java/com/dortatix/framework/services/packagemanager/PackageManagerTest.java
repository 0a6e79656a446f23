package com.dortatix.framework.services.packagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private DeviceBridge bridge;

    private String call(int command, String arguments) throws Exception {
        return bridge.call(command, arguments);
    }

    /** Serves /update.zip (js/new.js) and anything else as a file that is not a zip. */
    private static HttpServer updateServer() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("js/new.js"));
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/update.zip") ? zip.toByteArray() : "not a zip".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aPackageInAFolderOfItsOwnIsUpdatedThere() throws Exception {
        File folder = new File(app.getFilesDir(), "applications/other");
        write(new File(folder, "package.json"), "{\"main\":\"index.html\",\"name\":\"other\",\"version\":\"1.0\"}");
        HttpServer server = updateServer();
        try {
            bridge = new DeviceBridge("packageManager");
            assertEquals("{\"result\":true}", call(IPC.protocol.request.APPLY_CHANGES, "{\"packageName\":\"other\",\"updatePath\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/update.zip\",\"deleteList\":[],\"packageDescriptor\":{}}"));
            assertTrue(new File(folder, "js/new.js").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webAppPackagesAreListedAndUpdatedFromTheServer() throws Exception {
        File applications = new File(app.getFilesDir(), "applications");
        write(new File(applications, "package.json"), "{\"main\":\"index.html\",\"name\":\"demo\",\"version\":\"1.0\"}");
        write(new File(applications, "mcepackagedesc"), "{\"v\":1}");
        write(new File(applications, "old.js"), "old");
        HttpServer server = updateServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            bridge = new DeviceBridge("packageManager");
            assertEquals("demo", new JSONObject(call(IPC.protocol.request.LIST_APPS, "{}")).getJSONArray("installedApps").getJSONObject(0).getString("name"));
            assertEquals("{\"packageInfo\":{\"entry\":\"index.html\"}}", call(IPC.protocol.request.GET_PACKAGE_INFO, "{\"packageName\":\"demo\"}"));
            assertEquals("{\"descriptor\":{\"v\":1}}", call(IPC.protocol.request.GET_DESCRIPTOR, "{\"packageName\":\"demo\"}"));

            assertEquals("{\"result\":true}", call(IPC.protocol.request.APPLY_CHANGES,
                    "{\"packageName\":\"demo\",\"updatePath\":\"" + base + "/update.zip\",\"deleteList\":[\"old.js\"],\"packageDescriptor\":{\"v\":2}}"));
            assertEquals("new", new String(Files.readAllBytes(new File(applications, "js/new.js").toPath()), StandardCharsets.UTF_8));
            assertFalse(new File(applications, "old.js").exists());
            assertFalse(new File(applications, "update.zip").exists());
            assertEquals("{\"descriptor\":{\"v\":2}}", call(IPC.protocol.request.GET_DESCRIPTOR, "{\"packageName\":\"demo\"}"));

            assertEquals("error:", call(IPC.protocol.request.APPLY_CHANGES,
                    "{\"packageName\":\"demo\",\"updatePath\":\"" + base + "/broken.zip\",\"deleteList\":[],\"packageDescriptor\":{}}"));
            assertEquals("error:", call(IPC.protocol.request.GET_PACKAGE_INFO, "{\"packageName\":\"missing\"}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceAppsAnswerAboutThisApp() throws Exception {
        bridge = new DeviceBridge("packageManager");
        assertEquals("app.mce.demo", call(IPC.protocol.request.GET_PACKAGE_NAME, "{}"));
        assertEquals("false", call(IPC.protocol.request.IS_SYSTEM_APP, "{\"packageName\":\"app.mce.demo\"}"));
        assertEquals("false", call(IPC.protocol.request.IS_ADMIN_ENABLED, "{\"packageName\":\"app.mce.demo\"}"));
        assertTrue(call(IPC.protocol.request.GET_APP_ICON, "{\"packageName\":\"app.mce.demo\"}").length() > 30);
        assertEquals("false", call(IPC.protocol.request.IS_DEVICE_SECURED, "{}"));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        assertEquals("true", call(IPC.protocol.request.IS_DEVICE_SECURED, "{}"));
        assertEquals("[{\"packageName\":\"app.mce.demo\",\"appLabel\":\"MCE\",\"isSystemApp\":false}]", call(IPC.protocol.request.GET_RUNNING_SERVICES, "{}"));
        assertEquals("", call(IPC.protocol.request.FORCE_CLOSE_APP, "{\"packageName\":\"com.other\"}"));
    }

    @Test
    public void deleteAppOpensTheUninstallDialogAndAnswersItsResult() throws Exception {
        bridge = new DeviceBridge("packageManager");
        assertEquals("error:missingPermission", call(IPC.protocol.request.DELETE_APP, "{\"packageName\":\"com.other\"}"));

        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        ResolveInfo uninstaller = new ResolveInfo();
        uninstaller.activityInfo = new ActivityInfo();
        uninstaller.activityInfo.packageName = "com.android.packageinstaller";
        uninstaller.activityInfo.name = "UninstallerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(PackageManager.getDeleteAppIntent("com.other"), uninstaller);
        String delete = bridge.open(IPC.protocol.request.DELETE_APP, "{\"packageName\":\"com.other\"}");
        bridge.runUntil(() -> !bridge.app.otherActivities.isEmpty());
        ActivityController<ActivityForResult> trampoline = Robolectric.buildActivity(ActivityForResult.class, bridge.app.otherActivities.remove(0)).setup();
        Intent dialog = shadowOf(trampoline.get()).getNextStartedActivityForResult().intent;
        assertEquals("package:com.other", dialog.getDataString());
        // The uninstaller, another app, comes up; the user confirms. Its result arrives before the app's screen is resumed.
        bridge.app.leave(trampoline, bridge.app.appController);
        trampoline.restart();
        shadowOf(trampoline.get()).receiveResult(dialog, Activity.RESULT_OK, null);
        assertFalse("answered before the user is back", bridge.app.runUntil(
                () -> bridge.app.replies.stream().anyMatch(reply -> delete.equals(reply.optString("context"))), 1500));
        trampoline.resume();
        assertEquals("true", bridge.reply(delete, "done", 0));
    }
}
