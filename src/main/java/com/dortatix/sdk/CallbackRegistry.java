/*
 * Keeps at most one JsonCallback. dispatch forwards a JSON object to it when one is set and
 * silently drops the object otherwise.
 */
package com.dortatix.sdk;

import java.io.Serializable;

import org.json.JSONObject;

public final class CallbackRegistry implements Serializable {
  public JsonCallback callback = null;
  
  public final void dispatch(JSONObject json) {
    JsonCallback jsonCallback = this.callback;
    if (jsonCallback != null)
      jsonCallback.handle(json); 
  }
}
