/*
 * Moves content items between devices on a LAN over ZeroMQ, using a Promise as a two-way channel:
 * the link emits events ("ready", "itemsArrived", "transferResult") and receives notifications
 * ("transfer", "close"). startLinkServer binds a ROUTER socket on a worker thread, reads each
 * incoming item as an identity frame plus JSON, lets a matching handler consume any extra chunk
 * frames, and replies with the status ordinal. linkDevice starts a worker that, for each
 * "transfer" notification, opens a DEALER socket, sends each item's JSON, streams chunks when the
 * handler requires it, reads the reply and emits a per-item transferResult. getLinkDetails reports
 * this device's Wi-Fi address and port once the server has started.
 */
package com.dortatix.framework.services.transfer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.transfer.handlers.MultimediaHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;
import com.dortatix.logger.Logger;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Socket;

public class TransferLink {

    /**
     * Fixed port the server binds to; the same value is published through getLinkDetails.
     */
    private static final int MAJ_LINK_SERVER_PORT = 5555;
    private static final int IPV4_ADDRESS_BYTES = 4;
    private static final String JSON_TYPE_VAR = "type";
    private static final String JSON_DETAILS_VAR = "details";
    private static final String JSON_STATUS_VAR = "status";
    private static final String JSON_ITEM_PATH_VAR = "path";

    /**
     * Filled in by startLinkServerOverLAN; before that call it holds only default values.
     */
    private TransferLinkDetails serverLinkDetails = new TransferLinkDetails();
    private Context mContext;


    public TransferLink(Context context) {
        mContext = context;
    }

