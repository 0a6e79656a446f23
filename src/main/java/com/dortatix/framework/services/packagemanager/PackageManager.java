/*
 * Manages locally stored packages and runs a few queries and actions on installed Android apps. A
 * package is any folder that holds a package.json, from which name, version and main entry are
 * read, plus a descriptor file. internalServiceInitialize builds the packages map by recursively
 * scanning the applications folder, and the package methods read that map, so initialization must
 * run first. applyChanges chains downloadFile, extractFolder, deletePackageFiles and
 * updatePackageDescriptor, then rereads the package from disk through refreshPackageInfo.
 * setServiceMethodsMap registers which public methods are reachable by IPC request, along with
 * their parameter names and types.
 */
package com.dortatix.framework.services.packagemanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.audio.AudioHelper;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import strings.StringConcat;

import logging.MessageFormatter;

/**
 * Exposes its operations as Promise-returning methods. Many of them settle the Promise before
 * returning. deleteApp settles it only when the uninstall activity reports back.
 */
public class PackageManager extends Service{

        /**
         * Used as the extra tag argument in many log calls. Inner classes reach it through the
         * static getServiceTag.
         */
        private final String SERVICE_TAG = this.getClass().getSimpleName();
        /**
         * Stays null until internalServiceInitialize sets it to the files directory plus
         * "/applications". createApplicationFolder and the downloadFile fallback in applyChanges
         * depend on it.
         */
        private String APPLICATIONS_FOLDER_DIRECTORY;
        /**
         * Size of the copy buffer for HTTP downloads. extractFolder uses its own 2048-byte buffer.
         */
        private final int BUFFER_SIZE = 4096;
        /**
         * Cache of scanned packages, keyed by the "name" field read from each package.json. A
         * later package with the same name replaces the earlier entry. It stays null until
         * internalServiceInitialize runs.
         */
        private HashMap<String, PackageInfo> packages;
        /**
         * Name of the descriptor file kept beside package.json in each package folder.
         * readPackageInfo reads it and updatePackageDescriptor overwrites it.
         */
        private static final String MCE_PACKAGE_DESC_FILENAME = "mcepackagedesc";

