package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.provider.Settings;

/**
 * Changes connectivity state for the Device service's settings.
 */
public class ConnectivityUsage {

	private final Context mContext;

	public ConnectivityUsage(Context context) {
		mContext = context;
	}

	/**
	 * Writes the location mode; throws (SecurityException) when the app may not write secure
	 * settings, and the caller then opens the location settings screen.
	 */
	public static void toggleGPS(Context context, boolean enable) {
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
				enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
	}
}
