/*
 * Reacts to WebView browser events for a JarvisWebView. Location and media permission prompts are
 * answered from the app's own runtime grants. Console errors are logged, and reference errors are
 * sent to the view's error promise. Window close runs the view's sdkListener. For fullscreen
 * video, onShowCustomView brings the host activity forward, attaches the custom view through
 * ViewAttachTask and keeps the system bars hidden through hideSystemUi and a bar listener.
 * onHideCustomView undoes the window changes and may detach the view, with customView and
 * customViewCallback carrying state from show to hide.
 */
package app.webview;

import insets.WindowInsetsHelper;
import display.WindowFlags;
import androidx.core.content.ContextCompat;
import logging.MessageFormatter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import strings.StringJoins;
import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.dortatix.jarviswebview.JarvisWebView;
import com.dortatix.sdk.AppActivity;
import com.dortatix.sdk.FinishTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class JarvisChromeClient extends WebChromeClient {

  public final JarvisWebView webView;
  public final AppActivity activity;
  public final AppActivity hostActivity;
  public final JarvisWebView sourceWebView;
  /**
   * Set by onShowCustomView and cleared only by the detach step of ViewAttachTask.
   */
  public View customView;
  /**
   * Cleared after one call so that a repeated hide does not notify WebView twice.
   */
  public CustomViewCallback customViewCallback;

  public JarvisChromeClient(JarvisWebView webView, AppActivity activity, AppActivity hostActivity, JarvisWebView sourceWebView) {
    super();
    this.webView = webView;
    this.activity = activity;
    this.hostActivity = hostActivity;
    this.sourceWebView = sourceWebView;
  }

  /**
   * Answers from the app's fine-location grant without asking the user; passing false as the
   * retain argument means WebView does not remember the answer.
   */
  @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    try {
      if(ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        Log.d("mce", MessageFormatter.format("[JarvisWebView] (onGeolocationPermissionsShowPrompt) allowing location permission request"));
      } else {
        Log.w("mce", MessageFormatter.format("[JarvisWebView] (onGeolocationPermissionsShowPrompt) location permission is not granted"));
        callback.invoke(origin, false, false);
      }
    } catch (Exception e) {
      Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (onGeolocationPermissionsShowPrompt) failed to grant location permission, Exception: ", e)));
    }
  }

  @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // Of the ERROR messages, only those containing "Uncaught ReferenceError" in any letter case
    // reach webViewErrorPromise, sent as {name: "error", value: message}, and only when that
    // promise is set.
    if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      Log.e("mce", MessageFormatter.format("[JarvisWebView] (onConsoleMessage) ERROR: " + consoleMessage.message() + " Line: " + consoleMessage.lineNumber()));
      if(webView.webViewErrorPromise != null) {
        if (consoleMessage.message().toLowerCase().contains("Uncaught ReferenceError".toLowerCase())) {
          try {
            webView.webViewErrorPromise.send(new JSONObject().put("name", "error").put("value", consoleMessage.message()));
          } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (onConsoleMessage) Failed to send event, Exception is: ", e)));
          }
        }
      }
    } else {
      Log.d("mce", MessageFormatter.format("[JarvisWebView] (onConsoleMessage) " + consoleMessage.message() + " Line: " + consoleMessage.lineNumber()));
    }
    return super.onConsoleMessage(consoleMessage);
  }

  @Override public void onPermissionRequest(PermissionRequest request) {
    Log.d("mce", MessageFormatter.format("permission require " + request.toString()));
    // Each resource is granted when the app holds its permission; with none held the request is refused.
    java.util.List<String> granted = new java.util.ArrayList<>();
    // Video capture maps to CAMERA and audio capture to RECORD_AUDIO; any other resource maps to
    // null and is never granted. Example: a request for video plus audio with only CAMERA held
    // grants just the video resource.
    for (String resource : request.getResources()) {
      String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? "android.permission.CAMERA"
          : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? "android.permission.RECORD_AUDIO" : null;
      if (permission != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
    }
    if (granted.isEmpty()) {
      request.deny();
    } else {
      request.grant(granted.toArray(new String[0]));
    }
  }

  @Override public void onCloseWindow(WebView window) {
    super.onCloseWindow(window);
    FinishTask listener = webView.sdkListener;
    if(listener != null) {
      listener.run();
    }
  }


  @Override public void onShowCustomView(View view, CustomViewCallback callback) {
    AppActivity ref = hostActivity;
    JarvisWebView v = webView;
    try {
      // Read back in onHideCustomView to decide whether KeepScreenOn is brought forward again.
      v.keepScreenOnWasRunning = KeepScreenOn.isKeepScreenOnRunning();
      Class c = ref.getClass();
      // Starting the host's own class with REORDER_TO_FRONT brings its existing instance forward;
      // if this fails, fullscreen still proceeds but hostBroughtToFront stays unset.
      Intent i = new Intent(ref.getApplicationContext(), c);
      i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      ref.startActivity(i);
      v.hostBroughtToFront = true;
    }
    catch (Exception e) {
      Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (onShowCustomView) Exception: ", e)));
    }
    customViewCallback = callback;
    customView = view;
    ref.runOnUiThread(new ViewAttachTask(this, 0));
    // From R on, bar changes arrive as insets, and earlier as system UI visibility; either
    // listener hides the bars again.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      customView.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
    } else {
      customView.setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
    }
    hideSystemUi(view);
  }

  @Override public void onHideCustomView() {
    CustomViewCallback cb = customViewCallback;
    if(cb != null) {
      cb.onCustomViewHidden();
      customViewCallback = null;
    }
    AppActivity ref = hostActivity;
    // Reverses what hideSystemUi set: the no-limits layout flag below R, and the cutout mode from
    // P on.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      ref.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Window win = ref.getWindow();
      WindowManager.LayoutParams lp = win.getAttributes();
      WindowFlags.disableCutoutMode(lp);
      win.setAttributes(lp);
    }
    View v = customView;
    JarvisWebView w = webView;
    if(v != null) {
      // Without remountViewAfterExitFullscreen, the custom view stays in the layout and customView
      // stays set.
      if(w.remountViewAfterExitFullscreen) {
        ref.runOnUiThread(new ViewAttachTask(this, 1));
      }
    }
    // KeepScreenOn returns to the front only if it ran when fullscreen began and the host was
    // brought forward; hostBroughtToFront is reset only on this path.
    if(w.hostBroughtToFront) {
      if(w.keepScreenOnWasRunning) {
        w.hostBroughtToFront = false;
        Intent i = new Intent(ref.getApplicationContext(), KeepScreenOn.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ref.startActivity(i);
      }
    }
  }

  /**
   * Runs at show time and again each time a listener sees the bars return.
   */
  public void hideSystemUi(View v) {
    Activity ref = hostActivity;
    Window win = ref.getWindow();
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = win.getAttributes();
      WindowFlags.enableCutoutMode(lp);
      win.setAttributes(lp);
    }
    // From R on, the bars are hidden through the insets controller, which is skipped when the
    // window has none; earlier versions set legacy visibility flags on v and let the window lay
    // out past the screen limits.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsHelper.enableEdgeToEdge(win);
      WindowInsetsController ctrl = win.getInsetsController();
      if(ctrl != null) {
        ctrl.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
        WindowInsetsHelper.setInsetsBehavior(ctrl);
      }
    } else {
      v.setSystemUiVisibility(5894);
      ref.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
  }

}
