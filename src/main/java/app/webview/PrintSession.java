package app.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dortatix.jarviswebview.JarvisJSInterface;
import com.dortatix.sdk.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "AndroidWebViewBridge" object of the web UI: requests to the framework (init, request), and the
 * page's window.close and flow events.
 */
public class PrintSession extends JarvisJSInterface {
    public final AppActivity activity;
    public final WebView printManager;
    public JsonTask sdkListenerTask;
    public JsonTask eventListenerTask;

    public PrintSession(AppActivity activity, WebView view, AppActivity host, String defaultUrl) {
        super(host, view);
        this.activity = activity;
        this.printManager = view;
    }

    @Override
    @JavascriptInterface
    public void windowClose(String flowOutput) {
        JsonTask task = this.sdkListenerTask;
        if (task != null) {
            try {
                task.lastJson = new JSONObject(flowOutput);
            } catch (JSONException e) {
                task.lastJson = null;
            }
            this.activity.runOnUiThread(task);
        }
    }

    @Override
    @JavascriptInterface
    public void flowEvent(String eventObjectString) {
        JsonTask task = this.eventListenerTask;
        if (task != null && eventObjectString != null) {
            try {
                task.eventJson = new JSONObject(eventObjectString);
                this.activity.runOnUiThread(task);
            } catch (JSONException e) {
            }
        }
    }
}
