/*
 * Adapts the predictive-back helper's custom back callback to the owning activity, calling its
 * handleBackPress with that same activity as the argument.
 */
package com.dortatix.sdk;

import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackHelper;

public final class BackPressHandler implements PredictiveBackHelper.CustomBackHandler {
  public final AppActivity activity;
  
  public BackPressHandler(AppActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onCustomBackPressed() {
    AppActivity appActivity = this.activity;
    appActivity.handleBackPress(appActivity);
  }
}
