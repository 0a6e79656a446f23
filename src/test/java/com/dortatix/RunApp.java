package com.dortatix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import config.ServiceBlocklist;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app as Android would, prints what shows, writes a screenshot,
 * then keeps the app running for -Drun.seconds (WebSocket on 127.0.0.1:9898). Left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        System.out.println("[run] backend stand-in on 127.0.0.1:" + BackendServer.start(BackendServer.DEFAULT_PORT).port());
        System.out.println("[run] launching com.dortatix.MainActivity with the launcher intent");
        AppHarness harness = AppHarness.start(AppHarness.launcherIntent());
        harness.runUntil(() -> harness.app != null, 10000);
        System.out.println("[run] activity showing: " + (harness.app == null ? "none" : harness.app.getClass().getName()));
        System.out.println("[run] splash showing: " + harness.app.splashActive + ", screenshot: " + screenshot(harness, "splash.png"));
        harness.runUntil(() -> harness.pageUrl != null && !FrameworkHostService.readyTask.resolvedValues.isEmpty(), 20000);
        System.out.println("[run] framework host service: " + (harness.host == null ? "not started" : "started"));
        System.out.println("[run] web view loaded: " + harness.pageUrl);
        System.out.println("[run] splash showing: " + (harness.app != null && harness.app.splashActive));
        Map<Object, Object> statuses = new TreeMap<>(ServiceManager.getServiceStatus(ServiceManager.getInstance()));
        for (ServiceManager.ServiceName name : ServiceManager.ServiceName.values()) {
            boolean running = ServiceManager.getServiceMap().values().stream().anyMatch(s -> s.getClass().getSimpleName().equals(name.name()));
            String state = running ? "running" : Arrays.asList(ServiceBlocklist.names).contains(name.name()) ? "blocklisted" : "not in the build";
            System.out.println("[run] service " + name + ": " + state + " (boot status " + statuses.get(name.name()) + ")");
        }
        System.out.println("[run] screenshot: " + screenshot(harness, "screenshot.png"));

        long seconds = Long.getLong("run.seconds", 0);
        System.out.println("[run] running " + seconds + " s; WebSocket on ws://127.0.0.1:9898/");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            harness.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("[run] done");
    }

    private static File screenshot(AppHarness harness, String name) throws Exception {
        View root = harness.app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File("target/" + name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot;
    }
}
