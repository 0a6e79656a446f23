/*
 * Buffers log events as encrypted rows in a local SQLite table and uploads them in batches, either
 * through a GraphQL upload mutation or as one HTTP POST per event. writeEvents adds source values
 * and the framework ID to each incoming event, encrypts and stores it, then asks a background
 * handler thread to flush. Flushes run from that handler and from a fixed-rate Timer. Each one
 * (sendEvents) reads and decrypts the stored rows, hands them to the client path chosen from the
 * service URL, waits for the result and deletes the rows reported as handled.
 * internalServiceInitialize must run first: it creates the handler thread and database helper,
 * then, once framework info arrives, builds the cipher, reads the serviceURL, flushInterval and
 * batchSize preferences and starts the timer.
 */
package com.dortatix.framework.services.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.internal.Utils;
import com.apollographql.apollo.exception.ApolloException;
import com.dortatix.cloud.logging.UploadEventsMutation;
import com.dortatix.cloud.logging.type.LogEventInput;
import com.dortatix.cloud.logging.type.LogSeverity;
import com.dortatix.cloud.logging.type.PackageVersionInput;
import com.dortatix.cloud.logging.type.UploadEventStatus;
import com.dortatix.cloud.logging.type.UploadEventsInput;
import strings.StringJoins;
import com.dortatix.framework.clients.GraphQLClient;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.framework.services.connectivity.Connectivity;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;
import com.dortatix.framework.services.logging.db.LoggingDBHelper;

import logging.MessageFormatter;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.AesCipher;
import promise.Promise;
import promise.Trigger;

import result.ResultFactory;

/**
 * The Service base class supplies mContext, mServiceName and the method maps filled in below. The
 * configuration, host and auth services are looked up by name through ServiceManager at each use,
 * and every lookup here checks the result for null.
 */
public class Logging extends Service {

    private final long TIME_OUT = 30*1000;
    /**
     * Preference store name used both to sync configuration and to read the loggingIndexes,
     * serviceURL, flushInterval and batchSize values.
     */
    private final String LOGGING_SERVICE_STORE_NAME = "services_logging";
    private final String LOG_FILE_PREF_INTERVAL_KEY = "intervalTime";
    /**
     * Handler bound to the sendEventsThread looper. Message 0 runs a flush and message 1 drops
     * flush requests still queued; see initHandleThread.
     */
    private Handler mHtHandler;
    /**
     * Upload endpoint read from the serviceURL preference. While it is empty, sendEvents returns
     * at once, so events only pile up in the database.
     */
    private String mWriteEventsService = "";
    /**
     * Filled from the host's framework info. It seeds the database cipher key and is stamped as
     * framework_id on every event.
     */
    private String mFrameworkID = "";
    /**
     * Stays null until framework info arrives and cipher setup succeeds. Until then saveLog fails
     * and returns false, and stored rows fail to decrypt.
     */
    private AesCipher mCrypto = null;


    // Timer updates
    private long mTimerInterval = 5000;
    /**
     * Upper bound on how many queued events one flush sends, default 50, replaced by the batchSize
     * preference. Rows beyond the bound stay stored for later flushes.
     */
    private long mBatchSize = 50;
    /**
     * Timer and task are created together by initTimers and cleared together by cancelTimers;
     * isTimersAlive reports running only when both are set.
     */
    private TimerTask mTimerTask;
    private Timer mTimer;

    // Database fields
    private final int mDefaultHttpConnectionTimeout = 10000;
    /**
     * Created in initializeDatabase during initialization. sendEvents returns early while it is
     * null, but saveLog and removeLog call it directly inside their try blocks.
     */
    private LoggingDBHelper mLoggingDBHelper;
    /**
     * Key produced by AesCipher.sha256Key from the framework ID; the cipher in mCrypto is built
     * from it.
     */
    private byte[] mDatabaseKey = null;

    // Logging client type - based on serviceURL property ( graphql || restful )
    private LoggingClientType mClientType = null;

    /**
     * Each constant keeps its lowercase text in enumValue. Stored events carry severity as a plain
     * string under event_severity, not as this enum.
     */
    public enum Severity {
        CRITICAL("critical"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info"),
        DEBUG("debug");

        private String enumValue;

        Severity(String enumValue) {
            this.enumValue = enumValue;
        }

    }

    /**
     * Chosen in the serviceURL trigger: GraphQL when the URL contains "graphql", otherwise
     * Restful, which routes flushes to sendEventsLegacy.
     */
    public enum LoggingClientType {
        Restful,
        GraphQL
    }

    @Override
    public void setServiceName() {
        mServiceName = "logging";
    }

    @Override
    public void setServiceMethodsMap() {
        // Routes the IPC write-event request to writeEvents. Parameter names and types are given
        // as parallel arrays, here one entry each for the JSONArray argument logs.
        mServiceMethodsMap.put(IPC.protocol.request.WRITE_EVENT, "writeEvents");

        mNativeMethodParamNames.put("writeEvents", new String[]{"logs"});
        mNativeMethodParamTypes.put("writeEvents", new Class[]{JSONArray.class});
    }

