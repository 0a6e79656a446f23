package com.dortatix.framework.services.device.helpers.sensors;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Takes one location fix, reverse-geocodes it, and then notifies the caller's lock; after
 * timeoutMs without a fix it notifies with status false. returnResult() holds the last outcome.
 */
public class LocationHelper implements LocationListener {

	private static JSONObject sResult = new JSONObject();

	private final Context mContext;
	private final Object mLock;
	private final Timer mTimer = new Timer();
	private boolean mDone = false;

	public LocationHelper(Context context, Object lock, int timeoutMs) {
		mContext = context;
		mLock = lock;
		sResult = new JSONObject();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish(false);
			}
		}, timeoutMs);
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[LocationHelper] Exception " + e));
			finish(false);
		}
	}

	public static JSONObject returnResult() {
		return sResult;
	}

	@Override
	public void onLocationChanged(Location location) {
		((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		try {
			sResult.put("latitude", location.getLatitude());
			sResult.put("longitude", location.getLongitude());
			List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				sResult.put("countryCode", address.getCountryCode());
				sResult.put("countryName", address.getCountryName());
				sResult.put("adminArea", address.getAdminArea());
				sResult.put("locality", address.getLocality());
				sResult.put("postalCode", address.getPostalCode());
				sResult.put("addressLine", address.getAddressLine(0));
			}
			finish(true);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[LocationHelper] (onLocationChanged) Exception " + e));
			finish(false);
		}
	}

	private void finish(boolean status) {
		synchronized (mLock) {
			if (mDone) {
				return;
			}
			mDone = true;
			mTimer.cancel();
			try {
				sResult.put("status", status);
			} catch (Exception e) {
				Log.e("mce", MessageFormatter.format("[LocationHelper] (finish) Exception " + e));
			}
			mLock.notify();
		}
	}
}
