/*
 * Runnable applying one window change chosen by kind: 0 hides the system bars, 1 shows them, and
 * any other value applies the activity's statusBarColor.
 */
package com.dortatix.sdk;

import insets.WindowInsetsHelper;

import android.view.WindowInsetsController;

public final class WindowStyleTask implements Runnable {
  // Selects which window adjustment this task performs.
  public final int kind;
  
  public final AppActivity activity;
  
  public WindowStyleTask(AppActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    AppActivity appActivity = this.activity;
    switch (this.kind) {
      case 0: {
        // When the window returns no insets controller, cases 0 and 1 do nothing and don't fall
        // back to another method.
        WindowInsetsController insetsController = appActivity.getWindow().getInsetsController();
        if (insetsController != null)
          WindowInsetsHelper.hideSystemBars(insetsController); 
        return;
      }
      case 1: {
        WindowInsetsController insetsController = appActivity.getWindow().getInsetsController();
        if (insetsController != null)
          WindowInsetsHelper.showSystemBars(insetsController); 
        return;
      }
      default:
        // statusBarColor is read when the task runs, so a change made before it executes is
        // applied.
        appActivity.getWindow().setStatusBarColor(appActivity.statusBarColor);
        return;
    } 
  }
}
