package com.dortatix.framework.services.configuration;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.BackendServer;

import com.dortatix.framework.services.CoreServices;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private Application app;
    private BackendServer server;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CoreServices.server();
        CoreServices.launch();
    }

    @Test
    public void storeKeepsWhatWasSetAcrossARestart() throws Exception {
        assertEquals("done:{\"code\":0,\"values\":[{\"value\":true}]}", request("configuration", IPC.protocol.request.SET_VALUE,
                "{\"configurationStoreName\":\"ui\",\"configurationStoreKey\":\"theme\",\"configurationStoreValue\":\"dark\",\"updateWebService\":false}"));
        CoreServices.launch();
        assertEquals("done:{\"value\":\"dark\"}", request("configuration", IPC.protocol.request.GET_VALUE,
                "{\"configurationStoreName\":\"ui\",\"configurationStoreKey\":\"theme\"}"));
        assertEquals("done:{\"store\":{\"theme\":\"dark\"}}", request("configuration", IPC.protocol.request.GET_STORE,
                "{\"configurationStoreName\":\"ui\"}"));
        // A missing key answers no value; a missing store rejects.
        assertEquals("done:", request("configuration", IPC.protocol.request.GET_VALUE,
                "{\"configurationStoreName\":\"ui\",\"configurationStoreKey\":\"font\"}"));
        assertEquals("error:", request("configuration", IPC.protocol.request.GET_STORE, "{\"configurationStoreName\":\"absent\"}"));
    }

    @Test
    public void syncBringsANewerDomainOnceAndFailsWithTheServerDown() throws Exception {
        server.domains.put("offers", new JSONObject("{\"banner\":\"spring\"}"));
        String sync = "{\"domains\":[\"offers\"],\"identifiers\":{},\"domainsVersions\":{}}";
        assertEquals("done:", request("configuration", IPC.protocol.request.SYNC, sync));
        JSONObject store = new JSONObject(request("configuration", IPC.protocol.request.GET_STORE,
                "{\"configurationStoreName\":\"offers\"}").substring(5)).getJSONObject("store");
        assertEquals("spring", store.getString("banner"));
        assertEquals(64, store.getString("__checksum").length());

        File file = new File(app.getFilesDir(), "configuration/offers.json");
        assertTrue(file.setLastModified(1000));
        assertEquals("done:", request("configuration", IPC.protocol.request.SYNC, sync));
        assertEquals(1000, file.lastModified());

        BackendServer.stop();
        try {
            CoreServices.launch();
            assertEquals("error:", request("configuration", IPC.protocol.request.SYNC, sync));
        } finally {
            CoreServices.server();
        }
    }
}
