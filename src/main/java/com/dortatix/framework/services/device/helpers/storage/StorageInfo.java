/*
 * Collects storage figures for an Android device and returns them as JSON objects.
 * SetPartitionsList discovers volumes through a reflective StorageManager, with vold.fstab and
 * /proc/mounts as fallback, and fills m_storageVolumeMap and m_sdCardPath. GetStorageInfoEx then
 * decides which paths to report as DeviceMemory, InternalStorage or ExternalStorage. StorageUsage
 * measures each path on its own thread and fills a JSON object the caller has already placed in
 * the response, so WaitForStorageUsage must run before that response is read. Per-app sizes come
 * from StorageStatsManager on Android 8 and later, and otherwise from reflective
 * getPackageSizeInfo callbacks that signal a waiting thread through a Message monitor.
 */
package com.dortatix.framework.services.device.helpers.storage;

import app.tasks.ObjectHolder;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import mount.IMountService;
import mount.MountServiceProxy;

import strings.StringJoins;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.storage.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Holds discovery state for one instance, so the volume map, SD card path and package cache build
 * up across calls on the same object; the two counters are paired by StorageUsage and
 * WaitForStorageUsage.
 */
public class StorageInfo
{
    private final Context m_ctxContext;
    /**
     * Holds files from vold.fstab dev_mount lines judged present. StorageUsage treats an empty map
     * as a sign that SetPartitionsList still has to run, so while it stays empty, every extended
     * measurement runs discovery again.
     */
    private final HashMap<File, Boolean> m_partitionsList = new HashMap<File, Boolean>();
    /**
     * Cache from package name to ApplicationInfo, filled by both app-usage paths. The first entry
     * stored for a name is kept, and AppsUsageStatsObserver reads it to set IsThirdParty.
     */
    private final HashMap<String, ApplicationInfo> m_mapPackageApplicationInfo = new HashMap<String, ApplicationInfo>();
    /**
     * Maps a volume path to a JSON object with Removable, Emulated and, when the hidden field
     * could be read, SubSystem. When getPath cannot be found, the volume is keyed by the empty
     * string.
     */
    private final HashMap<String, JSONObject> m_storageVolumeMap = new HashMap<String, JSONObject>();
    /**
     * Chosen SD card path, or null while none has been found; set by SetPartitionsList and
     * GetSDCardInfo and compared with measured paths in StorageUsage.
     */
    private String m_sdCardPath;
    /**
     * Counts StorageUsage threads started; incremented on the caller's thread before each thread
     * starts, and reset to zero together with the return count by WaitForStorageUsage once both
     * match.
     */
    private int m_nStorageUsageCallRefCount = 0;
    /**
     * Counts StorageUsage threads finished; incremented under m_objStorageUsageWaiter even when
     * the measurement threw.
     */
    private int m_nStorageUsageRetRefCount = 0;
    /**
     * Monitor guarding the return count; each finished measurement notifies on it and
     * WaitForStorageUsage waits on it.
     */
    private final Object m_objStorageUsageWaiter = new Object();

    public StorageInfo(Context ctxContext)
    {
        m_ctxContext = ctxContext;
        m_sdCardPath = null;
    }

    /**
     * Total bytes of the filesystem holding the primary external storage directory, found as block
     * count times block size; for example 3,906,250 blocks of 4096 bytes give 16,000,000,000
     * bytes.
     */
    private static long GetTotalInternalStorageSize()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long uBlockSize = 0;
        long uTotalBlocks = 0;
        long uTotalSize = 0;

        uBlockSize = stat.getBlockSizeLong();
        uTotalBlocks = stat.getBlockCountLong();

        uTotalSize = uTotalBlocks * uBlockSize;

