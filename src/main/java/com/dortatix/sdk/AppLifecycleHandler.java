package com.dortatix.sdk;

import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Broadcasts the app's pause, resume and destroy (see AppLifecycleHandler$1).
 */
public final class AppLifecycleHandler {
    public AppLifecycleHandler(ServiceTimers timers) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleHandler$1(timers));
    }
}
