/*
 * Streams database items to a target device over a plain TCP socket and reports progress and the
 * final outcome through a Promise. initSender must supply the promise, metadata and port before
 * run() connects, emits an "initiated" event and asks the subclass's getNextItem for batches of
 * 500. Each batch event is framed as a length header plus metadata JSON and data JSON, written to
 * the socket, and then the sender blocks for a 4-byte little-endian response code before handling
 * anything else. When the batch promise is done, one last item carrying the done result as
 * metadata is sent the same way; a FINISHED reply closes and resolves OK, while any other non-OK
 * code or I/O failure closes and resolves with that code. The mRun flag, cleared by both close
 * paths, stops further writes.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.Context;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the name, total count and the batch-producing promise; as a Runnable the whole
 * exchange in run() is meant to occupy its own thread.
 */
public abstract class SwitchItemSender extends SwitchSender implements Runnable {

    private Context mContext = null;
    private int mPortNumber = 0;
    private Socket mSocket = null;
    /**
     * Cleared by stop() from either close path; once false, sendFilesToSocket ignores every later
     * item, so batch events that arrive after a close write nothing.
     */
    private boolean mRun = true;
    /**
     * Receives the "initiated" and "progress" events and the final resolve with {"errorCode":
     * ordinal}; it must be set through initSender or setPromise before run() starts.
     */
    private Promise mPromise;
    /**
     * Running sum of the "amount" field of every item the target acknowledged with OK; reported as
     * sentItems in progress events.
     */
    private int mTransferredCount = 0;
    /**
     * Every response code read from the target, in arrival order, including the one that caused a
     * close.
     */
    private List<SwitchErrorCode> mListOfResponse = new ArrayList<>();
    /**
     * Counts item events handled; it only shows up in the write log line.
     */
    private int mCountOfChunks = 0;
    /**
     * Replaced by the promise from getNextItem after a successful connect; if the connect fails,
     * the callbacks below attach to this initial instance instead.
     */
    private Promise mPromiseGetData = new Promise();
    private String mTargetAddress;
    private BufferedInputStream mIS;
    private BufferedOutputStream mOS;
    private JSONObject mMeta;
    private static final int BUFFER_COUNT_TO_TRANSFER = 500;
    /**
     * Used both as the connect timeout and as the read timeout, so a target that never answers
     * makes getResponseCode return GENERAL_ERROR after 30 seconds.
     */
    private static final int CLIENT_SOCKET_TIMEOUT = 30 * 1000;

    public SwitchItemSender(Context mContext, String targetAddress) {
        this.mContext = mContext;
        this.mTargetAddress = targetAddress;
    }

    public abstract String getName();

    public abstract int getCount();

    public abstract JSONArray getItemCount();

    public void setPromise(String itemName, Promise promise) {
    }
    public void setPromise(Promise promise) {
        this.mPromise = promise;
    }

    @Override
    public abstract Promise getNextItem(int bufferedCount, JSONObject countOfItems);

    /**
     * Must run before run(): run() reads mMeta and mPortNumber, and every result path reports
     * through mPromise.
     */
    public void initSender(Promise promise, JSONObject itemsCount, int portNumber) {
        this.mPromise = promise;
        this.mMeta = itemsCount;
        this.mPortNumber = portNumber;
    }


