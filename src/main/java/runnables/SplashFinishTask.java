package runnables;

import android.view.View;
import android.widget.RelativeLayout;

import com.dortatix.sdk.AppActivity;

/**
 * Ends the splash: removes the native splash, hides the HTML splash and shows the other views again.
 */
public final class SplashFinishTask implements Runnable {
    public final AppActivity activity;
    public final AppActivity host;
    public final int kind;

    public SplashFinishTask(AppActivity activity, AppActivity host, int kind, boolean unused) {
        this.activity = activity;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.splashActive = false;
        RelativeLayout layout = this.activity.findViewById(app.mce.demo.R.id.mainLayout);
        if (layout == null) {
            return;
        }
        if (this.activity.splashLayout != null) {
            layout.removeView(this.activity.splashLayout);
        }
        for (int index = 0; index < layout.getChildCount(); index++) {
            View v = layout.getChildAt(index);
            v.setVisibility(v.getId() == app.mce.demo.R.id.splashHtml ? View.GONE : View.VISIBLE);
        }
        this.activity.splashHolder = null;
    }
}
