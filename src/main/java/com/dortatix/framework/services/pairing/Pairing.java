/*
 * Exposes a pairing service whose requests are routed to helpers, one per connection type.
 * Initialization builds each helper listed in HelperNames by reflection from the Helpers package,
 * stores it under the name it reports, and hands it the context and service name before starting
 * it. registerListener and connect pick a helper by the request's type field, while
 * getConnectionStatus asks every stored helper and merges their answers into one JSON array. The
 * helpers map is filled only by internalServiceInitialize, so requests arriving before it runs
 * find no helper and are rejected.
 */
package com.dortatix.framework.services.pairing;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.pairing.Helpers.PairingHelper;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pairing extends Service {

    // Names of the Java pairing helper classes
    private enum HelperNames {

        /**
         * Each constant must match a class name in the Helpers package exactly, since it is
         * appended to that package name to load the class.
         */
        WiFiDirectPairingHelper
    }

    // HashMap for pairing helpers
    private HashMap<String, PairingHelper> pairingHelpers;

    public Pairing() {
        pairingHelpers = new HashMap<>();
    }

    @Override
    public void setServiceName() {
        mServiceName = "pairing";
    }

    @Override
    public void setServiceMethodsMap() {
        // Each IPC request maps to a method name, and each name gets parameter-name and
        // parameter-type arrays of the same length, in the order of the Java signature.
        mServiceMethodsMap.put(IPC.protocol.request.REGISTER_LISTENER, "registerListener");
        mServiceMethodsMap.put(IPC.protocol.request.CONNECT, "connect");
        mServiceMethodsMap.put(IPC.protocol.request.GET_CONNECTION_STATUS, "getConnectionStatus");

        mNativeMethodParamNames.put("registerListener", new String[] {"listenerInfo"});
        mNativeMethodParamNames.put("connect", new String[] {"connectionInfo"});
        mNativeMethodParamNames.put("getConnectionStatus", new String[] {});

        mNativeMethodParamTypes.put("registerListener", new Class[] {JSONObject.class});
        mNativeMethodParamTypes.put("connect", new Class[] {JSONObject.class});
        mNativeMethodParamTypes.put("getConnectionStatus", new Class[] {});
    }

    // Initializes then adds pairing helpers to the helpers map
    @Override
    public promise.Promise internalServiceInitialize() {
        ArrayList<Promise> helpersInit = new ArrayList<>();

        // Init Java Helpers
        for (HelperNames helperName : HelperNames.values()) {
            String className = "com.dortatix.framework.services.pairing.Helpers." + helperName;
            Promise p;
            try {
                // The class needs a public no-argument constructor; the helper is stored before
                // initialize runs, so one whose setup throws stays in the map.
                PairingHelper helper = (PairingHelper) Class.forName(className).getConstructor().newInstance();
                pairingHelpers.put(helper.getHelperName(), helper);
                helper.setContext(mContext);
                helper.setServiceName(mServiceName);
                p = helper.initialize();
                Logger.log("[Pairing] Helper initialized: " + className);
            } catch (Exception e) {
                Logger.log("[Pairing] Exception (initializing " + className + "): " + e.getClass().getSimpleName());
                // A helper that cannot be built or started still adds an immediately rejected
                // promise to the list passed to Promise.all.
                p = Promise.rejectImmediate(null);
            }
            helpersInit.add(p);
        }
        return Promise.all(helpersInit.toArray(new Promise[helpersInit.size()]));
    }


    // Entry point into pairing helpers
    public Promise registerListener(JSONObject listenerInfo) {
        String type = null;
        try {
            // A missing type throws JSONException and falls back to Wi-Fi Direct; a type with no
            // matching helper rejects with null.
            type = (String) listenerInfo.get("type");
        } catch (JSONException e) {
            Logger.log("[Pairing] registerListener Exception getting type from listenerInfo object: " + e.getClass().getSimpleName());
            // Default to Wi-Fi Direct
            type = "wifiDirect";
        }
        PairingHelper helper = pairingHelpers.get(type);
        if (helper == null) {
            return Promise.rejectImmediate(null);
        }
        return helper.registerListener(listenerInfo);
    }


    // Entry point into pairing helpers
    public Promise connect(JSONObject connectionInfo) {
        String type = null;
        try {
            // Same selection as registerListener: a missing type defaults to wifiDirect and an
            // unknown one rejects with null.
            type = (String) connectionInfo.get("type");
        } catch (JSONException e) {
            Logger.log("[Pairing] connect Exception getting type from connectionInfo object: " + e.getClass().getSimpleName());
            // Default to Wi-Fi Direct
            type = "wifiDirect";
        }
        PairingHelper helper = pairingHelpers.get(type);
        if (helper == null) {
            return Promise.rejectImmediate(null);
        }
        return helper.connect(connectionInfo);
    }

    public Promise getConnectionStatus() {
        final Promise pr = new Promise();

        ArrayList<Promise> statuses = new ArrayList<>();
        for (PairingHelper ph : pairingHelpers.values()) {
            statuses.add(ph.getStatus());
        }
        Promise.all(statuses.toArray(new Promise[statuses.size()])).onDone(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object o) {
                // The combined result is read as an array with one entry per helper, each cast to
                // the JSONObject that helper's status resolved to.
                Object[] r = (Object[]) o;
                JSONArray connectionStatuses = new JSONArray();
                for (int i = 0; i < r.length; i++) {
                    connectionStatuses.put((JSONObject) r[i]);
                }
                JSONObject response = new JSONObject();
                try {
                    // The response has the form {"connectionStatus": [...]}; the put uses a fixed
                    // key and a non-null array, so the empty catch is not expected to run.
                    response.put("connectionStatus", connectionStatuses);
                } catch (JSONException e) {}
                pr.resolve(response);
            }
        }).onFail(new Promise.PromiseCallback() {
            @Override
            public void onTrigger(Object o) {
                // A failure of the combined promise is passed through unchanged to the caller's
                // promise.
                pr.reject(o);
            }
        });
        return pr;
    }
}
