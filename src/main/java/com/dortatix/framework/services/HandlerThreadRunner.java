/*
 * Body of the thread that owns a service's request handler: it prepares a looper, publishes the
 * handler under the wait lock, then loops processing messages.
 */
package com.dortatix.framework.services;

import android.os.Handler;
import android.os.Looper;

public final class HandlerThreadRunner implements Runnable {

    public final ResultReplier listener;

    public HandlerThreadRunner(ResultReplier listener) {

        this.listener = listener;

    }

    @Override
    public final void run() {

        Looper.prepare();

        synchronized (Service.getRequestHandlerWaitLock((Service) this.listener.target)) {

            ((Service) this.listener.target).mRequestHandler = new Handler(new IncomingMessageHandler(this));

            // Wakes a caller blocked in Service.call waiting for mRequestHandler to exist.
            Service.getRequestHandlerWaitLock((Service) this.listener.target).notify();

        }

        Looper.loop();

    }

}
