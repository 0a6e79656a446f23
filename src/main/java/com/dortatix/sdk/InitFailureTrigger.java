/*
 * Failure trigger chosen by kind. With kind 0 it logs the error result and finishes the target
 * Activity; with any other kind it rejects the target Promise with null, so no error is passed on.
 */
package com.dortatix.sdk;

import android.util.Log;

import promise.Promise;
import promise.Trigger;
import logging.MessageFormatter;

public final class InitFailureTrigger implements Trigger {
  public final int kind;
  
  public final Object target;
  
  public InitFailureTrigger(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  
  @Override
  public final void onTrigger(Object result) {
    if (this.kind != 0) {
      ((Promise)this.target).reject(null);
      return;
    } 
    Log.d("mce", MessageFormatter.format("[AppActivity] Init failed, finishing, Error: " + result));
    ((android.app.Activity)this.target).finish();
  }
}
