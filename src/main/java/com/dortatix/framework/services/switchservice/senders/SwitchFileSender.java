/*
 * Streams a set of listed files to a fixed host and port over one TCP socket, one item at a time,
 * and reports progress to promises registered per file type. getItemCount must run first: it
 * resets state and creates the promise map that setPromise fills, and initSender(Promise,
 * JSONObject, int) stores the port. run then connects, turns the lister's files into JSON items
 * and emits an initiated event per type. It drives a loop through mPromiseGetData: each item event
 * writes a header plus file bytes and waits for a 4-byte reply, and an OK reply asks for the next
 * item. When the items run out, a finish marker is sent and every promise is resolved with the
 * final error code.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.Context;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.FileSwitchItem;
import com.dortatix.framework.services.switchservice.items.FileType;
import com.dortatix.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance that is created by getInstance and runs on whatever thread executes
 * run.
 */
public class SwitchFileSender extends SwitchSender implements Runnable{

    private String mTargetAddress;
    private int mPortNumber = 0;
    private Socket mSocket = null;
    private boolean mRun = true;

    private BufferedOutputStream mOS;
    private BufferedInputStream mIS;
    private int mCountOfChunks = 0;
    /**
     * Index into mSendItems of the next item to hand out; nextItem advances it before raising the
     * item event.
     */
    private int mCurrentItemIndex = 0;
    /**
     * Keyed by file type; these keys decide which types are sent, counted and notified.
     */
    private HashMap<String, Promise> mPromises;
    /**
     * Running sum of acknowledged "amount" values per type, seeded with 0 for every registered
     * type in prepareSendItems.
     */
    private HashMap<String, Integer> mTransferredCount;
    /**
     * Expected totals per type from getItemCount, reported as totalItems in the initiated event.
     */
    private HashMap<String, Integer> mCount;
    private JSONArray mSendItems;
    /**
     * Drives the send loop: its event carries the next item and its resolution triggers the finish
     * marker.
     */
    private Promise mPromiseGetData;
    private Map<String, ArrayList<FileType>> mMeta;
    private List<SwitchErrorCode> mListOfResponse;

    private static SwitchFileSender mSwitchFileSender;
    private final static int CLIENT_SOCKET_TIMEOUT = 30000;
    private final static int BUFFER_SIZE = 32768;

    private SwitchFileSender(Context context, String targetAddress) {
        mTargetAddress = targetAddress;
    }

    /**
     * Only the first call constructs the instance, so the target address from that call is kept
     * and later addresses and contexts have no effect.
     */
    public static SwitchFileSender getInstance(Context context, String targerAddress) {
        if (mSwitchFileSender == null) {
            mSwitchFileSender = new SwitchFileSender(context, targerAddress);
        }

        return mSwitchFileSender;
    }

    @Override
    public void setPromise(String what, Promise promise) {
        // mPromises is created only by the private initSender, which getItemCount calls, so
        // getItemCount has to run before this.
        mPromises.put(what, promise);
    }

    @Override
    public void initSender(Promise promise, JSONObject initdata, int portNumber) {
        mPortNumber = portNumber;
    }

    private boolean isStopped() {
        return !mRun;
    }

    /**
     * Synchronized so one item's write-and-reply exchange completes before another can use the
     * shared streams. Each reply, including failures, is appended to mListOfResponse.
     */
    private void sendFilesToSocket(FileSwitchItem item) {
        synchronized (this) {
            SwitchErrorCode error;

            if (!isStopped()) {
                Logger.log("[SwitchFileSender] sendFilesToSocket - writing sent item number " + mCountOfChunks);
                boolean written = socketWrite(item) == SwitchErrorCode.OK;
                error = written ? getResponseCode() : SwitchErrorCode.GENERAL_ERROR;
                // A failed write, a missing or error reply, or any reply but FINISHED to the
                // finish marker ends the session with an error. A FINISHED reply ends it with OK.
                // An OK reply counts the item and requests the next one.
                if (error != SwitchErrorCode.FINISHED && (error != SwitchErrorCode.OK
                        || !mTransferredCount.containsKey(item.getMetaData().optString("type")))) {
                    stop();
                    try {
                        mSocket.close();
                    } catch (Exception e) {
                        Logger.log("[SwitchFileSender] Exception while trying to close socket " + e.toString());
                    }
                    resolveWithErrorCode(SwitchErrorCode.GENERAL_ERROR);
                } else if (error == SwitchErrorCode.FINISHED) {
                    closeSocketAndFinish();
                } else {
                    try {
                        JSONObject meta = item.getMetaData();
                        String type = meta.getString("type");
                        // Example: if "photos" had 3 acknowledged and this item's amount is 2, the
                        // stored count becomes 5.
                        mTransferredCount.put(type, mTransferredCount.get(type) + meta.getInt("amount"));
                        notifyProgress(meta);
                    } catch (JSONException e) {
                        closeSocketAndFinish();
                        Logger.log("[SwitchFileSender] Exception while trying to parse " + e.toString());
                    }

                    // Continues the chain: an OK reply requests the next item or, past the end,
                    // resolves mPromiseGetData so the finish marker goes out.
                    nextItem();
                }
                Logger.log("[SwitchFileSender] sendFilesToSocket - got answer from target " + error);
                mListOfResponse.add(error);
                mCountOfChunks++;
            }
        }
    }

