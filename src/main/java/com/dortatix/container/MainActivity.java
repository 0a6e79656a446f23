/*
 * Hands launch intents, and intents delivered later to this activity, to a process-wide
 * IntentRouter. onCreate and onNewIntent follow the same steps: convert the intent's extras to
 * JSON, create the static router in an inactive state if none exists yet, then route the intent
 * along with this activity's IntentCallback. intentToJson copies only the agentSocketName extra,
 * and both callers discard its result.
 */
package com.dortatix.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import intents.IntentRouter;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.IntentCallback;

public class MainActivity extends Activity {
  public final static int DEFAULT_REQUEST_CODE = 0;
  public final IntentCallback intentHandler = new IntentCallback(26, this);

  /**
   * Returns an empty object when there are no extras or no string under agentSocketName; a
   * JSONException from put is ignored, which also leaves the object empty.
   */
  public static JSONObject intentToJson(Intent intent) {
    JSONObject json = new JSONObject();
    String name = null;

    Bundle extras = intent.getExtras();
    if (extras != null && extras.containsKey("agentSocketName")) {
      name = extras.getString("agentSocketName");
    }

    if (name != null) {
      try {
        json.put("agentSocketName", name);
      } catch (JSONException e) {
      }
    }

    return json;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    intentToJson(intent);
    // lazily create the shared router
    if (IntentRouter.instance == null) {
      IntentRouter router = new IntentRouter();
      router.active = false;
      IntentRouter.instance = router;
    }
    IntentRouter.instance.route(intent, intentHandler);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    intentToJson(intent);
    if (IntentRouter.instance == null) {
      IntentRouter router = new IntentRouter();
      router.active = false;
      IntentRouter.instance = router;
    }
    IntentRouter.instance.route(intent, intentHandler);
  }
}
