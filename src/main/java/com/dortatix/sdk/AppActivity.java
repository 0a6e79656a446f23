/*
 * Runs the SDK's single full-screen web host. onCreate loads cached settings, locks portrait,
 * builds a splash screen from bundled assets, reads launch extras, styles the status bar,
 * configures the main web view with its bridge and clients, and starts the framework host service.
 * The first page loads either at once or when that service's kernel promise resolves. Events reach
 * page listeners through dispatchEvent, which keeps a map from event name to listeners, with "*"
 * as a catch-all. The static instance field and several static FrameworkHostService fields link
 * this activity to the rest of the SDK between onCreate and onDestroy.
 */
package com.dortatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import strings.StringJoins;
import com.google.android.gms.security.ProviderInstaller;
import com.dortatix.diagnostics.PaddingInsetsListener;
import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackManager;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.applicationserver.ApplicationServer;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.configuration.ConfigurationUtils;
import com.dortatix.framework.services.display.DisplayDelegate;
import com.dortatix.framework.services.display.IPC;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.jarviswebview.JarvisWebView;
import insets.WindowInsetsHelper;
import logging.MessageFormatter;
import printjob.PrintJobHandle;
import promise.Promise;
import app.splash.SplashUtils;
import support.WebViewHelper;
import app.support.WebViewTask;
import touch.ConsumeTouchListener;
import urls.UrlBuilder;
import app.webview.JarvisChromeClient;
import app.webview.JarvisViewClient;
import app.webview.JsonEventTask;
import app.webview.PrintSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Our main activity used for displaying web pages
 *
 */
public class AppActivity extends Activity implements DisplayDelegate {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no AppActivity is alive and
     * code elsewhere must check for that.
     */
    public static AppActivity instance = null;
    /**
     * onResume reads this and clears it; only the value "wirelessTransfer" triggers any action.
     */
    public String pendingAction = null;
    /**
     * Holds the orientation requested before onCreate forced portrait.
     */
    public int savedOrientation;

    public JarvisWebView   webView = null;

    /**
     * Keyed by event name; the key "*" holds listeners that receive every event. A name with no
     * entry is skipped, not treated as an error.
     */
    public final HashMap <String, ArrayList<SdkEventListener>> eventListeners = new HashMap<>();
    public final SdkEventReceiver eventReceiver = new SdkEventReceiver(this, 0);
    public CompletionHandle options     = null;
    public CallbackRegistry callbackRegistry = null;
    public JSONObject flowInput         = null;

    /**
     * Set to true in onCreate before the first splash build; updateSplashScreen and
     * notifySplashStart do nothing while it is false.
     */
    public boolean      splashActive    = false;
    public RelativeLayout splashLayout  = null;
    /**
     * 0 means no color has been chosen, and updateHeaderColor does nothing in that case. A parsed
     * color of fully transparent black is also 0, so it counts as unset.
     */
    public int          statusBarColor  = 0;
    /**
     * Stays null until a caller sets it or updateHeaderColor derives it from a resource or from
     * the color's brightness.
     */
    public IPC.StatusBarStyle statusBarStyle = null;

    public ServiceTimers serviceTimers                    = null;
    public String        devUrl                           = null;
    /**
     * Holds the splash web view after the HTML splash path runs. The field is only assigned once
     * that path has configured the view.
     */
    public PrintJobHandle splashHolder = null;
    public PredictiveBackManager predictiveBackManager = null;

    public AppActivity() { }

