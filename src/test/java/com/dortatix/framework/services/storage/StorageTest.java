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
import android.database.MatrixCursor;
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

    /** MediaStore's side: two images on the primary volume, one on a card; the volume filter is applied. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("images")) {
                Object[][] rows = {{"/a.jpg", 100L, "external_primary"}, {"/b.jpg", 200L, "external_primary"}, {"/c.jpg", 50L, "1234-ABCD"}};
                for (Object[] row : rows) {
                    if (row[2].equals(args[0]) != selection.contains("NOT LIKE")) {
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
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
        assertEquals("{\"0\":{\"1\":{\"quantity\":2,\"size\":300}},\"1\":{\"1\":{\"quantity\":1,\"size\":50}}}",
                storage.call(IPC.request.GET_STORAGE_CONTENT_LIST, "{\"storageTypes\":[0,1],\"contentTypes\":[1]}"));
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