        return uTotalSize;
    }

    /**
     * Free bytes on the same filesystem; getFreeBlocksLong also counts blocks reserved for root,
     * unlike the available count that StorageUsage reads.
     */
    private static long GetFreeInternalStorageSize()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long uBlockSize = 0;
        long uAvailableBlocks = 0;
        long uFreeSize = 0;

        uBlockSize = stat.getBlockSizeLong();
        uAvailableBlocks = stat.getFreeBlocksLong();

        uFreeSize = uAvailableBlocks * uBlockSize;

        return uFreeSize;
    }

    /**
     * Same block-count times block-size computation, on the same directory as
     * GetTotalInternalStorageSize.
     */
    private static long GetTotalExternalStorageSize()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long uBlockSize = 0;
        long uTotalBlocks = 0;
        long uTotalSize = 0;

        uBlockSize = stat.getBlockSizeLong();
        uTotalBlocks = stat.getBlockCountLong();

        uTotalSize = uTotalBlocks * uBlockSize;

        return uTotalSize;
    }

    /**
     * Sums the total bytes of the root, data and /vendor filesystems and returns the sum rounded
     * to whole gibibytes, not bytes; for example 3.2 + 52.5 + 0.8 GiB is 56.5, rounded to 57. When
     * /vendor cannot be opened, only root and data are summed inside a try, so a failure there
     * yields 0.
     */
    private static long GetSystemStorageSize()
    {
        long uSizeInByte = 0;
        double dbSizeInGigabyte = 0;
        StatFs statRootDir = null;
        StatFs statDataDir = null;
        StatFs statSystemDir = null;

        try {statRootDir = new StatFs(Environment.getRootDirectory().getPath());} catch (Exception e) {}
        try {statDataDir = new StatFs(Environment.getDataDirectory().getPath());} catch (Exception e) {}
        try {statSystemDir = new StatFs("/vendor");} catch (Exception e) {}

        if (statSystemDir != null) {
            long uRootDir = 0;
            long uDataDir = 0;
            long uSystemDir = 0;

            uRootDir = statRootDir.getTotalBytes();
            uDataDir = statDataDir.getTotalBytes();
            uSystemDir = statSystemDir.getTotalBytes();

            uSizeInByte = uRootDir + uDataDir + uSystemDir;
        } else {
            long uRootDir = 0;
            long uDataDir = 0;
            try {
                uRootDir = statRootDir.getTotalBytes();
                uDataDir = statDataDir.getTotalBytes();

                uSizeInByte = uRootDir + uDataDir;
            } catch (Exception e) {}
        }

        // Three divisions by 1024 convert bytes to GiB, and uSizeInByte is then reused to hold the
        // rounded GiB count.
        dbSizeInGigabyte = uSizeInByte / 1024.0 / 1024.0 / 1024.0;
        uSizeInByte = Math.round(dbSizeInGigabyte);

        return uSizeInByte;
    }

    private static long GetFreeExternalStorageSize()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long uBlockSize = 0;
        long uAvailableBlocks = 0;
        long uFreeSize = 0;

        uBlockSize = stat.getBlockSizeLong();
        uAvailableBlocks = stat.getFreeBlocksLong();

        uFreeSize = uAvailableBlocks * uBlockSize;

        return uFreeSize;
    }

    /**
     * Maps the measured size of the primary external filesystem to a nominal capacity. A whole GiB
     * count strictly between neighbouring powers of two from 8 to 256 returns the upper power in
     * bytes; for example 50 GiB lies between 32 and 64, so 68,719,476,736 (64 × 1024³) is
     * returned. Exact powers such as 8 or 32, zero, and 256 GiB or more fall through to the
     * measured byte count.
     */
    private static long GetModelCapacity()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long uBlockSize = 0;
        long uTotalBlocks = 0;
        long uTotalSize = 0;

        uBlockSize = stat.getBlockSizeLong();
        uTotalBlocks = stat.getBlockCountLong();

        uTotalSize = uTotalBlocks * uBlockSize;
        // Integer division truncates, so 15.9 GiB becomes 15 and maps to 16 GiB below.
        int nTotalSizeInGB = (int)(uTotalSize / 1024 / 1024 / 1024);
        if (0 < nTotalSizeInGB && nTotalSizeInGB < 8)
            return 8589934592L;

        if (8 < nTotalSizeInGB && nTotalSizeInGB < 16)
            return 17179869184L;

        if (16 < nTotalSizeInGB && nTotalSizeInGB < 32)
            return 34359738368L;

        if (32 < nTotalSizeInGB && nTotalSizeInGB < 64)
            return 68719476736L;

        if (64 <  nTotalSizeInGB && nTotalSizeInGB < 128)
            return 137438953472L;

        if (128 <  nTotalSizeInGB && nTotalSizeInGB < 256)
            return 274877906944L;

        return uTotalSize;
    }

    /**
     * Discovers storage volumes and picks m_sdCardPath. It first builds a StorageManager by
     * reflection and records every volume in m_storageVolumeMap; only when that yields no SD path
     * does it parse vold.fstab against /proc/mounts. Exceptions at each stage are logged, and
     * discovery keeps what it has already found. Neither the map nor the partitions list is
     * cleared between calls, so results accumulate.
     */
    @SuppressWarnings("unchecked")
    private void SetPartitionsList()
    {
        String sLineData;
        String sMountFileData = "";
        File fstabFile;
        File mountFile;
        FileReader fr = null;
        BufferedReader br = null;
        FileReader frmount = null;
        BufferedReader brmount = null;
        StringBuilder sbMountFile = null;

        ObjectHolder objectHolder = null;

        Object sm = null;
        Object[] volumes = null;
        Method methodGetPath = null;
        Method methodIsRemovable = null;
        Method methodIsEmulated = null;

        try {
            @SuppressWarnings("rawtypes")
            Class classStorageManager = Class.forName("android.os.storage.StorageManager");
            try {
                // Constructor signatures differ between platform levels, so this tries Looper
                // alone first, then ContentResolver plus Looper, then Context plus Looper. If the
                // last one fails, the outer catch takes over and volume enumeration is skipped.
                sm = classStorageManager.getConstructor(new Class[]{Looper.class}).newInstance(m_ctxContext.getMainLooper());
            } catch (NoSuchMethodException e) {
                Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to get StorageManager: " + e));
                try {
                    sm = classStorageManager.getConstructor(new Class[]{ContentResolver.class, Looper.class}).newInstance(m_ctxContext.getContentResolver(), m_ctxContext.getMainLooper());
                } catch (NoSuchMethodException e2) {
                    sm = classStorageManager.getConstructor(new Class[]{Context.class, Looper.class}).newInstance(m_ctxContext, m_ctxContext.getMainLooper());
                    Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to get StorageManager 2nd attempt: " + e2));
                }

            }

            Class classVolumeInfo = null;

            // Creates the shared ObjectHolder singleton the first time it is needed; the
            // constructor argument is passed as it stands.
            if (ObjectHolder.instance == null)
                ObjectHolder.instance = new ObjectHolder(23);
            objectHolder = ObjectHolder.instance;

            // A null Class array and a null Object array select and call the no-argument
            // getVolumeList.
            Method methodGetVolumeList = classStorageManager.getMethod("getVolumeList", (Class[])null);
            volumes = (Object[])methodGetVolumeList.invoke(sm, (Object[])null);

            // Takes the runtime class of the first volume so that methods and the field are found
            // on whatever subclass the platform returns. With no volumes, the public StorageVolume
            // class is looked up instead.
            if (volumes != null && volumes.length > 0)
                classVolumeInfo = volumes[0].getClass();
            else
                classVolumeInfo = Class.forName("android.os.storage.StorageVolume");

            // mSubSystem is a hidden field found only on some builds; when it is absent, the loop
            // falls back to the removable-and-not-usb rule.
            Field mSubSystemField = null;
            try {
                mSubSystemField = classVolumeInfo.getDeclaredField("mSubSystem");
                mSubSystemField.setAccessible(true);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to get mSubSystem: " + e));
            }

            // Any of these lookups may give null, in which case the loop keeps its defaults: empty
            // path, not removable, not emulated.
            methodGetPath = objectHolder.findMethod(classVolumeInfo,"getPath");
            methodIsRemovable = objectHolder.findMethod(classVolumeInfo,"isRemovable");
            methodIsEmulated = objectHolder.findMethod(classVolumeInfo,"isEmulated");

            // Each iteration has its own try, so one bad volume is logged and skipped without
            // stopping the rest.
            for (int i = 0; volumes != null && i < volumes.length; ++i) {
                try {
                    if (volumes[i] == null)
                        continue;

                    String sPath = "";

                    if (methodGetPath != null)
                        sPath = (String)methodGetPath.invoke(volumes[i], (Object[])null);

                    boolean bIsRemovable = false;

                    if (methodIsRemovable != null)
                        bIsRemovable = ((Boolean)methodIsRemovable.invoke(volumes[i], (Object[])null)).booleanValue();

                    boolean bIsEmulated = false;

                    if (methodIsEmulated != null)
                        bIsEmulated = ((Boolean)methodIsEmulated.invoke(volumes[i], (Object[])null)).booleanValue();

                    JSONObject volumeInfo = new JSONObject();
                    volumeInfo.put("Removable", bIsRemovable);
                    volumeInfo.put("Emulated", bIsEmulated);

                    if (mSubSystemField != null) {
                        String sSubSystem = (String)mSubSystemField.get(volumes[i]);
                        volumeInfo.put("SubSystem", sSubSystem);

                        // A SubSystem of sd, in any case, selects the volume, and a later sd
                        // volume overwrites an earlier one.
                        if (sSubSystem != null && sSubSystem.compareToIgnoreCase("sd") == 0) {
                            m_sdCardPath = sPath;
                        }
                    } else {
                        // Without SubSystem, the first removable volume whose path lacks usb in
                        // any case wins; later candidates are ignored because m_sdCardPath is then
                        // no longer null.
                        if (bIsRemovable && m_sdCardPath == null && sPath != null && !sPath.toLowerCase().contains("usb")) {
                            m_sdCardPath = sPath;
                        }
                    }

                    m_storageVolumeMap.put(sPath, volumeInfo);
                } catch(Exception e) {
                    Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) Exception_1: " + e));
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) Exception_2: ", e)));
        }

        // The file-based fallback runs only if reflection found no SD card path.
        if (m_sdCardPath == null) {
            fstabFile = new File("/system/etc/vold.fstab");
            mountFile = new File("/proc/mounts");

            try{
                // vold.fstab is opened before /proc/mounts, so when vold.fstab is missing the
                // mounts file is never read and fr stays null, which skips the parse loop below.
                fr = new FileReader(fstabFile);
                frmount = new FileReader(mountFile);
                brmount = new BufferedReader(frmount);
                sLineData = "";
                sbMountFile = new StringBuilder();

                try {
                    // Lines are joined with no separator, so this text serves only for substring
                    // checks against fstab paths.
                    while((sLineData = brmount.readLine()) != null) {
                        sbMountFile.append(sLineData);
                    }

                    sMountFileData = sbMountFile.toString();
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) Exception_3: ", e)));
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) Exception_3: ", e)));
            }

            try{
                if (fr != null) {
                    br = new BufferedReader(fr);
                    sLineData = null;

                    while((sLineData = br.readLine()) != null){
                        sLineData = sLineData.trim();

                        // A dev_mount line is split on single whitespace characters and its third
                        // token is taken as the mount path; for "dev_mount sdcard /mnt/sdcard auto
                        // ..." that token is /mnt/sdcard.
                        if(sLineData.startsWith("dev_mount")){
                            String[] sLineDataArray = sLineData.split("\\s");

                            if(sLineDataArray.length > 2){
                                String sFullPath = sLineDataArray[2];

                                // A line naming mmc_host is accepted outright. Otherwise the path
                                // must be longer than four characters and appear somewhere in the
                                // /proc/mounts text, so /mnt/sdcard found there qualifies.
                                if (sLineData.toLowerCase().contains("mmc_host") || (sFullPath.length() > 4 && sMountFileData.contains(sFullPath))) {
                                    m_partitionsList.put(new File(sFullPath), true);

                                    if (m_sdCardPath == null) {
                                        // A path the volume map doesn't know becomes the SD path
                                        // unless it is the primary external storage directory. In
                                        // both cases continue moves on to the next line.
                                        if (!m_storageVolumeMap.containsKey(sFullPath)) {
                                            if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(sFullPath))
                                                m_sdCardPath = sFullPath;

                                            continue;
                                        }

                                        // A known volume becomes the SD path only if its recorded
                                        // Removable flag is true; a missing flag is logged and
                                        // treated as false.
                                        boolean bIsRemovable = false;
                                        try {
                                            bIsRemovable = m_storageVolumeMap.get(sFullPath).getBoolean("Removable");
                                        } catch (Exception e) {
                                            Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to get Removable: " + e));
                                        }

                                        if (bIsRemovable)
                                            m_sdCardPath = sFullPath;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("mce", MessageFormatter.format("[StorageInfo] (SetPartitionsList) Exception_4: " + e));
            } finally {
                // Each reader is closed on its own in finally, so a failed close is logged and the
                // remaining ones still close.
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) failed to close fr FileReader: ", e)));
                    }
                }
                if (frmount != null) {
                    try {
                        frmount.close();
                    } catch (IOException e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) failed to close frmount FileReader: ", e)));
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) failed to close br BufferedReader: ", e)));
                    }
                }
                if (brmount != null) {
                    try {
                        brmount.close();
                    } catch (IOException e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (SetPartitionsList) failed to close brmount BufferedReader: ", e)));
                    }
                }
            }
        }
    }

    /**
     * Measures one path on a new thread and writes the figures into jsRet, which the caller keeps
     * and usually has already placed in its response. With bExtended it also fills Audio, Image,
     * Video, Doc and, if bCalcApps, Apps, sums them, and derives Other. jsRet is complete only
     * after the thread bumps the return count, so callers must call WaitForStorageUsage before
     * reading it. bIsData and bIsExternalEmulated go to StatsObserver to choose which package size
     * fields count.
     */
    private void StorageUsage(final File file, final boolean bExtended, final boolean bCalcApps, final boolean bIsData, final boolean bIsExternalEmulated, final JSONObject jsRet)
    {
        // Incremented on the caller's thread before the worker starts, so a later
        // WaitForStorageUsage sees this measurement as pending even if the thread has not begun.
        m_nStorageUsageCallRefCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    /**
                     * Extended data provide multimedia types
                     */

                    long uUsedMultimedia = 0;

                    if (bExtended) {
                        // These keys start at zero so the sum below and the response still carry
                        // them if listing or app sizing fails.
                        jsRet.put("Video", 0L);
                        jsRet.put("Image", 0L);
                        jsRet.put("Audio", 0L);
                        jsRet.put("Doc", 0L);
                        jsRet.put("Apps", 0L);

                        /**
                         * Get partitions list
                         */

                        if(m_partitionsList.isEmpty())
                            SetPartitionsList();

                        /**
                         * List files
                         */
                        listFiles(jsRet, file.getPath().equals(m_sdCardPath));

                        /**
                         * Calc apps size
                         */

                        if (bCalcApps) {
                            try {
                                // The new Message is stored both in a local and in the appsReady
                                // field; the local is the one handed to the observer and waited on
                                // here.
                                final Message msgAppsReady = appsReady = new Message();
                                Log.e("mce", MessageFormatter.format("initialized appsReady"));
                                // This thread holds the Message monitor while the requests go out.
                                // An observer that finishes all callbacks early therefore blocks
                                // on synchronized(m_appsReady) until wait below releases the lock,
                                // so its notify is not lost.
                                synchronized(msgAppsReady) {
                                    try {
                                        List<ApplicationInfo> applicationList = ApplicationUtils.GetInstalledApps(m_ctxContext, PackageManager.GET_DISABLED_COMPONENTS);
                                        PackageManager packageManager = m_ctxContext.getPackageManager();
                                        Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                                        Log.e("mce", MessageFormatter.format("got getPackageSizeInfo method by reflection"));
                                        // One observer counts the callbacks for every app and
                                        // signals only when the count reaches the list size; if
                                        // any request never answers, the wait ends by timeout
                                        // instead.
                                        StatsObserver statsObserver = new StatsObserver(bIsData, bIsExternalEmulated, applicationList.size());
                                        statsObserver.m_appsReady = msgAppsReady;
                                        for (ApplicationInfo applicationInfo : applicationList) {
                                            method.invoke(packageManager, applicationInfo.packageName, statsObserver);
                                        }
                                    } catch (Exception e) {
                                        Log.e("mce", MessageFormatter.format("[StorageInfo] (StorageUsage) Exception: " + e));
                                    }

                                    Log.d("mce", MessageFormatter.format("Waiting for all Storage Usage answers..."));
                                    // Waits at most 15 seconds; on timeout obj stays null and Apps
                                    // keeps its zero.
                                    msgAppsReady.wait(15000);
                                    Log.d("mce", MessageFormatter.format("Finished waiting for all Storage Usage answers..."));

                                    // obj holds the Long running total that the observer
                                    // published.
                                    if (msgAppsReady.obj != null)
                                        jsRet.put("Apps", ((Long) msgAppsReady.obj).longValue());
                                }
                            } catch (InterruptedException e) {
                                Log.e("mce", MessageFormatter.format("[StorageInfo] (StorageUsage) Exception_2: " + e));
                            }
                        }

                        synchronized(jsRet) {
                            /**
                             * Sum all usage values collected so far
                             */

                            Iterator<?> typesIterator = jsRet.keys();
                            // Adds every Long value in jsRet. Values of other types, such as a
                            // Primary flag the caller put in before this thread ran, fail the cast
                            // and are logged and skipped. Locking jsRet excludes only other code
                            // that also locks it.
                            while(typesIterator.hasNext()) {
                                try {
                                    String sKey = (String) typesIterator.next();
                                    uUsedMultimedia += (Long)jsRet.get(sKey);
                                } catch (Exception e) {
                                    Log.e("mce", MessageFormatter.format("[StorageInfo] (StorageUsage) Exception_3: " + e));
                                }
                            }
                        }
                    }

                    /**
                     * Calculate disk usage for the given path, and add to response
                     */

                    jsRet.put("Path", file.getPath());
                    String sPath = file.getPath();
                    // StatFs of the measured path; getAvailableBlocksLong counts only blocks
                    // usable by apps, so Free here can be lower than the figure from
                    // GetFreeExternalStorageSize.
                    StatFs stat = new StatFs(sPath);
                    long uBlockSize = 0;
                    long uTotalSize = 0;
                    long uTotalBlocks = 0;
                    long uAvailableBlocks = 0;
                    long uFreeSize = 0;

                    uBlockSize = stat.getBlockSizeLong();
                    uAvailableBlocks = stat.getAvailableBlocksLong();
                    uTotalBlocks = stat.getBlockCountLong();

                    // The measured size is used only when the path equals m_sdCardPath;
                    // every other volume reports the nominal size from GetModelCapacity.
                    if (file.getPath().equals(m_sdCardPath))
                        uTotalSize = uTotalBlocks * uBlockSize;
                    else
                       uTotalSize = GetModelCapacity();

                    // With a 16 GiB nominal total and 4 GiB available, Used below becomes 12 GiB.
                    uFreeSize = uAvailableBlocks * uBlockSize;

                    jsRet.put("Total", uTotalSize);
                    jsRet.put("Free", uFreeSize);

                    // Used is read back from the stored values, so it is Total minus Free; when
                    // Total is the nominal capacity, Used also includes the gap between nominal
                    // and real size.
                    jsRet.put("Used", jsRet.getLong("Total") - jsRet.getLong("Free"));

                    // Other is the part of Used that the media and app totals don't account for:
                    // 12 GiB used with 5 GiB summed gives 7 GiB.
                    if (bExtended)
                        jsRet.put("Other", (Long)jsRet.get("Used") - uUsedMultimedia);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (StorageUsage) Exception_4: ", e)));
                }

                // Reached after both success and a caught exception, so the return count always
                // advances and a waiter is woken for each finished measurement.
                synchronized (m_objStorageUsageWaiter) {
                    m_nStorageUsageRetRefCount++;
                    m_objStorageUsageWaiter.notify();
                }
            }
        }).start();
    }

    /**
     * Blocks until every StorageUsage thread started since the last reset has finished, then
     * resets both counters. Each notify wakes the wait, and the recursive call checks the counts
     * again, so it returns only when they match. After an interrupt it logs and still resets the
     * counters.
     */
    private void WaitForStorageUsage() {
        synchronized (m_objStorageUsageWaiter) {
            if (m_nStorageUsageCallRefCount != m_nStorageUsageRetRefCount) {
                try {
                    m_objStorageUsageWaiter.wait();
                    WaitForStorageUsage();
                } catch (InterruptedException e) {
                    Log.e("mce", MessageFormatter.format("[StorageInfo] (WaitForStorageUsage) Exception: " + e));
                }
            }

            m_nStorageUsageCallRefCount = 0;
            m_nStorageUsageRetRefCount = 0;
        }
    }

    /**
     * Message created by the latest app-sizing StorageUsage run; each run replaces it.
     */
    Message appsReady;

    /**
     * Receives one getPackageSizeInfo callback per app and adds the chosen size fields to a
     * running total. Once the expected number of callbacks has arrived, it stores the total in
     * m_appsReady.obj and notifies the thread waiting on it.
     */
    public class StatsObserver extends IPackageStatsObserver.Stub
    {
        int m_nNumberOfApps = 0;
        boolean m_bIsData = false;
        boolean m_bIsExternalEmulated = false;
        int m_nAppsReceived = 0;
        long m_uAppsSize = 0;
        /**
         * Set by StorageUsage right after construction and before any request goes out, since
         * onGetStatsCompleted locks on it.
         */
        volatile Message m_appsReady;

        public StatsObserver(boolean bIsData, boolean bIsExternalEmulated, int nNumberOfApps) {
            m_bIsData = bIsData;
            m_bIsExternalEmulated = bIsExternalEmulated;
            m_nNumberOfApps = nNumberOfApps;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean bSucceeded)
        {
            // Field choice: emulated and not data adds code, OBB and external code sizes; emulated
            // with data adds nothing; non-emulated data adds code, cache and data; non-emulated
            // other adds OBB and external code. For example, non-emulated data with 10, 2 and 5 MB
            // adds 17 MB.
            synchronized(this) {
                if (m_bIsExternalEmulated) {
                    if (!m_bIsData)
                        m_uAppsSize += pStats.codeSize + pStats.externalObbSize + pStats.externalCodeSize;
                } else {
                    if (m_bIsData) {
                        m_uAppsSize += pStats.codeSize + pStats.cacheSize + pStats.dataSize;
                    } else {
                        m_uAppsSize += pStats.externalObbSize + pStats.externalCodeSize;
                    }
                }

                m_nAppsReceived++;
                // Uses equality, not greater-or-equal, so the signal fires once; with an empty app
                // list it never fires.
                if (m_nAppsReceived == m_nNumberOfApps) {
                    synchronized (m_appsReady) {
                        m_appsReady.obj = m_uAppsSize;
                        m_appsReady.notify();
                    }
                }
            }
        }
    }

    /**
     * Builds one JSON entry per package callback (Name, Label, Size, optional Running,
     * IsThirdParty) into m_appsUsage. When all expected callbacks have arrived, it publishes the
     * array through m_appsUsageMessage.
     */
    public class AppsUsageStatsObserver extends IPackageStatsObserver.Stub
    {
        int m_nNumberOfApps = 0;
        int m_nAppsReceived = 0;
        long totalAppsSize = 0;
        JSONArray m_appsUsage = new JSONArray();
        final Message m_appsUsageMessage;
        final HashMap<String, Boolean> m_mapCurrentRunningApps ;

        public AppsUsageStatsObserver(int nNumberOfApps, Message msMessage) {
            m_appsUsageMessage = msMessage;
            m_nNumberOfApps = nNumberOfApps;
            // Running apps are read once at construction, so Running reflects the state when the
            // requests were issued.
            m_mapCurrentRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean bSucceeded)
        {
            synchronized(this) {
                // Size adds code, data, OBB, external data, external media and external code
                // bytes; cache is not counted on this path.
                long uAppStorageSize = pStats.codeSize + pStats.dataSize + pStats.externalObbSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalCodeSize;
                JSONObject appUsage = new JSONObject();

                try {
                    appUsage.put("Name",pStats.packageName);
                    appUsage.put("Label", ApplicationUtils.GetPackageLabel(m_ctxContext, pStats.packageName));
                    appUsage.put("Size", uAppStorageSize);
                    totalAppsSize += uAppStorageSize;

                    if (m_mapCurrentRunningApps != null && m_mapCurrentRunningApps.containsKey(pStats.packageName)) {
                        appUsage.put("Running", true);
                    }

                    // Package info comes from the cache that GetAppsStorageUsage fills. A package
                    // not yet cached is reported as third-party; one with FLAG_SYSTEM or
                    // FLAG_UPDATED_SYSTEM_APP is not.
                    ApplicationInfo appInfo =  m_mapPackageApplicationInfo.get(pStats.packageName);
                    boolean isThirdParty = true;
                    if (appInfo != null) {
                        isThirdParty = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                    }
                    appUsage.put("IsThirdParty", isThirdParty);

                    m_appsUsage.put(appUsage);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[StorageInfo] (onGetStatsCompleted) Exception: " + e));
                }
            }

            // Counted even when building the entry threw, so one failed entry does not stop the
            // array from being published.
            m_nAppsReceived++;

            if (m_nAppsReceived == m_nNumberOfApps) {
                synchronized (m_appsUsageMessage) {
                    m_appsUsageMessage.obj = m_appsUsage;
                    m_appsUsageMessage.notify();
                }
            }
        }
    }

    /**
     * Returns an object whose AppsStorageUsage key holds one entry per installed app, disabled
     * ones included. On Android 8 and later it reads sizes synchronously; earlier it issues
     * reflective getPackageSizeInfo calls and blocks until the observer publishes the array. A
     * failure on either path returns the object without the key.
     */
    public JSONObject GetAppsStorageUsage()
    {
        JSONObject responseData = new JSONObject();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                responseData.put("AppsStorageUsage", GetAppsStorageUsageAboveOreo());
            }
            catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (GetAppsStorageUsage) Exception: ", e)));
            }

            return responseData;
        }

        final Message appsUsageMessage = new Message();

        // The lock is held from before the first request until wait, so the observer's notify,
        // which needs the same lock, cannot run before this thread is waiting.
        synchronized(appsUsageMessage) {

            List<ApplicationInfo> applicationList = ApplicationUtils.GetInstalledApps(m_ctxContext, PackageManager.GET_DISABLED_COMPONENTS);

            AppsUsageStatsObserver statsObserver = new AppsUsageStatsObserver(applicationList.size(), appsUsageMessage);
            PackageManager packageManager = m_ctxContext.getPackageManager();

            try {
                Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                for (ApplicationInfo applicationInfo : applicationList) {
                    method.invoke(packageManager, applicationInfo.packageName, statsObserver);
                    if (!m_mapPackageApplicationInfo.containsKey(applicationInfo.packageName)) {
                        m_mapPackageApplicationInfo.put(applicationInfo.packageName, applicationInfo);
                    }
                }

                // Waits with no timeout; only the observer's last expected callback ends it.
                appsUsageMessage.wait();
                responseData.put("AppsStorageUsage", appsUsageMessage.obj);
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format(e.toString()));
            }
        }
        return responseData;
    }

    /**
     * Queries StorageStatsManager once per app by storage volume UUID and uid, and builds the same
     * entry shape as AppsUsageStatsObserver with Size as app plus cache plus data bytes. A package
     * that throws is logged and left out, while the others still appear.
     */
    @SuppressWarnings("unchecked")
    private JSONArray GetAppsStorageUsageAboveOreo()
    {
        Log.d("mce", MessageFormatter.format("[GetAppsStorageUsageAboveOreo] Device is above android 8 (oreo), calculate apps storage using StorageStatsManager API"));
        JSONArray rv = new JSONArray();

        List<ApplicationInfo> applicationList = m_ctxContext.getPackageManager().getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);

        StorageStatsManager storageStatsManager = (StorageStatsManager) m_ctxContext.getSystemService(Context.STORAGE_STATS_SERVICE);

        final HashMap<String, Boolean> currentRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
        for (ApplicationInfo applicationInfo : applicationList)
        {
            try {
                JSONObject appUsage = new JSONObject();
                // The query is keyed by uid and volume, not by package name.
                StorageStats storageStats = storageStatsManager.queryStatsForUid(applicationInfo.storageUuid, applicationInfo.uid);
                if (!m_mapPackageApplicationInfo.containsKey(applicationInfo.packageName)) {
                    m_mapPackageApplicationInfo.put(applicationInfo.packageName, applicationInfo);
                }

                // Read back from the cache, so an ApplicationInfo cached earlier for the name wins
                // over the one just listed.
                ApplicationInfo appInfo =  m_mapPackageApplicationInfo.get(applicationInfo.packageName);
                long uAppStorageSize = storageStats.getAppBytes() + storageStats.getCacheBytes() + storageStats.getDataBytes();

                appUsage.put("Name",applicationInfo.packageName);
                appUsage.put("Label", ApplicationUtils.GetPackageLabel(m_ctxContext, applicationInfo.packageName));
                appUsage.put("Size", uAppStorageSize);

                if (currentRunningApps.containsKey(applicationInfo.packageName)) {
                    appUsage.put("Running", true);
                }

                boolean isThirdParty = true;
                if (appInfo != null) {
                    isThirdParty = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                }
                appUsage.put("IsThirdParty", isThirdParty);

                rv.put(appUsage);
            }  catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[StorageInfo] (GetAppsStorageUsageAboveOreo) Exception while getting info for package: " + applicationInfo.packageName + ":" + e));
            }
        }

        return rv;
    }

    /**
     * Reports free and total bytes for two pairs of keys, plus whether primary external storage is
     * removable; an exception stops the filling, leaving the later keys absent.
     */
    public JSONObject GetStorageInfo()
    {
        JSONObject responseData = new JSONObject();

        try {
            responseData.put("FreeExternalStorageSize", GetFreeExternalStorageSize());
            responseData.put("TotalExternalStorageSize", GetTotalExternalStorageSize());
            responseData.put("FreeInternalStorageSize", GetFreeInternalStorageSize());
            responseData.put("TotalInternalStorageSize", GetTotalInternalStorageSize());
            responseData.put("IsExternalStorageRemoveable", Environment.isExternalStorageRemovable());
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (GetStorageInfo) Exception: ", e)));
        }

        return responseData;
    }

    /**
     * Builds the detailed report. The primary external directory is measured with app sizes. The
     * data directory becomes DeviceMemory when the primary did not take that key. A mounted SD
     * card different from the primary becomes ExternalStorage, and the first suitable
     * non-removable volume may become InternalStorage. The JSON objects go into the response
     * before their threads fill them; the final WaitForStorageUsage completes them before return.
     */
    public JSONObject GetStorageInfoEx(boolean bExtended)
    {
        JSONObject responseData = new JSONObject();

        try {
            boolean bIsExternalEmulated = Environment.isExternalStorageEmulated();
            String sLegacyExternalStorageDirectoryPath = System.getenv("EXTERNAL_STORAGE");    // used when Environment.getLegacyExternalStorageDirectory() is not available
            try {
                // Whenever the hidden method exists, its result overrides the environment value.
                Method methodGetLegacyExternalStorageDirectory = Environment.class.getMethod("getLegacyExternalStorageDirectory");
                sLegacyExternalStorageDirectoryPath = methodGetLegacyExternalStorageDirectory.invoke(null).toString();
            } catch (Exception e1) {}

            String sDataPath = Environment.getDataDirectory().toString();
            // Calling GetSDCardInfo here also runs SetPartitionsList, which fills the
            // m_storageVolumeMap used by the InternalStorage search below.
            JSONObject sdInfo = GetSDCardInfo();

            String sSecondaryStoragePath = null;
            String sSdCardPath = "";
            boolean bIsSecondaryStorageMounted = false;

            if (sdInfo.has("Path")) {
                sSecondaryStoragePath = sdInfo.getString("Path");
                sSdCardPath = sSecondaryStoragePath;
                bIsSecondaryStorageMounted = sdInfo.has("Mounted") ? sdInfo.getBoolean("Mounted") : false;

                // An SD card at the primary path is cleared here so that directory is not measured
                // twice as secondary storage; sSdCardPath keeps it for the removable check below.
                if (sSecondaryStoragePath.compareTo(sLegacyExternalStorageDirectoryPath) == 0)
                    sSecondaryStoragePath = null;
            }

            File sLegacyStorageDirectory = new File(sLegacyExternalStorageDirectoryPath);
            JSONObject storagePrimaryPartition = new JSONObject();
            storagePrimaryPartition.put("Primary", true);
            // App sizes are computed only for this primary measurement, with bIsData false.
            StorageUsage(sLegacyStorageDirectory, bExtended, true, false, bIsExternalEmulated, storagePrimaryPartition);

            String sInternalStorage = System.getenv("INTERNAL_STORAGE");
            sInternalStorage = (sInternalStorage == null) ? "" : sInternalStorage;

            // When the primary is removable and INTERNAL_STORAGE names another path, the primary
            // is reported as ExternalStorage only if it is the mounted SD card; otherwise it is
            // not reported. Example: primary and SD path both /storage/sdcard1 and mounted gives
            // ExternalStorage.
            if(Environment.isExternalStorageRemovable() && sInternalStorage.compareToIgnoreCase(sLegacyExternalStorageDirectoryPath) != 0) {
                /**
                 * Partition above considered as external storage, check if sdcard detected
                 */
                 if(sSdCardPath.compareTo(sLegacyExternalStorageDirectoryPath) == 0 && bIsSecondaryStorageMounted) {
                    responseData.put("ExternalStorage", storagePrimaryPartition);
                }
            } else {
                /**
                 * Partition above considered as internal storage
                 */
                 if(bIsExternalEmulated) {
                    // With emulated external storage the primary takes the DeviceMemory key, which
                    // skips the separate data-directory measurement below.
                    responseData.put("DeviceMemory", storagePrimaryPartition);
                } else {
                    responseData.put("InternalStorage", storagePrimaryPartition);
                }
            }

            /** store device memory data partition information */
            if (!responseData.has("DeviceMemory")) {
                File sMainExternalStorageDirectory = new File(sDataPath);
                JSONObject deviceMemory = new JSONObject();
                // bIsData true makes StatsObserver count code, cache and data sizes for this
                // partition.
                StorageUsage(sMainExternalStorageDirectory, bExtended, true, true, bIsExternalEmulated, deviceMemory);
                responseData.put("DeviceMemory", deviceMemory);
            }

            /**
             * After storing internal partition memory information (or in case of removable storage), store
             * second partition memory information
             */
            if (sSecondaryStoragePath != null && bIsSecondaryStorageMounted && !responseData.has("ExternalStorage")) {
                File sSecondaryStorage = new File(sSecondaryStoragePath);
                JSONObject storageSecondaryPartition = new JSONObject();
                // Secondary storage gets no app sizing.
                StorageUsage(sSecondaryStorage, bExtended, false, false, bIsExternalEmulated, storageSecondaryPartition);
                responseData.put("ExternalStorage", storageSecondaryPartition);
            }

            /** look for a non-removable, non-usb volume to report as internal storage */
            if (!responseData.has("InternalStorage")) {
                // HashMap order decides which candidate is tried; the loop stops after the first
                // non-removable, non-usb volume it does not skip, whether or not that volume gets
                // reported.
                for (String sPath : m_storageVolumeMap.keySet()) {
                    boolean bIsRemovable = false;

                    try {
                        bIsRemovable = m_storageVolumeMap.get(sPath).getBoolean("Removable");
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[StorageInfo] (GetStorageInfoEx) failed to get Removable value " + e));
                    }


                    JSONObject volumeInfo = m_storageVolumeMap.get(sPath);
                    String sSubSystem = null;

                    if (volumeInfo != null && volumeInfo.has("SubSystem")) {
                        sSubSystem = volumeInfo.getString("SubSystem");
                    }

                    // A volume without a SubSystem passes the usb check.
                    if (!bIsRemovable && (sSubSystem == null || !sSubSystem.toLowerCase().contains("usb"))) {
                        /** skip a volume that is both the data path and the legacy storage path */
                        if (sPath.compareTo(sDataPath) == 0 && sPath.compareTo(sLegacyExternalStorageDirectoryPath) == 0)
                            continue;

                        try {
                            File sInternalStorage2 = new File(sPath);

                            JSONObject storageSecondaryInternalPartition = new JSONObject();
                            StorageUsage(sInternalStorage2, bExtended, false, false, bIsExternalEmulated, storageSecondaryInternalPartition);
                            // Waits at once because Total must be read here; this also waits for
                            // the earlier measurements and resets the counters.
                            WaitForStorageUsage();
                            // A volume whose Total is zero is dropped; if Total was never written,
                            // getLong throws and the volume is dropped with a log line.
                            if (storageSecondaryInternalPartition.getLong("Total") != 0) {
                                responseData.put("InternalStorage", storageSecondaryInternalPartition);
                            }
                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format("[StorageInfo] (GetStorageInfoEx) Exception: " + e));
                        }

                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (GetStorageInfoEx) Exception_2: ", e)));
        }

        // Waits for every measurement still running, so all JSON objects in the response are
        // filled.
        WaitForStorageUsage();
        return responseData;
    }

    /**
     * Locates the SD card and reports Available, Path, State, Mounted and Present. The path comes
     * from SetPartitionsList, else from a removable primary external directory, else from the
     * first removable app-specific external directory. State comes from the mount service, found
     * through a reflective binder lookup, with Environment as fallback. With no path, only
     * Available false is returned.
     */
    public JSONObject GetSDCardInfo()
    {
        JSONObject sdCardInfo = new JSONObject();

        try {
            SetPartitionsList();

            if (m_sdCardPath == null && Environment.isExternalStorageRemovable()) {
                m_sdCardPath = Environment.getExternalStorageDirectory().getPath();
            }

            Class<?> serviceManagerClass;
            Method serviceManagerMethod;
            IBinder binder = null;
            IMountService mountService = null;
            String sdcardState = "";

            if (m_sdCardPath == null) {
                File[] sdcards = m_ctxContext.getExternalFilesDirs(null);

                // Only more than one app-specific directory points to a secondary volume. The path
                // is cut before /Android, so /storage/1A2B-3C4D/Android/data/app/files yields
                // /storage/1A2B-3C4D.
                if (sdcards.length > 1) {
                    for (File sdcard : sdcards) {
                        if (Environment.isExternalStorageRemovable(sdcard)) {
                            try {
                                m_sdCardPath = sdcard.getPath().split("/Android")[0];
                                break;
                            } catch (Exception e) {
                                Log.e("mce", MessageFormatter.format("[StorageInfo] (GetSDCardInfo) Failed to parse sdcard path, Exception: " + e));
                            }
                        }
                    }
                }
            }

            sdCardInfo.put("Available", false);

            if (m_sdCardPath == null)
                return sdCardInfo;

            // ServiceManager is not public API, so getService is reached by reflection; a null
            // binder leaves mountService null.
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            serviceManagerMethod = serviceManagerClass.getMethod("getService", String.class);
            binder =  (android.os.IBinder)serviceManagerMethod.invoke(null, "mount");

            if (binder != null) {
                // A same-process implementation is used directly; otherwise a MountServiceProxy
                // wraps the remote binder.
                IInterface service = binder.queryLocalInterface("android.os.storage.IMountService");

                if (service != null && service instanceof IMountService) {
                    mountService = (IMountService)service;
                } else {
                    mountService = new MountServiceProxy();
                    ((MountServiceProxy)mountService).binder = binder;
                }
            }

            try {
                // The cast to MountServiceProxy throws for a local implementation, and a null
                // service throws too. Any such failure, or an empty state, falls back to
                // Environment.getExternalStorageState for the path.
                sdcardState = ((MountServiceProxy)mountService).getVolumeState(m_sdCardPath);
                if (sdcardState == null || "".equals(sdcardState))
                    throw new Exception();
            } catch (Exception e2) {
                try {
                    sdcardState = Environment.getExternalStorageState(new File(m_sdCardPath));
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[StorageInfo] (GetSDCardInfo) Failed fetching SDCard state, Exception: " + e));
                }
            }

            // A state that is still null becomes empty, which counts as not mounted but present.
            sdcardState = sdcardState != null ? sdcardState : "";
            sdCardInfo.put("Available", true);
            sdCardInfo.put("Path", m_sdCardPath);
            sdCardInfo.put("State", sdcardState);
            // Mounted covers read-write and read-only mounts. Present is false only for unknown,
            // removed, bad_removal and eject, so states such as unmounted or checking still count
            // as present.
            sdCardInfo.put("Mounted", sdcardState.compareToIgnoreCase("mounted") == 0 || sdcardState.compareToIgnoreCase("mounted_ro") == 0);
            sdCardInfo.put("Present", sdcardState.compareToIgnoreCase("unknown") == 0 ||
                                                          sdcardState.compareToIgnoreCase("removed") == 0 ||
                                                          sdcardState.compareToIgnoreCase("bad_removal") == 0 ||
                                                          sdcardState.compareToIgnoreCase("eject") == 0 ? false : true);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (GetSDCardInfo) Failed fetching SD Card information, Exception: ", e)));
        }

        return sdCardInfo;
    }

    /**
     * Returns the size field of the entry keyed by the content type as a string, such as "2" for
     * type 2; a missing entry or field gives 0.
     */
    private static long getSizeOfContentType(JSONObject typesJson, int contentType) {
        long rv = 0;

        if (typesJson == null)
            return 0;

        JSONObject typeData = typesJson.optJSONObject(String.valueOf(contentType));
        if (typeData != null) {
            rv = typeData.optLong("size", 0);
        }

        return rv;
    }

    /**
     * Asks the Storage service for content sizes and writes Audio, Image, Video and Doc into
     * typesJson, which is updated in place and returned; content types 0 to 3 map to those keys in
     * that order. With isDeep, entry "1" is also requested and, when present, overrides all four
     * values. A missing service or any failure leaves typesJson unchanged, and a null argument is
     * replaced by a new object.
     */
    public static JSONObject listFiles(JSONObject typesJson, boolean isDeep) {
        JSONArray typesArr = new JSONArray();
        // Entry 0 is always requested, and entry 1 only for deep listing; volume indices 0 to 3
        // are always requested.
        typesArr.put(0);
        if (isDeep) {
            typesArr.put(1);
        }

        JSONArray volumesArr = new JSONArray();
        volumesArr.put(0);
        volumesArr.put(1);
        volumesArr.put(2);
        volumesArr.put(3);

        if (typesJson == null)
            typesJson = new JSONObject();

        Storage storageService = (Storage) ServiceManager.getService(ServiceManager.ServiceName.Storage.name().toLowerCase(Locale.ENGLISH));

        if (storageService == null) {
            Log.e("mce", MessageFormatter.format("[StorageInfo] (fileList) Storage service is not initialized"));
            return typesJson;
        }

        try {
            // The result must be a JSONObject keyed by request index as a string; any other type
            // fails the cast and is logged.
            JSONObject storageJson = (JSONObject) storageService.getStorageContentList(typesArr, volumesArr).waitForValue();

            JSONObject externalJson = storageJson.optJSONObject(String.valueOf(0));
            if (externalJson != null) {
                long images, videos, docs, music;
                music = getSizeOfContentType(externalJson, 0);
                images = getSizeOfContentType(externalJson, 1);
                videos = getSizeOfContentType(externalJson, 2);
                docs = getSizeOfContentType(externalJson, 3);

                typesJson.put("Audio", music);
                typesJson.put("Image", images);
                typesJson.put("Video", videos);
                typesJson.put("Doc", docs);
            }

            if (isDeep) {
                JSONObject externalMediaJson = storageJson.optJSONObject(String.valueOf(1));
                if (externalMediaJson != null) {
                    long music = getSizeOfContentType(externalMediaJson, 0);
                    long images = getSizeOfContentType(externalMediaJson, 1);
                    long videos = getSizeOfContentType(externalMediaJson, 2);
                    long docs = getSizeOfContentType(externalMediaJson, 3);
                    typesJson.put("Audio", music);
                    typesJson.put("Image", images);
                    typesJson.put("Video", videos);
                    typesJson.put("Doc", docs);
                }
            }

            Log.e("mce", MessageFormatter.format("typesJson: " + typesJson));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[StorageInfo] (fileList) Exception: ", e)));
        }

        return typesJson;
    }

    /**
     * Sums the sizes MediaStore reports for files whose stored data path starts with the given
     * path, across the general files table and the image, video and audio tables.
     * Storage.countFilesAndSumSize sums each table's cursor, which is closed afterwards. A missing
     * path or a missing Storage service returns 0, and a failed query adds nothing for that table.
     */
    public static long listFilesForPath(Context context, File path) {
        if (!path.exists()) {
            Log.e("mce", MessageFormatter.format("[StorageInfo] (fileList2) received unknown directory: " + path.getAbsolutePath()));
            return 0;
        }

        long rv = 0;
        // The trailing % makes the LIKE clause a prefix match on the data column.
        String[] selectionArgs = new String[] { path.getAbsolutePath() + "%" };
        String[] projection;
        Uri[] uris = new Uri[] {
                MediaStore.Files.getContentUri("external"),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        };

        // The VOLUME_NAME column exists only from Android 10, so it is projected only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = new String[] {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.VOLUME_NAME
            };
        } else {
            projection = new String[] {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
            };
        }

        // The service object is not used after this check; its presence alone gates the queries.
        Storage storageService = (Storage) ServiceManager.getService(ServiceManager.ServiceName.Storage.name().toLowerCase(Locale.ENGLISH));
        if (storageService == null) {
            Log.e("mce", MessageFormatter.format("[StorageInfo] (fileList2) Storage service is not initialized"));
            return rv;
        }

        for (int j = 0; j < uris.length; j++) {
            Cursor cursor = null;

            try {
                Uri uri = uris[j];
                cursor = context.getContentResolver().query(uri, projection, MediaStore.Files.FileColumns.DATA + " LIKE ?", selectionArgs, null);
                JSONObject response = Storage.countFilesAndSumSize(cursor);
                rv += response.optLong("size");
            } catch (Exception e) {
               Log.e("mce", MessageFormatter.format("[StorageInfo] (fileList2) failed "));
            } finally {
                // Closed in finally so a failure while summing does not leave the cursor open.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        Log.e("mce", MessageFormatter.format("[StorageInfo] (fileList2) totalSize: " + rv));

        return rv;
    }
}
