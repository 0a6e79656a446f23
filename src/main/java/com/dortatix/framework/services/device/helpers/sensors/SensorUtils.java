package com.dortatix.framework.services.device.helpers.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor inventory for the Device service's info keys.
 */
public class SensorUtils {

	private final Context mContext;

	public SensorUtils(Context context) {
		mContext = context;
	}

	/**
	 * One {name, type, vendor} object per sensor the device has.
	 */
	public JSONArray GetSensors() throws JSONException {
		JSONArray sensors = new JSONArray();
		SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
			sensors.put(new JSONObject().put("name", sensor.getName()).put("type", sensor.getType()).put("vendor", sensor.getVendor()));
		}
		return sensors;
	}
}
