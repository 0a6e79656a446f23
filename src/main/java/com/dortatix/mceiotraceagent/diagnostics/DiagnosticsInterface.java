/*
 * Callbacks for a diagnostic test: start with its variables, skip, and two cancel paths.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

public interface DiagnosticsInterface{

	void onTestStart(JSONObject diagnosticVars);
	void onTestSkip();
	void onTestCancel();	
	void onTestCancelBackKey();

}
