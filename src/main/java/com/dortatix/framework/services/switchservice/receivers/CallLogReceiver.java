/*
 * Writes received call log rows into the call log provider. handleSwitchItem passes the "details"
 * rows through three filters (unknown columns, unsupported call types, numbers starting with "-"
 * on older releases) before a bulk insert. It then relays the insert promise to the caller's
 * promise, marking the meta data with isFinished on each event and storing the inserted count for
 * getCount.
 */
package com.dortatix.framework.services.switchservice.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.CallLog;

import com.dortatix.framework.internals.DBHelper;
import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogReceiver extends SwitchItemReceiver {

	private Context mCtx;
	private int mCount = 0;

	public CallLogReceiver(Context ctx, Promise promise) {
		super(ctx, promise);
		this.mCtx = ctx;
	}

	@Override
	protected String getName() {
		return "callLog";
	}

	@Override
	protected int getCount() {
		return mCount;
	}

	@Override
	protected SwitchErrorCode handleSwitchItem(final DatabaseSwitchItem item, final Promise promise) {
		ContentResolver cResolver = mCtx.getContentResolver();
		JSONObject jResponse = item.getData();
		try {
			JSONArray details = jResponse.getJSONArray("details");

			details = DBHelper.removeIncompatibleColumns(details, CallLog.Calls.CONTENT_URI, mCtx);
			details = removeUnsupportedCallTypes(details);
			details = removeUnknownCallsIfNeeded(details);

			Promise insertPromise = DBHelper.bulkInsert(cResolver, CallLog.Calls.CONTENT_URI, details);
			insertPromise.onEvent(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object args) {
					mCount = (int) args;
					JSONObject metaData = item.getMetaData();
					try {
						// The flag is set on the item's own meta data object, so it stays set for
						// anyone holding that object.
						metaData.put("isFinished", true);
					} catch (Exception e) {
					}
					promise.event(metaData);
					Logger.log("[CallLogReceiver] handleNextItem result for item: " + args);
				}
			});
			insertPromise.onFail(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object args) {
					promise.reject(args);
				}
			});
			insertPromise.onDone(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object args) {
					Logger.log("[CallLogReceiver] Done: " + args);
					promise.resolve(args);
				}
			});

		} catch (Exception e) {
			// A non-numeric "type" makes parseInt in removeUnsupportedCallTypes throw, and that
			// also ends here.
			Logger.log("[CallLogReceiver]", "handleSwitchItem exception in " + e.toString());
			return SwitchErrorCode.GENERAL_ERROR;
		}

		return SwitchErrorCode.OK;
	}

	/**
	 * True for missed, incoming and outgoing calls, and for blocked calls only on Android 7.1 (API
	 * 25) or later or when the manufacturer string is exactly "samsung".
	 */
	private boolean isCallTypeSupported(int callType) {
		// Blocked calls are supported from Android 7.1 or on Samsung
		String manufacturer = Build.MANUFACTURER;

		return callType == CallLog.Calls.MISSED_TYPE || callType == CallLog.Calls.INCOMING_TYPE
			|| callType == CallLog.Calls.OUTGOING_TYPE
			|| callType == CallLog.Calls.BLOCKED_TYPE && (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || manufacturer.equals("samsung"));
	}

	/**
	 * Clears the type of calls whose type is unsupported on this device.
	 */
	private JSONArray removeUnsupportedCallTypes(JSONArray calls) throws JSONException {
		String manufacturer = Build.MANUFACTURER;
		// Here the array is returned without checking any row, so types other than the four in
		// isCallTypeSupported also pass unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || manufacturer.equalsIgnoreCase("samsung")) {
			// Blocked calls are supported, return the entire array.
			return calls;
		}

		// Otherwise, e.g. a blocked call row on an older non-Samsung device, the row is kept but
		// its type set to "", editing the passed array in place.
		for (int i = 0; i < calls.length(); i++) {
			JSONObject row = calls.getJSONObject(i);
			int callType = Integer.parseInt(row.getString("type"));
			if (isCallTypeSupported(callType)) {
				continue;
			}

			row.put("type", "");
		}

		return calls;
	}

	/**
	 * Up to API level 23, drops calls whose number starts with "-".
	 */
	private JSONArray removeUnknownCallsIfNeeded(JSONArray sendJson) throws JSONException {
		// From Android 7.0 (API 24) on, the rows pass unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			return sendJson;
		}

		JSONArray fixedJsonArray = new JSONArray();
		for (int i = 0; i < sendJson.length(); i++) {
			JSONObject row = sendJson.getJSONObject(i);
			String number = row.getString("number");

			// For example a row with number "-1" is left out; a row without "number" throws
			// JSONException and fails the whole item.
			if (number.startsWith("-")) {
				continue;
			}

			fixedJsonArray.put(row);
		}
		return fixedJsonArray;
	}
}