    /**
     * Resolves with the event source array: a reserved slot at index 0 followed by host identifier
     * values picked by the stored loggingIndexes. Each index entry names a tag and a depth list of
     * positions. For example, the entry {"tag":"a","depth":[0,2]} with identifiers
     * {"a":["x","y","z"]} appends "x" and "z". The promise rejects with null when the
     * configuration or host service is missing, when the identifier fetch fails, or when the JSON
     * does not have that shape.
     */
    private Promise getFilteredValues(String serviceName, String propertyName) {
        final Promise result = new Promise();
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {
            Trigger getPrefStoreValueTrigger = new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    JSONObject response = (JSONObject) data;
                    try {
                        // The preference answer must hold an array under "value". Any other shape
                        // throws here and the outer catch rejects.
                        final JSONArray loggingIndexes = response.getJSONArray("value");
                        Host host = (Host) ServiceManager.getService("host");
                        if (host != null) {
                            Promise promise = host.getIdentifiers();
                            promise.addResolveListener(new Trigger() {
                                @Override
                                public void onTrigger(Object data) {
                                    JSONObject identifiers = (JSONObject) data;
                                    JSONArray filteredValues = new JSONArray();
                                    try {
                                        // Reserved slot. writeEvents overwrites it with each
                                        // event's severity, and getLogEventObject sets it again
                                        // when building the GraphQL input.
                                        filteredValues.put("");
                                        for (int i = 0; i < loggingIndexes.length(); i++) {
                                            JSONObject object = loggingIndexes.getJSONObject(i);
                                            String tag = object.getString("tag");
                                            JSONArray depth = object.getJSONArray("depth");
                                            JSONArray values = identifiers.getJSONArray(tag);
                                            for (int j=0;j<depth.length();j++) {
                                                int index = depth.getInt(j);
                                                // A depth position past the end of the tag's
                                                // identifier array throws JSONException, which ends
                                                // in a rejection.
                                                filteredValues.put(values.get(index));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e("mce", MessageFormatter.format(StringJoins.join("[Logging] (getFilteredValues) Exception: ", e)));
                                        result.reject(null);
                                    }
                                    result.resolve(filteredValues);
                                }
                            });
                            promise.addRejectListener(new Trigger() {
                                @Override
                                public void onTrigger(Object error) {
                                    Log.e("mce", MessageFormatter.format("[Logging] getFilteredValues: getIdentifiers promise called onFail"));
                                    result.reject(null);
                                }
                            });
                        }
                        else {
                            result.reject(null);
                            Log.e("mce", MessageFormatter.format("[Logging] getFilteredValues: Host service in NULL"));
                        }
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format(StringJoins.join("[Logging] Exception: ", e)));
                        result.reject(null);
                    }
                }
            };
            configuration.getPreferenceStoreValue(serviceName, propertyName).addResolveListener(getPrefStoreValueTrigger);
        } else {
            String errorMessage = "[Logging] Error calling Preferences service, getFilteredValues: Configuration service in NULL";
            Log.e("mce", MessageFormatter.format(errorMessage));
            result.reject(null);
        }
        return result;
    }

