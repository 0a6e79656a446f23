package com.dortatix.framework.services.display;

/**
 * The screen that the Display service changes the status bar of (AppActivity, set as the
 * service's mDisplayDelegate).
 */
public interface DisplayDelegate {
    void setStatusBarColor(String color);

    void setStatusBarStyle(IPC.StatusBarStyle style);
}