    @Override
    public void run() {
        Logger.log("[SwitchItemSender] started run");
        if (this.connectToSocket()) {
            // Emitted before any data is requested, so listeners learn the total count before the
            // first progress event.
            notifyInitiated();
            mPromiseGetData = getNextItem(BUFFER_COUNT_TO_TRANSFER, mMeta);
        } else {
            resolveWithErrorCode(SwitchErrorCode.GENERAL_ERROR);
            Logger.log("[SwitchItemSender] could not connect to socket " + mPortNumber);
        }

        mPromiseGetData.onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object data) {
                Logger.log("[SwitchItemSender] got items");
                DatabaseSwitchItem itemData = (DatabaseSwitchItem) data;
                // mCountOfChunks is incremented only after the blocking send returns, so the log
                // line shows how many chunks were handled before this one.
                sendFilesToSocket(itemData);
                mCountOfChunks++;
            }
        });

        mPromiseGetData.onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object result) {
                try {
                    Logger.log("[SwitchItemSender] Finished sending, sending Finished");
                    // The done payload becomes the metadata of a final item with empty JSON data;
                    // it goes through the normal write/response path, so the target's reply
                    // decides whether the socket closes with OK or with an error. A payload that
                    // is not a JSONObject throws ClassCastException, which is logged here.
                    JSONObject finishedData = (JSONObject) result;
                    sendFilesToSocket(new DatabaseSwitchItem(finishedData, new JSONObject()));
                } catch (Exception e) {
                    Logger.log("[SwitchItemSender] Exception while trying to send done " + e.toString());
                }
            }
        });

        mPromiseGetData.onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object error) {
                // Any failure from the batch promise closes the socket and resolves with
                // GENERAL_ERROR.
                closeSocketWithError(SwitchErrorCode.GENERAL_ERROR);
            }
        });
    }

    private void sendFilesToSocket(DatabaseSwitchItem item) {
        // The write and the following response read form one request/response pair; holding the
        // monitor keeps two callbacks from interleaving frames or stealing each other's reply.
        synchronized (this) {
            if (!isStopped()) {
                Logger.log("[SwitchItemSender] sendFilesToSocket - writing sent item number " + mCountOfChunks);
                // write item and block until we get a response
                SwitchErrorCode writeErrorCode = socketWrite(item);
                if (writeErrorCode != SwitchErrorCode.OK) {
                    closeSocketWithError(writeErrorCode);
                    return;
                }
                // read Integer (errorCode) response from reader
                SwitchErrorCode responseErrorCode = this.getResponseCode();
                // FINISHED closes and resolves OK, any other non-OK code closes and resolves with
                // that code, and only OK counts the item toward progress.
                if (responseErrorCode == SwitchErrorCode.FINISHED) {
                    closeSocketAndFinish();
                } else if (responseErrorCode != SwitchErrorCode.OK) {
                    closeSocketWithError(responseErrorCode);
                } else {
                    try {
                        // A missing or non-integer "amount" throws JSONException and closes with
                        // GENERAL_ERROR, yet the OK code is still appended to the response list
                        // below.
                        mTransferredCount += item.getMetaData().getInt("amount");
                        notifyProgress(item.getMetaData());
                    } catch (JSONException e) {
                        closeSocketWithError(SwitchErrorCode.GENERAL_ERROR);
                        Logger.log("[SwitchItemSender] Exception while trying to parse " + e.toString());
                    }
                }
                Logger.log("[SwitchItemSender] sendFilesToSocket - got answer from target " + responseErrorCode);
                mListOfResponse.add(responseErrorCode);
            }
        }
    }


    /**
     * Builds {"name":"progress","data":{<type>:{"sentItems":n,"totalItems":getCount()}}}, keyed by
     * the item's "type" metadata; for example, after two OK items of amount 500 with type
     * "contacts", sentItems is 1000.
     */
    private void notifyProgress(JSONObject meta) {
        JSONObject progress = new JSONObject();
        JSONObject receivedProgressEvent = new JSONObject();
        try {
            progress.put(meta.getString("type"), new JSONObject());
            progress.getJSONObject(meta.getString("type")).put("sentItems", mTransferredCount);
            progress.getJSONObject(meta.getString("type")).put("totalItems", this.getCount());
            receivedProgressEvent.put("name", "progress");
            receivedProgressEvent.put("data", progress);
            mPromise.event(receivedProgressEvent);
        } catch (JSONException e) {
            Logger.log("[SwitchItemSender] Exception while trying to post progress " + e.toString());
        }
    }

    /**
     * Same event shape as notifyProgress but named "initiated", keyed by getName() rather than the
     * metadata type, with sentItems fixed at 0.
     */
    private void notifyInitiated() {
        JSONObject progress = new JSONObject();
        JSONObject receivedProgressEvent = new JSONObject();
        try {
            progress.put(this.getName(), new JSONObject());
            progress.getJSONObject(this.getName()).put("sentItems", 0);
            progress.getJSONObject(this.getName()).put("totalItems", this.getCount());
            receivedProgressEvent.put("name", "initiated");
            receivedProgressEvent.put("data", progress);
            mPromise.event(receivedProgressEvent);
        } catch (JSONException e) {
            Logger.log("[SwitchItemSender] Exception while trying to post progress " + e.toString());
        }
    }


    private boolean isStopped() {
        return !mRun;
    }

    private void stop() {
        mRun = false;
    }

    private boolean connectToSocket() {
        boolean didConnect = true;
        try {
            mSocket = new Socket();
            mSocket.setReuseAddress(true);
            mSocket.connect(new InetSocketAddress(mTargetAddress, mPortNumber), CLIENT_SOCKET_TIMEOUT);
            // This read timeout governs every mIS read in getResponseCode.
            mSocket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            mOS = new BufferedOutputStream(mSocket.getOutputStream());
            mIS = new BufferedInputStream(mSocket.getInputStream());

            Logger.log("[SwitchItemSender] connectToSocket - connected to:" + mTargetAddress + " in port:" + mPortNumber);
        } catch (Exception e) {
            Logger.log("[SwitchItemSender] connectToSocket - Failed connecting to:" + mTargetAddress + " in port:" + mPortNumber + " Exception: " + e.toString());
            didConnect = false;
        }
        // False on any exception, including a connect timeout or an unresolvable address.
        return didConnect;
    }

    /**
     * Frame layout is [total length, 4 bytes][meta length, 4 bytes][meta UTF-8][data UTF-8], with
     * the total including the 8 header bytes; for example, 20 bytes of meta and 100 of data give
     * length 128, header bytes 128,0,0,0,20,0,0,0, and data starting at offset 28. If encoding
     * throws, any part not yet encoded stays empty.
     */
    private byte[] wrapItem(DatabaseSwitchItem item) {
        byte[] meta = new byte[0];
        byte[] data = new byte[0];
        try {
            meta = item.getMetaData().toString().getBytes("utf-8");
            data = item.getData().toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.log("[SwitchItemSender] Exception during wrapItem " + e.toString());
        }
        int metaLength = meta.length;
        int dataLength = data.length;
        int length = metaLength + dataLength + 8;
        byte[] totalArray = new byte[length];
        // Fill total length and meta length, little-endian
        int counter = 0;
        totalArray[counter++] = (byte) length;
        totalArray[counter++] = (byte) (length >> 8);
        totalArray[counter++] = (byte) (length >> 16);
        totalArray[counter++] = (byte) (length >> 24);
        totalArray[counter++] = (byte) metaLength;
        totalArray[counter++] = (byte) (metaLength >> 8);
        totalArray[counter++] = (byte) (metaLength >> 16);
        totalArray[counter++] = (byte) (metaLength >> 24);
        // copy content
        System.arraycopy(meta, 0, totalArray, counter, metaLength);
        System.arraycopy(data, 0, totalArray, counter + metaLength, dataLength);
        Logger.log("[SwitchItemSender] wrapped item to byte array");
        return totalArray;
    }

    /**
     * Writes the frame in 8192-byte pieces, flushing each one; for example, 20000 bytes go out as
     * 8192 at offset 0, 8192 at 8192 and a final 3616 at 16384. Because the loop tests with ">", a
     * frame of exactly 8192 bytes goes out in the final write alone. Any exception yields
     * GENERAL_ERROR, and the caller then closes.
     */
    private SwitchErrorCode socketWrite(DatabaseSwitchItem item) {

        byte[] wrappedItem = wrapItem(item);

        int socketBufferSize = 8192;

        int offset = 0;

        SwitchErrorCode errorCode = SwitchErrorCode.OK;
        // write the wrapped item in fragments
        try {
            Logger.log("[SwitchItemSender] socketWrite - Started writing bytes " + wrappedItem.length + " Should be transferred");
            // write all fragments that are exactly socketBufferSize long
            while (wrappedItem.length - offset > socketBufferSize) {
                Logger.log("[SwitchItemSender] socketWrite - write bytes " + offset + " " + (offset + socketBufferSize));
                mOS.write(wrappedItem, offset, socketBufferSize);
                mOS.flush();
                offset += socketBufferSize;
            }
            // write last fragment
            Logger.log("[SwitchItemSender] socketWrite - write bytes " + offset + " " + wrappedItem.length);
            mOS.write(wrappedItem, offset, wrappedItem.length - offset);
            mOS.flush();
        } catch (Exception e) {
            Logger.log("[SwitchItemSender] socketWrite - Exception in writing items " + e.toString());
            errorCode = SwitchErrorCode.GENERAL_ERROR;
        }
        return errorCode;
    }

    /**
     * A single read may return fewer than 4 bytes, so the loop accumulates until all 4 arrive; end
     * of stream or a timeout leaves GENERAL_ERROR. The little-endian value is used as an ordinal
     * into SwitchErrorCode, e.g. bytes 02 00 00 00 give values()[2], and an out-of-range value
     * throws and is caught, again leaving GENERAL_ERROR.
     */
    private SwitchErrorCode getResponseCode() {
        int length = 4;
        byte[] buffer = new byte[length];
        int read = 0;
        int bufferOffset = 0;
        SwitchErrorCode responseErrorCode = SwitchErrorCode.GENERAL_ERROR;
        try {
            // read until the whole 4-byte response arrived or the stream ended
            while (read != -1 && bufferOffset < length) {
                read = mIS.read(buffer, bufferOffset, length - bufferOffset);
                if (read != -1) {
                    bufferOffset += read;
                }
            }
            if (read != -1 && bufferOffset == length) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                int responseCode = byteBuffer.getInt();
                responseErrorCode = SwitchErrorCode.values()[responseCode];
                Logger.log("[SwitchItemSender] getResponseCode got " + responseErrorCode);
            }
        } catch (Exception e) {
            Logger.log("[SwitchItemSender] Exception in getRseponseCode " + e.toString());
        }
        return responseErrorCode;
    }

    /**
     * Resolves OK only when the socket is still open and close() succeeds; if the socket was
     * already closed, or close() throws, nothing is resolved here.
     */
    private void closeSocketAndFinish() {
        Logger.log("[closeSocketAndFinish] finished handling socket, closing");
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                stop();
                mSocket.close();
                resolveWithErrorCode(SwitchErrorCode.OK);
            } catch (Exception e) {
                Logger.log("[closeSocketAndFinish] Exception while trying to close socket " + e.toString());
            }
        }
    }

    /**
     * Unlike closeSocketAndFinish, this always stops and always resolves, even when the socket is
     * null or close() throws.
     */
    private void closeSocketWithError(SwitchErrorCode errorCode) {
        Logger.log("[closeSocketWithError] closing socket with error " + errorCode);
        stop();
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }
        } catch (Exception e) {
            Logger.log("[closeSocketWithError] Exception while trying to close socket " + e.toString());
        }
        resolveWithErrorCode(errorCode);
    }

    /**
     * Resolves mPromise with {"errorCode": ordinal}; if the put fails, the empty object is still
     * resolved.
     */
    private void resolveWithErrorCode(SwitchErrorCode errorCode) {
        JSONObject errorCodeData = new JSONObject();
        try {
            errorCodeData.put("errorCode", errorCode.ordinal());
            Logger.log("[resolveWithErrorCode] notifying done of: " + this.getName());
        } catch (JSONException e) {
            Logger.log("[SwitchItemSender] resolveWithErrorCode Exception in parsing JSON " + e.toString());
        }
        mPromise.resolve(errorCodeData);
    }

}
