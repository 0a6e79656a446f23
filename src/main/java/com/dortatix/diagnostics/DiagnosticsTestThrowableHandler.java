package com.dortatix.diagnostics;

/**
 * Takes what a diagnostics test's work throws (MCERunnable, AudioRecorder), so the test can report it.
 */
public interface DiagnosticsTestThrowableHandler {
    void handleThrowable(Throwable throwable);
}
