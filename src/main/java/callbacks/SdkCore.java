package callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.webview.JarvisViewClient;

/**
 * Waits for "frameworkLoaded" after a page finished before the framework was up, then runs the page's
 * set-up again, which now hands the page its environment; once.
 */
public final class SdkCore extends BroadcastReceiver {
    public final JarvisViewClient client;
    public final WebView view;

    public SdkCore(JarvisViewClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        this.client.view.frameworkAlreadyLoaded = true;
        this.client.onPageFinished(this.view, this.view.getUrl());
    }
}
