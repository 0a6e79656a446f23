package com.dortatix.framework.services.configuration;

import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;

import result.ResultFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import logging.MessageFormatter;

/**
 * Configuration service class
 */
public class Configuration extends Service {

    private final String CONFIGURATION_SERVICE_STORE_NAME = "services_configuration";
    private final String CONFIGURATION_FILE_PREF_INTERVAL_KEY = "intervalTime";

    private String mConfigurationServiceURL;

    private final int mDefaultHttpConnectionTimeout = 10000;
    private final int BUFFER_SIZE = 4096;
    /**
     * Seconds. It is overwritten from the "intervalTime" store key when a valid value is present.
     */
    private long mTimerInterval =  3600l;// 1 hour = 60 (min) * 60 (sec)

    /**
     * Resolved once Host has started. Sync does not proceed until both gates have resolved.
     */
    private Promise hostStarted = new Promise();
    /**
     * Resolved once Auth has started.
     */
    private Promise authStarted = new Promise();

    @Override
    public void setServiceMethodsMap() {
        // Each IPC request is mapped to a method name. The name and type arrays below must match
        // that method's parameters in count and order.
        mServiceMethodsMap.put(IPC.protocol.request.GET_VALUE, "getPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SET_VALUE, "setPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SYNC, "sync");
        mServiceMethodsMap.put(IPC.protocol.request.GET_STORE, "getPreferenceStoreIPC");

        mNativeMethodParamNames.put("getPreferenceStoreValue", new String[] {"configurationStoreName", "configurationStoreKey"});
        mNativeMethodParamNames.put("setPreferenceStoreValue", new String[] {"configurationStoreName", "configurationStoreKey", "configurationStoreValue", "updateWebService"});
        mNativeMethodParamNames.put("sync", new String[] {"domains", "identifiers", "domainsVersions"});
        mNativeMethodParamNames.put("getPreferenceStoreIPC", new String[] {"configurationStoreName"});

        mNativeMethodParamTypes.put("getPreferenceStoreValue", new Class[] {String.class, String.class});
        // boolean.class matches the primitive parameter of setPreferenceStoreValue.
        mNativeMethodParamTypes.put("setPreferenceStoreValue", new Class[] {String.class, String.class, Object.class, boolean.class});
        mNativeMethodParamTypes.put("sync", new Class[] {JSONArray.class, JSONObject.class, JSONObject.class});
        mNativeMethodParamTypes.put("getPreferenceStoreIPC", new Class[] {String.class});
    }

    @Override
    public void setServiceName() {
        this.mServiceName = "configuration";
    }

    @Override
    public Promise internalServiceInitialize() {

        createConfigDirectory();// assure configuration directory exist

        // Each monitor event resolves the gate for each service it reports as STARTED. Resolving
        // the same gate again on a later event is expected here.
        ServiceManager.getInstance().monitor().addLatestListener(new Trigger() {
            @Override
            public void onTrigger(Object args) {
                boolean hostServiceStarted = false;
                boolean authServiceStarted = false;

                JSONObject data = new JSONObject();
                try{
                    data = (JSONObject)args;
                }catch(Exception e){}

                String eventName = data.optString("name");

                if (eventName == "initial") {
                    Object vStatus = data.opt("status");
                    if (vStatus == null) {
                        // error of monitor
                    } else {
                        HashMap servicesStatus = (HashMap)vStatus;
                        ServiceManager.ServiceStatus hostStatus = (ServiceManager.ServiceStatus)servicesStatus.get("Host");
                        hostServiceStarted = hostStatus != null && hostStatus == ServiceManager.ServiceStatus.STARTED;
                        ServiceManager.ServiceStatus authStatus = (ServiceManager.ServiceStatus)servicesStatus.get("Auth");
                        authServiceStarted = authStatus != null && authStatus == ServiceManager.ServiceStatus.STARTED;
                    }
                } else
                    if (eventName == "change") {
                        String changedServiceName = data.optString("service");
                        if (changedServiceName == "Host" || changedServiceName == "Auth") {
                            Object vNewStatus = data.opt("changedTo");
                            if (vNewStatus == null) {
                                // error of monitor
                            } else {
                                ServiceManager.ServiceStatus newStatus = (ServiceManager.ServiceStatus)vNewStatus;
                                if (newStatus == ServiceManager.ServiceStatus.STARTED) {
                                    // A change event sets only the flag of the service it names,
                                    // so only that service's gate is resolved.
                                    hostServiceStarted = changedServiceName == "Host";
                                    authServiceStarted = changedServiceName == "Auth";
                                }
                            }
                        }
                    }

                if (hostServiceStarted) {
                    getHostStarted(Configuration.this).resolve(null);
                }

                if (authServiceStarted) {
                    getAuthStarted(Configuration.this).resolve(null);
                }
            }
        });

        // get serviceURL from conf file (if exists)
        getPreferenceStoreStringValue("services_configuration", "serviceURL").done(new Trigger(){
            @Override
            public void onTrigger(Object args){
                try {
                    JSONObject response = (JSONObject)args;
                    Object value;
                    try {
                        // The result object is expected to carry the value at values[0].value. Any
                        // other shape falls back to null.
                        value = response.getJSONArray("values").getJSONObject(0).get("value");
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format("[ServiceResponse] Exception (getResponseValue): ".concat(e.getClass().getSimpleName())));
                        value = null;
                    }
                    setServiceURL(Configuration.this, (String) value);
                } catch (Exception e) {}
            }
        });

