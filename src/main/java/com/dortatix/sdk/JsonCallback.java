/*
 * Single-method serializable callback that receives a JSONObject.
 */
package com.dortatix.sdk;

import java.io.Serializable;

import org.json.JSONObject;

public interface JsonCallback extends Serializable {
  void handle(JSONObject json);
}
