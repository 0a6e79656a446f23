/*
 * Runs a WebSocket server on a fixed port and connects it to the shared request and response
 * handling of ServiceTransport. run, meant for a background thread, starts the server and then
 * advertises it. Each accepted socket's text messages go to request, and every response is
 * broadcast to all open sockets. Advertising asks the device service for identifying values and
 * registers a connection record with the discovery service.
 */
package com.dortatix.framework.transports;

import android.content.Context;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.Device;
import com.dortatix.framework.services.discovery.Discovery;
import com.dortatix.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServiceTransport extends ServiceTransport implements Runnable {

    /**
     * Connection records published to discovery; each registration appends one entry and re-sends
     * the whole array.
     */
    private JSONArray mServiceConnectionDetails;
    private static final int SERVER_SOCKET_PORT = 9898;

    /**
     * Open sockets, created in runServer, added on connect and removed by each socket's close
     * callback.
     */
    ArrayList<WebSocket> mSockets;
    AsyncHttpServer mAsyncHttpServer;
    AsyncHttpServer.WebSocketRequestCallback mWebSocketCallback;

    public WebSocketServiceTransport(Context context) {
        super(context);
        mServiceConnectionDetails = new JSONArray();
    }

    public void run() {
        try {
            runServer();
        } catch (IOException e) {
            Logger.error("[WebSocketServiceTransport] (run) Exception: " + e);
        }
    }

    final private void runServer() throws IOException {

        mSockets = new ArrayList<WebSocket>();

        mAsyncHttpServer = new AsyncHttpServer();
        mWebSocketCallback = new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                // A browser sends the Origin of the page that opens the socket; no web page is served.
                if (request.getHeaders().get("Origin") != null) {
                    webSocket.close();
                    return;
                }
                mSockets.add(webSocket);
                // add close callback to websocket to track when it's closed

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        try {
                            if (ex != null) {
                               Logger.log("[WebSocketServiceTransport] Exception (onCompleted): " + ex);
                            }
                        } finally {
                            // Removal is in finally, so a socket leaves the broadcast list even
                            // when logging the close error throws.
                            mSockets.remove(webSocket);
                        }
                    }
                });

                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String request) {
                        Logger.log("[WebSocketServiceTransport] onStringAvailable: " + request);
                        WebSocketServiceTransport.this.request(request);
                    }
                });
            }
        };

        // Only upgrades on the root path are accepted, and discovery registration happens after
        // listen has been called.
        mAsyncHttpServer.websocket("/", mWebSocketCallback);
        mAsyncHttpServer.listen(SERVER_SOCKET_PORT);

        registerDiscoveryService();
    }

    /**
     * Sends the same text to every connected socket, so a client also receives replies to other
     * clients' requests and must filter on "context".
     */
    public void sendResponse(JSONObject obj) {
        for (WebSocket socket : mSockets) {
            socket.send(obj.toString());
        }
    }

    private void registerDiscoveryService() {
        Device deviceModule = (Device)ServiceManager.getService("device");
        if (deviceModule != null) {
            try {
                JSONArray commandArray = new JSONArray();
                // Asks the device service for three entries by key. The reply's "values" array is
                // then read by position, not by key.
                commandArray.put(new JSONObject("{\"key\": 1}"));
                commandArray.put(new JSONObject("{\"key\": 2}"));
                commandArray.put(new JSONObject("{\"key\": 3}"));

                deviceModule.getDeviceInfo(commandArray)
                        .onDone(new Promise.PromiseCallback() {
                            @Override
                            public void onTrigger(Object data) {
                                JSONObject resultObj = (JSONObject) data;

                                JSONArray returnedValuesArray = new JSONArray();
                                JSONObject deviceModel;
                                JSONObject frameworkVersion;
                                JSONObject eid;

                                // Fallback identifier kept when the reply is missing, short or
                                // malformed, so registration still goes ahead.
                                String frameworkID = "make_model_eid";

                                try {
                                    returnedValuesArray = (JSONArray) resultObj.get("values");
                                    eid = (JSONObject) returnedValuesArray.get(0);
                                    deviceModel = (JSONObject) returnedValuesArray.get(1);
                                    frameworkVersion = (JSONObject) returnedValuesArray.get(2);
                                    // Joins the model, framework version and eid values with
                                    // underscores, in that order, which differs from their array
                                    // order of eid, model, version.
                                    frameworkID = String.format("%1s_%2s_%3s", deviceModel.get("value"), frameworkVersion.get("value"), eid.get("value"));

                                }
                                catch (JSONException e) {
                                    Logger.error("[WebSocketServiceTransport] (registerDiscoveryService)-(onTrigger) Exception: " + e);
                                }


                                Discovery discoveryModule = (Discovery) ServiceManager.getService("discovery");
                                if (discoveryModule != null) {
                                    try {
                                        JSONObject connectionDetailsObj = new JSONObject();

                                        connectionDetailsObj.put("name", "webSocket");
                                        connectionDetailsObj.put("frameworkID", frameworkID);
                                        connectionDetailsObj.put("port", SERVER_SOCKET_PORT);

                                        mServiceConnectionDetails.put(connectionDetailsObj);

                                        // The record tells discovery clients the transport name,
                                        // the identifier and the port, listed under the router's
                                        // service name.
                                        discoveryModule.registerAdditionalServiceInfo("jarvisRouter", mServiceConnectionDetails);

                                    } catch (Exception e) {
                                        Logger.error("[WebSocketServiceTransport] (registerDiscoveryService)-(onTrigger) Exception adding service connection details: " + e);
                                    }
                                }
                            }
                        });
            } catch (JSONException e) {
                Logger.error("[WebSocketServiceTransport] (registerDiscoveryService) Exception: " + e);
            }
        }
    }
}
