package com.dortatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.frameworkhost.FrameworkHostService;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start chain's jobs: launch, deep link, exit, foreground. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @AfterClass
    public static void forgetTheApp() {
        AppHarness.reset();
    }

    @Test
    public void launchShowsTheWebUiAndBootsEveryServiceInTheBuild() throws Exception {
        AppHarness harness = AppHarness.start(AppHarness.launcherIntent());
        boolean[] frameworkLoaded = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                frameworkLoaded[0] = true;
            }
        }, new IntentFilter("frameworkLoaded"));
        harness.runUntil(() -> harness.pageUrl != null && !FrameworkHostService.readyTask.resolvedValues.isEmpty(), 20000);

        assertNotNull("AppActivity shows", harness.app);
        assertFalse(harness.app.isFinishing());
        assertFalse("the page ended the splash", harness.app.splashActive);
        assertNotNull("FrameworkHostService started", harness.host);
        assertTrue(frameworkLoaded[0]);
        assertEquals("file:///android_asset/web/index.html?platform=android", harness.pageUrl);

        Set<Class<?>> booted = new HashSet<>();
        for (Service service : ServiceManager.getServiceMap().values()) {
            booted.add(service.getClass());
        }
        for (ServiceManager.ServiceName name : ServiceManager.ServiceName.values()) {
            try {
                Class<?> type = Class.forName("com.dortatix.framework.services." + name.name().toLowerCase(Locale.ENGLISH) + "." + name.name());
                assertTrue(name + " booted", !Service.class.isAssignableFrom(type) || booted.contains(type));
            } catch (ClassNotFoundException e) {
                // not in the build: the boot passed over it
            }
        }
        assertTrue(ServiceManager.getServiceMap().containsKey("jarvisRouter"));

        JSONObject reply = harness.request("noSuchService", 1, "{}");
        assertEquals("error", reply.getString("role"));
        assertEquals("notSupported", reply.getString("data"));
    }

    @Test
    public void deepLinkWithCategoryGivesTheFlowInput() throws Exception {
        Intent intent = AppHarness.launcherIntent().setData(Uri.parse("mce://link?journeyId=j7&categoryId=42"));
        AppHarness harness = AppHarness.launch(intent, false);

        JSONObject flow = harness.app.flowInput.getJSONObject("autoLaunchFlow");
        assertEquals("j7", flow.getString("journeyId"));
        assertEquals("categories/42", flow.getString("path"));
        assertEquals("42", flow.getJSONObject("logData").getJSONObject("linkParameters").getString("categoryId"));
        assertEquals(flow.toString(), harness.app.webView.flowInput.getJSONObject("autoLaunchFlow").toString());
        // The page, loaded from a file with the link's input, reaches neither other files nor other origins.
        assertFalse(harness.app.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(harness.app.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void deepLinkAboveThisVersionOpensTheStoreAndFinishes() {
        Intent intent = AppHarness.launcherIntent().setData(Uri.parse("mce://link?journeyId=j7&categoryId=42&amv=" + (BuildConfig.VERSION_CODE + 1)));
        AppHarness harness = AppHarness.launch(intent, false);

        assertNull(harness.app);
        assertEquals("market://details?id=app.mce.demo", harness.otherActivities.get(0).getDataString());
        assertTrue(harness.main.isFinishing());
    }

    @Test
    public void deepLinkWithoutCategoryStartsWithNoFlowInput() {
        Intent intent = AppHarness.launcherIntent().setData(Uri.parse("mce://link?journeyId=j7"));
        AppHarness harness = AppHarness.launch(intent, false);

        assertNotNull(harness.app);
        assertNull(harness.app.flowInput);
    }

    @Test
    public void windowCloseFinishesTheFlowAndTheLauncher() {
        AppHarness harness = AppHarness.launch();
        assertFalse(harness.main.isFinishing());

        harness.bridge().windowClose("{\"result\":\"done\"}");
        harness.step();

        assertTrue(harness.app.isFinishing());
        assertTrue(harness.main.isFinishing());
    }

    @Test
    public void foregroundStartPostsTheNotificationOnItsChannel() {
        FrameworkHostService.startedState.value = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameworkHostService.class).putExtra("start_foreground", true);
        FrameworkHostService service = Robolectric.buildService(FrameworkHostService.class, intent).create().startCommand(0, 1).get();

        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("mceFrameworkAgent_notification_channel", notification.getChannelId());
        assertEquals(com.dortatix.sdk.AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
