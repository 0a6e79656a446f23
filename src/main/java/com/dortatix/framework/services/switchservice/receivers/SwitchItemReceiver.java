/*
 * Accepts one TCP connection on a port chosen by SocketUtils, announces that port through an
 * "initiated" event on the caller's promise, then reads length-prefixed frames until stopped. Each
 * frame holds metadata JSON and, unless that metadata marks the end with a FINISHED type and an
 * amount, a JSON data payload; the pair becomes a DatabaseSwitchItem that a subclass handles on a
 * worker thread. After each data frame a four-byte status code is written back to the peer.
 * Subclasses report progress through mProgressPromise, which is turned into "progress" events, and
 * the caller's promise resolves with FINISHED once the subclass count matches the announced total.
 * stop ends the loop, sends a final status and closes both sockets.
 */
package com.dortatix.framework.services.switchservice.receivers;

import android.content.Context;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SocketUtils;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class that can receive generic trails of bytes and detect items in them.
 * Detected items will be handed to implementers.
 */
public abstract class SwitchItemReceiver extends SwitchReceiver implements Runnable {
    private Context mContext = null;

    private ServerSocket mTargetSocket;
    private Socket mSocket;
    private BufferedInputStream mIS;
    private BufferedOutputStream mOS;

    /**
     * Caller's promise: receives the initiated and progress events and is resolved with FINISHED,
     * either from the finish-frame path or from notifyProgress.
     */
    private Promise mPromise;
    /**
     * Set by connectToSocket before notifyInitiated runs, so the initiated event carries the bound
     * port.
     */
    private int mPortNumber = 0;
    /**
     * Applies to accept only: with no connection within this time, accept throws and run returns
     * without reading anything.
     */
    private static final int SERVER_SOCKET_TIMEOUT = 5000; // 5 seconds
    /**
     * Caps the scratch buffer in readBytes; large payloads are read in pieces of at most this
     * size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Total announced by the finish frame's amount; stays 0 until then, which keeps notifyProgress
     * from resolving early.
     */
    private int mTotalCount = 0;
    private ThreadPoolExecutor mCallsExecutor;
    /**
     * Handed to handleSwitchItem; each event fired on it arrives in notifyProgress as a
     * JSONObject.
     */
    private Promise mProgressPromise = new Promise();
    /**
     * Cleared by stop; the read loop checks it only between frames.
     */
    private boolean mRun = true;

    public SwitchItemReceiver(Context ctx, Promise pr) {
        mContext = ctx;
        mPromise = pr;

        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // Because the queue is unbounded, the pool never grows past its one core thread, so items
        // are handled one at a time in arrival order; allowCoreThreadTimeOut lets that thread end
        // after 60 idle seconds.
        mCallsExecutor = new ThreadPoolExecutor(1, NUMBER_OF_CORES*2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mCallsExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        // Each progress event is cast to JSONObject, so handlers must fire events with JSONObject
        // values.
        mProgressPromise.onEvent(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object result) {
                notifyProgress((JSONObject) result);
            }
        });

