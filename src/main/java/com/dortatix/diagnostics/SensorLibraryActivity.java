/*
 * Abstract activity base for sensor tests: onCreate fetches the SensorManager, onResume registers
 * this activity for mSensor at the normal rate, and internalOnPause unregisters it from every
 * sensor. mSensor is read as it stands when onResume runs, so subclasses set it before then and
 * override the two callbacks, which do nothing here.
 */
package com.dortatix.diagnostics;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public abstract class SensorLibraryActivity extends TestLibraryActivity implements SensorEventListener {

	public SensorManager	mSensorManager;
	public Sensor			mSensor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Maps a name to its Sensor type constant; matching is case-sensitive and unknown names give
	 * -1.
	 */
	public static int getSensorNum(String sensorFriendlyName) {
		switch (sensorFriendlyName) {
			case "HUMIDITY":
				return Sensor.TYPE_RELATIVE_HUMIDITY;
			case "LIGHT":
				return Sensor.TYPE_LIGHT;
			case "PRESSURE":
				return Sensor.TYPE_PRESSURE;
			case "PROXIMITY":
				return Sensor.TYPE_PROXIMITY;
		}

		return -1;
	}

	@Override
	public void onResume() {

		super.onResume();
		
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void internalOnPause() {

		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// No-op by default.
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// No-op by default.
	}

}
