/*
 * Wraps a received file's meta data and turns its "path" entry into a File, which stays null when
 * that path is empty or missing, so getFile can return null.
 */
package com.dortatix.framework.services.switchservice.items;

import com.dortatix.logger.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSwitchItem {

	private JSONObject mMetaData;
	private File mFile = null;

	public FileSwitchItem(JSONObject metaData) {
		this.mMetaData = metaData;

		try {
			String absPath = (String) metaData.get("path");
			if (!absPath.isEmpty()){
				this.mFile = new File(absPath);
			}
		} catch (JSONException e) {
			// A missing path is only logged; the item still keeps its meta data.
			Logger.log("[FileSwitchItem] failed to get path from meta data");
		}
	}

	public void setMetaData(JSONObject mMetaData) {
		this.mMetaData = mMetaData;
	}

	public void setFile(String absPath) {
		this.mFile = new File(absPath);
	}

	public JSONObject getMetaData() {
		return mMetaData;
	}

	public File getFile() {
		return mFile;
	}

}
