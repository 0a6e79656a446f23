/*
 * Holds one package's descriptor, entry point, paths, name and version, and renders the scalar
 * fields as JSON.
 */
package com.dortatix.framework.services.packagemanager;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class PackageInfo {
  public JSONObject pkgDescriptor;

  public String entry;

  public String basePath;

  public String entryPath;

  public String name;

  public String version;

  /**
   * pkgDescriptor is left out. Because org.json drops a key that is put with null, unset fields
   * are absent from the result. On a JSONException the error is logged and the partly filled
   * object is still returned.
   */
  public JSONObject toJSON() {
    JSONObject obj = new JSONObject();
    try {
      obj.put("entry", this.entry);
      obj.put("name", this.name);
      obj.put("entryPath", this.entryPath);
      obj.put("basePath", this.basePath);
      obj.put("version", this.version);
    } catch (final JSONException e) {
      Log.e("mce", MessageFormatter.format("[PackageInfo] (toJSON) Exception " + e));
    }
    return obj;
  }
}