        // get intervalTime from conf file (if exists)
        try {
            getPreferenceStoreIntValue(CONFIGURATION_SERVICE_STORE_NAME, CONFIGURATION_FILE_PREF_INTERVAL_KEY).done(new Trigger(){
                @Override
                public void onTrigger(Object args){
                    long interval = -1L;
                    try {
                        JSONObject response = (JSONObject)args;
                        Object value;
                        try {
                            value = response.getJSONArray("values").getJSONObject(0).get("value");
                        } catch (Exception e) {
                            Log.d("mce", MessageFormatter.format("[ServiceResponse] Exception (getResponseValue): ".concat(e.getClass().getSimpleName())));
                            value = null;
                        }
                        // getInt yields an int, which boxes to Integer. Any other value type fails
                        // the cast and leaves interval at -1.
                        interval = ((Integer) value).intValue();
                    } catch (Exception e) {}

                    // A missing key also resolves -1, so a stored value of -1 cannot be told apart
                    // from no value and is ignored.
                    if (interval != -1L) {// a value was placed in config
                        setTimerInterval(Configuration.this, interval);
                    }
                }
            });
        } catch (Exception e) {}

        // Initialization does not wait for Host or Auth; sync does that waiting instead.
        return Promise.ofObject(true);
    }

    /**
    Create configuration parent directory, if it does not exists
     */
    private void createConfigDirectory(){
        // Only the last path component is created, and an existing directory is left as is. Any
        // failure here is ignored.
        File dir = new File(mContext.getFilesDir() + "/configuration");

        try{
            // create directory
            dir.mkdir();
        }
        catch(Exception e){}
    }

    /**
     This function calls a server link and check if need to sync domains
     @param domainsToCheck - a name of a data domain that want to get the digest
     @return promise resolved when the sync ends
     */
    public Promise sync(String domainsToCheck) {
        JSONArray tmpArray = new JSONArray();
        // A single domain is checked, with no extra identifiers and no domain versions.
        tmpArray.put(domainsToCheck);
        return sync(tmpArray, new JSONObject(), new JSONObject());
    }

    /**
     This function calls a server link and check if need to sync domains
     @param domainToCheck - a name of a data domain that want to get the digest
     @param key - key to return value
     @return the stored value of the key, or an empty object
     */
    public JSONObject syncAndGetUpdatedKey(String domainToCheck, final String key) {
        // The one-element array lets the callback hand its result out. If the callback has not set
        // it by the check below, an empty object is returned.
        final JSONObject[] ret = new JSONObject[] {null};
        // The store is read only after the returned promise has settled, or after 60 s, since
        // sync never settles when Auth or Host is missing.
        final CountDownLatch syncDone = new CountDownLatch(1);
        Promise syncPromise = sync(domainToCheck);
        syncPromise.done(new Trigger(){
            @Override
            public void onTrigger(Object args){
                syncDone.countDown();
            }
        });
        syncPromise.fail(new Trigger(){
            @Override
            public void onTrigger(Object args){
                syncDone.countDown();
            }
        });
        try {
            syncDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        getPreferenceStoreValue(domainToCheck, key).done(new Trigger(){
                                                          @Override
                                                          public void onTrigger(Object args){
                                                              if(args instanceof JSONObject){
                                                                  ret[0] = (JSONObject)args;
                                                              }
                                                          }
                                                      });

        if (ret[0] == null) {
            ret[0] = new JSONObject();
        }
        return ret[0];
    }

    /**
     This function calls a server link and check if need to sync domains
     @param domainsToCheck - all the data domains that want to get the digest
     @param idf - identifiers of the app
     @param dv - all the version of the domains
     @return promise resolved when the sync ends
     */
    public Promise sync( final JSONArray domainsToCheck, final JSONObject idf, final JSONObject dv) {
        final Promise promise = new Promise();

        // Domain versions are processed when sync is called, before the wait for Host and Auth.
        final JSONObject domainVersionsProcessed = ConfigurationUtils.ProcessDomainVersions(domainsToCheck, dv, mContext);

        // Sync waits until both Host (hostStarted) and Auth (authStarted) have been
        // reported as started.
        Promise.all(hostStarted, authStarted).done(new Trigger() {
            // after start initialization with 2 (!!) promises
            @Override
            public void onTrigger(Object arg) {
                // get the auth service
                Auth authService = (Auth)ServiceManager.getService("auth");
                if (authService != null) {
                    Promise pr = authService.getAuthToken();
                    pr.done(new Trigger() {
                        @Override
                        public void onTrigger(Object args) {
                            // get host
                            Host hostService = (Host)ServiceManager.getService("host");
                            if (hostService != null) {
                                final JSONObject authInfo = (JSONObject) args;
                                Promise idfPromise = hostService.getIdentifiers();
                                idfPromise.done(new Trigger() {
                                    @Override
                                    public void onTrigger(Object args) {
                                        JSONObject idfRes = null;
                                        if (args != null) {
                                            if (args instanceof JSONObject) {
                                                idfRes = (JSONObject) args;
                                            }
                                        }

                                        if (idfRes != null) {
                                            // resolve all identifiers
                                            if (idfRes.has("value")) {
                                                try {
                                                    idfRes = idfRes.getJSONObject("value");
                                                } catch (JSONException ex) {

                                                    String errMes = MessageFormatter.formatWithError("Configuration service: "
                                                            + "sync: getIdentifiers.onDone: value field in identifiers does not exist: ", ex);
                                                    Log.e("mce", errMes);
                                                }
                                            }
                                        }

                                        if (idfRes == null) {
                                            idfRes = new JSONObject();
                                        }

                                        JSONObject allIdentifiers = new JSONObject();

                                        // Host identifiers are copied first and then the caller's,
                                        // so the caller wins on a clash. For example, host
                                        // {a:1,b:2} and idf {b:3} merge to {a:1,b:3}.
                                        for (JSONObject currentKeys : new JSONObject[]{idfRes, idf}) {
                                            Iterator<String> keyIterator = currentKeys.keys();
                                            while (keyIterator.hasNext()) {
                                                String key = keyIterator.next();
                                                try {
                                                    allIdentifiers.put(key, currentKeys.get(key));
                                                } catch (JSONException e) {
                                                    Log.e("mce", MessageFormatter.format("Configuration service: sync: error merging identifiers"));
                                                    // Rejecting and returning here means
                                                    // checkAvailableUpdates is not called with a partial
                                                    // identifier set.
                                                    promise.reject(null);
                                                    return;
                                                }
                                            }
                                        }

                                        // check if there is an update
                                        Promise promiseSync = checkAvailableUpdatesOf(Configuration.this, domainsToCheck, allIdentifiers, domainVersionsProcessed, authInfo);

                                        promiseSync.done(new Trigger() {
                                            @Override
                                            public void onTrigger(Object args) {
                                                final JSONObject newConfig = (JSONObject) args;

                                                // Writing the store files runs on its own thread,
                                                // off the thread that delivered the server reply.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (newConfig != null) {// need to apply new configuration from server
                                                            // Listeners are told that a new configuration has
                                                            // arrived before it is written. The promise resolves
                                                            // only after applyConfigurations has finished.
                                                            promise.dispatchToEventListeners(null);
                                                            Promise createPreferencePromise = applyConfigurationsOf(Configuration.this, newConfig);
                                                            createPreferencePromise.done(new Trigger() {
                                                                @Override
                                                                public void onTrigger(Object args) {
                                                                    promise.resolve(null);
                                                                }
                                                            });
                                                        } else {// no update
                                                            // A null diff covers both "no update" and a failed
                                                            // request in getDiffDomains. In either case nothing
                                                            // is written.
                                                            promise.resolve(null);
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                    }
                                });

                                idfPromise.fail(new Trigger(){
                                    @Override
                                    public void onTrigger(Object args){
                                        String errMes = MessageFormatter.format("Configuration service: "
                                                + "sync: getIdentifiers promise called onFail");
                                        Log.e("mce", errMes);

                                        promise.reject(null);
                                    }
                                });
                            }
                            else {
                                String errMes = MessageFormatter.format("Configuration service: sync: Host service is NULL");
                                Log.e("mce", errMes);
                            }
                        }
                    });

                    pr.fail(new Trigger(){
                        @Override
                        public void onTrigger(Object args){
                            String errMes = MessageFormatter.format("Configuration service: sync: getAuthToken promise called onFail: " + args);
                            Log.e("mce", errMes);

                            promise.reject(null);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     This function add value to configuration-preference-store
     @param storeName - name of the store
     @param key - key of value
     @param value - value of key
     @param updateServer - update the server if data changes
     @return true on success, false on fail
     */
    public Promise setPreferenceStoreValue(String storeName, String key, Object value, boolean updateServer) {
        return addPreferenceStoreValue(storeName, key, value, updateServer);
    }

    /**
     This function add value to configuration-preference-store without update the server
     @param storeName - name of the store
     @param key - key of value
     @param value - value of key
     @return true on success, false on fail
     */
    private Promise addPreferenceStoreValue(String storeName, String key, Object value, boolean updateServer) {
        Promise pr = new Promise();
        ResultFactory result = new ResultFactory(14);

        // get existing configuration-store (if not exists the function
        // will return null)
        JSONObject objectData = getPreferenceStore(storeName);

        // the store is not exists
        if (objectData == null) {
            objectData = new JSONObject();
        }

        // insert the new value (or override it)
        FileOutputStream outputStream = null;
        try {
            objectData.put(key, value);

            String storeDirPath = mContext.getFilesDir() + "/configuration";
            // validateFilenameInDir throws IOException for names it rejects, and that ends in the
            // failure result.
            File path = new File(FileUtils.validateFilenameInDir(storeDirPath + "/" + storeName + ".json", storeDirPath));

            outputStream = new FileOutputStream(path);
            outputStream.write(objectData.toString().getBytes());

            // The promise always resolves: code 0 with true on success, code 1 with false on any
            // failure. It never rejects.
            pr.resolve(result.create(0, true));
        } catch (Exception e) {
            pr.resolve(result.create(1, false));
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
            }
        }
        return pr;
    }

    /**
     This function gets value from configuration-preference-store
     @param storeName - name of the store
     @param key - key of value
     @return value of the key, or null if not exists
     */
    public Promise getPreferenceStoreValue(String storeName, String key) {
        Promise pr = new Promise();
        JSONObject objectData = getPreferenceStore(storeName);

        JSONObject objectDataField = null;
        if (objectData != null) {
            try {
                // The result is wrapped as {"value": ...}. It is null when the store is missing,
                // unreadable or lacks the key. It never rejects.
                objectDataField = new JSONObject().put("value", objectData.get(key));
            } catch (JSONException e) {}
        }

        pr.resolve(objectDataField);
        return pr;
    }

    /**
     This function gets preference store from configuration-preference-store
     @param storeName - name of the store
     @return value of the store, or null if not exists
     */
    public Promise getPreferenceStoreIPC(String storeName) {
        Promise pr = new Promise();
        JSONObject objectDataField = new JSONObject();
        JSONObject objectData = null;
        try{
            objectData = getPreferenceStore(storeName);
            if (objectData == null) {
                // A missing or unreadable store rejects. Otherwise the result is {"store": {...}}.
                pr.reject(null);
            } else {
                objectDataField.put("store", objectData);
                pr.resolve(objectDataField);
            }
        }catch(JSONException e){
            pr.reject(null);
        }

        return pr;
    }
    /**
     This function gets value from configuration-preference-store
     @param storeName - name of the store
     @param key - key of value
     @return value of the key, or an empty string if not exists
     */
    public Promise getPreferenceStoreStringValue(String storeName, String key) {
        Promise pr = new Promise();
        ResultFactory result = new ResultFactory(14);

        JSONObject preferenceStoreObject = getPreferenceStore(storeName);

        if(preferenceStoreObject != null){
            try{
                // Code 0 carries the stored value. getString also turns non-string values into
                // their string form.
                pr.resolve(result.create(0, preferenceStoreObject.getString(key)));
                return pr;
            }catch(JSONException e){}
        }

        // Code 1 with an empty string covers a missing store, an unreadable store and a missing
        // key alike.
        pr.resolve(result.create(1, ""));
        return pr;
    }

    /**
     This function gets value from configuration-preference-store as an int
     @param storeName - name of the store
     @param key - key of value
     @return value of the key, or -1 if not exists
     */
    public Promise getPreferenceStoreIntValue(String storeName, String key) {
        Promise pr = new Promise();
        ResultFactory result = new ResultFactory(14);

        JSONObject preferenceStoreObject = getPreferenceStore(storeName);
        if(preferenceStoreObject != null){
            try{
                pr.resolve(result.create(0, preferenceStoreObject.getInt(key)));
                return pr;

            }catch(JSONException e){}
        }

        // Code 1 with -1 covers a missing store or key, or a value that getInt cannot turn into an
        // int.
        pr.resolve(result.create(1, -1));
        return pr;
    }

    /**
     This function gets value from configuration-preference-store as a boolean
     @param storeName - name of the store
     @param key - key of value
     @return value of the key, or false if not exists
     */
    public Promise getPreferenceStoreBoolValue(String storeName, String key) {
        Promise pr = new Promise();
        ResultFactory result = new ResultFactory(14);

        JSONObject preferenceStoreObject = getPreferenceStore(storeName);
        if(preferenceStoreObject != null){
            try{
                pr.resolve(result.create(0, preferenceStoreObject.getBoolean(key)));
                return pr;
            }catch(JSONException e){}
        }

        // Code 1 with false covers a missing store or key, or a value that getBoolean cannot read.
        pr.resolve(result.create(1, false));
        return pr;
    }

    /**
     This function create new configuration-preference-store
     @param storeName - name of the store
     @return true on success, false on fail
     */
    private Promise createNewPreferenceStore(String storeName) {
        Promise pr = new Promise();
        ResultFactory result = new ResultFactory(14);

        String storeDirPath = mContext.getFilesDir() + "/config";
        try{
            File file = new File(FileUtils.validateFilenameInDir(storeDirPath + "/" + storeName + ".json", storeDirPath));
            // Resolves code 0 with false when the file already exists, and code 1 only on an IO
            // error or a rejected name.
            pr.resolve(result.create(0, file.createNewFile()));
        }
        catch(IOException e){
            pr.resolve(result.create(1, false));
        }
        return pr;
    }

    /**
     This function gets configuration-preference-store
     @param storeName - name of the store
     @return value of the store, or null if not exists
     */
    private JSONObject getPreferenceStore(String storeName) {
        JSONObject preference = null;
        // This directory must match the one used by createConfigDirectory, addPreferenceStoreValue
        // and applyConfigurations.
        String storeDirPath = mContext.getFilesDir() + "/configuration";
        File file;
        try {
            file = new File(FileUtils.validateFilenameInDir(storeDirPath + "/" + storeName + ".json", storeDirPath));
        } catch (IOException e) {
            return null;
        }

        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            FileReader fr = null;

            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }

                // Only a file with no characters at all counts as an empty store. A file holding
                // just a newline reads as "\n", fails to parse and returns null.
                if (text.toString().equals("")) {
                    preference = new JSONObject();
                } else {
                    preference = new JSONObject(text.toString());
                }

            } catch (Exception e) {}
            finally {
                try {
                    if (br != null)br.close();

                    if (fr != null)fr.close();

                } catch (IOException ex) {
                    Log.d("mce", MessageFormatter.format("[Configuration] failed to close readers " + ex));
                }
            }
        }

        return preference;
    }

    /**
     This function downloads data file from webservice
     @param fileUrl - file url to download
     @param saveDir - directory to save file in it
     @param outputFilePath - pointer to stringbuffer that will contain the file path
     @return promise resolved with true when the process ends
     */
    public Promise downloadFile(final String fileUrl, final String saveDir, final StringBuilder outputFilePath){
        Promise ret = new Promise();
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                HttpURLConnection httpConn = null;

                try {
                    String saveFilePath;
                    URL url = new URL(fileUrl);
                    httpConn = (HttpURLConnection) url.openConnection();
                    int responseCode = httpConn.getResponseCode();

                    // always check HTTP response code first
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String fileName =  "";
                        String disposition = httpConn.getHeaderField("Content-Disposition");

                        // A Content-Disposition header containing ".." aborts the download before
                        // any stream is opened.
                        if(disposition != null && disposition.contains("..")){
                            throw new Exception("Illegal filename");
                        }

                        String contentType = httpConn.getContentType();
                        int contentLength = httpConn.getContentLength();

                        // try get the file name
                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("filename=");
                            // With no filename= part, fileName stays empty and the save path
                            // becomes the directory followed by a separator.
                            if (index > 0) {
                                // The offset of 9 skips the nine characters of filename=, and
                                // surrounding quotes are dropped when present. For example,
                                // attachment; filename="a.json" gives a.json.
                                fileName = disposition.substring(index + 9);
                                if (fileName.length() > 1 && fileName.startsWith("\"") && fileName.endsWith("\"")) {
                                    fileName = fileName.substring(1, fileName.length() - 1);
                                }
                            }

                        } else {
                            // extracts file name from URL
                            fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());

                        }

                        // opens input stream from the HTTP connection
                        inputStream = httpConn.getInputStream();

                        saveFilePath = saveDir + File.separator + fileName;

                        // The path is appended before it is validated or written, so the caller
                        // gets it even when the download later fails or is skipped.
                        outputFilePath.append(saveFilePath);

                        File file = null;
                        try {
                            file = new File(FileUtils.validateFilenameInDir(saveFilePath, saveDir));
                        } catch (IOException ex) {
                            Log.d("mce", MessageFormatter.format("[Configuration] Exception (downloadFile): " + ex));
                            throw new Exception(ex.getMessage());
                        }

                        // An existing file is never overwritten. The download is skipped, but
                        // "File downloaded" is still logged and the result is still true.
                        if (!file.exists()){

                            // opens an output stream to save into file
                            outputStream = new FileOutputStream(saveFilePath);

                            int bytesRead = -1;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }

                        Log.d("mce", MessageFormatter.format("File downloaded"));
                    } else {
                        Log.d("mce", MessageFormatter.format("No file to download. Server replied HTTP code: " + responseCode));
                    }
                    httpConn.disconnect();

                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format("[Configuration] (downloadFile) Exception: " + ex));
                }
                finally {
                    if(inputStream != null){
                        try {
                            inputStream.close();
                        } catch (IOException ex){
                            String errMes = MessageFormatter.format("[Configuration] (downloadFile) failed to close inputStream " + ex);
                            Log.e("mce", errMes);
                        }
                    }
                    if(outputStream != null){
                        try{
                            outputStream.close();
                        }catch(IOException ex){
                            String errMes = MessageFormatter.format("[Configuration] (downloadFile) failed to close outputStream " + ex);
                            Log.e("mce", errMes);
                        }
                    }
                    if (httpConn != null) httpConn.disconnect();
                }

                // Always true. HTTP errors, rejected names and IO failures are only logged, so a
                // true result does not mean a file was written.
                return true;
            }
        });

        try {
            // future.get() blocks until the download finishes, so the calling thread waits even
            // though the work runs on the executor.
            ret.resolve(future.get());
        } catch (Exception ex) {
            ret.reject(null);
        }

        executor.shutdown();

        return ret;
    }

    /**
     This function apply all changes in all tables from response data
     @param data - configuration domains to store
     @return promise resolved with null
     */
    private Promise applyConfigurations(final JSONObject data){
        Promise ret = new Promise();

        // go over all configuration domains
        String localDirPath = mContext.getFilesDir() + File.separator + "configuration";
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            FileOutputStream outputStream = null;

            try{
                String key = keys.next();

                // Each top-level key of the server diff becomes its own <key>.json store, holding
                // that key's value as JSON text.
                String filename = localDirPath + File.separator + key + ".json";
                String validFilename;
                try {
                    validFilename = FileUtils.validateFilenameInDir(filename, localDirPath);
                } catch (IOException ex) {
                    throw new Exception(ex.getMessage());
                }
                File outputFile = new File(validFilename);
                // Ensures the configuration directory exists even if createConfigDirectory did not
                // create it.
                outputFile.getParentFile().mkdirs();

                String value = data.get(key).toString();
                // Passing false truncates the file, so the server data replaces the whole store
                // rather than merging into it.
                outputStream =  new FileOutputStream(outputFile, false);
                outputStream.write(value.getBytes());

            }catch(Exception e){
            }
            finally{
                try{
                    if(outputStream != null)outputStream.close();
                }catch (Exception e) {
                    String errMes = MessageFormatter.format("[Configuration] (applyConfigurations) failed to close outputStream " + e);
                    Log.e("mce", errMes);
                }
            }
        }

        // Always resolves null, whether or not every domain was written.
        ret.resolve(null);
        return ret;
    }

    /**
     This function sends a request to the server to check if there is a new digest on the serve
     where the data is not here on the client
     @param domainsToCheck - a list of strings contains data domain names to check
     @param identifiers - information about the app
     @param domainVersionsProcessedParam - domain version of client
     @param authInfo - authentication information
     @return promise resolved with the differing domains from the server, or null
     */
    private Promise checkAvailableUpdates(final JSONArray domainsToCheck, final JSONObject identifiers, final JSONObject domainVersionsProcessedParam, final JSONObject authInfo){
        final Promise ret = new Promise();

        // run as async
        (new Thread(new Runnable() {
            public void run() {
                Promise[] valueList = new Promise[domainsToCheck.length()];

                // get num of domain that should return value
                for (int i=0; i < domainsToCheck.length(); i++) {
                    try {
                        String domainName = domainsToCheck.getString(i);
                        // Each domain's stored "__checksum" is read so the server can compare it
                        // against its own copy.
                        valueList[i] = getPreferenceStoreStringValue(domainName, "__checksum");
                    } catch (JSONException err) {
                        String errMes = MessageFormatter.formatWithError("Configuration service: checkAvailableUpdate: ", err);
                        Log.e("mce", errMes);
                    }
                }

                Promise.all(valueList).done(new Trigger() {
                    @Override
                    public void onTrigger(Object args) {
                        JSONObject checkSums = new JSONObject();
                        JSONObject requestData = new JSONObject();
                        Object[] values = (Object[]) args;
                        for (int i=0; i < values.length; i++) {
                            try {
                                JSONObject value = (JSONObject)values[i];
                                String retValue = null;
                                if (value.has("values")) {
                                    JSONArray storedValues = value.getJSONArray("values");
                                    if (storedValues.length() > 0) {
                                        JSONObject firstValue = storedValues.getJSONObject(0);
                                        if (firstValue.has("value")) {
                                            retValue = firstValue.getString("value");
                                        }
                                    }
                                }

                                // Only domains that yielded a checksum are listed, so "checksums"
                                // may hold fewer entries than "domains".
                                if (retValue != null) {
                                    checkSums.put(domainsToCheck.getString(i), retValue);
                                }
                            } catch (JSONException err) {
                                String errMes = MessageFormatter.formatWithError("Configuration: checkAvailableUpdates: ", err);
                                Log.e("mce", errMes);
                            }
                        }

                        try {
                            requestData.put("domains", domainsToCheck);
                            requestData.put("returnData", true);

                            if (identifiers != null) {
                                requestData.put("identifiers", identifiers);
                            }

                            // The body always has "domains" and "returnData": true. "identifiers",
                            // "domainsVersions" and "checksums" are added only when present and
                            // non-empty.
                            if ((domainVersionsProcessedParam != null) && (domainVersionsProcessedParam.length() > 0)) {
                                requestData.put("domainsVersions", domainVersionsProcessedParam);
                            }

                            if (checkSums.length() > 0) {
                                requestData.put("checksums", checkSums);
                            }
                        } catch (JSONException err) {
                            String errMes = MessageFormatter.formatWithError("Configuration: checkAvailableUpdates: ", err);
                            Log.e("mce", errMes);
                        }

                        // Posts to the service URL read from the store during initialization, with
                        // "/v2/sync/" appended.
                        ret.resolve(getDiffDomains(getServiceURL(Configuration.this) +"/v2/sync/", requestData.toString(), authInfo, mDefaultHttpConnectionTimeout));
                    }
                });
            }
        })).start();

        return ret;
    }

    /**
     This function is intended to get differneces from webserver
     @param urlString - web-service URL
     @param requestData - data to send to the web service
     @param authInfo - authentication information
     @param timeoutConnection - connection timeout
     @return json object that contains the server reply. The object contains only json format that can be get from server, otherwise null
     */
    public JSONObject getDiffDomains(String urlString, String requestData , final JSONObject authInfo, int timeoutConnection) {
        JSONObject requestResponse = null;

        // Returns null for an empty body, a missing "token" in authInfo, a failed request, or a
        // reply without data.diffDomains.
        if ((requestData != null) && (!requestData.isEmpty())) {
            // make HTTP request
            try {
                final Map<String, String> headers =  Collections.synchronizedMap(new HashMap<String, String>());
                headers.put("Content-Type", "application/json");
                headers.put("Accept","application/json");
                // The token from Auth is sent as a bearer credential.
                headers.put("Authorization", "Bearer " + authInfo.getString("token") );

                JSONObject response = HttpUtils.httpPostAndGetResponse(urlString, timeoutConnection, HttpUtils.HttpRequestMethods.POST, headers, requestData);

                requestResponse =  response.getJSONObject("data").getJSONObject("diffDomains");

            } catch (Exception ex) {}
        }

        return requestResponse;
    }

    /**
     * These static accessors give the anonymous callbacks access to the service's private state
     * and methods.
     */
    public static void setServiceURL(Configuration service, String url) {
        service.mConfigurationServiceURL = url;
    }

    public static String getServiceURL(Configuration service) {
        return service.mConfigurationServiceURL;
    }

    public static void setTimerInterval(Configuration service, long interval) {
        service.mTimerInterval = interval;
    }

    public static Promise getHostStarted(Configuration service) {
        return service.hostStarted;
    }

    public static Promise getAuthStarted(Configuration service) {
        return service.authStarted;
    }

    public static Promise applyConfigurationsOf(Configuration service, JSONObject newConfig) {
        return service.applyConfigurations(newConfig);
    }

    public static Promise checkAvailableUpdatesOf(Configuration service, JSONArray domainsToCheck, JSONObject allIdentifiers, JSONObject domainVersionsProcessed, JSONObject authInfo) {
        return service.checkAvailableUpdates(domainsToCheck, allIdentifiers, domainVersionsProcessed, authInfo);
    }
}
