package com.dortatix.framework.services.auth;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import backend.BackendServer;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.CoreServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private BackendServer server;

    @Before
    public void server() throws Exception {
        server = CoreServices.server();
    }

    @After
    public void serverDefaults() {
        server.tokenLifetime = 3600;
        server.clientSecret = "YOUR_AUTH_CLIENT_SECRET";
    }

    private JSONObject token() throws Exception {
        String reply = request("auth", IPC.protocol.request.GET_AUTH_TOKEN, "{}");
        assertTrue(reply, reply.startsWith("done:"));
        return new JSONObject(reply.substring(5));
    }

    @Test
    public void tokenComesFromTheServerOnceWhileValid() throws Exception {
        CoreServices.launch();
        JSONObject first = token();
        int issued = server.tokensIssued.get();
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(first.getLong("expiry") - (now + 3600)) < 5);
        assertEquals(first.toString(), token().toString());
        assertEquals(issued, server.tokensIssued.get());
    }

    @Test
    public void refusedTokenRejects() throws Exception {
        server.clientSecret = "another secret";
        CoreServices.launch();
        assertEquals("error:Cannot get access token", request("auth", IPC.protocol.request.GET_AUTH_TOKEN, "{}"));
        assertEquals("error:This method is not supported by this framework", request("auth", IPC.protocol.request.LOGOUT, "{}"));
    }

    @Test
    public void refreshTimerRenewsATokenNearItsExpiry() throws Exception {
        server.tokenLifetime = 300;
        CoreServices.launch();
        String first = token().getString("token");
        Auth auth = (Auth) ServiceManager.getService("auth");
        // The app restarts the timer when its screen comes back; a token with under ten minutes left is renewed.
        auth.cancelTimerTask();
        auth.initTimerTask();
        String renewed = first;
        for (int i = 0; i < 200 && renewed.equals(first); i++) {
            Thread.sleep(10);
            renewed = token().getString("token");
        }
        assertNotEquals(first, renewed);
    }
}
