package com.dortatix.framework.services.display;

/**
 * The screen that owns the status bar (AppActivity) applies the display service's status bar calls.
 */
public interface DisplayDelegate {
    void setStatusBarColor(String color);

    void setStatusBarStyle(IPC.StatusBarStyle style);
}
