package com.dortatix.sdk;

import android.content.Intent;
import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.display.Display;
import com.dortatix.framework.services.logging.Logging;

import org.json.JSONArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import promise.Promise;
import promise.Trigger;
import logging.MessageFormatter;

public final class FrameworkInitTrigger implements Trigger {
  public final int kind;
  
  public final Object activity;
  
  public final Object payload;
  
  public FrameworkInitTrigger(Object paramObject1, int paramInt, Object paramObject2) {
    this.kind = paramInt;
    this.activity = paramObject1;
    this.payload = paramObject2;
  }
  
  @Override
  public final void onTrigger(Object paramObject) {
    if (this.kind != 0) {
      ((Logging)((SdkCore)this.activity).logging).writeEvents((JSONArray)this.payload);
      return;
    } 
    Log.d("mce", MessageFormatter.format("Framework Initialized"));
    Intent intent = new Intent("frameworkLoaded");
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance((AppActivity)this.payload);
    broadcaster.sendBroadcast(intent);
    AppActivity appActivity = (AppActivity)this.activity;
    appActivity.getClass();
    Display display = (Display)ServiceManager.getService("display");
    if (display != null)
      display.mDisplayDelegate = appActivity; 
    Promise promise = (Promise)SdkCore.getInstance().promise;
    promise.resolve(null);
  }
}
