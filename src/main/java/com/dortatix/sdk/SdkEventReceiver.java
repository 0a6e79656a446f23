/*
 * Broadcast receiver with two roles chosen by kind. With a nonzero kind it restarts the activity
 * named in the intent's "Activity" extra after a one-second pause, using the AppActivity as
 * context. With kind 0 it maintains the activity's per-event listener lists from "sdkEventHandler"
 * broadcasts and records the target of "externalActivityHandler" broadcasts in pendingAction.
 * Other actions and null intents are ignored.
 */
package com.dortatix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import strings.StringJoins;

import logging.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public final class SdkEventReceiver extends BroadcastReceiver {
  public final int kind;
  
  public final AppActivity activity;
  
  public SdkEventReceiver(AppActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
  
  @Override
  public final void onReceive(Context receiverContext, Intent intent) {
    String className;
    if (this.kind != 0) {
      // Restarts the activity whose class name is carried in the intent.
      Context context = this.activity;
      className = intent.getStringExtra("Activity");
      Class<?> activityClass;
      try {
        // An unknown class name is logged and leaves activityClass null, which skips the restart.
        activityClass = Class.forName(className);
      } catch (ClassNotFoundException classNotFoundException) {
        Log.d("mce", MessageFormatter.format("[mceFramework] Exception (initRestartBroadcast): " + classNotFoundException));
        activityClass = null;
      } 
      if (activityClass != null)
        try {
          // The sleep blocks whichever thread delivers the broadcast for one second; an interrupt
          // or a failed start is only logged.
          Thread.sleep(1000L);
          Intent restartIntent = new Intent(context, activityClass);
          restartIntent.addFlags(276824064);
          context.startActivity(restartIntent);
        } catch (Exception exception) {
          Log.d("mce", MessageFormatter.format(StringJoins.join("[mceFramework] Exception (initRestartBroadcast): ", exception)));
        }  
      return;
    } 
    AppActivity appActivity = this.activity;
    if (intent != null && "sdkEventHandler".equals(intent.getAction())) {
      String action = intent.getStringExtra("action");
      String eventName = intent.getStringExtra("eventName");
      String eventId = intent.getStringExtra("eventId");
      // A broadcast missing any of action, eventName or eventId is dropped, as is any action other
      // than add or remove.
      if (action != null && eventName != null && eventId != null)
        if (action.equals("addEventListener")) {
          // Without a "funct" extra nothing is added. The event's list is created on first use,
          // and the same eventId may be added more than once, with each add becoming a separate
          // listener.
          if (intent.getSerializableExtra("funct") != null)
            appActivity.eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>())
                .add(new SdkEventListener(eventId, (SDKEventCallbackInterface) intent.getSerializableExtra("funct")));
        } else if (action.equals("removeEventListener")) {
          HashMap<String, ArrayList<SdkEventListener>> hashMap = appActivity.eventListeners;
          if (hashMap.get(eventName) != null) {
            // Removes every listener whose id matches; an event name with no list is a no-op.
            hashMap.get(eventName).removeIf(listener -> eventId.equals(listener.eventId));
          } 
        }  
    } else if (intent != null && "externalActivityHandler".equals(intent.getAction())) {
      String activityName = intent.getStringExtra("activityName");
      // A later broadcast overwrites any earlier pendingAction.
      if (activityName != null)
        appActivity.pendingAction = activityName; 
    } 
  }
}
