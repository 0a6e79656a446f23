/*
 * Writes app log messages both to Logcat and, in the background, to a SQLite table, and can bundle
 * files into zip archives. init must run first: it builds the thread pool, archives and deletes
 * the log database once it passes a size limit, then opens the database that saveLog writes into.
 * Each public level method formats the message with buildLog, prints it, and hands it to saveLog,
 * which queues one insert on the shared executor. zipFiles is also usable on its own and reports
 * failures through error.
 */
package com.dortatix.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.dortatix.logger.db.DebuggingDBHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Logger {

    /**
     * Fixed-size pool; with 4 processors it runs 8 threads, and its unbounded queue makes extra
     * inserts wait rather than be rejected.
     */
    private static ThreadPoolExecutor mExecutor;
    private static SQLiteDatabase mWritableDatabase;
    private static Context mCtx;

    private static final int ZIP_BUFFER_SIZE = 8192;
    /**
     * Size in bytes of the database file above which init archives and deletes it.
     */
    private static final long DB_THRESHOLD = 20000000L;


    public static void init(Context ctx){
        mCtx = ctx;
        int processors = Runtime.getRuntime().availableProcessors();
        mExecutor = new ThreadPoolExecutor(2*processors, 2*processors, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        File dbLogsFile;

        // Points at the database file that DebuggingDBHelper opens, so its size can be checked
        // before the helper reopens it.
        dbLogsFile = new File(Environment.getDataDirectory(),"//data//" + mCtx.getPackageName() + "//databases//"+DebuggingDBHelper.DATABASE_NAME);


        // Archiving happens before the database is opened, so any error zipFiles logs here reaches
        // only Logcat, because saveLog skips storing while mWritableDatabase is null.
        if (dbLogsFile.length()> DB_THRESHOLD){
            File logsZipFolder = new File(mCtx.getCacheDir(),"Logs");
            String[] dbLogsPathSegments = {dbLogsFile.getPath()};


            String logsZip = zipFiles(dbLogsPathSegments,logsZipFolder.getAbsolutePath());
            // The file is deleted only when the archive succeeded; otherwise it is kept and reused
            // as is.
            if (logsZip != null){
                dbLogsFile.delete();
            }

        }

        // Opening the helper recreates an empty debugLog table when the file was just deleted.
        mWritableDatabase = new DebuggingDBHelper(mCtx).getWritableDatabase();

        File outboxDirectory = new File(mCtx.getCacheDir(), "Outbox");
        // Prints the names in the Outbox cache folder, or "null" when that folder does not exist.
        Log.v("Outbox", Arrays.toString(outboxDirectory.list()));
    }

    private Logger(){}

    /**
     * The insert stores the constant's name, such as "ERROR", not enumValue.
     */
    private enum Severity{
        LOG("log"),
        ERROR("error"),
        WARNING("warning"),
        DEBUG("debug"),
        INFO("info");

        private String enumValue = "";

        Severity(String value){
            enumValue = value;
        }
    };

    /**
     * For log("started", "net", 3) Logcat gets "[net] [3] started" and the stored row gets
     * "mce[net] [3] started"; the same happens in the four methods below, with only the Logcat
     * level and the severity changed.
     */
    public static void log(String message, Object... args) {
        String data = buildLog(message, args);
        Log.d("mce", data);
        saveLog("mce" + data, Severity.LOG);
    }

    public static void error(String message, Object... args) {
        String data = buildLog(message, args);
        Log.e("mce", data);
        saveLog("mce" + data, Severity.ERROR);
    }

    public static void info(String message, Object... args) {
        String data = buildLog(message, args);
        Log.i("mce", data);
        saveLog("mce" + data, Severity.INFO);
    }

    public static void warning(String message, Object... args) {
        String data = buildLog(message, args);
        Log.w("mce", data);
        saveLog("mce" + data, Severity.WARNING);
    }

    public static void debug(String message, Object... args) {
        String data = buildLog(message, args);
        Log.d("mce", data);
        saveLog("mce" + data, Severity.DEBUG);
    }

    /**
     * Builds the row on the caller's thread, so its timestamp is the time of the call even if the
     * insert runs later; before init nothing is stored, and any failure is swallowed so logging
     * never throws to the caller.
     */
    private static synchronized void saveLog(String data, Severity severity){
        try {
            if (mWritableDatabase!= null ) {
                final ContentValues values = new ContentValues();
                values.put("data", data);
                values.put("timestamp", getDateTime());
                values.put("severity", String.valueOf(severity));
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mWritableDatabase.insert("debugLog", null, values);
                    }
                });
            }
        }catch (Exception ignored){
        }
    }

    /**
     * A new formatter is made on each call, giving UTC time to the second in the pattern
     * yyyy-MM-ddTHH:mm:ssZ; zipFiles also uses this text as the archive name.
     */
    private static String getDateTime() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(tz);
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * Each argument is bracketed and placed in front of the message; with no arguments the message
     * is returned unchanged, and a null argument appears as "[null]".
     */
    private static String buildLog(String message, Object... args){
        StringBuilder log = new StringBuilder();
        for (int i=0; i<args.length; i++){
            log.append("[");
            log.append(args[i]);
            log.append("] ");
        }

        log.append(message);
        return log.toString();
    }

    // Zips the given files into a timestamped archive in dest; returns its path, or null on failure
    public static String zipFiles(String[] pathsRelativeToRoot, String dest) {
        // The archive name is the current UTC time, so the folder can collect one archive per run
        // of init.
        File zipFile = new File(dest,getDateTime()+".zip");
        File zipFolder = new File(dest);

        if (!zipFolder.exists()){
            zipFolder.mkdirs();
        }


        int bytesCopied = 0;
        byte data[];
        int bytesRead = 0;
        int estimatedLength = 0;
        FileInputStream fi = null;
        BufferedInputStream origin = null;
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferedOutputStream = null;
        ZipOutputStream out = null;

        try {

            fileOut = new FileOutputStream(zipFile);
            bufferedOutputStream = new BufferedOutputStream(fileOut);
            out = new ZipOutputStream(bufferedOutputStream);


            for (String filePathRelativeToRoot : pathsRelativeToRoot) {
                File file = new File(filePathRelativeToRoot);
                // Empty and missing files both report length 0 and are left out of the archive.
                if (file.length()>0) {
                    estimatedLength += file.length();
                    data = new byte[ZIP_BUFFER_SIZE];

                    String unmodifiedFilePath = file.getPath();
                    fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);

                    // Only the text after the last "/" becomes the entry name, so folders are not
                    // kept inside the zip.
                    String lastSegment = unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1);

                    ZipEntry entry = new ZipEntry(lastSegment);
                    out.putNextEntry(entry);
                    while ((bytesRead = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                        out.write(data, 0, bytesRead);
                        bytesCopied += bytesRead;
                    }
                    origin.close();
                    fi.close();
                    // Nulling the closed streams stops the finally block from closing them a
                    // second time.
                    origin = null;
                    fi = null;
                }
            }
        } catch (Exception e) {
            Logger.error("[Logger] Exception while trying to zipFiles file: " + e);
            // Clearing zipFile makes the method return null after cleanup.
            zipFile = null;
        } finally {
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e) {
                    Logger.error("[Logger] Exception while trying close origin: " + e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("[Logger] Exception while trying close out: " + e);
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    Logger.error("[Logger] Exception while trying close dest: " + e);
                }
            }
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    Logger.error("[Logger] Exception while trying close fi: " + e);
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Logger.error("[Logger] Exception while trying close bufferedOutputStream: " + e);
                }
            }
        }

        // Success needs every byte read to have been written: a file that shrank while being
        // copied makes bytesCopied fall below estimatedLength, and the result is null.
        if (zipFile!= null && zipFile.exists() && bytesCopied >= estimatedLength) {
            return zipFile.getPath();
        }else{
            return null;
        }
    }


}