    /**
     * Returns at once while a new thread does the work; the notify handler is registered before
     * "ready" is emitted, so a "transfer" sent in response to "ready" is handled.
     */
    private Promise linkDeviceOverLAN(TransferLinkDetails targetDetails) {

        Promise promiseEmitterAPI = new Promise();
        Thread clientThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // A "close" notification closes this context, which also ends any socket created
                // from it.
                ZContext context = new ZContext();

                promiseEmitterAPI.onNotify(new Promise.PromiseCallback() {

                    @Override
                    public void onTrigger(Object data) {

                        JSONObject jsonObject = currentNotification((JSONObject) data);
                        String eventName = jsonObject.optString("name");

                        if (eventName.equals("close")) {
                            context.close();
                            promiseEmitterAPI.resolve(null);
                        } else if (eventName.equals("transfer")) {
                            // A new DEALER socket is created for each "transfer" notification, its
                            // items are handled one after another, and it is closed once the loop
                            // ends.
                            Socket socket = context.createSocket(SocketType.DEALER);
                            socket.connect("tcp://" + targetDetails.address + ":" + String.valueOf(targetDetails.port));
                            JSONArray items = jsonObject.optJSONArray("notification");

                            // A missing item array skips the loop; an item that throws is logged
                            // and the next item is still sent.
                            for (int i = 0; items != null && i < items.length(); i++) {
                                try {
                                    JSONObject item = items.getJSONObject(i);

                                    handleSentItem(item, socket, promiseEmitterAPI);
                                } catch (Exception exception) {
                                    Logger.error("[TransferLink] (linkDeviceOverLAN) failed to handle item " + exception);
                                }
                            }

                            Logger.error("[TransferLink] (linkDeviceOverLAN) Socket closed!!");
                            socket.close();
                        }
                    }
                });

                JSONObject readyEvent = new JSONObject();
                try {
                    readyEvent.put("name", "ready");
                    readyEvent.put("data", new JSONObject());
                } catch (JSONException e) {
                }
                promiseEmitterAPI.event(readyEvent);
            }
        });

        clientThread.start();

        return promiseEmitterAPI;
    }

    /**
     * Any type other than LAN is rejected immediately without starting a thread.
     */
    public Promise linkDevice(final TransferLinkDetails targetDetails) {
        if (TransferLinkConnectionType.LAN != targetDetails.type) {
            return Promise.rejectImmediate("Only LAN connection is currently supported");
        }
        return linkDeviceOverLAN(targetDetails);
    }

    private Promise startLinkServerOverLAN() {
        Promise promiseEmitterAPI = new Promise();

        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final ZContext context = new ZContext();
                // ROUTER prefixes each received message with the sender's identity frame, which is
                // why every item is read as two frames and every reply starts with that identity.
                final ZMQ.Socket socket = context.createSocket(SocketType.ROUTER);
                socket.bind("tcp://*:" + String.valueOf(MAJ_LINK_SERVER_PORT));

                promiseEmitterAPI.onNotify(new Promise.PromiseCallback() {

                    @Override
                    public void onTrigger(Object data) {

                        JSONObject jsonObject = currentNotification((JSONObject) data);
                        String eventName = jsonObject.optString("name");

                        if (eventName.equals("close")) {
                            // A socket may only be closed by its own thread: terminating the context ends the server
                            // thread's blocked recv, that thread closes the socket, and then term returns.
                            context.getContext().term();
                            promiseEmitterAPI.resolve(null);
                        }
                    }
                });

                //Sending Ready event
                JSONObject readyEvent = new JSONObject();
                try {
                    readyEvent.put("name", "ready");
                    readyEvent.put("data", new JSONObject());
                } catch (JSONException e) {
                }
                promiseEmitterAPI.event(readyEvent);

                JSONObject item = null;

                // When the context is terminated on "close", the blocked recv throws into the
                // outer catch below, which emits a fail event for the last item, breaks the loop
                // and closes the socket.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // first frame is the sender identity, second frame is the item
                        byte[] identity = socket.recv(0);
                        byte[] msgBuf = socket.recv(0);
                        String msg = new String(msgBuf);

                        try {
                            item = new JSONObject(msg);
                            Logger.error("ITEM Accepted: " + item.toString());
                            if (item.optInt("status", 0) == 1) {
                                Logger.error("Current accepted item has status ERROR: " + msg);
                            }
                        } catch (Exception exception) {
                            Logger.error("[TransferLink] (startLinkServerOverLAN) Exception Failed to parse accepted byte array: " + msg);
                            item = null;
                            sendStatusResponse(socket, identity, TransferableContentItemStatus.GeneralError);
                            sendFailEvent(promiseEmitterAPI, item);
                            continue;
                        }

                        // The handler may read further chunk frames from the same socket before
                        // the reply goes out, so the sending side waits until the whole item has
                        // been written.
                        TransferableContentItemStatus result = handleReceivedItem(item, socket);
                        sendStatusResponse(socket, identity, result);

                        //Sending item accepted event
                        JSONObject itemsArrivedEvent = new JSONObject();
                        try {
                            itemsArrivedEvent.put("name", "itemsArrived");
                            itemsArrivedEvent.put("data", item);
                        } catch (JSONException e) {
                        }
                        Logger.error("[TransferLink] (startLinkServerOverLAN) Sending itemsArrived event");
                        promiseEmitterAPI.event(itemsArrivedEvent);
                    } catch (Exception exception) {
                        Logger.error("[TransferLink] (startLinkServerOverLAN) Exception: " + exception);
                        sendFailEvent(promiseEmitterAPI, item);
                        break;
                    }
                }
                socket.close();
            }
        });
        serverThread.start();

        WifiInfo connectionInfo = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ip = "";

        try {
            byte[] addressBytes = ByteBuffer.allocate(IPV4_ADDRESS_BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(connectionInfo.getIpAddress()).array();
            ip = InetAddress.getByAddress(addressBytes).getHostAddress();
        } catch (UnknownHostException exception) {
        }

        serverLinkDetails.type = TransferLinkConnectionType.LAN;
        serverLinkDetails.address = ip;
        serverLinkDetails.port = MAJ_LINK_SERVER_PORT;

        return promiseEmitterAPI;
    }

    public Promise startLinkServer(TransferLinkConnectionType[] preferredTypes) {

        // An empty preference list defaults to LAN; otherwise LAN must appear in the list, and the
        // chosen value is used only to decide whether to reject.
        TransferLinkConnectionType matchingType = preferredTypes.length > 0 ? null : TransferLinkConnectionType.LAN;

        for (TransferLinkConnectionType type : preferredTypes) {
            if (TransferLinkConnectionType.LAN == type) {
                matchingType = type;
            }
        }

        if (matchingType == null) {
            return Promise.rejectImmediate("None of the preferred types are supported");
        }

        return startLinkServerOverLAN();
    }

    public TransferLinkDetails getLinkDetails() {
        return serverLinkDetails;
    }


    /**
     * In non-multipart mode, one leading frame, the ROUTER identity, is discarded before the
     * content frame is returned. A null socket or a null frame yields an empty array.
     */
    public byte[] readNextChunk(Socket socket, boolean isMultipart) {
        if (socket != null) {
            if (!isMultipart) {
                socket.recv(0);
            }
            byte content[] = socket.recv(0);
            if (content != null) {
                return content;
            }
        }
        Logger.error("(readNextChunk) failed to read next chunk");
        return new byte[0];
    }


    /**
     * Sends the first size bytes of content as a single frame and returns the ZeroMQ send result,
     * or false when there is no socket.
     */
    public boolean writeNextChunk(Socket socket, byte[] content, int size) {
        if (socket != null) {
            return socket.send(content, 0, size, 0);
        }

        return false;
    }


    /**
     * The transport hands on {"name": "notify", "notification": {"name": "transfer", "notification": [items]}};
     * the inner object has the shape this link reads ({"name", "notification"}), as older transports sent it.
     */
    private static JSONObject currentNotification(JSONObject data) {
        // For example, {"name":"notify","notification":{"name":"transfer",...}} yields the inner
        // object, while data whose "notification" is missing or has no "name" is returned
        // unchanged.
        JSONObject inner = data.optJSONObject("notification");
        return inner != null && inner.has("name") ? inner : data;
    }

    //Error Handling
    public void sendFailEvent(Promise promiseEmitterAPI, JSONObject offendingItem) {
        JSONObject promisenotifyEvent = new JSONObject();
        try {
            if (offendingItem == null) {
                offendingItem = new JSONObject();
            }
            offendingItem.put("status", TransferableContentItemStatus.GeneralError.ordinal());
            promisenotifyEvent.put("name", "itemsArrived");
            promisenotifyEvent.put("data", offendingItem);
            promiseEmitterAPI.event(promisenotifyEvent);
        } catch (JSONException jsonException) {
            Logger.error("[TransferLink] (sendFailEvent) failed to build event " + jsonException);
        }
    }


    /**
     * Emits "transferResult" with a one-element array [{"uuid", "status"}]; a null status is
     * reported as GeneralError.
     */
    public void sendTransferResultEvent(Promise promiseEmitterAPI, String uuid, TransferableContentItemStatus status) {
        JSONArray statusArrayJSON = new JSONArray();
        JSONObject statusObjectJSON = new JSONObject();
        JSONObject promisenotifyEvent = new JSONObject();

        try {

            statusObjectJSON.put("uuid", uuid);

            statusObjectJSON.put("status", status != null ? status.ordinal() : TransferableContentItemStatus.GeneralError.ordinal());
            statusArrayJSON.put(statusObjectJSON);
            Logger.error("Sending event: " + statusArrayJSON.toString());
            promisenotifyEvent.put("name", "transferResult");
            promisenotifyEvent.put("data", statusArrayJSON);
            promiseEmitterAPI.event(promisenotifyEvent);
        } catch (JSONException jsonException) {
            Logger.error("[TransferLink] (sendTransferResultEvent) failed to build event " + jsonException);
        }
    }

    /**
     * The identity frame sent with SNDMORE routes the reply back to the right DEALER; the body is
     * the status ordinal as decimal text, which handleSentItem parses with Integer.parseInt.
     */
    private boolean sendStatusResponse(Socket socket, byte[] id, TransferableContentItemStatus status) {
        socket.send(id, ZMQ.SNDMORE);
        return socket.send(String.valueOf(status.ordinal()).getBytes(ZMQ.CHARSET), 0);
    }

    /**
     * True only for JSON containing "type", "details" and "status"; non-JSON content returns false
     * without logging.
     */
    public boolean isNewItemArrived(byte[] content) {
        boolean result = false;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(new String(content));
            result = jsonObject.has(JSON_TYPE_VAR) && jsonObject.has(JSON_DETAILS_VAR) && jsonObject.has(JSON_STATUS_VAR);
            if (!result) {
                Logger.error("[TransferLink] (isNewItemArrived) this is JSON but not an ITEM " + jsonObject.toString());
            }
        } catch (Exception exception) {
        }
        return result;
    }


    //ContentItem Handling
    private TransferableContentItemStatus handleReceivedItem(JSONObject item, Socket socket) {

        TransferHandler handler = TransferHandlerUtils.getMatchingHandler(mContext, item);
        TransferableContentItemStatus status = TransferableContentItemStatus.GeneralError;

        try {
            if (handler != null && handler.shouldReadFromSocket()) {
                FileOutputStream outputStream = handler.prepareFileOutputStream();
                int chunks = handler.getNumberOfChunks();
                try {
                    while (chunks > 0) {
                        byte[] content = readNextChunk(socket, false);
                        handler.writeChunksFromSocket(mContext, outputStream, content);
                        chunks -= 1;
                    }
                } catch (Exception exception) {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    throw exception;
                }
                status = handler.closeOutputStream(mContext, outputStream, handler.getSize());
            } else if (handler != null) {
                status = handler.writeContentItem(mContext);
            }
        } catch (Exception exception) {
            Logger.error("[TransferLink] (handleReceivedItem) Exception: " + exception);
            status = TransferableContentItemStatus.GeneralError;
        }

        return status;
    }


    /**
     * The caller ignores the returned status; results reach listeners only through transferResult
     * events. The item JSON is always sent first, so the receiver can select its handler before
     * any chunks arrive.
     */
    private TransferableContentItemStatus handleSentItem(JSONObject item, Socket socket, Promise promiseEmitterAPI) {

        TransferableContentItemStatus status = TransferableContentItemStatus.GeneralError;
        try {
            JSONObject details = item.getJSONObject(JSON_DETAILS_VAR);
            String uuid = item.optString("uuid");

            //Writing Item over socket
            socket.send(item.toString().getBytes(ZMQ.CHARSET), 0);

            TransferHandler handler = TransferHandlerUtils.getMatchingHandler(mContext, item);
            if (handler != null && handler.shouldWriteToSocket()) {

                // The handler's size is narrowed to int for the stream length; chunks go out as
                // separate frames through writeNextChunk.
                handler.writeStreamToSocket(handler.getReadStream(details.getString(JSON_ITEM_PATH_VAR)), (int) handler.getSize(), new MultimediaHandler.EventCallback() {

                    @Override
                    public void onChunkAvailable(byte[] chunk, int size) {
                        writeNextChunk(socket, chunk, size);
                    }

                    @Override
                    public void onDone(TransferableContentItemStatus status) {
                        // consume the receiver's response before reporting the result
                        readNextChunk(socket, true);
                        sendTransferResultEvent(promiseEmitterAPI, uuid, status);
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            } else {
                // A reply that is empty, non-numeric or outside the enum's range is reported as
                // GeneralError.
                String response = new String(readNextChunk(socket, true));
                try {
                    status = TransferableContentItemStatus.values()[Integer.parseInt(response)];
                } catch (Exception exception) {
                    Logger.error("[TransferLink] (handleSentItem) failed to parse status " + exception);
                    status = TransferableContentItemStatus.GeneralError;
                }
                sendTransferResultEvent(promiseEmitterAPI, uuid, status);
            }

        } catch (Exception exception) {
            Logger.error("[TransferLink] (handleSentItem) Exception: " + exception);
            status = TransferableContentItemStatus.GeneralError;
        }

        return status;
    }
}
