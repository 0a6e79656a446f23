package window;

import android.view.Window;

/**
 * Outlined API 30 call: content fits inside the system bars again.
 */
public final class WindowInsetsHelper {
    public static void restoreSystemInsets(Window window) {
        window.setDecorFitsSystemWindows(true);
    }
}
