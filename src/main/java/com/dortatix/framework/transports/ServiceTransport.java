/*
 * Bridges client request strings to the service router and returns the router's results as JSON
 * messages through whatever channel a subclass provides in sendResponse. A request names a
 * service, a context id, and either a command with data or a "notify" role. Command requests go to
 * the router's executeRequest, and the returned promise is kept in a map under the request's
 * context. That promise's event, done and fail callbacks each call respond, which builds one
 * outgoing message. Notify requests are forwarded to the pending promise for their context instead
 * of starting new work.
 */
package com.dortatix.framework.transports;

import android.content.Context;

import promise.Promise;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.jarvisrouter.JarvisRouter;
import com.dortatix.logger.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceTransport {

    protected Context mContext;

    public ServiceTransport(Context context) {
        mContext = context;
    }

    /**
     * Pending router promises, keyed by the caller's context string. An entry is added after each
     * command request and removed when that promise finishes or fails. A second request with the
     * same context replaces the earlier entry, so later notifies reach only the newest promise.
     */
    private HashMap<String, Promise> mContextToPromiseMap = new HashMap<>();

    private Boolean toBoolean(String str) {
        Boolean b;

        if(str ==  null) {
            return  null;
        }

        try {
            if (str.compareTo("true") == 0) {
                b = true;
            } else if (str.compareTo("false") == 0) {
                b = false;
            } else {
                b = null;
            }
        }
        catch(Exception e)
        {
            b = null;
        }

        return b;
    }

    private Integer toInteger(String str) {

        Integer d;

        try {
            d = Integer.parseInt(str);
        }
        catch(Exception e)
        {
            d = null;
        }

        return d;
    }

    private Double toDouble(String str) {

        Double d;

        try {
            d = Double.parseDouble(str);
        }
        catch(Exception e)
        {
            d = null;
        }

        return d;
    }

    private Float toFloat(String str) {
        Float d;
        try {
            d = Float.parseFloat(str);
        }
        catch(Exception e)
        {
            d = null;
        }

        return d;
    }

    private Long toLong(String str) {

        Long l;

        try {
            l = Long.parseLong(str);
        }
        catch(Exception e)
        {
            l = null;
        }

        return l;
    }

    private boolean isNull(String str) {

        boolean isNullString = false;

        try {
            if(str.compareTo("null") == 0) {
                isNullString = true;
            }
        }
        catch(Exception e)
        {
            isNullString = false;
        }

        return isNullString;
    }

    private JSONArray toJsonArray(String str) {

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(str);
        }
        catch(Exception e) {
            jsonArray = null;
        }

        return jsonArray;
    }


    private JSONObject toJsonObject(String str) {

        JSONObject obj;
        try {
            obj = new JSONObject(str);
        }
        catch(Exception e) {
            obj = null;
        }

        return obj;
    }

    /**
     * Returns a String as a JSONObject if it parses as one, otherwise as a JSONArray if it parses
     * as one, otherwise unchanged. Non-String values, such as results already unwrapped from JSON,
     * pass through untouched, and null stays null.
     */
    private Object getParsedResult(Object o) {

        if(o == null) {
            return null;
        }

        if(o.getClass() == String.class) {

                JSONObject obj = null;
                try {
                    obj = new JSONObject((String)o);
                } catch (JSONException e) {
                    try {
                        return new JSONArray((String)o);
                    }
                    catch(JSONException jsonException) {}

                    return (String)o;
                }

                return obj;
        }

        return o;
    }

    /**
     * Unwraps the "serviceResponse" field of a JSON envelope. If the text is not a JSON object or
     * lacks that field, the raw string is returned so it can still be parsed or sent as-is.
     */
    private Object extractServiceResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            return responseObject.get("serviceResponse");
        }
        catch(Exception e) {
            Logger.error("[ServiceTransport] (extractServiceResponse) Exception: " + e);
            return response;
        }
    }

    /**
     * Builds one outgoing message with "context", "role", "name" and "data" and always passes it
     * to sendResponse, even if filling it threw part way. For role "event" with an object payload
     * that has "name", that name and its "data" are lifted up. For example,
     * {"serviceResponse":{"name":"progress","data":5}} becomes
     * {"context":c,"role":"event","name":"progress","data":5}. In every other case, "name" is the
     * role and "data" is the whole parsed result.
     */
    public void respond(String role, final String context, Object response) {
        JSONObject responseObject = new JSONObject();
        Object result;

        try {
            result = extractServiceResponse((String) response);
            result = getParsedResult(result);

            responseObject.put("context", context);
            responseObject.put("role", role);

            if(role.equals("event") && (result != null) && result.getClass()==JSONObject.class) {
                JSONObject serviceResponse = (JSONObject)result;
                if(serviceResponse.has("name")) {
                    responseObject.put("name", serviceResponse.get("name"));
                    responseObject.put("data", serviceResponse.get("data"));
                }
                else {
                    responseObject.put("name", role);
                    responseObject.put("data", result);
                }
            }
            else {
                responseObject.put("name", role);
                responseObject.put("data", result);
            }

        }
        catch(JSONException e) {
            Logger.error("[ServiceTransport] (respond) respond Exception: " + e);
        }
        sendResponse(responseObject);
    }

    public void request(final String requestString) {

        String context;
        try {

            // With no router registered, the request is dropped without a reply.
            JarvisRouter jarvisRouter  = (JarvisRouter)ServiceManager.getService("jarvisRouter");

            if(jarvisRouter != null) {
                JSONObject requestObject = new JSONObject(requestString);

                String serviceName = requestObject.getString("service");

                context = requestObject.getString("context");
                final String requestContext = context;

                // The "preferences" service name is routed to "configuration".
                if (serviceName.equalsIgnoreCase("preferences")) {
                    serviceName = "configuration";
                    Logger.log("[ServiceTransport] (request) preferences string detected in request: " + requestString);
                }

                try {
                    String role = "";

                    // A missing role yields "", which skips the notify branch and treats the
                    // message as a command request.
                    role = requestObject.optString("role", "");

                    try {
                        if (!role.isEmpty()) {

                            if (role.compareToIgnoreCase("notify") == 0) {

                                // The notify payload carries "name", which is required (getString
                                // throws if absent), plus "notification" only when present. If no
                                // promise is pending for this context, the notify is discarded.
                                JSONObject notifyObject = new JSONObject();
                                notifyObject.put("name", requestObject.getString("name"));

                                if (requestObject.has("notification")) {
                                    notifyObject.put("notification", requestObject.get("notification"));
                                }

                                Promise p = mContextToPromiseMap.get(requestContext);
                                if (p != null) {
                                    p.notify(notifyObject);
                                }

                                // we're done processing this iteration of the message.
                                return;
                            }
                        }
                    }
                    catch (Exception e) {
                        Logger.error("[ServiceTransport] (request) Exception: " + e);
                    }
                } catch (Exception e) {
                    Logger.error("[ServiceTransport] (request) not a notification request, Exception : " +e );
                }

                JSONObject requestPayload = requestObject.getJSONObject("request");


                Object serviceCommand = requestPayload.get("command");
                int command;
                command = -1;

                // The command may arrive as a numeric string or a JSON integer. Any other type
                // leaves it at -1, which is passed to the router unchanged.
                if(serviceCommand instanceof String) {
                    command = Integer.parseInt((String)serviceCommand);
                }
                else if(serviceCommand instanceof  Integer) {
                    command = (Integer)serviceCommand;
                }

                String data = requestPayload.getString("data");

                // All three callbacks capture requestContext so each reply can be matched to its
                // request. Only done and fail drop the map entry, because events may repeat before
                // completion.
                Promise p = jarvisRouter.executeRequest(serviceName, command, data)
                        .onEvent(new Promise.PromiseCallback() {
                            @Override
                            public void onTrigger(Object data) {

                                respond("event", requestContext, data);

                            }
                        })
                        .onDone(new Promise.PromiseCallback() {
                            @Override
                            public void onTrigger(Object data) {

                                respond("done", requestContext, data);
                                mContextToPromiseMap.remove(requestContext);
                            }
                        }).onFail(new Promise.PromiseCallback() {
                            @Override
                            public void onTrigger(Object data) {

                                respond("error", requestContext, data);
                                mContextToPromiseMap.remove(requestContext);
                            }
                        });
                mContextToPromiseMap.put(requestContext, p);
            }
        }
        catch (Exception e) {
            // Any missing field or parse failure in the request ends up here and is only logged,
            // so the caller gets no reply.
            Logger.error("[ServiceTransport] (request) Exception2 : " + e);
        }

    }

    public abstract void sendResponse(JSONObject responseObject);
}
