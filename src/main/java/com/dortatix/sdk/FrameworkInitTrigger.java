/*
 * Promise trigger with two behaviours chosen by kind. With kind 0 it marks framework start-up:
 * owner and payload must both be the AppActivity, which receives a local "frameworkLoaded"
 * broadcast and becomes the display service's delegate, and then the SdkCore singleton's promise
 * is resolved. With any other kind, owner must be an SdkCore and payload a JSONArray, which is
 * written to that core's logging service.
 */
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
  
  public final Object owner;
  
  public final Object payload;
  
  public FrameworkInitTrigger(Object owner, int kind, Object payload) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }
  
  @Override
  public final void onTrigger(Object result) {
    // The casts throw ClassCastException if owner or payload don't match the kind. core.logging
    // must already be set, as LoggingServiceTrigger does.
    if (this.kind != 0) {
      ((Logging)((SdkCore)this.owner).logging).writeEvents((JSONArray)this.payload);
      return;
    } 
    Log.d("mce", MessageFormatter.format("Framework Initialized"));
    Intent intent = new Intent("frameworkLoaded");
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance((AppActivity)this.payload);
    broadcaster.sendBroadcast(intent);
    AppActivity appActivity = (AppActivity)this.owner;
    appActivity.getClass();
    Display display = (Display)ServiceManager.getService("display");
    // If no display service is registered, no delegate is set and start-up still continues.
    if (display != null)
      display.mDisplayDelegate = appActivity; 
    // The promise is resolved with null only after the broadcast and the delegate assignment have
    // both happened.
    Promise promise = (Promise)SdkCore.getInstance().promise;
    promise.resolve(null);
  }
}
