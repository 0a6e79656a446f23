package com.dortatix.framework.services.debuglogger;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import backend.BackendServer;

import com.dortatix.framework.services.CoreServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {
    private static final String BUCKET = "mce-debug-field-logs/3G/";

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().endsWith(".zip")) {
                    names.addAll(entries(in.readAllBytes()));
                }
            }
        }
        return names;
    }

    private static List<String> severities(Application app) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("debug.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("debugLog", new String[]{"severity", "data"}, null, null, null, null, "severity")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void logCallsWriteRowsAndSendLogsUploadsThemZipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = CoreServices.server();
        CoreServices.launch();
        int[] commands = {IPC.protocol.request.LOG, IPC.protocol.request.ERROR, IPC.protocol.request.WARNING, IPC.protocol.request.DEBUG, IPC.protocol.request.INFO};
        for (int command : commands) {
            // The log calls answer nothing.
            CoreServices.send("debugLogger", command, "{\"msg\":\"step " + command + "\",\"tags\":[\"ui\"]}");
        }
        for (int i = 0; i < 500 && severities(app).size() < 5; i++) {
            Thread.sleep(10);
        }
        assertEquals("[DEBUG mce[[\"ui\"]] [ui]step 3, ERROR mce[[\"ui\"]] [ui]step 1, INFO mce[[\"ui\"]] [ui]step 4, LOG mce[[\"ui\"]] [ui]step 0, WARNING mce[ui]step 2]",
                severities(app).toString());

        assertEquals("done:{\"name\":\"logSent\"}", request("debugLogger", IPC.protocol.request.SEND_LOGS, "{}"));
        byte[] sent = server.files.entrySet().stream().filter(file -> file.getKey().startsWith(BUCKET)).findFirst().get().getValue();
        assertTrue(entries(sent).contains("debug.db"));
        assertEquals(0, new File(app.getCacheDir(), "Outbox").list().length);
    }

    @Test
    public void aZipLeftInTheOutboxIsSentAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = CoreServices.server();
        File outbox = new File(app.getCacheDir(), "Outbox");
        outbox.mkdirs();
        File left = new File(outbox, "2026-01-01T00:00:00Z.zip");
        Files.write(left.toPath(), new byte[]{1, 2, 3});
        CoreServices.launch();
        // Started by name, by its first request.
        CoreServices.send("debugLogger", IPC.protocol.request.INFO, "{\"msg\":\"started\",\"tags\":[]}");
        for (int i = 0; i < 500 && left.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(left.exists());
        assertEquals(3, server.files.get(BUCKET + left.getName()).length);
    }
}
