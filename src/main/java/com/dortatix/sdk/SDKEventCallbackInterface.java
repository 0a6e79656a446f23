package com.dortatix.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * @brief   Store data received from SDK events
 */
public interface SDKEventCallbackInterface extends Serializable {
    /**
     * @brief Event callback implementing this method can directly receive the callback information the SDK returns, and
     * implement some logic directly in the event callback.
     *
     * @param response  response SDK returns after requesting the event accept interface
     */
    void operation(JSONObject response);
}
