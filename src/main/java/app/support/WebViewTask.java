package app.support;

import android.webkit.WebView;

import promise.Promise;
import promise.SyncReleaser;

/**
 * kind 12: (lock, promise, doneHolder) waits on the promise for Promise.waitUntilDone.
 * kind 13: (sdkUrl, initUrl, webView) loads the web UI at initUrl into the view.
 */
public final class WebViewTask implements Runnable {
    public final int kind;
    public final Object lock;
    public final Object target;
    public final Object doneHolder;

    public WebViewTask(Object lock, Object target, Object doneHolder, int kind, boolean unused) {
        this.kind = kind;
        this.lock = lock;
        this.target = target;
        this.doneHolder = doneHolder;
    }

    @Override
    public final void run() {
        if (this.kind == 13) {
            ((WebView) this.doneHolder).loadUrl((String) this.target);
            return;
        }
        synchronized (this.lock) {
            ((Promise) this.target).addResolveListener(new SyncReleaser(this, 0));
            ((Promise) this.target).addRejectListener(new SyncReleaser(this, 1));
        }
    }
}
