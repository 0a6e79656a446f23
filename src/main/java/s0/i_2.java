/*
 * An attach listener that acts once, on the first attach. It removes itself, reads the window
 * token of an activity held through a weak reference, and passes the token and the activity to c.g
 * when both exist. Detaching does nothing beyond the argument check.
 */
package s0;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class i_2 implements View.OnAttachStateChangeListener {
    public final j_2 c;
    public final WeakReference d;

    public i_2(j_2 sidecarCompat, Activity activity) {
        Q3.g_2.f("sidecarCompat", sidecarCompat);
        this.c = sidecarCompat;
        // A weak reference, so a pending listener does not keep the activity alive.
        this.d = new WeakReference<>(activity);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Q3.g_2.f("view", view);
        // Removed before any other work, so a later re-attach does not call c.g again.
        view.removeOnAttachStateChangeListener(this);

        Activity ctx = (Activity) d.get();
        Window window;
        WindowManager.LayoutParams params;
        IBinder token = null;
        // Each step can be null, and the token stays null until the window's attributes carry one.
        if (ctx != null && (window = ctx.getWindow()) != null && (params = window.getAttributes()) != null) {
            token = params.token;
        }

        // If the activity has been collected or has no token yet, nothing is passed on, and the
        // listener is already removed.
        if (ctx == null) return;
        if (token == null) return;

        c.g(token, ctx);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        Q3.g_2.f("view", view);
    }
}
