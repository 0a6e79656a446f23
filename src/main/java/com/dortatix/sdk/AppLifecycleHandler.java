package com.dortatix.sdk;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts the app's pause, resume and destroy (see LifecycleBroadcaster).
 */
public final class AppLifecycleHandler {
    public AppLifecycleHandler(ServiceTimers timers) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleBroadcaster(timers));
    }

    static class LifecycleBroadcaster implements LifecycleEventObserver {
      public final ServiceTimers timers;
      
      public LifecycleBroadcaster(ServiceTimers timers) { this.timers = timers; }
      
      @Override
      public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        String eventName = null;
        if (event.name().equalsIgnoreCase(Lifecycle.Event.ON_PAUSE.name()) == true) {
          eventName = "com.dortatix.action.onPause";
        } else if (event.name().equalsIgnoreCase(Lifecycle.Event.ON_RESUME.name()) == true) {
          eventName = "com.dortatix.action.onResume";
        } else if (event.name().equalsIgnoreCase(Lifecycle.Event.ON_DESTROY.name()) == true) {
          eventName = "com.dortatix.action.onDestroy";
        } 
        if (eventName != null) {
          Intent intent = new Intent(eventName);
          LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this.timers.activity);
          broadcaster.sendBroadcast(intent);
        } 
      }
    }
}
