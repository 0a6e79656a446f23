package checks;

import android.os.Looper;

/**
 * Argument and thread checks of the task helpers in app.splash.SplashUtils.
 */
public final class Preconditions {
    public static void checkNotMainThread(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
