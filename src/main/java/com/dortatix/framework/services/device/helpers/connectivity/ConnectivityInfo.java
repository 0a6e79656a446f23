package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import logging.MessageFormatter;

/**
 * NFC and SIM state for the Device service's settings.
 */
public class ConnectivityInfo {

	private final Context mContext;

	public ConnectivityInfo(Context context) {
		mContext = context;
	}

	/**
	 * "Not Supported" without an NFC adapter, otherwise "Enabled" or "Disabled"; empty when the
	 * lookup throws.
	 */
	public Object GetNFCStatus(Context context) {
		try {
			NfcAdapter adapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
			if (adapter == null) {
				return "Not Supported";
			}
			return adapter.isEnabled() ? "Enabled" : "Disabled";
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[ConnectivityInfo] (GetNFCStatus) Exception " + e));
		}
		return "";
	}

	/**
	 * True when a SIM card is in the device (any state but absent or unknown).
	 */
	public Object GetSimCardExistence() {
		int state = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
	}
}
