/*
 * Runnable that forwards JSON between the web page's interface and native listeners, with kind
 * choosing the route and target being the object it acts on. Kinds 0 and 1 expect a
 * JarvisViewClient and pass the payload on to the view's sdkListener or eventListener. Any other
 * kind expects an AppActivity and handles the event itself.
 */
package app.webview;

import android.util.Log;

import strings.StringJoins;
import com.dortatix.sdk.AppActivity;
import com.dortatix.sdk.FinishTask;

import runnables.SplashFinishTask;
import logging.MessageFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonEventTask extends JsonTask {

  public final int kind;
  public final Object target;

  public JsonEventTask(int kind, Object target) {
    super();
    this.kind = kind;
    this.target = target;
  }

  @Override public void run() {
    switch(kind) {
      default -> {
        JSONObject event = eventJson;

        if (event != null) {
          try {
            String name;
            JSONObject data;

            // finishSplash closes the splash on the UI thread and ignores data. Other events need
            // both eventName and data; JSONObject throws when either is missing, so such an event
            // is logged and dropped.
            if ((name = event.getString("eventName")).equals("finishSplash")) {
              AppActivity activity = (AppActivity) target;
              activity.runOnUiThread(new SplashFinishTask(activity, activity, 28, false));
              return;
            }

            if ((data = event.getJSONObject("data")) != null)
              ((AppActivity) target).handleFlowEvent(name, data);

          } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] failed to handle event ", e)));
          }
        }
      }
      case 0 -> {
        FinishTask listener = ((JarvisViewClient) target).view.sdkListener;
        if(listener != null) {
          listener.lastJson = lastJson;
          listener.run();
        }
      }
      case 1 -> {
        JarvisViewClient ref = (JarvisViewClient) target;
        JsonEventTask task = ref.view.eventListener;
        task.eventJson = eventJson;
        task.run();
      }
    }
  }

}
