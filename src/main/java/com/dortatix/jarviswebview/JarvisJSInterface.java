/*
 * Exposes ServiceTransport to JavaScript in a WebView and delivers responses back by calling a
 * named JavaScript function. Script must call init with that function's name before responses can
 * be delivered. windowClose and flowEvent parse JSON from the page, store it on a registered
 * JarvisWebviewRunnable, and run it.
 */
package com.dortatix.jarviswebview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dortatix.framework.transports.ServiceTransport;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class JarvisJSInterface extends ServiceTransport {

    private String callbackName;
    private WebView mWebView;

    private JarvisWebviewRunnable onCloseRunnable;
    private JarvisWebviewRunnable onEventRunnable;

    public JarvisJSInterface(Context context, final WebView view) {
        super(context);

        mWebView = view;
    }

    /**
     * Runs on the UI thread, which requires the context to be an Activity. Backslashes are doubled
     * before quotes are escaped, so the added quote escapes are not doubled again. The JSON then
     * survives as one double-quoted string argument to the callback.
     */
    public void sendResponse(final JSONObject response) {

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String json = response.toString();

                json = json.replace("\\", "\\\\");
                json = json.replace("\"", "\\\"");

                String formattedJson = "javascript:" + callbackName + "(\"" + json + "\")";
                mWebView.loadUrl(formattedJson);
            }
        });
    }

    public void onWindowClose(JarvisWebviewRunnable c) {
        onCloseRunnable = c;
    }

    public void onEvent(JarvisWebviewRunnable e) {
        onEventRunnable = e;
    }

    @JavascriptInterface
    public void init(String callback) {
        callbackName = callback;
    }

    @JavascriptInterface
    public void windowClose(String flowOutput) {

        if(onCloseRunnable != null) {

            // If the output is not valid JSON, the runnable keeps its earlier flow output but is
            // still run.
            try {
                JSONObject flowOutputJSON = new JSONObject(flowOutput);
                onCloseRunnable.setFlowOutput(flowOutputJSON);
            }
            catch(JSONException e) {
            }

            onCloseRunnable.run();
        }

    }

    @JavascriptInterface
    public void flowEvent(String eventObjectString) {

        if(onEventRunnable != null && eventObjectString != null) {

            // Malformed event text is logged and the runnable is not run, unlike windowClose.
            try {
                JSONObject eventObject = new JSONObject(eventObjectString);

                onEventRunnable.setEventObject(eventObject);

                onEventRunnable.run();
            }
            catch(JSONException e) {
                Log.w("mce", MessageFormatter.format("[JarvisJSInterface] (flowEvent) malformed flow event ignored: " + e));
            }

        }

    }

    /**
     * Overridden only so the inherited method can carry the JavascriptInterface annotation and be
     * callable from the page.
     */
    @Override
    @JavascriptInterface
    public void request(final String requestString) {
       super.request(requestString);
    }
}
