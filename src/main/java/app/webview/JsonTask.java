/*
 * Base for tasks that read a JSON payload set on them before run; both fields start null.
 */
package app.webview;

import org.json.JSONObject;

public abstract class JsonTask implements Runnable {

  public JSONObject eventJson;
  public JSONObject lastJson;

  public JsonTask() {
    super();
    lastJson = null;
  }

}
