package com.dortatix.diagnostics;

/**
 * MCERunnable must be used instead of Runnable in order to avoid throwing
 * exception or error to unexpected location.
 *
 * MCERunnable will handle all exceptions and errors and it will report or ignored them
 */
public abstract class MCERunnable implements Runnable {

    DiagnosticsTestThrowableHandler mDiagnosticsTestThrowableHandler;

    public MCERunnable(DiagnosticsTestThrowableHandler diagnosticsTestThrowableHandler) {
        mDiagnosticsTestThrowableHandler = diagnosticsTestThrowableHandler;
    }

    @Override
    public void run() {
        // Any Throwable from mce_run is caught, so run() never throws to its caller.
        try {
            mce_run();
        } catch (final Throwable throwable) {
            // The handler runs on a new thread, so run() returns without waiting for it. When no
            // handler is set, the throwable is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mDiagnosticsTestThrowableHandler != null)
                        mDiagnosticsTestThrowableHandler.handleThrowable(throwable);
                }
            }).start();
        }
    }

    /**
     * Whenever you need to write Runnable use a MCERunnable and
     * write your code at abstract method mce_run().
     */
    public abstract void mce_run();
}