        // A failed bind, an accept timeout or any other setup error leaves run without reading;
        // the server socket has already been closed by then.
        if (!connectToSocket()) {
            return;
        }
        while(isRunning()) {
            // Null comes back both for a JSON parse failure, where the loop goes on, and after
            // stop, where mRun is false and the loop ends.
            final DatabaseSwitchItem item = getNextItemFromSocket();
            if(item != null) {
                mCallsExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("[SwitchItemReceiver] - run - handling item: " + item.getMetaData());
                        // Runs on the pool thread, so reading the next frame overlaps handling of
                        // this one.
                        handleSwitchItem(item, mProgressPromise);
                    }
                });
            }
        }
    }

    private boolean connectToSocket() {
        try {
            // log in
            Logger.log("[SwitchItemReceiver] Target device " + "Trying to log in");
            mTargetSocket = new ServerSocket();
            mTargetSocket.setReuseAddress(true);
            Logger.log("[SwitchItemReceiver] Target device " + "Binding...");
            // bind to socket
            mPortNumber = SocketUtils.findPort(mTargetSocket);
            mTargetSocket.setSoTimeout(SERVER_SOCKET_TIMEOUT);

            Logger.log("[SwitchItemReceiver] Target device " + "Waiting for target...");

            // Sent before accept blocks, so the peer learns the port while this thread waits for
            // it to connect.
            notifyInitiated();

            mSocket = mTargetSocket.accept();

            Logger.log("[SwitchItemReceiver] SwitchItemReceiver " + "Connected");

            mIS = new BufferedInputStream(mSocket.getInputStream());
            mOS = new BufferedOutputStream(mSocket.getOutputStream());
        }
        catch (Exception e) {
            // Any failure here, the accept timeout included, closes the server socket and reports
            // false; no status reply is written.
            Logger.log("[SwitchItemReceiver] " + "connectToSocket - Exception while trying to connectToSocket " + e.toString());
            try {
                if (mTargetSocket != null) {
                    mTargetSocket.close();
                }
            } catch (IOException ignored) {
            }
            return false;
        }
        return true;
    }

    /*
    Structure:
    [4 bytes length (INT)][4 bytes META length (INT)][...META length bytes (META)][...length - (... length + META bytes) bytes (DATA)]
    */
    private DatabaseSwitchItem getNextItemFromSocket() {
        // Reads one frame and returns its item, or null when the frame ends the transfer, fails a
        // check or cannot be parsed. The first length counts the whole frame including its own 8
        // header bytes: with 20 bytes of metadata and 100 of data it is 128.
        SwitchErrorCode result = SwitchErrorCode.OK;
        final byte[] lengthBytes = new byte[4];
        final byte[] lengthMetaBytes = new byte[4];

        try {
            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - got next item");
            int totalBytesRead = 0;
            // read the main length
            new DataInputStream(mIS).readFully(lengthBytes);
            totalBytesRead += 4;
            ByteBuffer wrapped = ByteBuffer.wrap(lengthBytes);
            // Both lengths are little-endian: the bytes 0x80 0x00 0x00 0x00 decode to 128.
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            int metaAndItemLength = wrapped.getInt();
            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - got length " + metaAndItemLength);
            // A zero total ends the session with an error status rather than being read as an
            // empty frame.
            if(metaAndItemLength == 0) {
                stop(SwitchErrorCode.GENERAL_ERROR);
                return null;
            }

            // read the next 4 bytes to get the meta length
            new DataInputStream(mIS).readFully(lengthMetaBytes);
            totalBytesRead += 4;
            wrapped = ByteBuffer.wrap(lengthMetaBytes);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            int metaLength = wrapped.getInt();

            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - got length of meta " + metaLength);

            // Rejects negative lengths and metadata that would overrun the frame: with a total of
            // 30, metadata may be at most 30 - 8 = 22 bytes.
            if (metaAndItemLength < 0 || metaLength < 0 || metaLength > metaAndItemLength - totalBytesRead) {
                Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - invalid lengths " + metaAndItemLength + ", " + metaLength);
                stop(SwitchErrorCode.GENERAL_ERROR);
                return null;
            }

            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - started reading meta ");
            byte[] metaBytes = readBytes(metaLength);
            totalBytesRead += metaBytes.length;
            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - got meta ");
            // Decoded with the platform default charset; the metadata must be JSON with a string
            // type field, or isDone throws and the session stops with an error.
            String meta = new String(metaBytes);
            DatabaseSwitchItem item = null;
            Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - start reading buffer ");
            if(!isDone(new JSONObject(meta))) {
                // Whatever is left after header and metadata is the data: with 28 of 128 bytes
                // read, 100 remain.
                int dataLength = metaAndItemLength - totalBytesRead;
                if (dataLength < 0) {
                    Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - invalid data length " + dataLength);
                    stop(SwitchErrorCode.GENERAL_ERROR);
                    return null;
                }
                // May return fewer bytes than asked if the stream ends; the log below prints the
                // shortfall.
                byte[] buf = readBytes(dataLength);
                Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket read files " + buf.length + " read " + (dataLength - buf.length));
                String data = new String(buf);
                // A parse failure is reported to the peer as GENERAL_ERROR but does not stop the
                // loop; the frame is skipped and null is returned.
                try {
                    item = new DatabaseSwitchItem(new JSONObject(meta), new JSONObject(data));
                } catch(JSONException e) {
                    Logger.log("[SwitchItemReceiver] " + "getNextItemFromSocket - Exception while trying to parse JSON" + e.toString());
                    result = SwitchErrorCode.GENERAL_ERROR;
                }
                // Each data frame gets exactly one status reply, OK or GENERAL_ERROR, before the
                // next frame is read.
                signalResult(result);
            } else {
                // If handlers have already processed the announced amount, resolve now; otherwise
                // notifyProgress resolves when the count catches up.
                if (mTotalCount == getCount()) {
                    mPromise.resolve(SwitchErrorCode.FINISHED);
                }
                // The finish frame always stops the session and replies FINISHED; no item is
                // returned for it.
                stop(SwitchErrorCode.FINISHED);
            }
            return item;
        } catch (Exception e) {
            // Any read or JSON failure outside the inner catch, a closed socket included, stops
            // the session with GENERAL_ERROR.
            Logger.log("[SwitchItemReceiver] " + "Exception (receiveFiles): " + e.toString());
            stop(SwitchErrorCode.GENERAL_ERROR);
        }
        return null;
    }

    /**
     * Reads up to length bytes in pieces, since a single read may return less than asked: for
     * 20000 the scratch buffer is 8192 and at least three reads are needed. Length 0 returns an
     * empty array without reading; end of stream returns what was read so far.
     */
    private byte[] readBytes(int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = mIS.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Sends the enum's ordinal as a four-byte little-endian int, so the peer must order
     * SwitchErrorCode identically. Write failures are only logged, which lets stop still close the
     * sockets after the stream is gone.
     */
    private void signalResult(SwitchErrorCode result) {
        try {
            int code = result.ordinal();
            ByteBuffer bufferCode = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code);
            byte[] codeBytes = bufferCode.array();
            mOS.write(codeBytes, 0, codeBytes.length);
            mOS.flush();
            Logger.log("[SwitchItemReceiver] signal result -  result sent " + result);
        } catch (Exception e) {
            Logger.log("[SwitchItemReceiver] Exception in signalResult -" + e.toString());
        }
    }

    /**
     * Returns true for the finish frame, whose type equals FINISHED's name, and records its amount
     * as the expected total; getString throws on a missing type and getInt on a missing amount.
     */
    private boolean isDone(JSONObject obj) throws JSONException {
        Logger.log("[SwitchItemReceiver] checking if done");
        if(obj.getString("type").equals(SwitchErrorCode.FINISHED.name())) {
            Logger.log("[SwitchItemReceiver] mTotalCount is "+obj.getInt("amount"));
            mTotalCount = obj.getInt("amount");
            Logger.log("[SwitchItemReceiver] done, send response to source device");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the pool thread; events fired on the given promise drive notifyProgress.
     */
    protected abstract SwitchErrorCode handleSwitchItem(DatabaseSwitchItem item, Promise promise);

    /**
     * Number of items handled so far; compared with the finish frame's amount to decide
     * completion.
     */
    protected abstract int getCount();

    /**
     * Sent as the type in the initiated event.
     */
    protected abstract String getName();

    private boolean isRunning() {
        return mRun;
    }

    /**
     * Public, so it can end the session from outside the loop; closing the sockets makes a blocked
     * read fail, so the loop ends even while waiting for a frame. That failure reaches the catch
     * path and calls stop again, whose reply write fails and is only logged.
     */
    public void stop(SwitchErrorCode result) {
        mRun = false;
        signalResult(result);

        try {
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
                mSocket = null;
            }

            if (mTargetSocket != null && !mTargetSocket.isClosed()) {
                mTargetSocket.close();
                mTargetSocket = null;
            }
        } catch (IOException e) {
            Logger.log("[SwitchFileReceiver] stop, closing socket has error, " + e);
        }
    }

    /**
     * Builds {name: progress, data: {progressInfo: {<type>: {receivedItems: count}}}} from the
     * handler's event, whose type key must be present; without it no event is sent but the
     * completion check below still runs.
     */
    private void notifyProgress(JSONObject progress) {
        Logger.log("[SwitchItemReceiver] notifyProgress started, " + progress);
        JSONObject eventObject = new JSONObject();
        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("progressInfo", new JSONObject());
            dataObject.getJSONObject("progressInfo").put(progress.getString("type"), new JSONObject());
            dataObject.getJSONObject("progressInfo").getJSONObject(progress.getString("type")).put("receivedItems", getCount());
            Logger.log("[SwitchItemReceiver] notifyProgress sending progress: " + getCount());

            eventObject.put("name", "progress");
            eventObject.put("data", dataObject);
            mPromise.event(eventObject);
        } catch (JSONException e) {
            Logger.log("[SwitchItemReceiver] " + "Exception while trying to post progress " + e.toString());
        }

        Logger.log("[SwitchItemReceiver] " + "comparing mTotalCount: " + mTotalCount + " to getCount(): " + getCount());
        // isFinished is optional; a missing or non-boolean value leaves it false.
        boolean isFinished = false;
        try {
            isFinished = progress.getBoolean("isFinished");
        } catch(Exception e) {

        }

        // mTotalCount is 0 until the finish frame arrives, so a zero count cannot complete early;
        // a handler can also end the transfer directly with isFinished.
        if ((mTotalCount != 0 && mTotalCount == getCount()) || isFinished) {
            mPromise.resolve(SwitchErrorCode.FINISHED);
            Logger.log("[SwitchItemReceiver] " + "notifyProgress finished, closing ");
        }
    }

    /**
     * Publishes the bound port and getName as the initiated event; a JSON error is only logged,
     * leaving the peer without the port.
     */
    private void notifyInitiated() {
        JSONObject eventObject = new JSONObject();

        try {
            eventObject.put("name", "initiated");
            eventObject.put("data", new JSONObject());
            eventObject.getJSONObject("data").put("port", mPortNumber);
            eventObject.getJSONObject("data").put("type", getName());
            Logger.log("[SwitchFileReceiver] Initiated event: " + eventObject + " from: " + getName());
            mPromise.event(eventObject);
        } catch (JSONException e) {
            Logger.log("[SwitchItemSender] notifyInitiated - Exception " + e.toString());
        }
    }
}
