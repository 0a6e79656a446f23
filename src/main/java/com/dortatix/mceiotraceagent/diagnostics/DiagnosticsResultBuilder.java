/*
 * Accumulates a diagnostics result as a JSON object through chained setters and hands that object
 * out through build, which DiagnosticsProxy.done forwards. Every setter goes through safePut,
 * which writes one key and returns the builder, so calls chain and a repeated call overwrites the
 * earlier value.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

public class DiagnosticsResultBuilder
{
	public static String TEST_PASSED_REASON = "Test Success";
	public static String TEST_SKIPPED_REASON = "Test Skipped";
	public static String TEST_TIMEOUT_REASON = "Timeout";
	public static String TEST_FAILED_REASON = "Test Failed";
	public static String TEST_CANCELED_REASON = "Test Canceled";

	JSONObject m_resJson = new JSONObject();

	public enum Results { PASS, FAIL, WARNING, VALUE, ABORTED, CANCELED, SKIPPED }

	public DiagnosticsResultBuilder reason(String reason)
	{
		return safePut("reason", reason);
	}

	/**
	 * Most constants map to their lowercase name, but SKIPPED becomes "skip" and CANCELED becomes
	 * "cancelled".
	 */
	public DiagnosticsResultBuilder result(Results result)
	{
		String res = "";
		switch (result)
		{
			case PASS:
				res = "pass";
				break;
			case FAIL:
				res = "fail";
				break;
			case WARNING:
				res = "warning";
				break;
			case ABORTED:
				res = "aborted";
				break;
			case SKIPPED:
				res = "skip";
				break;
			case CANCELED:
				res = "cancelled";
				break;
			case VALUE:
				res = "value";
				break;
		}
		return safePut("result", res);
	}

	/**
	 * Any failure from put is swallowed, so a rejected key or value leaves the object without that
	 * entry and gives no notice.
	 */
	public DiagnosticsResultBuilder safePut(String key, Object val)
	{
		try
		{
			m_resJson.put(key, val);
		}
		catch (Exception e) {}
		return this;
	}

	public DiagnosticsResultBuilder value(Object value)
	{
		return safePut("value", value);
	}

	/**
	 * Returns the builder's own object rather than a copy, so later setter calls also change a
	 * result already obtained.
	 */
	public JSONObject build()
	{
		return m_resJson;
	}
}
