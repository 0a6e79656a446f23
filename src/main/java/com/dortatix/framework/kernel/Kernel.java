package com.dortatix.framework.kernel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortatix.framework.transports.WebSocketServiceTransport;
import com.dortatix.frameworkhost.FrameworkHostService;

import host.KernelStartListener;
import logging.MessageFormatter;
import promise.Promise;

/**
 * Starts the framework once: copies the configuration assets, boots the services in order on the main
 * looper, starts the WebSocket transport (port 9898), then resolves the kernel task and tells the listener.
 */
public class Kernel {
    private final Context context;
    private final Promise kernelTask;

    private Kernel(Context context, Promise kernelTask) {
        this.context = context;
        this.kernelTask = kernelTask;
    }

    public static Kernel initialize(Context context, Promise kernelTask) {
        return new Kernel(context, kernelTask);
    }

    public void start(KernelStartListener listener) {
        FrameworkHostService.startedState.value = true;
        InstallAgent.initialize(context).addResolveListener(installed -> new Handler(Looper.getMainLooper()).post(() ->
                ServiceManager.initialize(context).addResolveListener(booted -> {
                    Log.d("mce", MessageFormatter.format("[Kernel] services booted"));
                    new Thread(new WebSocketServiceTransport(context)).start();
                    if (kernelTask != null) {
                        kernelTask.resolve(true);
                    }
                    listener.onTrigger(booted);
                })));
    }
}
