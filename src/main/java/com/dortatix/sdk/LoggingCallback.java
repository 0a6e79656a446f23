/*
 * Forwards each JSON object to the shared static registry's current callback, if one is set.
 */
package com.dortatix.sdk;

import org.json.JSONObject;

public final class LoggingCallback implements JsonCallback {
  @Override
  public final void handle(JSONObject json) {
    CallbackHolder.callbacks.dispatch(json);
  }
}
