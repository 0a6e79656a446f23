/*
 * Holds the connection details for a transfer link (address and port, network name and password,
 * device name) and converts them to and from a JSON object. That object has a numeric "type" and a
 * nested "details" object. The JSON constructor and toJSONObject use the same keys, and null
 * strings or a port of -1 mark a field as absent.
 */
package com.dortatix.framework.services.transfer;

import org.json.JSONException;
import org.json.JSONObject;

class TransferLinkDetails {
    public TransferLinkConnectionType type;

    public String address;
    public int port;

    public String ssid;
    public String password;

    public String deviceName;

    public TransferLinkDetails() {

    }

    public TransferLinkDetails(JSONObject json) {
        type = TransferLinkConnectionType.valueOf(json.optInt("type"));

        JSONObject details = json.optJSONObject("details");
        address = details.optString("address", null);
        // A missing port becomes -1, the same value toJSONObject treats as unset and leaves out.
        port = details.optInt("port", -1);

        ssid = details.optString("ssid", null);
        password = details.optString("password", null);

        deviceName = details.optString("deviceName", null);
    }

    JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            // The type is written as its ordinal, so the reader must resolve it against the same
            // constant order.
            object.put("type", type.ordinal());

            JSONObject detailsObject = new JSONObject();

            if (address != null) {
                detailsObject.put("address", address);
            }
            if (-1 != port) {
                detailsObject.put("port", port);
            }
            if (ssid != null) {
                detailsObject.put("ssid", ssid);
            }
            if (password != null) {
                detailsObject.put("password", password);
            }
            if (deviceName != null) {
                detailsObject.put("deviceName", deviceName);
            }

            object.put("details", detailsObject);
        } catch (JSONException e) {
            // Ignore
        }

        return object;
    }
}
