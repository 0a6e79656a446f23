package insets;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Outlined API 30 window inset calls.
 */
public final class WindowInsetsHelper {

    public static void prepareHideSystemBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyHideSystemBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void prepareShowSystemBars(Window window) {
        window.setDecorFitsSystemWindows(true);
    }
}