    /**
     * Takes two activities. On API 30 and above it works on the first one's window and mainLayout,
     * and on older versions it works on the second one's window.
     */
    public static void showSystemBars(AppActivity activity, Activity targetActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            RelativeLayout layout = activity.findViewById(app.mce.demo.R.id.mainLayout);
            Window window = activity.getWindow();
            // The window is prepared before its insets controller is fetched, and the controller
            // is null-checked because it may not be available.
            WindowInsetsHelper.prepareWindow(window);
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.show(WindowInsets.Type.systemBars());
            }
            if (layout != null) {
                // After the bars are shown, the layout is given a padding listener and insets are
                // requested again so its padding is recomputed from the visible bars.
                layout.setOnApplyWindowInsetsListener(new PaddingInsetsListener(1));
                layout.requestApplyInsets();
            }
        } else {
            targetActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            targetActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public final void setStatusBarColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown color string. Nothing
        // here catches it, so the caller receives the exception and the stored color is left
        // unchanged.
        this.statusBarColor = Color.parseColor(color);
        this.updateHeaderColor();
    }

    @Override
    public final void setStatusBarStyle(IPC.StatusBarStyle style) {
        this.statusBarStyle = style;
        this.updateHeaderColor();
    }

    public final void dispatchEvent(String eventName, JSONObject info) {
        // Listeners registered under the exact event name run first, then the "*" listeners.
        if(this.eventListeners.get(eventName) != null) {
            ArrayList<SdkEventListener> listeners = this.eventListeners.get(eventName);
            // The loop runs over a copy of the list, so a listener can add or remove listeners
            // during dispatch without causing a ConcurrentModificationException in this loop.
            for (SdkEventListener listener : new ArrayList<>(listeners)) {
                listener.verify(info);
            }
        }

        if(this.eventListeners.get("*") != null) {
            try {
                // Wildcard listeners get a re-parsed copy with "eventName" added, so the info
                // object the named listeners saw is not changed. For example, dispatching "close"
                // with {"a":1} gives them {"a":1,"eventName":"close"}.
                JSONObject wildcard = new JSONObject(info.toString());
                wildcard.put("eventName", eventName);
                ArrayList<SdkEventListener> listeners = this.eventListeners.get("*");
                for (SdkEventListener listener : new ArrayList<>(listeners)) {
                    listener.verify(wildcard);
                }
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] (dispatchEvent) Exception: ", ex)));
            }
        }
    }

    public final void handleFlowEvent(String eventName, JSONObject data) {
        this.dispatchEvent(eventName, data);
    }

    public final void handleBackPress(Context context) {
        // The flag is read from the shared-preferences cache with a default of false. onDestroy
        // writes false back, so a blocked back button does not carry over to the next activity.
        boolean disable = SharedPreferencesHandler.getBooleanFromCache(context, "setBackButtonDisabled", "disabled", false);
        if (disable) {
            Log.e("mce", MessageFormatter.format("[AppActivity] (onBackPressed) blocking back button press"));
            return;
        }
        // Back first goes through web history. When there is none, the page is asked to close
        // itself through JavaScript, and the activity is not finished here.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (webView != null) {
            webView.loadUrl("javascript:window.close()");
        }
    }

    @Override
    public final void onBackPressed() { // When user clicks Back Button
        this.handleBackPress(this);
    }

    /**
     * Synchronized because onCreate and onConfigurationChanged both rebuild the splash and send
     * "splash_start" through this method.
     */
    public final synchronized void notifySplashStart() {
        if(this.splashActive) {
            SdkCore.sendEvent("splash_start", new JSONObject());
        }
    }

    public final void updateHeaderColor() {
        // Nothing happens until readIntentExtras or setStatusBarColor has supplied a non-zero
        // color.
        if(this.statusBarColor != 0) {
            int version = Build.VERSION.SDK_INT;
            try {
                // getIdentifier returns 0 when the app defines no such string resource.
                int statusBarContentStyleId = this.getResources().getIdentifier(
                    "status_bar_content_style", "string", this.getPackageName());

                // A style that is already set takes precedence and is only logged. Otherwise the
                // resource value decides: exactly "dark" gives DARK, and any other value gives
                // LIGHT.
                if(statusBarContentStyleId != 0 || this.statusBarStyle != null) {
                    if(statusBarStyle != null) {
                        Log.w("mce", MessageFormatter.format("[AppActivity] (updateHeaderColor) StatusBarStyle is set to "
                                + this.statusBarStyle.getRawValue()));
                    } else {
                        String contentStyle = this.getResources().getString(statusBarContentStyleId);
                        if("dark".equals(contentStyle)) {
                            this.statusBarStyle = IPC.StatusBarStyle.DARK;
                        } else {
                            this.statusBarStyle = IPC.StatusBarStyle.LIGHT;
                        }
                    }
                } else {
                    // Pick the content style from the brightness of the status bar color
                    double luma = 0.299 * Color.red(this.statusBarColor) + 0.587
                            * Color.green(this.statusBarColor) + 0.114
                            * Color.blue(this.statusBarColor);
                    // This is true when luma is below 127.5. For example, #000000 gives luma 0 and
                    // 1.0 - 0 = 1.0, which is above 0.5, so LIGHT. #FFFFFF gives luma 255 and 1.0
                    // - 1.0 = 0, so DARK.
                    if (1.0 - luma / 255 > 0.5) {
                        this.statusBarStyle = IPC.StatusBarStyle.LIGHT;
                    } else {
                        this.statusBarStyle = IPC.StatusBarStyle.DARK;
                    }
                }

                if (statusBarStyle != null) {
                    Runnable changeBarTextColor = null;
                    final int VERSION_TO_USE_WINDOWINSETSCONTROLLER = 30;
                    // API 23 to 29 uses a SystemUiTask on the decor view. API 30 and above uses a
                    // WindowStyleTask. Below API 23 no text-color task is built and only the color
                    // task below runs.
                    if (Build.VERSION_CODES.M <= version
                            && VERSION_TO_USE_WINDOWINSETSCONTROLLER > version) {
                        View v = getWindow().getDecorView();
                        if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.LIGHT.getRawValue())) {
                            changeBarTextColor = new SystemUiTask(v, 0);
                        } else if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.DARK.getRawValue())) {
                            changeBarTextColor = new SystemUiTask(v, 1);
                        }
                    } else if (VERSION_TO_USE_WINDOWINSETSCONTROLLER <= version) {
                        // Styles are compared by raw value, so a style matching neither LIGHT nor
                        // DARK produces no text-color task.
                        if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.LIGHT.getRawValue())) {
                            changeBarTextColor = new WindowStyleTask(this, 0);
                        } else if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.DARK.getRawValue())) {
                            changeBarTextColor = new WindowStyleTask(this, 1);
                        }
                    }

                    if (null != changeBarTextColor) {
                        this.runOnUiThread(changeBarTextColor);
                    }

                    // Mode 2 is queued every time a style is present, after the text-color task,
                    // and on every API level.
                    WindowStyleTask changeBarColor = new WindowStyleTask(this, 2);
                    this.runOnUiThread(changeBarColor);
                }
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] (updateHeaderColor) failed to change header text color, Exception: ", ex)));
            }
        }
    }

    public final void readIntentExtras(Bundle extras) {
        // Looked up before the extras are read. It is only used at the end, and only when no color
        // was set earlier.
        int resId = getResources().getIdentifier("mce_header_color", "color", getPackageName());
        if(extras != null) {
            if(extras.containsKey("promise")) {
                // Each extra is only read when its key is present, so missing keys leave the
                // matching field as it was.
                this.callbackRegistry = (CallbackRegistry) extras.getSerializable("promise");
            }

            if(extras.containsKey("devUrl")) {
                this.devUrl = extras.getString("devUrl");
            }

            // A "userInfo" extra is left unread: no part of the app holds or reads user info.

            if(extras.containsKey("options")) {
                this.options = (CompletionHandle) extras.getSerializable("options");
            }

            if(extras.containsKey("flowInput")) {
                try {
                    // The extra must be a String holding a JSON object. Bad JSON is logged and
                    // flowInput stays null. A value of another type throws ClassCastException,
                    // which this catch does not handle.
                    String flowInputStr = (String) extras.getSerializable("flowInput");
                    this.flowInput = new JSONObject(flowInputStr);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] (readIntentExtras) failed to parse flowInput: ", e)));
                }
            }
        }
        // The resource color only fills an empty slot, so a color already set through
        // setStatusBarColor is not overwritten. getColor with a theme exists only from API 23.
        if(resId != 0 && this.statusBarColor == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.statusBarColor = getResources().getColor(resId, getTheme());
            } else {
                this.statusBarColor = getResources().getColor(resId);
            }
        }
    }

    public final void updateSplashScreen() {
        if(this.splashActive) {
            AssetManager am = this.getResources().getAssets();

            // Check whether an HTML splash screen is bundled
            boolean splashHtmlExists = false;
            // The HTML splash is chosen when the asset "splash.html" can be opened. A missing
            // asset throws IOException and leads to the native splash built from splash.json.
            InputStream stream = null;
            try {
                stream = am.open("splash.html");
                splashHtmlExists = stream != null;
            } catch (IOException ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[SplashUtils] (isAssetExists) Exception: ", ex)));
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[SplashUtils] (isAssetExists) failed to close inputStream: ", ex)));
                    }
                }
            }

            if (splashHtmlExists) {
                this.notifySplashStart();
                PrintJobHandle splashHolder = new PrintJobHandle();
                splashHolder.view = null;
                RelativeLayout layout = findViewById(app.mce.demo.R.id.mainLayout);
                // Every child of mainLayout except the splash web view is set to GONE. A failure
                // on one child is logged and the loop moves on to the next.
                for(int index=0; layout != null && index<layout.getChildCount(); index++) {
                    try {
                        View v = layout.getChildAt(index);
                        if(v != null && v.getId() != app.mce.demo.R.id.splashHtml) {
                            v.setVisibility(View.GONE);
                        }

                    } catch (Exception ex) {
                        Log.w("mce", MessageFormatter.format(StringJoins.join("[SplashHtmlHandler] (hideAllViews) Exception: ", ex)));
                    }
                }

                // The view with id splashHtml is cast to WebView, so the layout must declare it as
                // a WebView.
                splashHolder.view = findViewById(app.mce.demo.R.id.splashHtml);
                WebView splashView = (WebView) splashHolder.view;
                splashView.setVisibility(View.VISIBLE); // Because splash elements are all hidden

                if(splashView == null) {
                    Log.w("mce", MessageFormatter.format("[SplashHtmlHandler] (disableWebViewScrolling) Ignoring, webView is null"));
                } else {
                    // Cant have user drag the webview window any where
                    splashView.setVerticalScrollBarEnabled(false);
                    splashView.setHorizontalScrollBarEnabled(false);
                    // Disable keystrokes
                    splashView.setFocusable(false);
                    splashView.setFocusableInTouchMode(false);
                    // Consume all touch events
                    splashView.setOnTouchListener(new ConsumeTouchListener());
                }

                // JavaScript is enabled only on the splash view, which loads the bundled asset
                // page.
                splashView.getSettings().setJavaScriptEnabled(true);
                splashView.loadUrl("file:///android_asset/splash.html");
                this.splashHolder = splashHolder;

            } else {
                // The view width and height is based on the screen displaying the splash screen
                int viewWidth = 0;
                int viewHeight = 0;

                // The splash is sized to the current window minus system-bar insets on API 30 and
                // above. On older versions the full display metrics are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars());
                    // For example, bounds 1080 wide with 0 left and 0 right inset give 1080, and
                    // bounds 2400 high with insets of 84 top and 126 bottom give 2190.
                    viewWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                    viewHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    viewWidth = displaymetrics.widthPixels;
                    viewHeight = displaymetrics.heightPixels;
                }

                // Expects splash.json to be a JSON array. Lines are joined without separators,
                // which is harmless for JSON, and the reader is closed in finally even when
                // reading fails.
                RelativeLayout layout = findViewById(app.mce.demo.R.id.mainLayout);
                try {
                    StringBuilder buf = new StringBuilder();
                    BufferedReader in = null;
                    try {
                        in = new BufferedReader(new InputStreamReader(getAssets().open("splash.json")));
                        String line;
                        while ((line = in.readLine()) != null) {
                            buf.append(line);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    JSONArray sizes = new JSONArray(buf.toString());
                    JSONObject info = null;

                    // For example, with [{"width":320,"height":480},{"backgroundColor":"#fff"}]
                    // the first entry is skipped because both sizes are set, and the second is
                    // chosen because its missing sizes default to -1.
                    for (int index = 0; index < sizes.length(); index++) {
                        try {
                            JSONObject data = sizes.getJSONObject(index);
                            int width = data.optInt("width", -1);
                            int height = data.optInt("height", -1);
                            // Use the last entry that has no fixed size
                            if (width <= -1 || height <= -1) {
                                info = data;
                            }
                        } catch (Exception ex) {
                            // An entry that is not an object clears any earlier choice and stops
                            // the scan, so no splash is shown.
                            info = null;
                            break;
                        }
                    }

                    // When no entry qualifies, nothing is added and the screen stays as it is.
                    if (info != null) {
                        if (this.splashLayout == null) {
                            splashLayout = new RelativeLayout(this);
                        }

                        // The same splashLayout is reused on every call. Detaching and clearing it
                        // first stops repeat builds, such as after a rotation, from stacking
                        // copies.
                        layout.removeView(splashLayout);
                        splashLayout.removeAllViews();

                        RelativeLayout.LayoutParams fillScreenParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        splashLayout.setLayoutParams(fillScreenParams);
                        splashLayout.setAlpha(1f);

                        // get throws JSONException when "backgroundColor" is missing. The outer
                        // catch logs it and the splash is not added.
                        Object bg = info.get("backgroundColor");

                        if(bg instanceof String) {
                            splashLayout.setBackground(new ColorDrawable(Color.parseColor(bg.toString())));
                        } else if(bg instanceof JSONObject) {
                            String startColor = ((JSONObject)bg).getString("startColor");
                            String endColor = ((JSONObject)bg).getString("endColor");
                            int angle = ((JSONObject)bg).getInt("angle");
                            // Angles 0 and 360 give RIGHT_LEFT, 90 gives TOP_BOTTOM, 180 gives
                            // LEFT_RIGHT and 270 gives BOTTOM_TOP. Any other angle keeps
                            // TOP_BOTTOM.
                            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                            if(0 == angle) {
                                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                            } else if(90 == angle) {
                                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                            } else if(180 == angle) {
                                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                            } else if(270 == angle) {
                                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                            } else if(360 == angle) {
                                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                            }

                            // The gradient has two stops. A color string that cannot be parsed
                            // throws, the outer catch logs it, and the splash is not added.
                            GradientDrawable gd = new GradientDrawable(orientation, new int [] {Color.parseColor(startColor), Color.parseColor(endColor)});
                            splashLayout.setBackground(gd);
                        }

                        // The logo receives the window size computed above and the current
                        // orientation, so a configuration change can resize it.
                        SplashUtils.addLogoToSplash(this, info, viewWidth, viewHeight,
                                getResources().getConfiguration().orientation, splashLayout);
                        SplashUtils.addHeaderToSplash(this, info, splashLayout);
                        SplashUtils.addFooterToSplash(this, info, splashLayout);
                        SplashUtils.addBackgroundToSplash(this, info, splashLayout);
                        SplashUtils.addDynamicTextToSplash(this, info, splashLayout);

                        this.notifySplashStart();

                        layout.addView(splashLayout);
                    }
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] (updateSplashScreen) Exception: ", ex)));
                }
            }
        }
    }
    private void updateSecurityProvider() {
        try {
            // Asks Google Play services to install or update the platform security provider,
            // blocking until it finishes.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            try {
                // For an error the user can fix, Play services shows its dialog with request code
                // 0. An unavailable Play services install is only logged.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this, e.getConnectionStatusCode(), 0, new DialogCancelListener());
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format("[AppActivity] (updateSecurityProvider) failed to showErrorDialog EXCEPTION: " + e));
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("mce", MessageFormatter.format("[AppActivity] (updateSecurityProvider) EXCEPTION Got GooglePlayServicesNotAvailableException: " + e));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] (updateSecurityProvider) EXCEPTION Got Exception: ", e)));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the splash for the new configuration. This only has an effect while
        // splashActive is true.
        this.updateSplashScreen();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The strings cache is refreshed first, before anything below reads SDK state.
        SdkCore.getInstance().updateStringsCache(); // updates strings cache

        // Update the default domain version in the SDK cache
        SdkCore sdkCore = SdkCore.getInstance();
        try {
            // The version is read from the bundled asset defaultSettings.json. A missing key gives
            // an empty string, which skips the block.
            String defaultDomainVersion = ConfigurationUtils.LoadJSONFromAsset("defaultSettings.json", this)
                    .optString("defaultDomainVersion");
            if (defaultDomainVersion != null && !defaultDomainVersion.isEmpty()) {
                JSONObject domainVersion = new JSONObject();
                sdkCore.domainVersion = domainVersion;
                domainVersion.put("raw", defaultDomainVersion);
                // Pad every version part to 8 digits
                StringBuilder normalized = new StringBuilder();
                // For example, "3.12" becomes "00000003.00000012", so versions can be compared as
                // strings. A part longer than 8 characters is kept as it is.
                String[] parts = defaultDomainVersion.split("\\.");
                int count = 0;
                for (String part : parts) {
                    if (count > 0) {
                        normalized.append(".");
                    }
                    for (int pad = 1; pad <= 8 - part.length(); pad++) {
                        normalized.append("0");
                    }
                    normalized.append(part);
                    count++;
                }
                domainVersion.put("normalized", normalized.toString());
            }
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[SDKLoggingServiceHandler] There was an error parsing the default domain version ", ex)));
        }

        // The back handler is registered here and released in onDestroy.
        predictiveBackManager = new PredictiveBackManager();
        predictiveBackManager.setup(this, new BackPressHandler(this));

        try {
            // The current request is saved before portrait is forced. A failure is logged and does
            // not stop onCreate.
            this.savedOrientation = this.getRequestedOrientation();
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[AppActivity] onCreate failed to RequestedOrientation ", ex)));
        }

        AppActivity.instance = this;

        // The timers hold a back-reference to this activity. onStart and onStop check this field
        // before restarting or cancelling the timers.
        this.serviceTimers = new ServiceTimers();
        this.serviceTimers.activity = this;
        new AppLifecycleHandler(this.serviceTimers);

        // The layout must be set before updateSplashScreen, because the splash looks up mainLayout
        // and splashHtml in it.
        this.setContentView(app.mce.demo.R.layout.activity_app);

        this.splashActive = true;
        this.updateSplashScreen();
        this.updateSecurityProvider();

        // Extras are read before updateHeaderColor so a resource header color can fill
        // statusBarColor first. callbackRegistry and options are read before FinishTask is built
        // with them.
        Bundle extras = getIntent().getExtras();
        this.readIntentExtras(extras);

        this.updateHeaderColor();

        this.webView = findViewById(app.mce.demo.R.id.webview);
        Log.d("mce", MessageFormatter.format("[JarvisWebView] Init"));
        // Copies the parsed launch input to the web view only when the extra was present and
        // valid.
        if (this.flowInput != null) {
            this.webView.flowInput = this.flowInput;
        }

        WebSettings settings = webView.getSettings();
        // Sets text zoom from the system font scale, so a scale of 1.15 gives 115 percent.
        settings.setTextZoom((int) (this.webView.getResources().getConfiguration().fontScale * 100));
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationEnabled(true);

        getWindow().setWindowAnimations(0);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //--- START Webview Location ---
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        //--- END Webview Location ---
        this.webView.setHapticFeedbackEnabled(false);

        String defaultUrl = null;
        try {
            String webViewUrlId = "webViewUrl";
            // When the optional "webViewUrl" string resource exists, it is appended to the asset
            // base path. Otherwise defaultUrl stays null for PrintSession and JarvisViewClient.
            final int webViewUrlResId = getResources().getIdentifier(webViewUrlId, "string", getPackageName());

            if(webViewUrlResId != 0) {
                defaultUrl = "file:///android_asset" + getResources().getString(webViewUrlResId);
            }
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[JarvisWebView] (getDefaultWebViewUrl) Exception: ", ex)));
        }
        // Pages reach this bridge object as window.AndroidWebViewBridge.
        this.webView.jsInterface = new PrintSession(this, this.webView, this, defaultUrl);
        this.webView.addJavascriptInterface(this.webView.jsInterface, "AndroidWebViewBridge");
        new ApplicationServer();
        JarvisViewClient webViewClient = new JarvisViewClient(webView, this, defaultUrl);
        this.webView.setWebViewClient(webViewClient);

        this.webView.setWebChromeClient( new JarvisChromeClient(this.webView, this, this, webView) );

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        this.webView.webViewHelper = new WebViewHelper(14, this);
        this.webView.sdkListener = new FinishTask(this, this.callbackRegistry, this.options);
        this.webView.eventListener = new JsonEventTask(2, this);

        this.setTitle("");

        final Context context = getApplicationContext();
        String SDK_WEB_XPATH_ANDORID_PLATFORM_HOST = context.getResources().getString(R.string.SDK_WEB_XPATH_ANDORID_PLATFORM_HOST);

        // An empty host string throws an Error, which ends onCreate before the framework service
        // starts or any receiver is registered.
        if (SDK_WEB_XPATH_ANDORID_PLATFORM_HOST.isEmpty()) {
            throw new Error("Missing webView URL configuration");
        }

        String absoluteUrl = UrlBuilder.build(context.getResources().getString(2131689771),
                context.getResources().getString(2131689618));
        absoluteUrl = UrlBuilder.build(absoluteUrl, null);

        String uri = this.getIntent().getDataString();
        if(uri != null && uri.contains("?") && !uri.endsWith("?")) {
            String[] queryParts = uri.split("\\?", 2);
            String query = queryParts[1];
            absoluteUrl = UrlBuilder.build(absoluteUrl, query);
        }

        // --- START Framework Host connection service ---
        Promise kernelTask = new Promise();
        String sdkUrl = SDK_WEB_XPATH_ANDORID_PLATFORM_HOST;

        String initUrl = absoluteUrl;
        // If the framework host service has not started, loading waits until kernelTask resolves.
        // Otherwise the pages are loaded on the UI thread at once.
        if(!(Boolean) FrameworkHostService.startedState.value) {
            kernelTask.addResolveListener(new UiThreadTrigger(this, this, sdkUrl, initUrl));
        } else {
            JarvisWebView webView = this.webView;
            runOnUiThread( new WebViewTask(sdkUrl, initUrl, webView, 13, false) );
        }

        // These static fields are set before startService below, so they are already assigned when
        // the service is started.
        FrameworkHostService.currentActivity = this;
        FrameworkHostService.frameworkVersion = "3.306.3-0330603";
        FrameworkHostService.kernelTask = kernelTask;

        try {
            Intent frameworkServiceIntent = new Intent(this, FrameworkHostService.class);
            this.startService(frameworkServiceIntent);

            // The restart receiver is created and registered only once per process, no matter how
            // many activities are created.
            if(FrameworkHostService.restartReceiver == null) {
                FrameworkHostService.restartReceiver = new SdkEventReceiver(this, 1);
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        FrameworkHostService.restartReceiver, new IntentFilter("com.dortatix.mceiotraceagent.RestartMe"));
            }
        } catch(Exception ex){
            Log.d("mce", MessageFormatter.format(StringJoins.join("[mceFramework] Exception (initialize): ", ex)));
        }

        // The ready promise is read from the service after it has been started. Success and
        // failure each get their own listener.
        Promise readyTask = FrameworkHostService.readyTask;

        readyTask.addResolveListener(new FrameworkInitTrigger(this, 0, this));
        readyTask.addRejectListener(new InitFailureTrigger(0, this));
        // --- END Framework Host connection service ---

        IntentFilter eventFilters = new IntentFilter();
        // One receiver handles both actions. It is unregistered in onDestroy.
        eventFilters.addAction("sdkEventHandler");
        eventFilters.addAction("externalActivityHandler");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, eventFilters);

        // Send SDK Loaded
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sdkDidLoad"));
    }

    @Override
    public final void onPause() {
        Log.e("mce", MessageFormatter.format("[AppActivity] AppActivity Paused"));
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log.e("mce", MessageFormatter.format("[AppActivity] AppActivity Resumed"));
        super.onResume();

        // Resolve a pending wireless transfer once the activity is back in front
        if(this.pendingAction != null && this.pendingAction.equals("wirelessTransfer")) {
            // The pending action is cleared before the broadcast, so each wireless transfer
            // resolves only once.
            this.pendingAction = null;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wirelessTransferResolve"));
        }
    }

    @Override
    public final void onStart() {
        Log.e("mce", MessageFormatter.format("[AppActivity] AppActivity Started"));
        if(null != this.serviceTimers) {
            // restart the service timers only when they are not running
            if(ServiceTimers.hasActiveTimers() == false) {
                // Locale.US keeps the lowercased service keys the same whatever the device
                // language is.
                Locale locale = Locale.US;
                Auth auth = (Auth) ServiceManager.getService(ServiceManager.ServiceName.Auth.name().toLowerCase(locale));
                if (auth != null) {
                    auth.initTimerTask();
                }
                Logging logging = (Logging) ServiceManager.getService(ServiceManager.ServiceName.Logging.name()
                        .toLowerCase(locale));
                if (logging != null) {
                    logging.initTimers();
                }
                if (auth != null && auth.isTimerAlive() && logging != null) {
                    logging.isTimersAlive();
                }
            }
        }
        super.onStart();
    }

    @Override
    public final void onStop() {
        Log.e("mce", MessageFormatter.format("[AppActivity] AppActivity Stopped"));
        if(null != this.serviceTimers) {
            // cancel the service timers only when they are running
            if(ServiceTimers.hasActiveTimers()) {
                // onStop mirrors onStart: the timers are cancelled only while some are active, so
                // a second stop does nothing.
                Locale locale = Locale.US;
                Auth auth = (Auth) ServiceManager.getService(ServiceManager.ServiceName.Auth.name().toLowerCase(locale));
                if (auth != null) {
                    auth.cancelTimerTask();
                }
                Logging logging = (Logging) ServiceManager.getService(ServiceManager.ServiceName.Logging.name()
                        .toLowerCase(locale));
                if (logging != null) {
                    logging.cancelTimers();
                }
                if (auth != null && !auth.isTimerAlive() && logging != null) {
                    logging.isTimersAlive();
                }
            }
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Log.e("mce", MessageFormatter.format("[AppActivity] AppActivity Destroyed"));
        // The back handler is released before the web view is torn down.
        PredictiveBackManager predictiveBackManager = this.predictiveBackManager;
        if (predictiveBackManager != null) {
            predictiveBackManager.cleanup(this);
        }

        // Resets the cached back-button block so the next launch starts with back enabled.
        SharedPreferencesHandler.saveBooleanValueInCache(this, "setBackButtonDisabled",
                "disabled", false, false);
        // Child views are removed before destroy, and the field is set to null so handleBackPress
        // skips the web view afterwards.
        if(this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }

        // Stops event broadcasts to this instance before the static reference is cleared.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.eventReceiver);
        AppActivity.instance = null;
        super.onDestroy();
        this.finish();
    }
}
