package com.dortatix.framework.services.switchservice;

import com.dortatix.framework.internals.Promise;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressManager {

	protected ProgressManager(List<Promise> progressPromises, List<Promise> toResolve, int typeCount) {
		mOnQueryPromises = toResolve;
		mProgressPromises = progressPromises;
		mCTypesCount = typeCount;
		mJProgress = new JSONObject();
		try {
			mJProgress.put("name", "progress");
			mJProgress.put("data", new JSONObject());
			mJProgress.getJSONObject("data").put("progressInfo", new JSONObject());
		} catch (JSONException e) {}
	}

	private List<Promise> mOnQueryPromises;
	private List<Promise> mProgressPromises;
	private JSONObject mJProgress;
	private int mCTypesCount;

	/**
	 * Connect all promises to our mutable object so that when one of them is triggered they
	 * will update the progress JSONObject and when all types are present they will notify all OnQuery promises
	 */
	protected void updateProgressOnSource() {

		for (Promise promise : mProgressPromises) {
			promise.onEvent(new Promise.PromiseCallback() {
				@Override
				public void onTrigger(Object data) {
					synchronized (ProgressManager.this) {
						try {
							JSONObject jData = (JSONObject) data;
							String cType = jData.getJSONObject("data").names().getString(0);
							if (jData.get("name").equals("initiated")) {
								notifyInitiated(jData, cType);
							} else {
								notifyProgress(jData, cType);
							}
							if (mJProgress.getJSONObject("data").getJSONObject("progressInfo").names().length() == mCTypesCount) {
								for (Promise promise : mOnQueryPromises) {
									promise.event(mJProgress);
								}
							}
						} catch (JSONException e) {}
					}
				}
			});
		}
	}

	/**
	 * Notified on progress by a single progress promise.
	 */
	private void notifyProgress(JSONObject data, String cType) throws JSONException {
		JSONObject progressJson = data.getJSONObject("data").getJSONObject(cType);
		mJProgress.getJSONObject("data").getJSONObject("progressInfo").put(cType, progressJson);
	}

	/**
	 * Notified on initialization by a single progress promise.
	 */
	private void notifyInitiated(JSONObject data, String cType) throws JSONException {
		JSONObject jKeyVal = data.getJSONObject("data");
		mJProgress.getJSONObject("data").getJSONObject("progressInfo")
			.put(jKeyVal.names().getString(0), jKeyVal.getJSONObject(cType));
		for (Promise pro : mOnQueryPromises) {
			pro.event(data);
		}
	}
}
