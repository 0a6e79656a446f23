package com.dortatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebViewClient;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import app.webview.PrintSession;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.jarviswebview.JarvisWebView;
import com.dortatix.sdk.AppActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would (the launcher intent to com.dortatix.MainActivity) and plays Android's
 * part: runs the main looper, starts each activity and service the app asks for, finishes the web page's
 * load and runs the page's own script (index.html: init with its callback name, then finishSplash). Then request() sends JSON
 * through the AndroidWebViewBridge object and collects the javascript:callback(...) replies.
 */
public final class AppHarness {
    public static final String CALLBACK = "mceBridgeResponse";

    public Activity main;
    private ActivityController<MainActivity> mainController;
    public AppActivity app;
    public ActivityController<AppActivity> appController;
    public FrameworkHostService host;
    public String pageUrl;
    public final List<Intent> otherActivities = new ArrayList<>();
    public final List<JSONObject> replies = new ArrayList<>();
    private String lastUrl;
    private int context;

    /**
     * Forgets the booted app (the kernel's singleton and start state, the screens), so that the next launch
     * boots anew. Robolectric gives each test its own Application while static state lives on: call it
     * after a class that launched the app (@AfterClass), so later classes don't reach its services.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(ServiceManager.class, "mInstance", null);
        FrameworkHostService.startedState.value = false;
        FrameworkHostService.readyTask.resolvedValues.clear();
        FrameworkHostService.currentActivity = null;
        AppActivity.instance = null;
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        FrameworkHostService.restartReceiver = null;
        // A new process: androidx.startup and the process lifecycle begin again.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "registry", new LifecycleRegistry(process));
        ReflectionHelpers.setField(process, "startedCounter", 0);
        ReflectionHelpers.setField(process, "resumedCounter", 0);
        ReflectionHelpers.setField(process, "pauseSent", true);
        ReflectionHelpers.setField(process, "stopSent", true);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Launches with the launcher intent and waits until the web page has loaded and the kernel is ready. */
    public static AppHarness launch() {
        return launch(launcherIntent(), true);
    }

    /** Launches with the given intent; without waitForPage, only until the first screen or outside activity starts. */
    public static AppHarness launch(Intent intent, boolean waitForPage) {
        AppHarness harness = start(intent);
        if (waitForPage) {
            harness.runUntil(() -> harness.pageUrl != null && !FrameworkHostService.readyTask.resolvedValues.isEmpty(), 20000);
        } else {
            harness.runUntil(() -> harness.app != null || !harness.otherActivities.isEmpty(), 10000);
        }
        return harness;
    }

    /** Forgets any app booted before, then only creates the launcher activity; step() or runUntil() play the rest. */
    public static AppHarness start(Intent intent) {
        reset();
        // Android's part at the process start: the manifest's content providers (androidx.startup's among them).
        try {
            for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppHarness harness = new AppHarness();
        harness.mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        harness.main = harness.mainController.get();
        return harness;
    }

    /**
     * Android's part when the user goes to another app from the given screens of this app (top first):
     * they pause and stop, and the time passes after which the process lifecycle tells of it.
     */
    public void leave(ActivityController<?>... screens) {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProcessLifecycleOwner.TIMEOUT_MS + 1));
    }

    /** Android's part when a screen of this app opens another of this app: the caller pauses, the screen comes up, the caller stops. */
    public <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> screen, Intent intent) {
        caller.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        caller.stop();
        return opened;
    }

    /**
     * Android's part when the user is back at a screen that started another for a result (request): the
     * finished screens of this app pause, the caller restarts, gets the result and resumes, and they stop.
     */
    public void back(ActivityController<?> caller, Intent request, int resultCode, Intent data, ActivityController<?>... finished) {
        for (ActivityController<?> screen : finished) {
            screen.pause();
        }
        caller.restart();
        shadowOf(caller.get()).receiveResult(request, resultCode, data);
        caller.resume();
        for (ActivityController<?> screen : finished) {
            screen.stop().destroy();
        }
    }

    public interface Condition {
        boolean met();
    }

    /** One round of Android's part; true when anything ran. */
    public boolean step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean ran = false;
        for (; !looper.isIdle(); ran = true) {
            looper.runOneTask();
            readWebView();
        }
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ran = true) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(AppActivity.class.getName())) {
                // CLEAR_TOP with SINGLE_TOP brings the running instance back with the new intent.
                int back = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                if (app != null && !app.isFinishing() && (intent.getFlags() & back) == back) {
                    appController.newIntent(intent);
                    continue;
                }
                // The launcher activity goes behind the first SDK screen.
                boolean first = app == null;
                if (first) {
                    mainController.pause();
                }
                appController = Robolectric.buildActivity(AppActivity.class, intent).setup();
                if (first) {
                    mainController.stop();
                }
                app = appController.get();
            } else {
                otherActivities.add(intent);
            }
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ran = true) {
            // Other services (e.g. the accessibility service, which the system binds) are the tests' to play.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(FrameworkHostService.class.getName())) {
                continue;
            }
            host = Robolectric.buildService(FrameworkHostService.class, intent).create().startCommand(0, 1).get();
        }
        return readWebView() || ran;
    }

    private boolean readWebView() {
        if (app != null && app.webView != null) {
            String url = shadowOf(app.webView).getLastLoadedUrl();
            if (url != null && !url.equals(lastUrl)) {
                lastUrl = url;
                readReply(url);
                if (pageUrl == null && !url.startsWith("javascript:")) {
                    pageUrl = url;
                    WebViewClient client = shadowOf(app.webView).getWebViewClient();
                    client.onPageFinished(app.webView, url);
                    bridge().init(CALLBACK);
                    bridge().flowEvent("{\"eventName\":\"finishSplash\",\"data\":{}}");
                }
                return true;
            }
        }
        return false;
    }

    public boolean runUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!step()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    public PrintSession bridge() {
        return app.webView.jsInterface;
    }

    /**
     * Sends {service, context, request:{command, data}} through the bridge and returns the done or error
     * reply for that context (null after the timeout); events for it land in replies.
     */
    public JSONObject request(String service, Object command, String dataJson) throws Exception {
        String requestContext = "harness-" + (++context);
        JSONObject request = new JSONObject().put("service", service).put("context", requestContext)
                .put("request", new JSONObject().put("command", command).put("data", dataJson));
        int seen = replies.size();
        bridge().request(request.toString());
        JSONObject[] found = new JSONObject[1];
        runUntil(() -> {
            for (int i = seen; i < replies.size(); i++) {
                JSONObject reply = replies.get(i);
                String role = reply.optString("role");
                if (requestContext.equals(reply.optString("context")) && (role.equals("done") || role.equals("error"))) {
                    found[0] = reply;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private void readReply(String url) {
        String prefix = "javascript:" + CALLBACK + "(\"";
        if (!url.startsWith(prefix) || !url.endsWith("\")")) {
            return;
        }
        String escaped = url.substring(prefix.length(), url.length() - 2);
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            json.append(c == '\\' && i + 1 < escaped.length() ? escaped.charAt(++i) : c);
        }
        try {
            replies.add(new JSONObject(json.toString()));
        } catch (Exception e) {
            throw new AssertionError("bridge reply is not JSON: " + url, e);
        }
    }
}
