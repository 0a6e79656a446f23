package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatix.jarviswebview.JarvisWebView;

/**
 * Marks the web view's framework as loaded on the "frameworkLoaded" broadcast.
 */
public final class FrameworkLoadedReceiver extends BroadcastReceiver {
    public final int kind;
    public final JarvisWebView view;

    public FrameworkLoadedReceiver(int kind, JarvisWebView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.view.frameworkAlreadyLoaded = true;
    }
}
