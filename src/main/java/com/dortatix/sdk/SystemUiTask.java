/*
 * Runnable that sets the view's system UI visibility: kind 0 clears all flags, and any other kind
 * sets only the light status bar flag.
 */
package com.dortatix.sdk;

import android.view.View;

public final class SystemUiTask implements Runnable {
  // Selects which system UI visibility flags are applied.
  public final int kind;
  
  public final View view;
  
  public SystemUiTask(View view, int kind) {
    this.kind = kind;
    this.view = view;
  }
  
  @Override
  public final void run() {
    View decorView = this.view;
    // setSystemUiVisibility replaces the whole flag set, so either branch drops flags applied
    // earlier.
    if (this.kind != 0) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      return;
    } 
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
  }
}
