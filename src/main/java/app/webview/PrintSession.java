package app.webview;

import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dortatix.jarviswebview.JarvisJSInterface;
import com.dortatix.sdk.AppActivity;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "AndroidWebViewBridge" object of the web UI: requests to the framework (init, request), and the
 * page's window.close and flow events, and window.print (the page written to a PDF).
 */
public class PrintSession extends JarvisJSInterface {
    public final AppActivity activity;
    public final WebView printManager;
    public JsonTask sdkListenerTask;
    public JsonTask eventListenerTask;
    /** The uid of the last window.print whose PDF was written. */
    public String messageTitle;
    public final Set<String> failedDownloads = ConcurrentHashMap.newKeySet();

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

    /**
     * window.print(strings): writes the page to the app's Download/&lt;fileName&gt;, then asks (title, message + file name
     * + "?") whether to open it with the openButton, or cancelButton.
     */
    @JavascriptInterface
    public void downloadPDFFromHTML(String uid, String stringsJson) {
        JSONObject strings;
        try {
            strings = new JSONObject(stringsJson);
        } catch (Exception e) {
            strings = new JSONObject();
        }
        File dir = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        this.activity.runOnUiThread(new PdfPrintTask(this, dir, strings.optString("fileName", uid + ".pdf"), String.valueOf(uid),
                strings.optString("title"), strings.optString("message"), strings.optString("cancelButton", "Cancel"),
                strings.optString("openButton", "Open")));
    }

    /** 1 once the uid's PDF is written, -1 when it failed, else 0. */
    @JavascriptInterface
    public int isDownloadPDFFromHTMLResolved(String uid) {
        return String.valueOf(uid).equals(messageTitle) ? 1 : failedDownloads.contains(String.valueOf(uid)) ? -1 : 0;
    }
}
