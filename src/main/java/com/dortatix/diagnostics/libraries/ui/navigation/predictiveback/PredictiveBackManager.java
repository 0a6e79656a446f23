/*
 * Holds at most one back callback per manager, builds it through PredictiveBackHelper on API level
 * TIRAMISU and later, and unregisters it in cleanup.
 */
package com.dortatix.diagnostics.libraries.ui.navigation.predictiveback;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;

public class PredictiveBackManager{

  private OnBackInvokedCallback mOnBackInvokeCallback;

  public PredictiveBackManager(){

  }

  public void cleanup(Activity activity){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if(mOnBackInvokeCallback != null)
        PredictiveBackHelper.cleanup(activity, mOnBackInvokeCallback);
    }
    // Cleared on every call, including on older API levels, so a second cleanup does nothing.
    mOnBackInvokeCallback = null;
  }

  public void setup(Activity activity, PredictiveBackHelper.CustomBackHandler customBackHandler){
    // Predictive Back API is enabled only for Android 13 or above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if(activity != null) {
        mOnBackInvokeCallback = PredictiveBackHelper.setup(activity, customBackHandler);
      }
    }
  }
}