    /**
     * Fires a "progress" event only to the promise of the item's type, shaped as
     * {"name":"progress","data":{type:{"sentItems":n,"totalItems":m}}}. sentItems is the summed
     * amount, while totalItems is the number of FileType entries listed for that type.
     */
    private void notifyProgress(JSONObject meta) {
        Logger.log("[SwitchFileSender] notifyProgress start");

        JSONObject progress = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            String type = meta.getString("type");
            int totalCount = mMeta.get(type).size();

            progress.put(type, new JSONObject());
            progress.getJSONObject(meta.getString("type")).put("sentItems", mTransferredCount.get(type));
            progress.getJSONObject(meta.getString("type")).put("totalItems", totalCount);

            data.put("name", "progress");
            data.put("data", progress);

            Logger.log("[SwitchFileSender] notifyProgress event fired, " + progress);
            mPromises.get(type).event(data);

        } catch (JSONException e) {
            Logger.log("[SwitchFileSender] Exception while trying to post progress " + e.toString());
        }
    }

    /**
     * Sends every registered type an "initiated" event with sentItems 0 and totalItems taken from
     * mCount, which is 0 for a type getItemCount never saw.
     */
    private void notifyInitiated() {
        Iterator it = mPromises.entrySet().iterator();
        while (it.hasNext()) {
            JSONObject data = new JSONObject();
            JSONObject progress = new JSONObject();
            Map.Entry<String, Promise> entry = (Map.Entry)it.next();
            String type = entry.getKey();
            try {
                progress.put(type, new JSONObject());
                progress.getJSONObject(type).put("sentItems", 0);
                progress.getJSONObject(type).put("totalItems", getCount(type));

                data.put("name", "initiated");
                data.put("data", progress);

                mPromises.get(type).event(data);
            } catch (JSONException e) {
                Logger.log("[SwitchFileSender] Exception while trying to post progress " + e.toString());
            }
        }

    }

    private void stop() {
        mRun = false;
    }

    /**
     * Uses a 30 s limit for the connect and the same limit as the read timeout, so a silent
     * receiver makes getResponseCode fail after 30 s. Any exception leaves success false, and run
     * then resolves with GENERAL_ERROR.
     */
    private boolean connectToSocket() {
        boolean success = true;

        try {
            // connect to the target
            mSocket = new Socket();
            mSocket.setReuseAddress(true);
            mSocket.connect(new InetSocketAddress(mTargetAddress, mPortNumber), CLIENT_SOCKET_TIMEOUT);
            mSocket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            mOS = new BufferedOutputStream(mSocket.getOutputStream());
            mIS = new BufferedInputStream(mSocket.getInputStream());

            Logger.log("[SwitchFileSender] connectToSocket - connected to:" + mTargetAddress + " in port:" + mPortNumber);

        } catch (Exception error) {
            Logger.log("[SwitchFileSender] connectToSocket - Failed connecting to:" + mTargetAddress + " in port:" + mPortNumber + " Exception: " + error.toString());
            success = false;
        }

        return success;
    }

    /**
     * Builds the item header: 8 bytes little-endian total length, 4 bytes little-endian meta
     * length, then the UTF-8 meta JSON. The total counts the file size plus this header. Example:
     * a 50-byte meta with size 1000 gives total 1062 (bytes 26 04 00 00 00 00 00 00), meta length
     * 50 (32 00 00 00) and a 62-byte buffer.
     */
    private byte[] getItemMetaBuffer(FileSwitchItem item) {
        byte[] metaData = new byte[0];
        byte[] wholeBuffer = null;
        int metaBufSize = 0;
        long fullSize = 0l;
        JSONObject meta = item.getMetaData();

        try {
            // If encoding fails, metaData stays empty and only the 12 length bytes are sent.
            metaData = meta.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException uni) {
            Logger.log("[SwitchFileSender] Exception during getItemMetaBuffer " + uni.toString());
        }

        try {
            // A missing or non-numeric "size" leaves fullSize 0, so the total covers just the
            // header.
            fullSize = meta.getLong("size");
        } catch (JSONException e) {
            Logger.log("[SwitchFileSender] Exception during getItemMetaBuffer " + e.toString());
        }

        metaBufSize = metaData.length;
        fullSize = fullSize + metaBufSize + 4 + 8;

        wholeBuffer = new byte[metaBufSize + 4 + 8];

        wholeBuffer[0] = (byte) (int) fullSize;
        wholeBuffer[1] = (byte) (int) (fullSize >> 8);
        wholeBuffer[2] = (byte) (int) (fullSize >> 16);
        wholeBuffer[3] = (byte) (int) (fullSize >> 24);
        wholeBuffer[4] = (byte) (int) (fullSize >> 32);
        wholeBuffer[5] = (byte) (int) (fullSize >> 40);
        wholeBuffer[6] = (byte) (int) (fullSize >> 48);
        wholeBuffer[7] = (byte) (int) (fullSize >> 56);

        wholeBuffer[8] = (byte) (metaBufSize);
        wholeBuffer[9] = (byte) (metaBufSize >> 8);
        wholeBuffer[10] = (byte) (metaBufSize >> 16);
        wholeBuffer[11] = (byte) (metaBufSize >> 24);

        System.arraycopy(metaData, 0, wholeBuffer, 12, metaBufSize);

        Logger.log("[SwitchFileSender] wrapped item to byte array");

        return wholeBuffer;
    }

    /**
     * Writes the header and then, when the item has a file, its contents in BUFFER_SIZE chunks
     * with a flush after each. Any exception yields GENERAL_ERROR. The input file is closed in
     * finally whether or not writing succeeded.
     */
    private SwitchErrorCode socketWrite(FileSwitchItem item) {
        FileInputStream inputStream = null;
        byte[] metaBuffer = getItemMetaBuffer(item);
        SwitchErrorCode error = SwitchErrorCode.OK;

        try {
            Logger.log("[SwitchFileSender] socketWrite - Started writing file metaBuffer, bytes " + metaBuffer.length + " Should be transferred");
            mOS.write(metaBuffer, 0, metaBuffer.length);
            mOS.flush();

            if (item.getFile() != null) {

                Logger.log("[SwitchFileSender] socketWrite - Started writing file, bytes " + item.getMetaData().get("size") + " Should be transferred");

                byte[] buffer = new byte[BUFFER_SIZE];
                int read;

                inputStream = new FileInputStream(item.getFile());

                // Copying ends when read returns -1 at end of file. The loop relies on a
                // FileInputStream read into a non-empty buffer not returning 0.
                while ((read = inputStream.read(buffer)) > 0) {

                    mOS.write(buffer, 0, read);

                    mOS.flush();
                }
            }
        } catch (Exception e) {
            Logger.log("[SwitchFileSender] socketWrite - Exception in writing items " + e.toString());
            error = SwitchErrorCode.GENERAL_ERROR;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.log("[SwitchFileSender] socketWrite - Exception in closing FileInputStream " + e.toString());
                }
            }
        }

        return error;
    }

    /**
     * Returns null when the stream ends before 4 bytes, the read times out, or the value has no
     * matching SwitchErrorCode ordinal; sendFilesToSocket treats null as failure.
     */
    private SwitchErrorCode getResponseCode() {
        byte[] buff = new byte[4];
        int readSoFar = 0;
        int readResult = 0;
        SwitchErrorCode error = null;

        try {
            // the response code is a 4 byte little endian int, possibly arriving in parts
            do {
                int toReadSize = 4 - readSoFar;
                readResult = mIS.read(buff, readSoFar, toReadSize);
                // A -1 read means the peer closed the connection, so the loop stops with readSoFar
                // below 4.
                if (readResult != -1) {
                    readSoFar += readResult;
                }
            } while (readResult != -1 && readSoFar < 4);

            if (readSoFar == 4) {
                ByteBuffer errorCodeBuffer = ByteBuffer.wrap(buff);
                errorCodeBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int errorCodeAsInt = errorCodeBuffer.getInt();
                // Maps the integer by enum ordinal; for example bytes 01 00 00 00 give 1 and so
                // the second constant. An index outside the enum throws, which the catch turns
                // into null.
                error = SwitchErrorCode.values()[errorCodeAsInt];
                Logger.log("[SwitchFileSender] getResponseCode got " + error);
            }
        } catch (Exception e) {
            Logger.log("[SwitchFileSender] Exception in getRseponseCode " + e.toString());
        }

        return error;

    }

    /**
     * The OK resolution happens only if the socket was still open and closed without an exception.
     * A second call finds it closed and does nothing.
     */
    private void closeSocketAndFinish() {
        Logger.log("[closeSocketAndFinish] finished handling socket, closing");
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                stop();
                mSocket.close();
                resolveWithErrorCode(SwitchErrorCode.OK);
            } catch (Exception error) {
                Logger.log("[closeSocketAndFinish] Exception while trying to close socket " + error.toString());
            }
        }
    }

    /**
     * Resolves every registered promise with the same {"errorCode": ordinal} object. An OK result
     * and an error result reach listeners through this same path.
     */
    private void resolveWithErrorCode(SwitchErrorCode error) {
        JSONObject data = new JSONObject();

        try {
            data.put("errorCode", error.ordinal());
        } catch (JSONException e) {
            Logger.log("[SwitchFileSender] resolveWithErrorCode Exception in parsing JSON " + e.toString());
        }

        for (Map.Entry<String, Promise> promise : mPromises.entrySet()) {
            promise.getValue().resolve(data);
        }
    }

    private int getCount(String what) {
        int count = 0;
        if (mCount.containsKey(what)) {
            count = mCount.get(what);
        }
        return count;
    }

    /**
     * Flattens mMeta into one JSON item per FileType, carrying size, path, amount and type. Items
     * are grouped by type in the promise map's iteration order, so types without a promise are
     * never sent.
     */
    private void prepareSendItems() {
        Logger.log("[SwitchFileSender] prepareSendItems started");

        mSendItems = new JSONArray();
        mTransferredCount = new HashMap<>();

        for (Map.Entry<String, Promise> entry: mPromises.entrySet()) {
            String key = entry.getKey();

            if (!mTransferredCount.containsKey(key)) {
                mTransferredCount.put(key, 0);
            }

            try {
                ArrayList <FileType> files = mMeta.get(key);

                for (FileType file : files) {
                    JSONObject dataItem = new JSONObject();
                    dataItem.put("size", file.getSize());
                    dataItem.put("path", file.getAbsolutePath());
                    dataItem.put("amount", file.getAmount());
                    dataItem.put("type", key);
                    mSendItems.put(dataItem);
                }

            } catch (  JSONException error) {
                Logger.log("[SwitchFileSender] Exception while trying to post progress " + error.toString());
            }
        }

        Logger.log("[SwitchFileSender] prepareSendItems finished, mSendItems: " + mSendItems);
    }

    /**
     * Hands out the next item through an event, or resolves mPromiseGetData once all items were
     * handed out. A JSON error here logs and stops the chain without resolving anything.
     */
    private void nextItem() {
        JSONObject item;

        Logger.log("[SwitchFileSender] nextItem start mCurrentItemIndex: " + mCurrentItemIndex + " , mSendItems length: " + mSendItems.length());

        if (mCurrentItemIndex < mSendItems.length()) {
            try {
                item = (JSONObject) mSendItems.get(mCurrentItemIndex);
                FileSwitchItem fileItem = new FileSwitchItem(item);

                mCurrentItemIndex++;

                mPromiseGetData.event(fileItem);
            } catch (JSONException error) {
                Logger.log("[SwitchFileSender] nextItem failed to get next item: " + error);
            }
        } else {
            mPromiseGetData.resolve(null);
        }
    }

    /**
     * Sum of acknowledged amounts over all types, sent as the finish marker's amount.
     */
    private int getTotalSent() {
        int total = 0;

        for (Map.Entry<String, Integer> entry: mTransferredCount.entrySet()) {
            total += entry.getValue();
        }

        return total;
    }

    /**
     * Resets all per-session state and replaces mPromises, so promises registered before
     * getItemCount are dropped.
     */
    private void initSender() {
        mCurrentItemIndex = 0;
        mPromiseGetData = new Promise();
        mPromises = new HashMap<>();
        mCount = new HashMap<>();

        mListOfResponse = new ArrayList<>();
        mRun = true;
        mCountOfChunks = 0;
        mCurrentItemIndex = 0;
    }

    @Override
    public void run() {
        Logger.log("[SwitchFileSender] started run");

        // The file list and items are built only after a successful connection; on failure the
        // promises present at that point are resolved with GENERAL_ERROR.
        if (connectToSocket()) {
            mMeta = FilesLister.getInstance().getFiles();
            prepareSendItems();
            notifyInitiated();
        } else {
            resolveWithErrorCode(SwitchErrorCode.GENERAL_ERROR);
            Logger.log("[SwitchFileSender] could not connect to socket " + mPortNumber);
            return;
        }

        // Each item event performs one write-and-reply exchange; sendFilesToSocket itself requests
        // the following item after an OK reply.
        mPromiseGetData.onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object o) {
                FileSwitchItem item;

                Logger.log("[SwitchFileSender] got items");
                item = (FileSwitchItem) o;
                sendFilesToSocket(item);
                mCountOfChunks++;
            }
        });

        // The finish marker uses SwitchErrorCode.FINISHED as its type, size 0 and an empty path.
        // The receiver is expected to answer FINISHED, which closes the socket and resolves the
        // promises with OK.
        mPromiseGetData.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object o) {
                try {
                    Logger.log("[SwitchFileSender] Finished sending, sending Finished");
                    JSONObject finishedItem = new JSONObject();
                    finishedItem.put("type", SwitchErrorCode.FINISHED);
                    finishedItem.put("amount", getTotalSent());
                    finishedItem.put("size", 0);
                    finishedItem.put("path", "");
                    sendFilesToSocket(new FileSwitchItem(finishedItem));
                } catch (JSONException e) {
                    Logger.log("[SwitchFileSender] Exception while trying to send done " + e.toString());
                }
            }
        });

        // start process
        nextItem();
    }

    @Override
    public Promise getNextItem(int what, JSONObject nextItem) {
        return Promise.resolveImmediate(null);
    }

    /**
     * Resets the sender and adds up, per type, the "amount" of the first element in each entry's
     * "data" array. Example: two "photos" entries whose first amounts are 3 and 5 give mCount
     * photos = 8. Entries that fail to parse are logged and skipped.
     */
    @Override
    public JSONArray getItemCount() {
        JSONArray countOfFiles;

        Logger.log("[SwitchFileSender] getItemCount start");

        initSender();
        countOfFiles = FilesLister.getInstance().getCount();

        for ( int i = 0; i < countOfFiles.length(); i++){
            try {
                JSONObject item = countOfFiles.getJSONObject(i);
                String type = item.getString("type");
                JSONArray list = item.getJSONArray("data");

                if (!mCount.containsKey(type)) {
                    mCount.put(type, 0);
                }

                int newValue = mCount.get(type) + list.getJSONObject(0).getInt("amount");
                mCount.put(type, newValue);

            } catch (JSONException error) {
                Logger.log("[SwitchFileSender] getItemCount error" + error.toString());
            }
        }

        Logger.log("[SwitchFileSender] getItemCount end, " + mCount);
        return countOfFiles;
    }

    @Override
    public int getCount() {
        int count = 0;

        for (Map.Entry<String, Integer> entry : mCount.entrySet()) {
            count += entry.getValue();
        }

        return count;
    }

    /**
     * Maps each entry's type to its "data" array, both in the returned object and in mapOfFiles. A
     * later entry with the same type overwrites an earlier one, and entries missing fields are
     * skipped silently.
     */
    public static JSONObject handleFileItemCount(JSONArray countOfFiles, JSONObject mapOfFiles) {
        JSONObject data = new JSONObject();

        for ( int i = 0; i < countOfFiles.length(); i++){
            try {
                JSONObject item = countOfFiles.getJSONObject(i);
                JSONArray list;
                String type = item.getString("type");

                list = item.getJSONArray("data");
                data.put(type, list);
                mapOfFiles.put(type, list);
            } catch (JSONException e) {
            }
        }

        return data;
    }
}
