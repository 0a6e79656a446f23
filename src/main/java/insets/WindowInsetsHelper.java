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

    // Content is laid out under the system bars; the layout pads itself with the insets.
    public static void prepareWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void disableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    public static void setInsetsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Light status bar style: light icons on the bar.
    public static void hideSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    // Dark status bar style: dark icons on the bar.
    public static void showSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
