/*
 * Holds one shared set of device helpers for connectivity, storage, power, sensors, capabilities,
 * system and applications, all built from the Context given on the first getInstance call. Most
 * helpers are created in the constructor and returned as is by their getters. The battery objects
 * are built on a separate thread instead. The two battery getters wait for that thread through
 * waitForBatteryObjects before returning, so they can stall the caller and can return null.
 */
package com.dortatix.framework.services.device.helpers;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dortatix.framework.services.device.helpers.battery.BatteryInfo;
import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivitySettings;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityUsage;
import com.dortatix.framework.services.device.helpers.sensors.SensorUtils;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.device.helpers.utils.DeviceCapabilities;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;

import logging.MessageFormatter;

public class DeviceUtilites {
	
	public Context mContext;
	private BatteryInfo mBattInfo;
	private BatteryInfo.BatteryUsage mBattUsage;
	/**
	 * Thread that builds mBattInfo and mBattUsage; it is set before start() and polled by
	 * waitForBatteryObjects, which treats a null or finished thread as done.
	 */
	private Thread mThreadBatteryObjs;
	
	private ConnectivityInfo mConnInfo;
	private ConnectivitySettings mConnSettings;
	private StorageInfo mStorageInfo;
	private ConnectivityUsage mConnectivityUsage;
	private PowerUtils mPowerUtils;
	private SensorUtils mSensorUtils;
	private DeviceCapabilities mDeviceCapabilities;
	private SystemUtils mSystemUtils;
	private ApplicationUtils mApplicationUtils;

	private DeviceUtilites() {}
		
	private DeviceUtilites(Context ctx) {
		
		super();
		
		try {
			// Gives the calling thread a Looper when it has none; on a thread that already owns
			// one, such as the main thread, prepare throws and the empty catch lets construction
			// continue.
			Looper.prepare();
		} catch (Exception e) {	}
				
		mContext = ctx;		
		mConnInfo = new ConnectivityInfo(mContext);
		mConnSettings = new ConnectivitySettings(mContext);
		mStorageInfo = new StorageInfo(mContext);
		mConnectivityUsage  = new ConnectivityUsage(mContext);
		mPowerUtils = new PowerUtils(mContext);
		mSensorUtils = new SensorUtils(mContext);
		mDeviceCapabilities = new DeviceCapabilities();
		mSystemUtils = new SystemUtils();
		mApplicationUtils = new ApplicationUtils();
		
		InitBatteryUsageObjects();
	}

	private static DeviceUtilites mInstance;
	/**
	 * Creates the instance lazily, so the Context passed on any later call is ignored and every
	 * caller shares helpers bound to the first Context.
	 */
	public static DeviceUtilites getInstance(Context ctx) {
		
		if (mInstance == null) {
			
			mInstance = new DeviceUtilites(ctx);
		}
		
		return mInstance;
	}
	
	// Blocks until the battery objects thread has finished.
	private boolean waitForBatteryObjects() {

		try {
			if ((mThreadBatteryObjs != null) && (mThreadBatteryObjs.isAlive())) {
				
				// Polls in 500 ms steps rather than joining, so the caller can wait up to half a
				// second after the thread ends; an interrupt during sleep lands in the catch and
				// ends the wait early.
				while (mThreadBatteryObjs.isAlive()) {
					
					Thread.sleep(500);
				}				
			}
		} 
		catch (Exception e) {			
		}

		Log.d("mce", MessageFormatter.format("[DeviceUtilities] Battery Usage Objects Ready"));
		
		// If the thread threw before assigning both fields, or the wait ended early, a field is
		// still null and the getters return null rather than a half-built pair.
		if ((mBattInfo == null) || (mBattUsage == null)) {
			
			return false;			
		}
		
		return true;
	}
	
	/**
	 * A repeat call starts a new thread that reuses any existing mBattInfo but always builds a
	 * fresh mBattUsage, and waiting then follows the newer thread.
	 */
	public void InitBatteryUsageObjects() {
		
		Thread thr = new Thread() {

			@Override
			public void run() {
				
				// Recorded so waitForBatteryObjects can poll it. The field is also set before
				// start(), so it already points at this thread before run() begins.
				mThreadBatteryObjs = this;
				
				if (mBattInfo == null)
					mBattInfo = new BatteryInfo(mContext);	
				
				mBattUsage = mBattInfo.new BatteryUsage(0);				
			}
			
		};
		mThreadBatteryObjs = thr;
		thr.start();
	}
	
	
	
	public ApplicationUtils getApplicationUtils() {
		return mApplicationUtils;
	}
	
	public BatteryInfo getBatteryInfoUtil() {
		
		if (waitForBatteryObjects() == true)
			return mBattInfo;
		
		return null;
	}

	public BatteryInfo.BatteryUsage getBatteryUsageUtil() {
		
		if (waitForBatteryObjects() == true)
			return mBattUsage;
		
		return null;	
	}
	
	public ConnectivitySettings getConnectivitySettingsUtil() {
		return mConnSettings;
	}

	public ConnectivityUsage getConnectivityUsagesUtil() {
		return mConnectivityUsage;
	}
	
	public ConnectivityInfo getConnectivityUtil() {
		return mConnInfo;
	}
	
	public DeviceCapabilities getDeviceCapabilities() {
		return mDeviceCapabilities;
	}
	
	public PowerUtils getPowerUtil() {
		return mPowerUtils;
	}

	public SensorUtils getSensorUtil() {
		return mSensorUtils;
	}

	public StorageInfo getStorageUtil() {
		return mStorageInfo;
	}

	public SystemUtils getSystemUtils() {
		return mSystemUtils;
	}
}
