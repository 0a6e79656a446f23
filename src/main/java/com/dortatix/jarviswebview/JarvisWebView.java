/*
 * Extends WebView with a view that listens for the local frameworkLoaded broadcast from the moment
 * it is built and records whether the framework host had already started by then. It holds
 * per-view state set from outside, such as flow input, an error promise and a print-session JS
 * interface, and turns pauseTimers and resumeTimers into no-ops.
 */
package com.dortatix.jarviswebview;

import receivers.FrameworkLoadedReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.webkit.WebView;

import support.WebViewHelper;

import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.sdk.FinishTask;

import org.json.JSONObject;

import promise.Promise;

import app.webview.JsonEventTask;
import app.webview.PrintSession;

public class JarvisWebView extends WebView {

	public static final int DEFAULT_VALUE = 0;

	public final Context context;

	public JsonEventTask eventListener;

	public FinishTask sdkListener;

	public BroadcastReceiver frameworkLoadedReceiver;

	public WebViewHelper webViewHelper;

	public JSONObject flowInput;

	public boolean remountViewAfterExitFullscreen = true;

	public Promise webViewErrorPromise = null;

	public boolean frameworkAlreadyLoaded = false;

	public boolean hostBroughtToFront = false;

	public boolean keepScreenOnWasRunning = false;

	public PrintSession jsInterface;

	public PrintSession getJsInterface() {
		return jsInterface;
	}

	public JarvisWebView(Context context, AttributeSet set)
	{
		super(context, set);

		this.context = context;
		frameworkLoadedReceiver = new FrameworkLoadedReceiver(5, this);
		final IntentFilter filter = new IntentFilter();
		filter.addAction("frameworkLoaded");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
		// reach the receiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(frameworkLoadedReceiver, filter);

		this.sdkListener = null;
		this.webViewHelper = null;
		this.flowInput = null;

		// Reads the host service's shared flag once; later changes to that flag do not update this
		// field.
		if ((Boolean) FrameworkHostService.startedState.value) {
			frameworkAlreadyLoaded = true;
		}
	}

	public void setWebViewErrorPromise(Promise promise){
		webViewErrorPromise = promise;
	}

	@Override
	public final void pauseTimers() {
	}
	
	@Override
	public final void resumeTimers() {
	}

	public void setFlowInput(JSONObject params) {
		this.flowInput = params;
	}
	
	public void setRemountViewAfterExitFullscreen(boolean status)
	{
		this.remountViewAfterExitFullscreen = status;
	}
	
}
