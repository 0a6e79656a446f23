package com.dortatix.mceiotraceagent.diagnostics;

/**
 * Handler of one diagnostics session event (DiagnosticsEvents.On*).
 */
public interface EventHandler {
	void onEvent(Object event);
}
