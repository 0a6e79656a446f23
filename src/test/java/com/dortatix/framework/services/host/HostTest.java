package com.dortatix.framework.services.host;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dortatix.AppHarness;
import com.dortatix.framework.services.CoreServices;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    private static JSONObject answer(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("done:"));
        return new JSONObject(reply.substring(5));
    }

    @Test
    public void infoIdentifiersLocaleLogAndBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreServices.launch();
        JSONObject info = answer(request("host", IPC.protocol.request.GET_FRAMEWORK_INFO, "{}"));
        assertEquals("android", info.getString("name"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, info.getString("version"));
        AppHarness harness = CoreServices.launch();
        assertEquals(info.getString("frameworkId"), answer(request("host", IPC.protocol.request.GET_FRAMEWORK_INFO, "{}")).getString("frameworkId"));

        JSONObject identifiers = answer(request("host", IPC.protocol.request.GET_IDENTIFIERS, "{}"));
        assertEquals("[\"android\",\"robolectric\",\"robolectric\"]", identifiers.getJSONArray("device").toString());
        assertEquals("sampleshop", identifiers.getJSONArray("account").getString(0));

        Locale locale = Locale.getDefault();
        JSONObject answer = answer(request("host", IPC.protocol.request.GET_LOCALE, "{}"));
        assertEquals(locale.getCountry() + " " + locale.getLanguage() + " " + locale, answer.getString("region") + " " + answer.getString("language") + " " + answer.getString("locale"));

        assertEquals("done:", request("host", IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, "{\"msg\":\"page shown\"}"));
        assertTrue(ShadowLog.getLogsForTag("mce").stream().anyMatch(log -> log.msg.equals("page shown")));

        assertEquals("done:true", request("host", IPC.protocol.request.OPEN_BROWSER, "{\"url\":\"https://example.com/help\"}"));
        Intent browser = harness.otherActivities.get(harness.otherActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
    }
}
