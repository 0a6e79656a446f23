package com.dortatix.framework.services.logging;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import backend.BackendServer;

import com.dortatix.framework.services.CoreServices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import promise.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Application app;

    private static String event(String id) {
        return "{\"event_type\":\"page_view\",\"event_info\":{\"page\":\"home\"},\"event_severity\":\"info\","
                + "\"package_version\":{\"raw\":\"1.0\",\"normalized\":\"00000001.00000000\"},\"event_id\":\"" + id + "\","
                + "\"context\":{},\"event_time\":\"2026-01-01T00:00:00.000Z\"}";
    }

    private List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logging.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("logs", new String[]{"data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(new String(cursor.getBlob(0)));
            }
        }
        return rows;
    }

    private List<String> uploadedIds(BackendServer server) {
        List<String> ids = new ArrayList<>();
        synchronized (server.events) {
            server.events.forEach(event -> ids.add(event.optString("event_id")));
        }
        return ids;
    }

    private void awaitUploaded(BackendServer server, String... ids) throws Exception {
        for (int i = 0; i < 1000 && !(uploadedIds(server).containsAll(List.of(ids)) && storedRows().isEmpty()); i++) {
            Thread.sleep(10);
        }
        assertEquals(true, uploadedIds(server).containsAll(List.of(ids)));
        assertEquals(0, storedRows().size());
    }

    private static final String WRITTEN = "done:{\"code\":0,\"values\":[{\"value\":true}]}";

    @Before
    public void online() {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void eventsAreStoredEncryptedAndUploadedOnceTheServerTakesThem() throws Exception {
        BackendServer server = CoreServices.server();
        CoreServices.launch();
        assertEquals(WRITTEN, request("logging", IPC.protocol.request.WRITE_EVENT, "{\"logs\":[" + event("first") + "]}"));
        awaitUploaded(server, "first");
        JSONObject uploaded = server.events.get(server.events.size() - 1);
        assertEquals("[\"info\",\"sampleshop\",\"robolectric\",\"robolectric\"]", uploaded.getJSONArray("event_source").toString());

        BackendServer.stop();
        try {
            assertEquals(WRITTEN, request("logging", IPC.protocol.request.WRITE_EVENT, "{\"logs\":[" + event("offline") + "]}"));
            // The app's own events may be stored beside it while the server is down.
            String frameworkId = new JSONObject(request("host", 0, "{}").substring(5)).getString("frameworkId");
            List<String> ids = new ArrayList<>();
            for (String row : storedRows()) {
                assertFalse(row.contains("offline"));
                ids.add(new JSONObject(new AesCipher(AesCipher.sha256Key(frameworkId)).decrypt(row)).getString("event_id"));
            }
            assertTrue(ids.contains("offline"));
        } finally {
            server = CoreServices.server();
        }
        assertEquals(WRITTEN, request("logging", IPC.protocol.request.WRITE_EVENT, "{\"logs\":[" + event("online") + "]}"));
        awaitUploaded(server, "offline", "online");
    }

    @Test
    public void aSyncedRestAddressPostsEachEventAsAForm() throws Exception {
        BackendServer server = CoreServices.server();
        server.domains.put("services_logging", new JSONObject().put("serviceURL", "http://127.0.0.1:18480/logging/events")
                .put("loggingIndexes", new JSONArray("[{\"tag\":\"account\",\"depth\":[0]}]")));
        try {
            CoreServices.launch();
            // Logging syncs its store at start; a form posted as GraphQL would not be stored.
            File store = new File(app.getFilesDir(), "configuration/services_logging.json");
            for (int i = 0; i < 2000 && !new String(Files.readAllBytes(store.toPath())).contains("logging/events"); i++) {
                Thread.sleep(10);
            }
            assertEquals(WRITTEN, request("logging", IPC.protocol.request.WRITE_EVENT, "{\"logs\":[" + event("form") + "]}"));
            awaitUploaded(server, "form");
            JSONObject form = server.events.stream().filter(event -> "form".equals(event.optString("event_id"))).findFirst().get();
            assertEquals("[\"info\",\"sampleshop\"]", form.getJSONArray("event_source").toString());
        } finally {
            server.domains.remove("services_logging");
        }
    }
}
