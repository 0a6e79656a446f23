/*
 * Contract for a named pairing helper that is given a service name and an Android Context, and
 * whose lifecycle and connection operations all answer through Promise objects.
 */
package com.dortatix.framework.services.pairing.Helpers;

import android.content.Context;

import com.dortatix.framework.internals.Promise;

import org.json.JSONObject;

public interface PairingHelper {
	String getHelperName();
	void setServiceName(String name);
	void setContext(Context context);
	Promise initialize();
	Promise getStatus();
	Promise connect(JSONObject connectData);
	Promise registerListener(JSONObject listner);
	Promise disconnect();
}
