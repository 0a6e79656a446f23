/*
 * Decides which navigations the JarvisWebView may follow and, after each page load, wires the page
 * to the native side. handleUrl lets through only urls starting with urlPrefix, sends tel: links
 * to the dialer and blocks the rest. onPageFinished injects JavaScript replacements for
 * window.print and window.close, plus a flow-event hook, all of which call the
 * AndroidWebViewBridge object. It then stores any flow input in sessionStorage and points the
 * view's JS interface at fresh JsonEventTask forwarders. Finally it either initialises the
 * framework directly or waits for a local "frameworkLoaded" broadcast.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Base64;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import strings.StringJoins;
import com.dortatix.jarviswebview.JarvisWebView;
import com.dortatix.sdk.AppActivity;

import support.WebViewHelper;
import callbacks.SdkCore;
import logging.MessageFormatter;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class JarvisViewClient extends WebViewClient {

  public final JarvisWebView view;
  public final AppActivity activity;
  /**
   * Only urls beginning with this text load inside the view.
   */
  public final String urlPrefix;

  public JarvisViewClient(JarvisWebView view, AppActivity activity, String urlPrefix) {
    super();
    this.view = view;
    this.activity = activity;
    this.urlPrefix = urlPrefix;
  }

  /**
   * Returns true to stop WebView loading the url and false to let it load. A null url is blocked
   * without logging, and a tel: url opens the dialer and is blocked. A url starting with urlPrefix
   * loads. Anything else, or a tel: url whose dialer launch throws, is logged and blocked.
   */
  public boolean handleUrl(String loadUrl) {
    if(loadUrl == null) {
      return true;
    } else {
      try {
        if(loadUrl.startsWith("tel:")) {
          Context context = this.activity;
          Intent intent = new Intent("android.intent.action.DIAL");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(Uri.parse(loadUrl));
          context.startActivity(intent);
          return true;
        } else if(loadUrl.startsWith(urlPrefix)) {
          return false;
        }
      } catch (Exception e) {
        Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (handleUrl) Exception: ", e)));
      }
      Log.w("mce", MessageFormatter.format("[JarvisWebView] (handleUrl) blocking loading of the following url: " + loadUrl));
      return true;
    }
  }

  /**
   * Both the request-based and the older string-based callbacks go through handleUrl, so both
   * apply the same rule.
   */
  @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return handleUrl(request.getUrl().toString());
  }

  @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return handleUrl(url);
  }

  @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    super.onReceivedSslError(view, handler, error);
  }

  @Override public void onPageFinished(WebView view, String url) {
    // window.print now returns a Promise. It asks the bridge to build a PDF under a Date.now() id,
    // then polls the bridge every 100ms with that id until it returns 1, which resolves true, or
    // -1, which rejects false; any other value keeps the polling going.
    view.loadUrl("javascript:window.print" +
      " = function(strings) { " +
      "var _uidDownloadPdf = Date.now(); return new Promise((res,rej) => {" +
      " AndroidWebViewBridge.downloadPDFFromHTML(_uidDownloadPdf, JSON.stringify(strings));" +
      " var _downloadPdfInterval = setInterval( () => { " + // register an interval every 100ms to check if window.print is resolved
      "var _resDownloadPdfRes = AndroidWebViewBridge.isDownloadPDFFromHTMLResolved(_uidDownloadPdf);"
        + " if(1 === _resDownloadPdfRes" + // Resolved
        " || -1 === _resDownloadPdfRes)" + // Rejected
        "  { if(1 === _resDownloadPdfRes) { res(true); } " + // Resolved
        "if(-1 === _resDownloadPdfRes) { rej(false); } " + // Rejected
        "clearInterval(_downloadPdfInterval); " + // Remove interval when resolved or rejected
        " } }, 100) }); }");

    // window.close hands its argument to the bridge as a JSON string instead of closing the
    // window.
    view.loadUrl("javascript:window.close" +
      " = function(flowOutput){AndroidWebViewBridge.windowClose(JSON.stringify(flowOutput))}");

    // mceFlowEvent sends eventName and data together as one JSON string.
    view.loadUrl("javascript:window.mceFlowEvent = function(eventName, data)" +
      " { AndroidWebViewBridge.flowEvent(JSON.stringify({eventName, data}))}");


    JarvisWebView jarvis = this.view;
    var flowInput = jarvis.flowInput;
    if(flowInput != null) {
      // stores the flow input (Base64 encoded JSON) in sessionStorage under "sdkFlowInput" inside a sandboxed script
      var sdkFlowInputJS = "(function(){\"use strict\";function ownKeys(e,t){var r=Object.keys(e);if(Object.getOwnPropertySymbols){var n=Object.getOwnPropertySymbols(e);t&&(n=n.filter(function(t){return Object.getOwnPropertyDescriptor(e,t).enumerable})),r.push.apply(r,n)}return r}function _objectSpread(e){for(var t=1;t<arguments.length;t++){var r=null!=arguments[t]?arguments[t]:{};t%2?ownKeys(Object(r),!0).forEach(function(t){_defineProperty(e,t,r[t])}):Object.getOwnPropertyDescriptors?Object.defineProperties(e,Object.getOwnPropertyDescriptors(r)):ownKeys(Object(r)).forEach(function(t){Object.defineProperty(e,t,Object.getOwnPropertyDescriptor(r,t))})}return e}function _defineProperty(e,t,r){return t in e?Object.defineProperty(e,t,{value:r,enumerable:!0,configurable:!0,writable:!0}):e[t]=r,e}var NiceScript=function(){return{run:function(e){var t=arguments.length>1&&void 0!==arguments[1]?arguments[1]:{},r=arguments.length>2&&void 0!==arguments[2]&&arguments[2];try{if(function(e){if(Function(e),/\\bimport\\s*(?:[(]|\\/[*]|\\/\\/|<!--|-->)/.test(e))throw new Error(\"Dynamic imports are blocked\");return!0}(e)){var n={get:function(e,t){return Reflect.has(e,t.toString()+\"__$\")?e[t.toString()+\"__$\"]:void 0},set:function(e,t,r){Reflect.set(e,t+\"__$\",r)},has:function(e,t){return e&&Reflect.has(e,t.toString()+\"__$\")}},o={get:function(e,t){return Reflect.get(e,t)},set:function(){},has:function(){return!0}},c=_objectSpread({__proto__:null},Object.keys(t).map(function(e){return _defineProperty({},\"\".concat(e,\"__$\"),t[e])}).reduce(function(e,t){return _objectSpread(_objectSpread({},e),t)},{}));var i=new Proxy(c,n),p=new Proxy({__proto__:null,proxy:i,globalThis:new Proxy(c,n),window:new Proxy(c,n)},o);return Function(\"proxy\",\"catchAllProxy\",'\\n                    with(catchAllProxy) {     \\n                        with(proxy) {  \\n                            return (function(){                                               \\n                                \"use strict\";\\n                                try{\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t'.concat(e,\"\\n\\t\\t\\t\\t\\t\\t\\t\\t} catch(e) {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\").concat(r?\"return\":\"throw e\",\";\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n                            })();\\n                        }\\n                    }                    \\n                \"))(i,p)}}catch(e){throw e}}}}();!function(){var e={JSON:{stringify:JSON.stringify,parse:JSON.parse},atob:atob.bind(window),input:'"
        + Base64.encodeToString(flowInput.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
        + "',sessionStorage:window.sessionStorage};NiceScript.run(\"sessionStorage.setItem('sdkFlowInput', JSON.stringify(JSON.parse(atob(input))));\",e)}();})();";

      // The input travels as UTF-8 Base64 without line breaks, so quotes or newlines in the JSON
      // cannot end the single-quoted script literal; the script decodes it with atob and
      // JSON.parse before storing it.
      view.loadUrl("javascript:" + sdkFlowInputJS);
    }


    // Kind 0 forwards the JS interface's sdk listener calls to the view's sdkListener; it is
    // replaced on each page load and holds this client.
    var sdkListener = new JsonEventTask(0, this);
    jarvis.jsInterface.sdkListenerTask = sdkListener;


    // Runs before the event forwarder is installed, and only when the view has a helper.
    WebViewHelper helper = jarvis.webViewHelper;
    if(helper != null) {
      helper.run();
    }


    // Kind 1 forwards flow events to the view's eventListener task.
    var eventListener = new JsonEventTask(1, this);
    jarvis.jsInterface.eventListenerTask = eventListener;


    // When the framework was already loaded, the page is set up at once. The first script retries
    // every 100ms until mceJarvisInitializeEnvironment exists, then gives every listed service the
    // webView provider. The second script runs immediately and calls callDoneLoadingParameters
    // only if the handler object exists.
    if (jarvis.frameworkAlreadyLoaded) {
      view.loadUrl("javascript:(function(){function callToWait(){if(!window.mceJarvisInitializeEnvironment){setTimeout(callToWait,100);return;} mceJarvisInitializeEnvironment({ default: {  device: [{       name: \"webView\"  }],  diagnostics: [{       name: \"webView\"  }],  logging: [{       name: \"webView\"  }],  host: [{       name: \"webView\"  }],  auth: [{       name: \"webView\"  }],  configuration: [{       name: \"webView\"  }],  keystore: [{       name: \"webView\"  }],  update: [{       name: \"webView\"  }],  guidance: [{       name: \"webView\"  }],  audio: [{       name: \"webView\"  }],  connectivity: [{       name: \"webView\"  }],  display: [{       name: \"webView\"  }],  location: [{       name: \"webView\"  }],  sensor: [{       name: \"webView\"  }],  storage: [{       name: \"webView\"  }],  power: [{       name: \"webView\"  }],  packageManager: [{       name: \"webView\"  }],  camera: [{       name: \"webView\"  }],  notification: [{       name: \"webView\"  }],  dataStore: [{       name: \"webView\"  }],  hid: [{       name: \"webView\"  }],  transfer: [{       name: \"webView\"  }],  externalFlow: [{       name: \"webView\"  }],  thirdPartyConfiguration: [{       name: \"webView\"  }]}});}; callToWait();})()");

      view.loadUrl("javascript:" +
        "if(window && window.mceJarvisWebviewHandler) " +
        "window.mceJarvisWebviewHandler.callDoneLoadingParameters()");
    } else {
      try {
        // The page's own receiver takes the place of the one before it (the view's, or the last page load's).
        BroadcastReceiver receiver = jarvis.frameworkLoadedReceiver;
        if (receiver != null)
          LocalBroadcastManager.getInstance(jarvis.context).unregisterReceiver(receiver);
      } catch (Exception e) {
        Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (onPageFinished) failed to abort broadcast, ", e)));
      }

      // SdkCore receives this client and the WebView passed to this callback, and becomes the
      // view's frameworkLoadedReceiver so that the next page load can unregister it.
      SdkCore core = new SdkCore(this, view);
      jarvis.frameworkLoadedReceiver = core;

      IntentFilter filter = new IntentFilter();
      filter.addAction("frameworkLoaded");
      // LocalBroadcastManager delivers only broadcasts sent within this app process under the
      // "frameworkLoaded" action.
      LocalBroadcastManager.getInstance(jarvis.context).registerReceiver(core, filter);
    }

    super.onPageFinished(view, url);
  }

}
