package com.dortatix.framework.services.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * MediaStore's side: two images on the primary volume, one on a card; documents on both volumes
     * and one under /system. The selection is run as SQL, as MediaStore does.
     */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_data TEXT, _size INTEGER, volume_name TEXT)");
            Object[][] rows = uri.getPath().contains("images")
                    ? new Object[][] {{"/a.jpg", 100L, "external_primary"}, {"/b.jpg", 200L, "external_primary"}, {"/c.jpg", 50L, "1234-ABCD"}}
                    : new Object[][] {{"/storage/emulated/0/a.docx", 1000L, "external_primary"}, {"/storage/1234-ABCD/b.txt", 400L, "1234-ABCD"},
                            {"/system/etc/c.txt", 7L, "external_primary"}, {"/storage/emulated/0/d.mp3", 9L, "external_primary"}};
            for (Object[] row : rows) {
                db.execSQL("INSERT INTO files VALUES (?, ?, ?)", row);
            }
            return db.query("files", projection, selection, args, null, null, sort);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentListSdCardAndOpeningScreens() throws Exception {
        DeviceBridge storage = new DeviceBridge("storage");
        assertEquals("error:missingPermission", storage.call(IPC.request.GET_STORAGE_CONTENT_LIST, "{\"storageTypes\":[0],\"contentTypes\":[1]}"));
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("{\"0\":{\"1\":{\"quantity\":2,\"size\":300},\"3\":{\"quantity\":1,\"size\":1000}},"
                + "\"1\":{\"1\":{\"quantity\":1,\"size\":50},\"3\":{\"quantity\":1,\"size\":400}}}",
                storage.call(IPC.request.GET_STORAGE_CONTENT_LIST, "{\"storageTypes\":[0,1],\"contentTypes\":[1,3]}"));
        assertEquals("false", storage.call(IPC.request.IS_SDCARD_INSERTED, "{}"));

        ComponentName files = new ComponentName("com.example.files", "com.example.files.Browse");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("*/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(files, view);
        String open = storage.open(IPC.request.OPEN_DEVICE_FILE_MANAGER_AUDIO, "{}");
        storage.runUntil(() -> !storage.app.otherActivities.isEmpty());
        // The translucent screen comes over the SDK screen and opens the file manager.
        storage.app.appController.pause();
        ActivityController<ActivityForResult> screen = Robolectric.buildActivity(ActivityForResult.class, storage.app.otherActivities.get(0)).setup();
        Intent browse = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals("*/*", browse.getType());
        storage.app.appController.stop();
        storage.app.leave(screen);
        // The user picks a file and is back in the app.
        screen.restart();
        shadowOf(screen.get()).receiveResult(browse, Activity.RESULT_OK, null);
        screen.resume();
        assertEquals("", storage.reply(open, "done", 0));
    }

    @Test
    public void lastUsedAppsAndCacheSize() throws Exception {
        DeviceBridge storage = new DeviceBridge("storage");
        UsageStats stats = new UsageStats();
        stats.mPackageName = "com.example.game";
        stats.mBeginTimeStamp = System.currentTimeMillis() - 60000;
        stats.mEndTimeStamp = System.currentTimeMillis() - 1000;
        stats.mLastTimeUsed = System.currentTimeMillis() - 2000;
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
        String apps = storage.call(IPC.request.GET_LAST_USED_APPS_LIST, "{}");
        assertTrue(apps, apps.contains("\"packageName\":\"com.example.game\""));
        // Robolectric's StorageStatsManager answers no per-uid stats, so the list comes back without entries.
        assertEquals("[]", storage.call(IPC.request.GET_CACHE_SIZE, "{}"));
    }
}