    /**
     * Converts one stored event JSON into the GraphQL input type. A missing required key
     * (event_source, package_version with raw and normalized, event_id, event_info, event_time,
     * event_severity, event_type or context) throws JSONException and yields null.
     * sendEventsGraphQL treats null as unsendable and deletes the row. framework_id comes from the
     * current mFrameworkID rather than from the stored event.
     */
    private LogEventInput getLogEventObject(JSONObject logJObj) {
        try {
            JSONArray eventSource = logJObj.getJSONArray("event_source");
            // Rewrites slot 0 with the event's own severity, so the first source entry sent always
            // matches event_severity.
            eventSource.put(0, logJObj.getString("event_severity"));

            ArrayList<String> eventSourceList = new ArrayList<>();

            JSONObject packageVersion = logJObj.getJSONObject("package_version");
            String raw = packageVersion.getString("raw");
            String normalized = packageVersion.getString("normalized");
            Utils.checkNotNull(raw, "raw == null");
            Utils.checkNotNull(normalized, "normalized == null");

            PackageVersionInput packageVer = PackageVersionInput.builder().raw(raw).normalized(normalized).build();

            // Copies the source values, in order, into the list form the builder takes.
            for(int i=0; i<eventSource.length(); i++) {
                eventSourceList.add(eventSource.getString(i));
            }

            String eventId = logJObj.getString("event_id");

            JSONObject eventInfo = logJObj.getJSONObject("event_info");

            Map eventInfoMap = MessageFormatter.toMap(eventInfo);

            String eventTime = logJObj.getString("event_time");

            String eventSeverityStr = logJObj.getString("event_severity");
            // The severity string is matched against each LogSeverity raw value. With no match the
            // event is still sent, tagged $UNKNOWN.
            LogSeverity eventSeverity = LogSeverity.$UNKNOWN;
            for(LogSeverity severity: LogSeverity.values())
            {
                String logFormatterSeverity = severity.rawValue();
                if(logFormatterSeverity.equals(eventSeverityStr))
                {
                    eventSeverity = severity;
                    break;
                }
            }

            String eventType = logJObj.getString("event_type");

            JSONObject context = logJObj.getJSONObject("context");
            Map contextMap = MessageFormatter.toMap(context);
            // Context and package version go in as optional inputs; the remaining fields are set
            // directly on the builder.
            Input<Map> contextOrNull = Input.optional(contextMap);

            String frameworkId = mFrameworkID;

            Input<PackageVersionInput> packageVersionOrNull = Input.optional(packageVer);

            Utils.checkNotNull(eventTime, "event_time == null");
            Utils.checkNotNull(eventId, "event_id == null");
            Utils.checkNotNull(eventType, "event_type == null");
            Utils.checkNotNull(frameworkId, "framework_id == null");

            return LogEventInput.builder().event_time(eventTime).event_id(eventId).event_type(eventType)
                    .framework_id(frameworkId).event_info(eventInfoMap).event_severity(eventSeverity)
                    .event_source(eventSourceList).contextInput(contextOrNull).package_versionInput(packageVersionOrNull).build();
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("Logging: writeEvents: ", e));
            return null;
        }
    }

    /**
     * Uploads up to mBatchSize events in one UploadEvents mutation, using a freshly fetched auth
     * token, and resolves with the items whose rows may be deleted. When the response has no data,
     * or the transport fails, it still resolves, but with an empty list, so nothing is deleted and
     * the rows are retried on a later flush. It rejects when the auth service is missing, the
     * token fetch fails or building the request throws.
     */
    private Promise sendEventsGraphQL(final List<LoggingQueueItem> handleQueue) {
        final Promise result = new Promise();
        // Filled only in onResponse; every other resolving path hands it over empty.
        final List<LoggingQueueItem> finalResults = new ArrayList<>();

        if (!handleQueue.isEmpty()) {
            Auth auth = (Auth) ServiceManager.getService("auth");
            if (auth != null) {
                Promise authTokenPromise = auth.getAuthToken();
                authTokenPromise.addResolveListener(new Trigger() {
                    @Override
                    public void onTrigger(Object data) {
                        JSONObject authToken = (JSONObject) data;
                        try {
                            String token = authToken.getString("token");
                            ApolloClient apolloClient = new GraphQLClient(mWriteEventsService, token).getApolloClient();
                            ArrayList<LogEventInput> arrayList = new ArrayList<>();

                            // The loop is bounded by both the list size and mBatchSize. An event
                            // that cannot be converted has its row deleted and is removed from the
                            // list, and i-- keeps the next item from being skipped. This keeps
                            // arrayList positions equal to handleQueue positions. Example: with
                            // batch size 50 and 120 queued rows, the first 50 convertible events
                            // are sent and the rest stay stored.
                            for (int i = 0; i < handleQueue.size() && i < mBatchSize; i++) {
                                LogEventInput event = getLogEventObject(new JSONObject(handleQueue.get(i).log));
                                if (event == null) {
                                    removeLog(handleQueue.get(i).rowID);
                                    handleQueue.remove(i--);
                                    continue;
                                }
                                arrayList.add(event);
                            }

                            UploadEventsInput addEventsVariable = UploadEventsInput.builder().events(arrayList).build();

                            UploadEventsMutation addEventsMutation = new UploadEventsMutation(addEventsVariable);
                            // The mutation runs asynchronously and the callbacks fire on a thread
                            // chosen by the Apollo client, while sendEvents blocks on its latch
                            // until one of the promise paths below settles.
                            apolloClient.mutate(addEventsMutation).enqueue(new ApolloCall.Callback<UploadEventsMutation.Data>() {

                                @Override
                                public void onResponse(Response<UploadEventsMutation.Data> addEventsMutationResponse) {
                                    UploadEventsMutation.Data eventsData = addEventsMutationResponse.getData();
                                    if (eventsData == null) {
                                        Log.d("mce", MessageFormatter.format("[Logging] (sendEventsGraphQL) eventsData is null, ignoring.."));
                                        result.resolve(finalResults);
                                        return;
                                    }
                                    List<UploadEventsMutation.UploadEvent> eventsResponses = eventsData.uploadEvents();
                                    // The i-th status is applied to the i-th queued item. This
                                    // relies on the server answering in the order of the events
                                    // array built above.
                                    for (int i = 0; i < eventsResponses.size(); i++) {
                                        UploadEventsMutation.UploadEvent r = eventsResponses.get(i);
                                        UploadEventStatus code = r.status();
                                        if (UploadEventStatus.OK == code) {
                                            Log.d("mce", MessageFormatter.format("[Logging] (sendEventsGraphQL) logging api responded - OK"));
                                            handleQueue.get(i).handled = true;
                                        } else {
                                            Log.e("mce", MessageFormatter.format( "[Logging] (sendEventsGraphQL) logging api responded with some kind of server error: ".concat(code.rawValue())));
                                            // A retryable error leaves handled false, so the row
                                            // stays for the next flush. A non-retryable error is
                                            // marked handled, so its row is deleted instead of
                                            // being resent on every flush.
                                            if (r.shouldRetry()) {
                                                Log.e("mce", MessageFormatter.format( "[Logging] (sendEventsGraphQL) request should be retried (ordered by server's response)"));
                                            } else {
                                                handleQueue.get(i).handled = true;
                                            }
                                        }
                                    }
                                    // Only the first mBatchSize items can have been sent, so the
                                    // collection of handled items stops at the same bound.
                                    for (int i = 0; i < handleQueue.size() && i < mBatchSize; i++) {
                                        LoggingQueueItem item = handleQueue.get(i);
                                        if (item.handled) {
                                            finalResults.add(item);
                                        }
                                    }
                                    result.resolve(finalResults);
                                }

                                @Override
                                public void onFailure(ApolloException error) {
                                    Log.e("mce", MessageFormatter.format("[Logging] (sendEventsGraphQL) api response failure: " + error));
                                    result.resolve(finalResults);
                                }
                            });
                        } catch (Exception e) {
                            Log.d("mce", MessageFormatter.format(StringJoins.join("[Logging] (sendEventsGraphQL) Exception: ", e)));
                            result.reject(null);
                        }
                    }
                });
                authTokenPromise.addRejectListener(new Trigger() {
                    @Override
                    public void onTrigger(Object data) {
                        Log.e("mce", MessageFormatter.format("[Logging] (sendEventsGraphQL) getAuthToken promise called onFail: ", data));
                        result.reject(null);
                    }
                });
            } else {
                result.reject(null);
            }
        }
        return result;
    }

    /**
     * Posts each of up to mBatchSize events as its own JSON request {"event": log} to the service
     * URL. The posts run synchronously on the calling thread, and the promise resolves before this
     * method returns. An item counts as handled as soon as the POST returns, whether or not the
     * response result is "success"; only an exception from the POST itself leaves the row stored
     * for a retry.
     */
    private Promise sendEventsLegacy(List<LoggingQueueItem> queue) {
        final Promise result = new Promise();
        List<LoggingQueueItem> synchronizedHandledQueue = Collections.synchronizedList( new ArrayList<LoggingQueueItem>() );
        Map<String,String> headerParams = Collections.synchronizedMap(new HashMap<String,String>());
        headerParams.put("Content-Type", "application/json");
        for (int i = 0; i< queue.size()&& i < mBatchSize; i++) {
            try
            {
                LoggingQueueItem nextItem = queue.get(i);
                String logStr = nextItem.log;
                JSONObject log;
                JSONObject body = new JSONObject();
                try {
                    log = new JSONObject(logStr);
                    body.put("event", log);
                } catch (JSONException je) {
                    removeLog(nextItem.rowID);
                    // Unparsable stored text has its row deleted and is dropped from the queue;
                    // i-- keeps the following item from being skipped.
                    queue.remove(i--);
                    continue;
                }
                // Null-valued keys are stripped from the request body before it is serialised; see
                // removeEmptyAndNullFields.
                removeEmptyAndNullFields(body);
                // Uses the 10000 ms connection timeout from mDefaultHttpConnectionTimeout and the
                // shared JSON Content-Type header.
                JSONObject response = HttpUtils.httpPostAndGetResponse(mWriteEventsService, mDefaultHttpConnectionTimeout,
                        HttpUtils.HttpRequestMethods.POST, headerParams, body.toString());
                nextItem.handled = true;
                synchronizedHandledQueue.add(nextItem);
                String callResult = response.getString("result");
                if(callResult.equalsIgnoreCase("success")) {
                    Log.d("mce", MessageFormatter.format("[Logging] (sendEventsLegacy) Call ended successfully on log #" + nextItem.rowID));
                } else {
                    Log.w("mce", MessageFormatter.format("[Logging] (sendEventsLegacy) Call failed on log #" + nextItem.rowID));
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Logging] (sendEventsLegacy) failed to send log: ", e)));
            }
        }
        result.resolve(synchronizedHandledQueue);
        return result;
    }

    /**
     * Runs a flush from the handler thread or the timer. It does nothing without a service URL or
     * an internet connection. Under the service's monitor it loads every row, decrypts each one
     * into a queue item and dispatches the queue to the chosen client path. It then blocks until
     * that promise settles and deletes the rows returned as handled. Holding the lock for the
     * whole upload keeps two flushes from overlapping, and saveLog, synchronized on the same
     * object, waits meanwhile.
     */
    private void sendEvents() {
        if (mWriteEventsService.isEmpty()) {
            return;
        }
        if (!Connectivity.isInternetAvailable(mContext)) {
            Log.d("mce", MessageFormatter.format("[Logging] (sendEvents) there is no internet connection - Skipping"));
            return;
        }
        synchronized(this) {
            final List<LoggingQueueItem> synchronizedHandledQueue = Collections.synchronizedList( new ArrayList<LoggingQueueItem>() );
            Cursor cursor = null;
            try {
                if( mLoggingDBHelper == null)
                    return;
                SQLiteDatabase db = mLoggingDBHelper.getReadableDatabase();
                if(DatabaseUtils.queryNumEntries(db, "logs") != 0) {
                    // Reads every row, not only a batch; the send paths apply mBatchSize
                    // themselves.
                    cursor = db.query( "logs", null, null, null, null, null, null );

                    int dataColumnIndex = cursor.getColumnIndex("data");
                    int rowIdColumnIndex = cursor.getColumnIndex("_id");

                    int rowId;
                    byte[] data;

                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            rowId = cursor.getInt(rowIdColumnIndex);
                            data = cursor.getBlob(dataColumnIndex);
                            // A null blob cannot be sent, so its row is deleted at once.
                            if (data == null) {
                                removeLog(rowId);
                                cursor.moveToNext();
                                continue;
                            }
                            String encryptedData = new String(data);
                            // An empty blob is skipped and left in the table. Any decrypt failure,
                            // including a cipher that was never set up, deletes the row.
                            if (!encryptedData.isEmpty()) {
                                try {
                                    String logStr = mCrypto.decrypt(encryptedData);
                                    synchronizedHandledQueue.add(new LoggingQueueItem(rowId, logStr));
                                } catch (Exception e) {
                                    Log.d("mce", MessageFormatter.format("[Logging] (sendEvents) Exception: " + e));
                                    removeLog(rowId);
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    // Closes the read handle before sending; removeLog and the deletion step below
                    // open their own writable handles.
                    db.close();

                    if (!synchronizedHandledQueue.isEmpty()) {
                        Promise sendPromise;
                        if (LoggingClientType.GraphQL == mClientType) {
                            sendPromise = sendEventsGraphQL(synchronizedHandledQueue);
                        } else {
                            sendPromise = sendEventsLegacy(synchronizedHandledQueue);
                        }
                        // One-count latch released by whichever listener fires, so await returns
                        // once the send promise either resolves or rejects.
                        final CountDownLatch latch = new CountDownLatch(1);
                        sendPromise.addResolveListener(new Trigger() {
                            @Override
                            public void onTrigger(Object data) {
                                List<LoggingQueueItem> resultArray = (List<LoggingQueueItem>) data;
                                if (resultArray != null) {
                                    SQLiteDatabase removeDb = null;
                                    try {
                                        removeDb = mLoggingDBHelper.getWritableDatabase();
                                        for(int i=0; i<resultArray.size(); i++) {
                                            // Deletes by the same _id that was read into rowID,
                                            // one statement per handled item.
                                            removeDb.delete( "logs",
                                                    "_id=?",
                                                    new String[] {String.valueOf(resultArray.get(i).rowID)});
                                        }
                                    } catch (Exception e) {
                                        Log.e("mce", MessageFormatter.format("[Logging] (sendEvents) failed to remove logs from DB " + e));
                                    } finally {
                                        if (removeDb != null) {
                                            removeDb.close();
                                        }
                                    }
                                }
                                latch.countDown();
                            }
                        });

                        sendPromise.addRejectListener(new Trigger() {
                            @Override
                            public void onTrigger(Object data) {
                                Log.e("mce", MessageFormatter.format("[Logging] (sendEvents) sendResults promise called onFail: ", data));
                                latch.countDown();
                            }
                        });
                        // The wait has no timeout, so the flush, and the lock it holds, last until
                        // the send path settles its promise.
                        latch.await();
                    }
                } else {
                    // With an empty table, message 1 clears any flush requests still queued on the
                    // handler.
                    mHtHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format("[Logging] (sendEvents) Exception2: " + e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Accepts a batch of events and adds source values and the framework ID to each one. It stores
     * them encrypted, then posts one flush request. It resolves with a ResultFactory result
     * carrying saveRes, which holds the outcome of the last saveLog call only. With null logs
     * nothing is stored and saveRes stays false. An event that fails to parse is skipped while the
     * rest continue.
     */
    public Promise writeEvents(final JSONArray logs) {
        synchronized(this) {
            final Promise promise = new Promise();
            Promise getValuesPromise = getFilteredValues(LOGGING_SERVICE_STORE_NAME, "loggingIndexes");
            getValuesPromise.addResolveListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    ResultFactory resultFactory = new ResultFactory(14);
                    boolean saveRes = false;
                    if (data instanceof JSONArray) {
                        JSONArray filterValues = (JSONArray) data;
                        if (logs != null) {
                            for (int i = 0; i < logs.length(); i++) {
                                try {
                                    JSONObject log = logs.getJSONObject(i);
                                    // The same filterValues array is attached to every event, with
                                    // slot 0 set to that event's severity. saveLog serialises each
                                    // event before the next iteration, so each stored row keeps
                                    // its own value. Example: severities "info" then "error" store
                                    // source arrays starting with "info" and "error" respectively.
                                    filterValues.put(0, log.getString("event_severity"));
                                    log.put("event_source", filterValues);
                                    log.put("framework_id", mFrameworkID);
                                    saveRes = saveLog(log);

                                } catch (JSONException e) {
                                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Logging] (writeEvents) Exception: ", e)));
                                }
                            }
                            // A single flush request covers the whole batch and runs on the
                            // handler thread.
                            mHtHandler.sendEmptyMessage(0);
                        }
                    }
                    JSONObject res = resultFactory.createResult(0, saveRes);
                    promise.resolve(res);
                }
            });
            getValuesPromise.addRejectListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    Log.e("mce", MessageFormatter.format("[Logging] (writeEvents) getFilteredValues promise called onFail: ", data));
                }
            });
            return promise;
        }
    }

    /**
     * Pairs keys[i] with callbacks[i]. It syncs the logging preference store, then reads each key
     * and hands its value to the matching callback, whether the sync resolved or rejected. Null or
     * mismatched arrays, or a missing configuration service, only log, leaving default values in
     * effect.
     */
    private void fetchConfigurationValues(final String[] keys, final Trigger... callbacks) {
        if ((keys == null) || (callbacks == null) || (keys.length != callbacks.length)) {
            Log.d("mce", MessageFormatter.format("[Logging] (fetchConfigurationValue) wrong arguments"));
            return;
        }
        final Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {
            Trigger syncTrigger = new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    for (int i = 0; i < keys.length; i++) {
                        configuration.getPreferenceStoreStringValue(LOGGING_SERVICE_STORE_NAME, keys[i]).addResolveListener(callbacks[i]);
                    }
                }
            };
            Promise syncPromise = configuration.sync(LOGGING_SERVICE_STORE_NAME);
            syncPromise.addResolveListener(syncTrigger);
            syncPromise.addRejectListener(syncTrigger);
        } else {
            Log.d("mce", MessageFormatter.format(new String("[Logging] (fetchConfigurationValue) Error calling configuration service, default values apply")));
        }
    }

    /**
     * Formats the current time in UTC at second precision with a literal Z suffix.
     */
    private String getDateTime() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    // Handle service startup - get configuration parameters and start timers
    @Override
    public Promise internalServiceInitialize() {
        // The handler thread starts first and posts a flush right away. That early flush returns
        // at once because no service URL is known yet.
        initHandleThread();
        Promise result = null;
        try {
            // Initialize local storage
            initializeDatabase();

            Host host = (Host) ServiceManager.getService("host");
            if (host != null) {
                Promise promise = host.getFrameworkInfo();
                // The framework-info promise becomes the return value. With no host service,
                // result stays null when passed to Promise.from.
                result = promise;
                promise.addResolveListener(new Trigger() {
                    @Override
                    public void onTrigger(Object data) {
                    JSONObject frameworkInfo = (JSONObject) data;

                    mFrameworkID = frameworkInfo.optString("frameworkId", "");

                    try {
                        // The cipher key is derived from the framework ID. If setup throws,
                        // mCrypto stays null, so saves fail and stored rows are deleted when a
                        // flush cannot decrypt them.
                        mDatabaseKey = AesCipher.sha256Key(mFrameworkID);
                        mCrypto = new AesCipher(mDatabaseKey);
                    } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                        Log.e("mce", MessageFormatter.format( "[Logging] (internalServiceInitialize) failed to initialize Crypto: " + e));
                    }
                    String[] prefsKeys = {"serviceURL", "flushInterval", "batchSize"};

                    Trigger getServiceURLTrigger = new Trigger() {
                        @Override
                        public void onTrigger(Object data) {
                            JSONObject obj = (JSONObject) data;
                            try {
                                Object value;
                                try {
                                    // A configuration answer carries the value at values[0].value;
                                    // any other shape yields null.
                                    value = obj.getJSONArray("values").getJSONObject(0).get("value");
                                } catch (Exception e) {
                                    Log.d("mce", MessageFormatter.format("[ServiceResponse] Exception (getResponseValue): ".concat(e.getClass().getSimpleName())));
                                    value = null;
                                }
                                // A missing or non-string value gives an empty URL, which keeps
                                // sendEvents from sending.
                                mWriteEventsService = (value instanceof String) ? (String) value : "";

                                // Example: a URL containing "/graphql" selects GraphQL; any other
                                // URL, including an empty one, selects Restful.
                                mClientType = mWriteEventsService.contains("graphql") ? LoggingClientType.GraphQL : LoggingClientType.Restful;
                            } catch (Exception e) {
                                Log.d("mce", MessageFormatter.format(StringJoins.join("[Logging] (internalServiceInitialize) Failed to get serviceURL, Exception: ", e)));
                            }
                        }
                    };

                    Trigger getFlushTimeTrigger = new Trigger() {
                        @Override
                        public void onTrigger(Object data) {
                            JSONObject obj = (JSONObject) data;
                            try {
                                Object value;
                                try {
                                    value = obj.getJSONArray("values").getJSONObject(0).get("value");
                                } catch (Exception e) {
                                    Log.d("mce", MessageFormatter.format("[ServiceResponse] Exception (getResponseValue): ".concat(e.getClass().getSimpleName())));
                                    value = null;
                                }
                                String flushIntervalStr = (String) value;
                                // A null or non-numeric value throws here and restores the 5000 ms
                                // default. Example: "10000" gives a 10-second flush period.
                                mTimerInterval = Integer.parseInt(flushIntervalStr);
                            } catch (Exception e) {
                                mTimerInterval = 5000; // default time interval
                                Log.d("mce", MessageFormatter.format("[Logging] (internalServiceInitialize) Failed to get flushInterval, Exception: " + e));
                            }
                            // The value can arrive after initTimers below has already scheduled
                            // with the previous interval. Restarting only when timers are running
                            // applies the new period without starting a second timer.
                            if (isTimersAlive()) {
                                cancelTimers();
                                initTimers();
                            }
                        }
                    };

                    Trigger getBatchSize = new Trigger() {
                        @Override
                        public void onTrigger(Object data) {
                            JSONObject obj = (JSONObject) data;
                            try {
                                Object value;
                                try {
                                    value = obj.getJSONArray("values").getJSONObject(0).get("value");
                                } catch (Exception e) {
                                    Log.d("mce", MessageFormatter.format("[ServiceResponse] Exception (getResponseValue): ".concat(e.getClass().getSimpleName())));
                                    value = null;
                                }
                                String batchSizeStr = (String) value;
                                // A null or non-numeric value restores 50. The batch size is read
                                // on each flush, so no restart is needed.
                                mBatchSize = Integer.parseInt(batchSizeStr);
                            } catch (Exception e) {
                                mBatchSize = 50; // default batch size
                                Log.d("mce", MessageFormatter.format("[Logging] (internalServiceInitialize) Failed to get batchSize, Exception: " + e));
                            }
                        }
                    };

                    // Order matches prefsKeys, since fetchConfigurationValues pairs them by index.
                    Trigger[] getConfigTrigger = {getServiceURLTrigger, getFlushTimeTrigger, getBatchSize};

                    fetchConfigurationValues(prefsKeys, getConfigTrigger);

                    // Start Timers
                    initTimers();
                    }
                });
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[Logging] (internalServiceInitialize) Exception: ", e)));
        }
        return Promise.from(result);
    }


    private void initializeDatabase()
    {
        mLoggingDBHelper = new LoggingDBHelper(mContext);
    }

    private void initHandleThread()
    {
        // Prepares a looper for the calling thread when it has none. The send work itself runs on
        // the separate HandlerThread started next.
        if (Looper.myLooper() == null)
            Looper.prepare();
        HandlerThread handlerThread = new HandlerThread( "sendEventsThread" );
        handlerThread.start();
        Handler.Callback htCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Message 0 flushes. Message 1 removes pending 0 messages, dropping flush requests
                // once the table is found empty.
                switch (message.what) {
                    case (0): // send stored logs
                        sendEvents();
                        break;
                    case (1):
                        mHtHandler.removeMessages( 0 );
                        break;
                }
                return false;
            }
        };

        // Assigned before the first message is posted, so the callback finds the handler set when
        // it handles message 1.
        mHtHandler = new Handler( handlerThread.getLooper(), htCallback );
        // Initial flush request, posted as soon as the thread exists.
        mHtHandler.sendEmptyMessage( 0 );

    }

    /**
     * Stops and clears both timer and task. The null checks make repeated calls do nothing.
     */
    public void cancelTimers() {
        Log.d("mce", MessageFormatter.format("[Logging] (cancelTimers) Cleaning Timer resources"));
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Starts a new Timer that runs sendEvents immediately and then every mTimerInterval ms at a
     * fixed rate. It does not stop an earlier timer, so callers cancel first, as the flushInterval
     * trigger does. Timer rejects a period of zero or less with IllegalArgumentException.
     */
    public void initTimers() {
        mTimer = new Timer();
        TimerTask mainTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Here this is the TimerTask. Flushes are serialised by the lock sendEvents
                    // itself takes on the service.
                    synchronized(this) {
                        sendEvents();
                    }
                } catch(Exception e)
                {
                    Log.d("mce", MessageFormatter.format(StringJoins.join("[Logging] (initTimers) Exception: ", e)));
                }
            }
        };
        mTimerTask = mainTimerTask;
        mTimer.scheduleAtFixedRate(mainTimerTask, 0, mTimerInterval);
    }

    public boolean isTimersAlive() {
        return (mTimer != null) && (mTimerTask != null);
    }

    /**
     * Builds one info-severity event of the given type and passes it to writeEvents. event_info
     * wraps additionalInfo, or {} when it is null, under the event type as key; for example, type
     * "startup" gives {"startup":{...}}. It also supplies the package version, a random UUID id,
     * an empty context and a UTC timestamp, fields that getLogEventObject requires. Any failure is
     * logged and rethrown as a generic exception.
     */
    public Promise sendInfoLog(final Context context,
                               final String eventType,
                               final JSONObject additionalInfo) throws Exception {

        try {
            JSONObject log = new JSONObject();
            log.put("event_type", eventType);

            JSONObject info = new JSONObject();
            JSONObject additionalInfoLocal = (additionalInfo == null) ? (new JSONObject()) : (additionalInfo);

            info.put(eventType, additionalInfoLocal);
            log.put("event_info", info);

            log.put("event_severity", "info");
            log.put("package_version", LoggingUtils.getPackageVersion(context));
            log.put("event_id", UUID.randomUUID().toString());
            log.put("context", new JSONObject("{}"));

            DateFormat dateFormat;
            Date eventDate = new Date(System.currentTimeMillis());
            // Locale.US keeps the digits ASCII whatever the device locale; the timestamp has
            // millisecond precision in UTC.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            log.put("event_time", dateFormat.format(eventDate));

            JSONArray logs = new JSONArray();
            logs.put(log);

            return writeEvents(logs);
        }catch(Exception e){
            Log.e("mce", MessageFormatter.format( StringJoins.join("[Logging] (sendInfoLog) failed with exception ", e)));
            throw new Exception( "Failed to log event" );
        }
    }

    /**
     * Walks objects and arrays recursively, removing in place every key whose value is JSON null
     * or whose text equals "null" ignoring case, so the string "NULL" is dropped too. Array
     * elements are never removed, only cleaned inside. A failure on one entry is logged and the
     * walk continues with the next.
     */
    private void removeEmptyAndNullFields(Object node) {
        if(node == null){
            return;
        }
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            Object value;
            try {
                for (int i = 0; i < array.length(); ++i) {
                    value = array.get(i);
                    removeEmptyAndNullFields(value);
                }
            }catch (Exception e){
                Log.d("mce", MessageFormatter.format( StringJoins.join("[Logging] (removeEmptyAndNullFields) failed to get value from JSON array Exception: ", e)));
            }

        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // names() is a snapshot taken before any removal, so deleting keys does not disturb
            // the loop; it returns null for an object with no keys.
            JSONArray names = object.names();
            if(names == null) {
                return;
            }
            String name;
            for (int i = 0; i < names.length(); ++i) {
                try {
                    name = names.getString(i);
                    if (object.isNull(name) || object.get(name).toString().equalsIgnoreCase("null")) {
                        object.remove(name);
                    } else {
                        removeEmptyAndNullFields(object.get(name));
                    }
                } catch (Exception e) {
                    Log.d("mce", MessageFormatter.format( StringJoins.join("[Logging] (removeEmptyAndNullFields) failed to get value from JSON object Exception: ", e)));
                }
            }
        }
    }

    /**
     * Synchronized on the service, so it waits while a flush holds the lock. It strips null
     * fields, encrypts the JSON text and stores it as a UTF-8 string in the data column of a new
     * row. It returns true only when insert returns a row id rather than -1. Any exception,
     * including an unset cipher, gives false. The handle is closed on every call.
     */
    private synchronized boolean saveLog(JSONObject log) {
        SQLiteDatabase db = null;
        boolean saveRes = false;
        try
        {
            db = mLoggingDBHelper.getWritableDatabase();
            if(db != null) {
                ContentValues values = new ContentValues();

                removeEmptyAndNullFields( log );
                String encryptedData  = new String(mCrypto.encrypt(log.toString()), StandardCharsets.UTF_8);
                values.put("data", encryptedData);
                saveRes = db.insert("logs", null, values) != -1;
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[Logging] (saveLog) Exception: " + e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return saveRes;
    }

    /**
     * Deletes one row by _id using its own writable handle. A failure is only logged, so the row
     * shows up again on the next flush.
     */
    private void removeLog(int rowId) {
        SQLiteDatabase db = null;
        try
        {
            db = mLoggingDBHelper.getWritableDatabase();
            db.delete( "logs",
                    "_id=?",
                    new String[] {String.valueOf(rowId)});
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[Logging] (removeLog) failed to delete log: " + e));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Pairs a decrypted event with its table row id. The send paths set handled, which marks the
     * rows sendEvents deletes.
     */
    public class LoggingQueueItem {
        public int rowID;
        public String log;
        public boolean handled;
        public LoggingQueueItem(int rowID, String log) {
            this.rowID = rowID;
            this.log = log;
            this.handled = false;
        }
    }
}
