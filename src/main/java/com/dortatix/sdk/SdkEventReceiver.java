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
  
  public SdkEventReceiver(AppActivity paramAppActivity, int paramInt) {
    this.kind = paramInt;
    this.activity = paramAppActivity;
  }
  
  @Override
  public final void onReceive(Context paramContext, Intent paramIntent) {
    String str;
    if (this.kind != 0) {
      // Restarts the activity whose class name is carried in the intent.
      Context context = this.activity;
      str = paramIntent.getStringExtra("Activity");
      Class<?> activityClass;
      try {
        activityClass = Class.forName(str);
      } catch (ClassNotFoundException classNotFoundException) {
        Log.d("mce", MessageFormatter.format("[mceFramework] Exception (initRestartBroadcast): " + classNotFoundException));
        activityClass = null;
      } 
      if (activityClass != null)
        try {
          Thread.sleep(1000L);
          Intent intent = new Intent(context, activityClass);
          intent.addFlags(276824064);
          context.startActivity(intent);
        } catch (Exception exception) {
          Log.d("mce", MessageFormatter.format(StringJoins.join("[mceFramework] Exception (initRestartBroadcast): ", exception)));
        }  
      return;
    } 
    AppActivity appActivity = this.activity;
    if (paramIntent != null && "sdkEventHandler".equals(paramIntent.getAction())) {
      String str1 = paramIntent.getStringExtra("action");
      String str2 = paramIntent.getStringExtra("eventName");
      String str3 = paramIntent.getStringExtra("eventId");
      if (str1 != null && str2 != null && str3 != null)
        if (str1.equals("addEventListener")) {
          if (paramIntent.getSerializableExtra("funct") != null)
            appActivity.eventListeners.computeIfAbsent(str2, name -> new ArrayList<>())
                .add(new SdkEventListener(str3, (SDKEventCallbackInterface) paramIntent.getSerializableExtra("funct")));
        } else if (str1.equals("removeEventListener")) {
          HashMap<String, ArrayList<SdkEventListener>> hashMap = appActivity.eventListeners;
          if (hashMap.get(str2) != null) {
            hashMap.get(str2).removeIf(listener -> str3.equals(listener.eventId));
          } 
        }  
    } else if (paramIntent != null && "externalActivityHandler".equals(paramIntent.getAction())) {
      String str1 = paramIntent.getStringExtra("activityName");
      if (str1 != null)
        appActivity.pendingAction = str1; 
    } 
  }
}
