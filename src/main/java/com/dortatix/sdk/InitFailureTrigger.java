package com.dortatix.sdk;

import android.util.Log;

import promise.Promise;
import promise.Trigger;
import logging.MessageFormatter;

public final class InitFailureTrigger implements Trigger {
  public final int kind;
  
  public final Object target;
  
  public InitFailureTrigger(int paramInt, Object paramObject) {
    this.kind = paramInt;
    this.target = paramObject;
  }
  
  @Override
  public final void onTrigger(Object paramObject) {
    if (this.kind != 0) {
      ((Promise)this.target).reject(null);
      return;
    } 
    Log.d("mce", MessageFormatter.format("[AppActivity] Init failed, finishing, Error: " + paramObject));
    ((android.app.Activity)this.target).finish();
  }
}
