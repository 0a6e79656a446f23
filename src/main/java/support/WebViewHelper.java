package support;

import com.dortatix.sdk.AppActivity;

/**
 * Run after each page load of the web UI: shows the system bars over the page (AppActivity.showSystemBars).
 */
public final class WebViewHelper implements Runnable {
    public final int kind;
    public final AppActivity activity;

    public WebViewHelper(int kind, AppActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppActivity.showSystemBars(this.activity, this.activity);
    }
}
