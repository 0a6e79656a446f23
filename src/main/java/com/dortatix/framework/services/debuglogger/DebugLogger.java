/*
 * Records tagged log messages and uploads zipped debug logs to cloud storage, exposed as a service
 * whose IPC requests map to the methods below. Each level method prefixes the message with its
 * tags and stores it through Logger. sendLogs zips the debug database into the Logs cache folder,
 * bundles the recent cache zips into one Outbox zip and passes it to sendFile, which deletes the
 * file once the upload reports "transferred". At initialisation, cache zips are pruned by age and
 * count, and any file still in Outbox is sent again.
 */
package com.dortatix.framework.services.debuglogger;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.cloudstorage.CloudStorage;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.logger.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogger extends Service {

    private static final String ACCESS_KEY_ID = "";
    private static final String SECRET_KEY = "";
    private static final String BUCKET_NAME = "mce-debug-field-logs/3G";
    /**
     * Age limit in whole hours, used both to prune cache zips and to pick the zips bundled by
     * sendLogs.
     */
    private static final int ZIP_EXPIRATION_TIME = 24; //in hours
    /**
     * Most cache zips kept after age pruning; extra entries are deleted by position in the folder
     * listing.
     */
    private static final int ZIP_MAX_FILES = 10;

    private File mCacheFolder;
    private File mOutboxFolder;

    @Override
    public void setServiceName() { mServiceName = "debugLogger"; }

    /**
     * The three maps must agree for each method name: the request code names the method, and the
     * names and types arrays line up by position, so "msg" is a String and "tags" a JSONArray.
     */
    @Override
    public void setServiceMethodsMap()
    {
        mServiceMethodsMap.put(IPC.protocol.request.LOG, "log");
        mServiceMethodsMap.put(IPC.protocol.request.ERROR, "error");
        mServiceMethodsMap.put(IPC.protocol.request.WARNING,"warning");
        mServiceMethodsMap.put(IPC.protocol.request.DEBUG,"debug");
        mServiceMethodsMap.put(IPC.protocol.request.INFO,"info");
        mServiceMethodsMap.put(IPC.protocol.request.SEND_LOGS,"sendLogs");

        mNativeMethodParamNames.put("log", new String[] { "msg", "tags" } );
        mNativeMethodParamNames.put("warning", new String[] { "msg", "tags" } );
        mNativeMethodParamNames.put("error", new String[] { "msg", "tags" } );
        mNativeMethodParamNames.put("debug", new String[] { "msg", "tags" } );
        mNativeMethodParamNames.put("info", new String[] { "msg", "tags" } );
        // sendLogs takes no parameters, so both of its arrays are empty.
        mNativeMethodParamNames.put("sendLogs", new String[] { } );

        mNativeMethodParamTypes.put("log", new Class[] { String.class, JSONArray.class });
        mNativeMethodParamTypes.put("error", new Class[] { String.class, JSONArray.class });
        mNativeMethodParamTypes.put("warning", new Class[] { String.class, JSONArray.class });
        mNativeMethodParamTypes.put("debug", new Class[] { String.class, JSONArray.class });
        mNativeMethodParamTypes.put("info", new Class[] { String.class, JSONArray.class });
        mNativeMethodParamTypes.put("sendLogs", new Class[] { } );
    }

    @Override
    public Promise internalServiceInitialize()
    {
        // Logger is initialised first because the pruning and resending below report parse
        // failures through Logger.
        initializeDatabase();
        File dataFolder = mContext.getCacheDir();
        String dataPath = dataFolder.getPath();

        mCacheFolder = new File(dataPath, "Logs");
        mOutboxFolder = new File(dataPath, "Outbox");

        if(mCacheFolder.list() != null && mCacheFolder.list().length >0) {
            deleteOldZips(mCacheFolder.list());
        }

        // Files left in Outbox were not deleted by sendFile, so they are offered for upload again,
        // one call per file. This happens only when a cloudStorage service is registered.
        if(mOutboxFolder.list() != null && mOutboxFolder.list().length >0) {
            CloudStorage cloudStorage = (CloudStorage) ServiceManager.getService("cloudStorage");
            if (cloudStorage != null) {
                String[] filesToSend = mOutboxFolder.list();
                for(int i = 0; i < filesToSend.length ; i++) {
                    String name = filesToSend[i];
                    String path = new File(mOutboxFolder, name).getAbsolutePath();
                    sendFile(path);
                }
            }
        }

        return Promise.resolveImmediate(true);
    }

    private void initializeDatabase() {
        Logger.init(mContext);
    }

    /**
     * Log
     *
     * @param msg
     * @param tags
     */
    public void log(String msg, JSONArray tags) {

        msg = buildLog(msg, tags);
        //Save in DB
        Logger.log(msg, tags);
    }

    /**
     * Error
     *
     * @param msg
     * @param tags
     */
    public void error(String msg, JSONArray tags) {

        msg = buildLog(msg, tags);
        //Save in DB
        Logger.error(msg, tags);
    }

    /**
     * Warning
     *
     * @param msg
     * @param tags
     */
    public void warning(String msg, JSONArray tags) {

        // Unlike the other levels, the tags reach Logger only through the prefix built here.
        msg = buildLog(msg, tags);
        //Save in DB
        Logger.warning(msg);
    }

    /**
     * Info
     *
     * @param msg
     * @param tags
     */
    public void info(String msg, JSONArray tags) {

        msg = buildLog(msg, tags);
        //Save in DB
        Logger.info(msg, tags);
    }

    /**
     * Debug
     *
     * @param msg
     * @param tags
     */
    public void debug(String msg, JSONArray tags) {

        msg = buildLog(msg, tags);
        //Save in DB
        Logger.debug(msg, tags);
    }

    /**
     * Generate zips and send the outbox zip to cloud storage
     */
    public Promise sendLogs() {
        // The work runs on a new thread and the promise is returned at once. It resolves with
        // {"name":"logSent"} only after a zip was produced and the upload callback fired. On an
        // exception the error is logged and the promise is not resolved.
        final Promise pr = new Promise();
        final Thread sendingThread = new Thread(new Runnable() {
            public void run() {
                try{
                    //Zip the DB into the cache folder
                    File currentDB = mContext.getDatabasePath("debug.db");

                    //Generate Zip file
                    String[] dbFileList = {currentDB.getPath()};
                    String zipTodayPath = Logger.zipFiles(dbFileList, mCacheFolder.getAbsolutePath());

                    if (zipTodayPath != null) {
                        //Generate OutboxZip
                        // The cache folder already holds today's zip, so it is added only once.
                        List<String> fileList = getFilesFromToday(mCacheFolder.list());
                        // The paths from getFilesFromToday are absolute cache-folder paths, so the
                        // exact-string check only stops a duplicate when zipTodayPath has that
                        // same form.
                        if (!fileList.contains(zipTodayPath)) fileList.add(zipTodayPath);

                        String[] files = new String[fileList.size()];
                        files = fileList.toArray(files);
                        String outboxPath = Logger.zipFiles(files, mOutboxFolder.getAbsolutePath());

                        //Send the outbox zip; it is deleted once transferred
                        sendFile(outboxPath).onDone(new Promise.PromiseCallback() {
                            @Override
                            public void onTrigger(Object prResult) {
                                JSONObject response = new JSONObject();

                                try {
                                    response.put("name", "logSent");
                                    pr.resolve(response);
                                } catch (JSONException jsonException) {
                                    Logger.error("[DebugLogger] sendLogs Exception: " + jsonException.toString());
                                }
                            }
                        });
                    }
                }
                catch(Exception e){
                    Logger.error("[DebugLogger] sendLogs Exception: " + e.toString());
                }
            }
        });

        sendingThread.start();

        return pr;
    }

    /**
     * Looks up the cloudStorage service and uploads path with the class's bucket and key
     * constants. Whatever the upload reports, the response is passed on through the returned
     * promise. If no cloudStorage service exists, nothing is sent and the promise is returned as
     * created.
     */
    public Promise sendFile(final String path) {


        final Promise pr = new Promise();
        Logging logging = (Logging) ServiceManager.getService("logging");
        CloudStorage cloudStorage = (CloudStorage) ServiceManager.getService("cloudStorage");

        if (cloudStorage != null) {
            cloudStorage.sendFile(path, BUCKET_NAME, ACCESS_KEY_ID, SECRET_KEY).onDone(new Promise.PromiseCallback() {
                @Override
                public void onTrigger(Object prResult) {

                    JSONObject response = (JSONObject) prResult;

                    try {
                        // Only a "transferred" result removes the local file, so a failed upload
                        // leaves it in place for the next initialisation to resend.
                        if (response.getString("name").equals("transferred")) {
                            File fileToDelete = new File(path);
                            fileToDelete.delete();
                        }
                        pr.resolve(response);
                    } catch (JSONException jsonException) {
                        Logger.error("[DebugLogger] buildLog - Exception while trying to parse result " + jsonException.toString() );
                    }
                }
            });
        }
        return pr;
    }

    //Private Methods
    private String buildLog(String msg, JSONArray tags) {

        StringBuilder logTags = new StringBuilder();

        for (int i = 0; i < tags.length(); i++) {
            try {
                logTags.append("[").append(tags.getString(i)).append("]");
            } catch (JSONException e) {
                Logger.error("[DebugLogger] buildLog - Exception while trying to parse tag " + e.toString() );
            }
        }

        logTags.append(msg);

        return logTags.toString();
    }

    /**
     * File names are expected to be a timestamp in the pattern below followed by a four-character
     * extension, which substring strips before parsing. Names that do not parse are logged and
     * left alone.
     */
    private void deleteOldZips(String[] files) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        long todayDateMilliseconds = new Date().getTime();

        for (String fileName : files) {
            try {
                long zipDateMilliseconds = sdf.parse(fileName.substring(0, fileName.length() - 4)).getTime();
                // Whole hours are compared, so a zip that is 30 hours old is deleted (30 > 24),
                // while one exactly 24 hours old is kept.
                if (TimeUnit.MILLISECONDS.toHours(todayDateMilliseconds - zipDateMilliseconds) > ZIP_EXPIRATION_TIME) {
                    File zipFileToDelete = new File(mCacheFolder, fileName);
                    zipFileToDelete.delete();
                }
            } catch (ParseException e) {
                Logger.error("[DebugLogger] deleteOldZips - Exception while trying to parse date " + e.toString() );
            }
        }

        String[] fileListAfterDeletion = mCacheFolder.list();

        // The folder is listed again after age pruning. With 13 names left, indices 10, 11 and 12
        // are deleted, in whatever order list() returned them.
        if (fileListAfterDeletion.length > ZIP_MAX_FILES) {

            for (int i = ZIP_MAX_FILES; i < fileListAfterDeletion.length; i++) {
                File file = new File(mCacheFolder, fileListAfterDeletion[i]);
                file.delete();
            }
        }
    }

    /**
     * Collects absolute paths of cache zips younger than the expiration time, using the same name
     * parsing as deleteOldZips.
     */
    private List<String> getFilesFromToday(String[] files) {

        List<String> files24hours = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        long todayDateMilliseconds = new Date().getTime();

        for (String fileName : files) {
            try {
                long zipDateMilliseconds = sdf.parse(fileName.substring(0, fileName.length() - 4)).getTime();
                // A strict less-than is used, so a zip exactly 24 hours old is neither bundled
                // here nor deleted by deleteOldZips.
                if (TimeUnit.MILLISECONDS.toHours(todayDateMilliseconds - zipDateMilliseconds) < ZIP_EXPIRATION_TIME) {
                    String filePath = new File(mCacheFolder, fileName).getAbsolutePath();
                    files24hours.add(filePath);
                }
            } catch (ParseException e) {
                Logger.error("[DebugLogger] getFilesFromToday - Exception while trying to parse date " + e.toString() );
            }
        }

        return files24hours;
    }

}
