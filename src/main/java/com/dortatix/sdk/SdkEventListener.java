package com.dortatix.sdk;

import org.json.JSONObject;

/**
 * A listener added through the "sdkEventHandler" broadcast: its id (for removeEventListener) and the
 * callback that receives the event's data.
 */
public class SdkEventListener {
  public final String eventId;
  public final SDKEventCallbackInterface callback;

  public SdkEventListener(String eventId, SDKEventCallbackInterface callback) {
    this.eventId = eventId;
    this.callback = callback;
  }

  public void verify(JSONObject data) {
    callback.operation(data);
  }
}
