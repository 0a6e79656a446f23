/*
 * Pairs a received database payload with its meta data; receivers read the payload and send the
 * meta data back through their promise as progress.
 */
package com.dortatix.framework.services.switchservice.items;

import org.json.JSONObject;

/**
 * Switch item holding database data together with its meta data.
 */

public class DatabaseSwitchItem {
	private JSONObject mMetaData;
	private JSONObject mData;

	public JSONObject getMetaData() {
		return mMetaData;
	}

	/**
	 * Keeps both objects by reference, so flags a receiver adds to the meta data show through
	 * getMetaData.
	 */
	public DatabaseSwitchItem(JSONObject metaData, JSONObject data) {
		this.mMetaData = metaData;
		this.mData = data;
	}

	public void setMetaData(JSONObject mMetaData) {
		this.mMetaData = mMetaData;
	}

	public JSONObject getData() {
		return mData;
	}

	public void setData(JSONObject mData) {
		this.mData = mData;
	}

}
