/*
 * Writes received calendar events into the calendar provider: handleSwitchItem takes the "details"
 * rows, drops columns the provider lacks, fixes dtend and duration per row, then bulk-inserts. The
 * insert promise's event, failure and completion are passed on to the caller's promise, and each
 * event also records the inserted count that getCount returns.
 */
package com.dortatix.framework.services.switchservice.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract;

import com.dortatix.framework.internals.DBHelper;
import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarReceiver extends SwitchItemReceiver {

	private Context mCtx;
	private int mCount = 0;

	public CalendarReceiver(Context ctx, Promise promise) {
		super(ctx, promise);
		this.mCtx = ctx;
	}

	@Override
	protected String getName() {
		return "calendar";
	}

	@Override
	protected int getCount() {
		return mCount;
	}

	@Override
	protected SwitchErrorCode handleSwitchItem(final DatabaseSwitchItem item, final Promise promise) {
		ContentResolver cResolver = mCtx.getContentResolver();
		try {
			JSONArray details = item.getData().getJSONArray("details");
			details = DBHelper.removeIncompatibleColumns(details, CalendarContract.Events.CONTENT_URI, mCtx);
			details = fixCalendarEventsData(details);
			// The insert finishes asynchronously, so returning OK below only means it was started;
			// the outcome arrives through the callbacks.
			Promise insertPromise = DBHelper.bulkInsert(cResolver, CalendarContract.Events.CONTENT_URI, details);
			insertPromise.onEvent(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object arg) {
					// Overwrites rather than adds, so getCount reports the value from the latest
					// event.
					mCount = (int) arg;
					promise.event(item.getMetaData());
					Logger.log("[CalendarReceiver] handleNextItem result for item: " + arg);
				}
			});
			insertPromise.onFail(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object err) {
					promise.reject(err);
				}
			});
			insertPromise.onDone(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object args) {
					promise.resolve(args);
				}
			});
		} catch (Exception e) {
			Logger.log("[CalendarReceiver] handleSwitchItem - Exception in building JSON: " + e.toString());
			promise.reject(e);
			return SwitchErrorCode.GENERAL_ERROR;
		}
		return SwitchErrorCode.OK;

	}

	/**
	 * Makes sure every event has either "dtend" or a non-empty "duration", not both.
	 */
	protected JSONArray fixCalendarEventsData(JSONArray events) {
		JSONArray fixed = new JSONArray();
		for (int i = 0; i < events.length(); i++) {
			try {
				JSONObject row = events.getJSONObject(i);
				// With neither set, dtend becomes dtstart plus one millisecond, e.g. dtstart
				// "1000" gives dtend "1001"; a row with no dtstart is logged and left out, while a
				// non-numeric one throws out of this method.
				if (row.isNull("duration") && row.isNull("dtend")) {
					// both not set
					long dtend = Long.parseLong(row.getString("dtstart")) + 1; // add one ms

					row.put("dtend", Long.toString(dtend));

				}

				// When a non-blank duration and a dtend are both present, duration wins and put
				// with null removes dtend.
				if (!row.isNull("duration") && !row.isNull("dtend") && !row.getString("duration").trim()
					.equals("")) {
					// duration not null and is not empty
					row.put("dtend", null);
				}

				// A blank duration is removed; a missing duration makes getString throw, which is
				// ignored so the row is still kept.
				try {
					if (row.getString("duration").trim().equals("")) {
						row.put("duration", null);
					}
				} catch (Exception e) {
					// ignore
				}

				fixed.put(row);
			} catch (JSONException e) {
				// Only rows that fail to read are dropped, so the result can be shorter than the
				// input.
				Logger.log("[CalendarReceiver] fixCalendarEventsData Error parsing JsonObject [" + i + "] - " + e
					.getMessage());
			}
		}

		return fixed;
	}

}
