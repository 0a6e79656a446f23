package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

/**
 * Receives the answer to a question a test sent to the user (DiagnosticsProxy.askUser).
 */
public interface ResponseCallback {
	void onResponse(JSONObject response);
}
