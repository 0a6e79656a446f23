package com.dortatix.framework.services.thirdpartyconfiguration;

import static org.junit.Assert.assertEquals;

import com.dortatix.framework.services.CoreServices;
import com.dortatix.framework.services.DeviceBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyConfigurationTest {

    @Test
    public void storesComeFromTheRemoteConfigBackend() throws Exception {
        BackendServer backend = CoreServices.server();
        backend.remoteConfig.put("retail", "{\"context\":\"shop\",\"store\":{\"url\":\"https://shop.example\"}}");
        backend.remoteConfig.put("broken", "not json");
        DeviceBridge bridge = new DeviceBridge("thirdPartyConfiguration");

        JSONObject stores = new JSONObject(bridge.call(IPC.protocol.request.GET_STORES, "{}"));
        assertEquals(1, stores.length());
        assertEquals("shop", stores.getJSONObject("retail").getString("context"));
        assertEquals("https://shop.example", stores.getJSONObject("retail").getJSONObject("store").getString("url"));
        assertEquals("false", bridge.call(IPC.protocol.request.FEATURE_ENABLED, "{}"));
    }

    @Test
    public void failedFetchRejectsWithTheFetchError() throws Exception {
        DeviceBridge bridge = new DeviceBridge("thirdPartyConfiguration");
        BackendServer.stop();
        assertEquals("error:" + ThirdPartyConfiguration.ERROR_FETCHING_THIRD_PARTY_CONFIGURATION,
                bridge.call(IPC.protocol.request.GET_STORES, "{}"));
    }
}
