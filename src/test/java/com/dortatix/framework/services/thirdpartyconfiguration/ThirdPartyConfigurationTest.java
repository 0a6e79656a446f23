package com.dortatix.framework.services.thirdpartyconfiguration;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dortatix.framework.services.CoreServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdPartyConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesComeFromTheRemoteConfigBackend() throws Exception {
        BackendServer backend = CoreServices.server();
        backend.remoteConfig.put("retail", "{\"context\":\"shop\",\"store\":{\"url\":\"https://shop.example\"}}");
        backend.remoteConfig.put("broken", "not json");
        CoreServices.start(app);

        String reply = CoreServices.request("thirdPartyConfiguration", IPC.protocol.request.GET_STORES, "{}");
        JSONObject stores = new JSONObject(reply.substring("done:".length()));
        assertEquals(1, stores.length());
        assertEquals("shop", stores.getJSONObject("retail").getString("context"));
        assertEquals("https://shop.example", stores.getJSONObject("retail").getJSONObject("store").getString("url"));
        assertEquals("done:false", CoreServices.request("thirdPartyConfiguration", IPC.protocol.request.FEATURE_ENABLED, "{}"));
    }

    @Test
    public void failedFetchRejectsWithTheFetchError() throws Exception {
        CoreServices.server();
        CoreServices.start(app);
        BackendServer.stop();
        assertEquals("error:" + ThirdPartyConfiguration.ERROR_FETCHING_THIRD_PARTY_CONFIGURATION,
                CoreServices.request("thirdPartyConfiguration", IPC.protocol.request.GET_STORES, "{}"));
    }
}