    /**
     * Builds {packageName, appLabel, isSystemApp} for getRunningServices. Any failure, such as an
     * unknown package name, is logged and yields null, and callers skip null results.
     */
    private JSONObject createAppInfoObject(String packageName) {
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("packageName", packageName);
            appInfo.put("appLabel", ((mContext.getPackageManager())).getApplicationLabel((mContext.getPackageManager()).getApplicationInfo(packageName,0)));
            appInfo.put("isSystemApp", isSystemApp(mContext, packageName));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[packageManager] (createAppInfo) Exception: ", e)));
            return null;
        }
        return appInfo;
    }

    /**
     * Static accessor so that anonymous Trigger and Callable classes can fetch the tag through
     * PackageManager.this.
     */
    public static String getServiceTag(PackageManager object) {
        return object.SERVICE_TAG;
    }

    /**
     * Returns the live map itself, not a copy, so changes made by the caller show up in the
     * service.
     */
    public static HashMap getPackages(PackageManager object) {
        return object.packages;
    }

    /**
     * True if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set. An updated system app still
     * counts as a system app. A package that is not installed logs NameNotFoundException and gives
     * false.
     */
    public static boolean isSystemApp(Context context, String packageName){
        boolean isSystem=false;
        try{
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,0);
            if((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0)
                isSystem = true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e( "mce", MessageFormatter.format("[packageManager] (isSystemApp) NameNotFoundException: "+e));
        }
        return isSystem;
    }

    /**
     * EXTRA_RETURN_RESULT asks the uninstaller to send a result code back. deleteApp relies on
     * that code to tell success from cancel.
     */
    public static Intent getDeleteAppIntent(String packageName){
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        return intent;
    }

        /**
         * Delegates to KeyguardManager.isKeyguardSecure. It is only reached on API levels up to
         * LOLLIPOP_MR1, through isDeviceSecured.
         */
        private boolean isPassOrPinEnabled(KeyguardManager myKM){
            return myKM.isKeyguardSecure();
        }

        /**
         * Reads the secure setting with a default of 0, so an absent setting counts as disabled.
         */
        private boolean isPatternEnabled(Context context) {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 0) == 1;
        }

        /**
         * Linear search over objects built by createAppInfoObject. It matches on their
         * "packageName" field, and slots that are not JSON objects are ignored.
         */
        private boolean isStringExistsInJSONArray(JSONArray jsonArray, String str) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item != null && str.equals(item.optString("packageName"))) {
                    return true;
                }
            }
            return false;
        }

    /**
     * Applies an update to one package in three parallel branches: download and extract updateURL
     * into the package folder, delete the listed files, and rewrite the descriptor. Promise.all
     * joins the branches. The result is {"result": true} only when all three resolve true, and the
     * call rejects if any branch rejects.
     */
    public Promise applyChanges(final String packageName, final String updateURL, final JSONArray filesToDelete, final JSONObject packageDescriptor) {
        final Promise promise = new Promise();
        // Shared between downloadFile, which appends the saved file path, and the extract
        // listener, which reads it. It stays empty when the server does not answer 200.
        final StringBuilder outputFile = new StringBuilder();

        final ArrayList<String> filesToDeleteArray = new ArrayList<String>();
        // A non-string entry stops the copy at that index. Entries already copied are still
        // deleted.
        try {
            for (int i = 0; i < filesToDelete.length(); i++) {
                filesToDeleteArray.add(filesToDelete.getString(i));
            }
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("Exception_1 (applyChanges): "+ e, SERVICE_TAG));
        }

        // Runs synchronously. With an empty list it resolves true even if the package is unknown.
        final Promise deleteFiles = deletePackageFiles(packageName, filesToDeleteArray);


        final Promise extractFolder = new Promise();
        // Chooses the download directory. An unknown package falls back to the applications
        // folder, but the extract listener below then rejects anyway, because it looks the package
        // up again.
        final PackageInfo targetPackage = packages.get(packageName);
        // Blocks until the download finishes, since downloadFile waits on its worker before
        // returning.
        final Promise downloadFile = downloadFile(updateURL, targetPackage != null ? targetPackage.basePath : APPLICATIONS_FOLDER_DIRECTORY, outputFile);
        downloadFile.addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object _message) {

                String output;
                String outputFileState = outputFile.toString();
                // The extraction target is the package's basePath. Download and extraction
                // therefore share a folder when the package is known.
                PackageInfo packageInfo = packages.get(packageName);
                if (packageInfo == null) {
                    extractFolder.reject(null);
                    return;
                } else
                    output = packageInfo.basePath;

                // An empty outputFileState, as after a non-200 reply, makes extractFolder resolve
                // true without touching disk.
                Promise extractFolderPromise = extractFolder(outputFileState, output);
                extractFolderPromise.addResolveListener(new Trigger() {
                    @Override
                    public void onTrigger(Object _message) {
                        // Removes the downloaded archive after extraction. The branch result is
                        // the delete outcome, or true when the file is already gone.
                        File tmpZip = new File(outputFile.toString());
                        extractFolder.resolve(!tmpZip.exists() || tmpZip.delete());
                    }
                });
                extractFolderPromise.addRejectListener(new Trigger() {
                    @Override
                    public void onTrigger(Object _message) {
                        extractFolder.reject(null);
                    }
                });
            }
        });

        downloadFile.addRejectListener(new Trigger() {
            @Override
            public void onTrigger(Object _message) {
                extractFolder.reject(null);
            }
        });

        // Array order fixes the index meaning below: 0 is extraction, 1 is file deletion and 2 is
        // the descriptor write.
        Promise result = Promise.all(extractFolder, deleteFiles, updatePackageDescriptor(packageName, packageDescriptor.toString()));
        result.addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object _message) {

                JSONObject response = new JSONObject();
                Boolean[] booleanArray;

                // Promise.all delivers the three results as an Object[] in the order they were
                // passed.
                Object[] objectArray = (Object[]) _message;
                booleanArray = new Boolean[objectArray.length];

                // an Object[] can't be cast to a Boolean[], so each member is cast on its own
                for (int i=0; i<objectArray.length; i++) {
                    booleanArray[i] = (Boolean) objectArray[i];
                }

                try {
                    // Rereads package.json and the descriptor so that later getters return the
                    // updated values. It runs before the response is built.
                    refreshPackageInfo(packageName);
                    // Example: extraction true, deletion true, descriptor true gives {"result":
                    // true}. If the temp zip could not be deleted, index 0 is false and the result
                    // is false, yet the promise still resolves.
                    response.put("result", booleanArray[0] && booleanArray[1] && booleanArray[2]);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("Exception_2 (applyChanges): ", e), getServiceTag(PackageManager.this)));
                }

                promise.resolve(response);
            }
        });

        result.addRejectListener(new Trigger() {
            @Override
            public void onTrigger(Object _message) {
                // Any branch rejecting rejects the whole call with null, and no refresh takes
                // place.
                promise.reject(null);
            }
        });

        return promise;
    }

        /**
         * mkdir creates only the last path level. It returns false if the folder already exists or
         * its parent is missing. It needs APPLICATIONS_FOLDER_DIRECTORY to be set by
         * internalServiceInitialize first.
         */
        public boolean createApplicationFolder(){
            boolean isSuccess = false;
            File fold = new File(APPLICATIONS_FOLDER_DIRECTORY);
            try {
                isSuccess = fold.mkdir();
            }
            catch (Exception e){
                Log.d("mce", MessageFormatter.format(StringJoins.join("[PackageManager] (createApplicationFolder) Exception: ", e)));
            }
            return isSuccess;
        }

    /**
     * Starts the system uninstall flow for packageName. The promise resolves true only when the
     * activity returns RESULT_OK, so a cancelled dialog gives false.
     */
    public Promise deleteApp(final String packageName) {
        final Promise promise = new Promise();
        // From Android O on, uninstall intents need the delete-packages permission. Without it the
        // call rejects with "missingPermission" and never shows the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int result = AudioHelper.checkRequestDeletePackagesPermission(mContext);
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                promise.reject("missingPermission");
                return promise;
            }
        }
        Intent deleteAppIntent = getDeleteAppIntent(packageName);
        ActivityForResult.startActivityForResult(mContext, deleteAppIntent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int result, Intent data) {
                promise.resolve(result == Activity.RESULT_OK);
            }
        });
        return promise;
    }

    /**
     * Deletes the given relative paths inside the package's basePath. Individual failures, whether
     * rejected paths or a false from delete, are not reported, and the promise resolves true once
     * the package is found.
     */
    public Promise deletePackageFiles(String packageName, List<String> filesToDelete) {
        Promise promise = new Promise();
        if (filesToDelete.size() == 0) {
            promise.resolve(true);
            return promise;
        }

        PackageInfo packageInfo = packages.get(packageName);
        String path;
        if (packageInfo == null) {
            promise.reject(null);
            return promise;
        } else
            path = packageInfo.basePath;

        for (String f: filesToDelete) {
            // Joins the package base path and the relative name with a separator before the path
            // check below.
            String filePath = StringConcat.concat(File.separator, f, new StringBuilder().append(path));
            File file;
            try {
                // Paths that FileUtils.validateFilenameInDir rejects with IOException for this
                // package folder are logged and skipped. The remaining files are still processed.
                file = new File(FileUtils.validateFilenameInDir(filePath, path));
            }
            catch (IOException e){
                Log.d("mce", MessageFormatter.format("(deletePackageFiles) Exception, file not in dir: " + e, SERVICE_TAG));
                continue;
            }
            file.delete();
        }

        promise.resolve(true);
        return promise;
    }


    /**
     * Downloads downloadURL into saveDir and appends the chosen file path to outputFile. The work
     * runs on a single-thread executor, but future.get() blocks the caller, so the returned
     * promise is already settled. Any exception inside the task makes get() throw and the promise
     * reject with null.
     */
    public Promise downloadFile(final String downloadURL, final String saveDir, final StringBuilder outputFile) {
        final Promise promise = new Promise();
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Future<Boolean> future = exec.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                HttpURLConnection httpConn = null;
                try {
                    URL url = new URL(downloadURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    int responseCode = httpConn.getResponseCode();

                    // always check HTTP response code first
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Stays empty if Content-Disposition is present but has "filename="
                        // missing or at position 0. The path then ends in the separator.
                        String fileName = "";
                        String disposition = httpConn.getHeaderField("Content-Disposition");
                        String contentType = httpConn.getContentType();
                        int contentLength = httpConn.getContentLength();

                        // A Content-Disposition containing ".." aborts the download. The exception
                        // propagates out of the task and rejects the promise.
                        if (disposition != null && disposition.contains("..")) {
                            throw new Exception("Illegal filename");
                        }

                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("filename=");
                            // Example: for the header attachment; filename="app.zip", index is 12.
                            // Skipping the 9 characters of "filename=" leaves "app.zip" with
                            // quotes, and stripping the quotes gives app.zip.
                            if (index > 0) {
                                fileName = disposition.substring(index + 9).replace("\"", "").trim();
                            }
                        } else {
                            // extracts file name from URL
                            fileName = downloadURL.substring(downloadURL.lastIndexOf("/") + 1);
                        }

                        // opens input stream from the HTTP connection
                        inputStream = httpConn.getInputStream();

                        // opens an output stream to save into file
                        String finalFilePath = saveDir + File.separator + fileName;
                        // The path is recorded before any file check, so the caller sees it even
                        // when the existing file is kept.
                        outputFile.append(finalFilePath);
                        File targetFile;
                        try {
                            // The combined path must pass FileUtils.validateFilenameInDir against
                            // saveDir. An IOException is rethrown, which rejects the download.
                            targetFile = new File(FileUtils.validateFilenameInDir(finalFilePath, saveDir));
                        }
                        catch (IOException e){
                            Log.d("mce", MessageFormatter.format("(downloadFile) Exception, file not in dir: " + e, getServiceTag(PackageManager.this)));
                            throw new Exception(e.getMessage());
                        }

                        // A file already at that path is left as is, and the response body is not
                        // read.
                        if (!targetFile.exists()) {

                            outputStream = new FileOutputStream(FileUtils.validateFilenameInDir(finalFilePath, saveDir));
                            int bytesRead;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            outputStream.close();
                        }

                        inputStream.close();

                        Log.d("mce", MessageFormatter.format("File downloaded"));
                    } else {
                        Log.d("mce", MessageFormatter.format("No file to download. Server replied HTTP code: " + responseCode));
                    }
                    httpConn.disconnect();
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("(downloadFile) Exception: " + e, getServiceTag(PackageManager.this)));
                    // Rethrown so that future.get() fails and the promise rejects. The finally
                    // block still closes the streams and disconnects.
                    throw e;
                } finally {
                    if (null != outputStream){
                        try{
                            outputStream.close();
                        } catch (Exception e){
                            Log.e("mce", MessageFormatter.format(StringJoins.join("(downloadFile) failed to close outputStream: ", e), getServiceTag(PackageManager.this)));
                        }
                    }
                    if (null != inputStream){
                        try{
                            inputStream.close();
                        } catch (Exception e){
                            Log.e("mce", MessageFormatter.format(StringJoins.join("(downloadFile) failed to close inputStream: ", e), getServiceTag(PackageManager.this)));
                        }
                    }
                    if (httpConn != null) httpConn.disconnect();
                }
                // Reached only without an exception, so a resolved download promise always carries
                // true.
                return true;
            }
        });

        try {
            promise.resolve(future.get());
        } catch (Exception e) {
            promise.reject(null);
        }
        exec.shutdown();
        return promise;
    }

    /**
     * Unpacks zipFile into outputDir and resolves with the zip path. As with downloadFile, the
     * caller blocks on future.get() and receives an already settled promise. Any failure,
     * including an entry path rejected by the check, rejects with null, and entries written before
     * it stay on disk.
     */
    public Promise extractFolder(final String zipFile, final String outputDir) {
        final Promise promise = new Promise();
        // An empty path means nothing was downloaded, so this resolves true without work.
        // applyChanges depends on this after a non-200 reply.
        if (zipFile.isEmpty()){
            promise.resolve(true);
            return promise;
        }

        try {
            // The archive path itself must pass FileUtils.validateFilenameInDir against outputDir.
            // applyChanges satisfies this by downloading into the package's basePath.
            FileUtils.validateFilenameInDir(zipFile, outputDir);
        }
        catch (IOException e){
            Log.d("mce", MessageFormatter.format(StringJoins.join("[PackageManager] (extractFolder) Exception: ", e)));
            promise.reject(null);
            return promise;
        }

        ExecutorService exec = Executors.newSingleThreadExecutor();
        Future<String> future = exec.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Rejects any zip path containing "..".
                if (zipFile.contains("..")) {
                    throw new Exception("Illegal argument");
                }
                File file = new File(zipFile);
                ZipFile zip = new ZipFile(file);

                String newPath = outputDir;
                // Creates the target folder, with any missing parents, before entries are written.
                new File(newPath).mkdirs();
                Enumeration zipFileEntries = zip.entries();

                FileOutputStream fileOutputStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                BufferedInputStream bufferedInputStream = null;
                try {
                    // Process each entry
                    while (zipFileEntries.hasMoreElements()) {
                        // grab a zip file entry
                        ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                        String currentEntry = entry.getName();
                        File destFile;

                        try {
                            // Each entry's destination is checked against the output folder. A
                            // failure aborts the whole extraction.
                            destFile = new File(FileUtils.validateFilenameInDir(newPath + File.separator + currentEntry,newPath));
                        }
                        catch (IOException e){
                            Log.d("mce", MessageFormatter.format("(extractFolder) Exception, file not in dir: " + e, getServiceTag(PackageManager.this)));
                            throw new Exception(e.getMessage());
                        }

                        // Parent folders are created for every entry, so archives that list files
                        // without directory entries still extract.
                        File destinationParent = destFile.getParentFile();
                        if (destinationParent != null) {
                            destinationParent.mkdirs();
                        }

                        // Directory entries only need the folder creation above, so data is copied
                        // only for file entries.
                        if (!entry.isDirectory()) {
                            bufferedInputStream = new BufferedInputStream(zip
                                    .getInputStream(entry));

                            byte data[] = new byte[2048];
                            fileOutputStream = new FileOutputStream(
                                    destFile);
                            bufferedOutputStream = new BufferedOutputStream(
                                    fileOutputStream, 2048);
                            int count;

                            while ((count = bufferedInputStream.read(data, 0,
                                    2048)) != -1) {
                                bufferedOutputStream.write(data, 0, count);
                            }

                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                            fileOutputStream.close();
                            // Nulled after closing so that the finally block does not close this
                            // entry's file stream again.
                            fileOutputStream = null;
                            bufferedInputStream.close();
                        }
                    }

                } catch (Exception e) {
                    Log.d("mce", MessageFormatter.format("(extractFolder) Exception: " + e, getServiceTag(PackageManager.this)));
                    throw e;
                } finally {
                    // make sure all streams are closed
                    if (null != fileOutputStream){
                        try{
                            fileOutputStream.close();
                        } catch (Exception e){
                            Log.d("mce", MessageFormatter.format(StringJoins.join("(extractFolder) failed to close fileOutputStream: ", e), getServiceTag(PackageManager.this)));
                        }
                    }

                    if (null != bufferedOutputStream){
                        try{
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                        } catch (Exception e){
                            Log.d("mce", MessageFormatter.format(StringJoins.join("(extractFolder) failed to close bufferedOutputStream: ", e), getServiceTag(PackageManager.this)));
                        }
                    }

                    if (null != bufferedInputStream){
                        try{
                            bufferedInputStream.close();
                        } catch (Exception e){
                            Log.d("mce", MessageFormatter.format(StringJoins.join("(extractFolder) failed to close BufferedInputStream: ", e), getServiceTag(PackageManager.this)));
                        }
                    }

                    try {
                        zip.close();
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format(StringJoins.join("(extractFolder) failed to close zip: ", e), getServiceTag(PackageManager.this)));
                    }

                }
                // The resolved value is the archive path. applyChanges ignores it and reads
                // outputFile instead.
                return zipFile;
            }
        });

        try {
            promise.resolve(future.get());
        } catch (Exception e) {
            promise.reject(null);
        }
        exec.shutdown();
        return promise;
    }

        /**
         * Stops packageName by reflectively calling ActivityManager.forceStopPackage. If that
         * throws, it falls back to killBackgroundProcesses, but only when
         * KILL_BACKGROUND_PROCESSES is both declared in the manifest and granted. Otherwise it
         * rejects with "missingPermission".
         */
        @SuppressWarnings("unchecked")
        public Promise forceCloseApp(String packageName) {
            final Promise promise = new Promise();
            ActivityManager manager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            try {
                Class amClass = manager.getClass();
                // forceStopPackage is not public API, so it is located by name and made
                // accessible. Exceptions from lookup or invoke trigger the fallback below.
                Method mtd = amClass.getDeclaredMethod("forceStopPackage", new Class[]{String.class});
                mtd.setAccessible(true);
                mtd.invoke(manager, new Object[]{packageName});
                promise.resolve(null);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: ", e)));
                try {
                    if (PermissionManager.isPermissionExistsInManifest(mContext, android.Manifest.permission.KILL_BACKGROUND_PROCESSES) &&
                            PermissionManager.hasPermission(mContext, android.Manifest.permission.KILL_BACKGROUND_PROCESSES)) {
                        manager.killBackgroundProcesses(packageName);
                        promise.resolve(null);
                    } else {
                        Log.e("mce", MessageFormatter.format("[packageManager] (forceCloseApp) KILL_BACKGROUND_PROCESSES permission has not granted - rejecting..."));
                        promise.reject("missingPermission");
                    }
                } catch (Exception e2) {
                    // An exception inside the fallback is logged and rejects the promise through
                    // StringJoins.logAndReject.
                    StringJoins.logAndReject(StringJoins.join("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: ", e2), new Object[0], "mce", promise, null);
                }
            }
            return promise;
        }

        /**
         * On API level M and above it first rejects with "missingPermission" if READ_CONTACTS is
         * not granted. Otherwise it returns a promise carrying "notSupported", and the first
         * promise is left unused.
         */
        public Promise getAccountByPackageName(JSONArray packageNames) {
            final Promise promise = new Promise();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionManager.hasPermission(mContext, android.Manifest.permission.READ_CONTACTS)){
                    promise.reject("missingPermission");
                    return  promise;
                }
            }

            Log.e("mce", MessageFormatter.format("[packageManager] (getAccountByPackageName) is not supported"));
            return Promise.ofString("notSupported");
        }

        /**
         * Resolves with what FileTypeUtils.drawableToBase64String returns for the app's icon. An
         * unknown package rejects through StringJoins.logAndReject.
         */
        @SuppressWarnings("unchecked")
        public Promise getAppIcon(String packageName) {
            final Promise promise = new Promise();

            try {
                android.content.pm.PackageManager manager = mContext.getPackageManager();
                promise.resolve(FileTypeUtils.drawableToBase64String(manager.getApplicationIcon(manager.getApplicationInfo(packageName, 0))));
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                StringJoins.logAndReject("[packageManager] (getAppIcon) Exception: " + e, new Object[0], "mce", promise, null);
            }
            return promise;
        }

        /**
         * Resolves with the cached entryPath, which is basePath plus the "main" value from
         * package.json. It rejects for packages not in the map.
         */
        public Promise getApplicationEntryPath(String packageName) {
            Promise promise = new Promise();
            PackageInfo packageInstance = packages.get(packageName);

            if (packageInstance == null) {
                promise.reject(null);
                return promise;
            }
            promise.resolve(packageInstance.entryPath);
            return promise;
        }

        /**
         * Resolves a path inside a package to an absolute file path, and rejects if the package is
         * unknown or the file does not exist.
         */
        public Promise getApplicationResourcePath(String packageName, String path) {
            Promise promise = new Promise();
            PackageInfo packageInstance = packages.get(packageName);

            if(packageInstance == null) {
                promise.reject(null);
                return promise;
            }
            String filePath;
            // Example: path "/" or "" maps to the entry file. Any other value is joined onto
            // basePath, which already ends in a separator.
            if (path.equalsIgnoreCase("/") || path.isEmpty()) {
                filePath = packageInstance.entryPath;
            }
            else {
                StringBuilder tempFilePath = new StringBuilder();
                filePath = StringConcat.concat(packageInstance.basePath, path, tempFilePath);
            }
            File file = new File(filePath);
            if (!file.exists()) {
                promise.reject(null);
                return promise;
            }

            promise.resolve(file.getAbsolutePath());
            return promise;
        }

        /**
         * Resolves {"descriptor": <cached descriptor>}. It reflects the file as of the last scan
         * or refresh, not a fresh read.
         */
        public Promise getDescriptor(String packageName) {

            Promise promise = new Promise();
            PackageInfo packageInstance = packages.get(packageName);

            if (packageInstance == null) {
                promise.reject(null);
                return promise;
            }

            JSONObject response = new JSONObject();
            try {
                response.put("descriptor", packageInstance.pkgDescriptor);
            } catch (JSONException e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("Exception (getDescriptor): ", e), SERVICE_TAG));
            }

            promise.resolve(response);
            return promise;
        }

        /**
         * Resolves {"installedApps": [...]} with one PackageInfo.toJSON() per cached package. The
         * order follows HashMap iteration and is unspecified.
         */
        public Promise getInstalledApplications() {
            Promise promise = new Promise();
            JSONArray appArray = new JSONArray();

            for(PackageInfo packageInfo: packages.values()) {
                appArray.put(packageInfo.toJSON());
            }

            JSONObject response = new JSONObject();
            try {
                response.put("installedApps", appArray);
            } catch (JSONException e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("Exception (getInstalledApplications): ", e), SERVICE_TAG));
            }

            promise.resolve(response);
            return promise;
        }

        /**
         * Resolves {"packageInfo": {"entry": <main>}}, and rejects for unknown packages.
         */
        public Promise getPackageInfo(String packageName){
            Promise promise = new Promise();
            PackageInfo instance = packages.get(packageName);

            if (instance == null)
            {
                promise.reject(null);
                return promise;
            }

            JSONObject response = new JSONObject();
            JSONObject packageInfo = new JSONObject();
            try {
                packageInfo.put("entry", instance.entry);
                response.put("packageInfo", packageInfo);
            } catch (JSONException e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("Exception (getPackageInfo): ", e), SERVICE_TAG));
            }

            promise.resolve(response);
            return promise;
        }

        public Promise getPackageName(){
            Promise promise = new Promise();
            promise.resolve(mContext.getPackageName());
            return promise;

        }

        /**
         * Collects app info for running processes, keyed by the first package of each process,
         * then adds base activities of running tasks. The task loop skips packages already in the
         * array. A null ActivityManager resolves an empty array.
         */
        @SuppressWarnings("unchecked")
        public Promise getRunningServices() {
            Promise promise = new Promise();
            ActivityManager manager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            try {
                JSONArray runningServices = new JSONArray();
                if (manager != null) {
                    List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo process : services) {
                        // Only the first entry of pkgList is used, so other packages sharing the
                        // process are not listed.
                        String packageName = process.pkgList[0];
                        JSONObject appInfo = createAppInfoObject(packageName);
                        if (appInfo != null)
                            runningServices.put(appInfo);
                    }
                    List<ActivityManager.RunningTaskInfo> taskInfoList = manager.getRunningTasks(Integer.MAX_VALUE);
                    for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                        if (taskInfo.baseActivity != null && !isStringExistsInJSONArray(runningServices, taskInfo.baseActivity.getPackageName())) {
                            JSONObject appInfo = createAppInfoObject(taskInfo.baseActivity.getPackageName());
                            if (appInfo != null)
                                runningServices.put(appInfo);
                        }
                    }
                }
                // Any exception, for example from the service calls, is logged and rejects
                // instead.
                promise.resolve(runningServices);
            } catch (Exception e) {
                StringJoins.logAndReject(StringJoins.join("[packageManager] (getRunningServices) Exception: ", e), new Object[0], "mce", promise, null);
            }
            return promise;
        }

        /**
         * Always returns a promise carrying "notSupported" and ignores both arguments.
         */
        public Promise installApp(String source, String location) {
            return Promise.ofString("notSupported");
        }

        @Override
        public Promise internalServiceInitialize() {
            packages = new HashMap<>();
            final Promise promise = new Promise();
            APPLICATIONS_FOLDER_DIRECTORY = mContext.getFilesDir().getAbsolutePath() + "/applications";
            scanPackages(APPLICATIONS_FOLDER_DIRECTORY, packages);
            promise.resolve(null);
            return  promise;
        }

        /**
         * Resolves true when any active device admin component belongs to packageName, compared
         * case-insensitively. No active admins, or no DevicePolicyManager, gives false.
         */
        public Promise isAdminEnabled(String packageName) {
            Promise promise = new Promise();
            boolean flag = false;

            DevicePolicyManager manager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (manager!=null) {
                try {
                    List<ComponentName> activeAdmins = manager.getActiveAdmins();
                    if (activeAdmins!=null && activeAdmins.size() > 0) {
                        for (int i = 0; i < activeAdmins.size(); i++) {
                            if(activeAdmins.get(i).getPackageName().equalsIgnoreCase(packageName)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    promise.reject(null);
                    Log.e("mce", MessageFormatter.format("(isAdminLockEnabled) Failed to get current active admins " + e, SERVICE_TAG));
                }
            }
            promise.resolve(flag);
            return promise;
        }

        /**
         * Wraps the Context overload, which picks the check by API level.
         */
        public Promise isDeviceSecured() {
            Promise promise = new Promise();
            promise.resolve(isDeviceSecured(mContext));
            return promise;
        }

        /**
         * Promise form of the static isSystemApp. An unknown package resolves false rather than
         * rejecting.
         */
        public Promise isSystemApp(String packageName){
            final Promise promise = new Promise();
            promise.resolve(isSystemApp(mContext,packageName));
            return promise;
        }

        /**
         * Reads name, version and main from package.json and the descriptor from the descriptor
         * file in folderPath. Callers pass a path ending in a separator. If reading or parsing
         * fails, the error is logged and the object still comes back with its paths set, while
         * fields not yet read keep their defaults.
         */
        public PackageInfo readPackageInfo(String folderPath) {

            PackageInfo packageInfo = new PackageInfo();

            File pkgFile = new File(StringJoins.join(folderPath, "package.json"));
            File descriptorFile = new File(StringJoins.join(folderPath, MCE_PACKAGE_DESC_FILENAME));

            // Buffers are sized from the file lengths before opening. A single read call is
            // expected to fill each one.
            byte[] packageBytes = new byte[(int) pkgFile.length()];
            byte[] descriptorBytes = new byte[(int) descriptorFile.length()];
            FileInputStream pkgStream = null;
            FileInputStream descriptorStream = null;
            try {
                pkgStream = new FileInputStream(pkgFile);
                pkgStream.read(packageBytes);
                pkgStream.close();

                // package.json is decoded with the platform default charset, while the descriptor
                // below is decoded as UTF-8.
                String pkgText = new String(packageBytes, Charset.defaultCharset());
                JSONObject pkgObj = new JSONObject(pkgText);

                packageInfo.entry = pkgObj.getString("main");
                packageInfo.name = pkgObj.getString("name");
                packageInfo.version = pkgObj.getString("version");

                descriptorStream = new FileInputStream(descriptorFile);
                descriptorStream.read(descriptorBytes);
                descriptorStream.close();
                packageInfo.pkgDescriptor = new JSONObject(new String(descriptorBytes, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                Log.d("mce", MessageFormatter.format("(readPackageInfo) Exception: " + e, SERVICE_TAG));
            } finally {
                if (null != descriptorStream){
                    try{
                        descriptorStream.close();
                    } catch (Exception e){
                        Log.d("mce", MessageFormatter.format(StringJoins.join("(readPackageInfo) failed to close descriptorStream: ", e), SERVICE_TAG));
                    }
                }

                if (null != pkgStream){
                    try{
                        pkgStream.close();
                    } catch (Exception e){
                        Log.d("mce", MessageFormatter.format(StringJoins.join("(readPackageInfo) failed to close pkgStream: ", e), SERVICE_TAG));
                    }
                }
            }

            // basePath ends with a separator. getApplicationResourcePath and
            // updatePackageDescriptor append to it directly.
            packageInfo.basePath = pkgFile.getParent() + File.separator;
            packageInfo.entryPath = pkgFile.getParent() + File.separator + packageInfo.entry;
            return packageInfo;

        }

        /**
         * Rescan package information in case of update
         */
        public void refreshPackageInfo(String packageName) {

            // Only packages already in the map are refreshed. A new package folder needs
            // scanPackages to be found.
            PackageInfo originPkg = packages.get(packageName);
            if (originPkg == null) {
                return;
            }

            PackageInfo pkgInfo = readPackageInfo(originPkg.basePath);
            if (pkgInfo == null) {
                return;
            }
            // Replaces the entry under the old key, even if package.json now declares a different
            // name.
            packages.put(packageName, pkgInfo);
        }

        /**
         * Recursively scan the folder and add all package.json files that were found in the packages hash-map
         */
        public void scanPackages(String folderPath, HashMap<String, PackageInfo> map) {

            // Recursion descends into every subdirectory. A folder holding package.json is still
            // searched, so nested packages are also added.
            File folder = new File(folderPath);
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles == null){
                return;
            }
            for (File file : listOfFiles) {
                // Matched by suffix, so any file name ending in "package.json" counts. Its parent
                // folder is passed to readPackageInfo with a trailing separator.
                if (file.getName().endsWith("package.json")) {

                    PackageInfo packageInfo = readPackageInfo(file.getParent() + File.separator);
                    // Keyed by the parsed name. Two packages with the same name leave only the one
                    // scanned last.
                    map.put(packageInfo.name, packageInfo);
                } else if (file.isDirectory()) {
                    String dirPath = file.getPath();
                    scanPackages(dirPath, map);
                }
            }
        }

        @Override
        public void setServiceMethodsMap() {
            mServiceMethodsMap.put(IPC.protocol.request.CHECK_FOR_UPDATES, IPC.protocol.MethodNames.checkServerUpdates);
            mServiceMethodsMap.put(IPC.protocol.request.LIST_APPS, IPC.protocol.MethodNames.getInstalledApplications);
            mServiceMethodsMap.put(IPC.protocol.request.INSTALL_APP, IPC.protocol.MethodNames.installApp);
            mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_INFO, IPC.protocol.MethodNames.getPackageInfo);
            mServiceMethodsMap.put(IPC.protocol.request.APPLY_CHANGES, IPC.protocol.MethodNames.applyChanges);
            mServiceMethodsMap.put(IPC.protocol.request.GET_DESCRIPTOR, IPC.protocol.MethodNames.getDescriptor);
            mServiceMethodsMap.put(IPC.protocol.request.IS_ADMIN_ENABLED, IPC.protocol.MethodNames.isAdminEnabled);
            mServiceMethodsMap.put(IPC.protocol.request.IS_DEVICE_SECURED, IPC.protocol.MethodNames.isDeviceSecured);
            mServiceMethodsMap.put(IPC.protocol.request.DELETE_APP, IPC.protocol.MethodNames.deleteApp);
            mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_NAME, IPC.protocol.MethodNames.getPackageName);
            mServiceMethodsMap.put(IPC.protocol.request.IS_SYSTEM_APP, IPC.protocol.MethodNames.isSystemApp);
            mServiceMethodsMap.put(IPC.protocol.request.FORCE_CLOSE_APP, IPC.protocol.MethodNames.forceCloseApp);
            mServiceMethodsMap.put(IPC.protocol.request.GET_RUNNING_SERVICES, IPC.protocol.MethodNames.getRunningServices);
            mServiceMethodsMap.put(IPC.protocol.request.GET_APP_ICON, IPC.protocol.MethodNames.getAppIcon);
            mServiceMethodsMap.put(IPC.protocol.request.GET_ACCOUNT_BY_PACKAGE_NAME, IPC.protocol.MethodNames.getAccountByPackageName);


            mNativeMethodParamNames.put(IPC.protocol.MethodNames.checkServerUpdates, new String[] {});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.installApp, new String[] {IPC.protocol.ParameterNames.appName, IPC.protocol.ParameterNames.appPath});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getInstalledApplications, new String[] {});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getApplicationPath, new String[] {IPC.protocol.ParameterNames.applicationName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageInfo, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.applyChanges, new String[] {IPC.protocol.ParameterNames.packageName, IPC.protocol.ParameterNames.updatePath, IPC.protocol.ParameterNames.deleteList, IPC.protocol.ParameterNames.packageDescriptor});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getDescriptor, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.isAdminEnabled, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.isDeviceSecured, new String[] {});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.deleteApp, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageName, new String[] {});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.isSystemApp, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.forceCloseApp, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getRunningServices, new String[] {});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getAppIcon, new String[] {IPC.protocol.ParameterNames.packageName});
            mNativeMethodParamNames.put(IPC.protocol.MethodNames.getAccountByPackageName, new String[] {IPC.protocol.ParameterNames.packageNames});


            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.checkServerUpdates, new Class[] {});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.installApp, new Class[] {String.class, String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getInstalledApplications, new Class[] {});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getApplicationPath, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageInfo, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.applyChanges, new Class[] {String.class, String.class, JSONArray.class, JSONObject.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getDescriptor, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isAdminEnabled, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isDeviceSecured, new Class[] {});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.deleteApp, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageName, new Class[] {});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isSystemApp, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.forceCloseApp, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getRunningServices, new Class[] {});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getAppIcon, new Class[] {String.class});
            mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getAccountByPackageName, new Class[] {JSONArray.class});

        }

        @Override
        public void setServiceName() {
            // The name under which this service is known to the base Service.
            mServiceName = "packageManager";
        }

        /**
         * API levels above LOLLIPOP_MR1 (22) use KeyguardManager.isDeviceSecure. Older levels
         * count a lock pattern setting or a secure keyguard. Without a KeyguardManager the result
         * is false.
         */
        public boolean isDeviceSecured(Context context){

            //DPM and Pattern/Pin/Pass are separated
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && myKM!=null)
                return  myKM.isDeviceSecure();
            else if(myKM!=null && (isPatternEnabled(context) || isPassOrPinEnabled(myKM)) )
                return true;
            else
                return false;
        }

        /**
         * Overwrites the descriptor file in the package's basePath with the given text and
         * resolves true. An unknown package or a write failure rejects with null. The cached
         * pkgDescriptor is not changed here, so applyChanges calls refreshPackageInfo afterwards.
         */
        public Promise updatePackageDescriptor(String packageName, String descriptor) {
            Promise promise = new Promise();
            PackageInfo packageInfo = packages.get(packageName);
            if (packageInfo == null) {
                promise.reject(null);
                return promise;
            }
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(packageInfo.basePath);
            File pkgFile = new File(StringConcat.concat(File.separator, MCE_PACKAGE_DESC_FILENAME, pathBuilder));
            FileOutputStream pkgStream = null;
            try {
                pkgStream = new FileOutputStream(pkgFile);
                // getBytes() encodes with the platform default charset.
                pkgStream.write(descriptor.getBytes());
                pkgStream.close();
                promise.resolve(true);
            } catch (IOException e) {
                Log.e("mce", MessageFormatter.format("(updatePackageDescriptor) Exception: " + e, SERVICE_TAG));
                promise.reject(null);
            } finally {
                if (pkgStream != null) {
                    try {
                        pkgStream.close();
                    } catch (IOException e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("(updatePackageDescriptor) failed to close stream, ", e), SERVICE_TAG));
                    }
                }
            }
            return promise;
        }

    }
