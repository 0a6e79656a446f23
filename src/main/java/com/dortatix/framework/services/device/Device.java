/*
 * Registers the "device" service's five request codes and answers each with a promise. execute
 * serves a code from the shared ResultCache when it is there and otherwise hands it to
 * PrintJobHandle. getDeviceInfo looks up keys through ResultLookup, and the settings calls go
 * through SettingsManager. internalServiceInitialize must run before getDeviceInfo or getSettings,
 * because they use mCacheInstance without a null check. Info and settings answers are stored as
 * (timestamp, Result) pairs, but only for keys in cacheableIds whose lookup succeeded with a
 * non-null answer.
 */
package com.dortatix.framework.services.device;

import android.util.Pair;

import android.util.Log;

import com.dortatix.framework.services.Service;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import settings.SettingsManager;

import printjob.PrintJobHandle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.ResultCache;

import deviceinfo.ResultCode;
import deviceinfo.ResultLookup;

import logging.MessageFormatter;

public class Device extends Service {

	/**
	 * Holds the same object as ResultCache.instance, shared by every service, and is null until
	 * initialization.
	 */
	private ResultCache mCacheInstance = null;

	/**
	 * Starts at 1 and goes up once per execute call, including calls that threw.
	 */
	private int mnContextIterator = 1;
	/**
	 * Read and written only through the static accessors at the end of the class.
	 */
	private int mnDiagEventLastContext = 0;


	public Device() {

	}

	@Override
	public void setServiceName() {
		mServiceName = "device";
	}

	@Override
	public Promise internalServiceInitialize() {

		// Create the shared result cache.
		if (ResultCache.instance == null) {
			ResultCache.instance = new ResultCache();
		}

		mCacheInstance = ResultCache.instance;
		// Info keys whose answers do not change while the app runs are cached for five minutes.
		mCacheInstance.cacheableIds.addAll(Arrays.asList(Types.InfoTypes.generalEid, Types.InfoTypes.generalDeviceModel,
				Types.InfoTypes.generalFrameworkVersion, Types.InfoTypes.generalCapabilities));

		// The base class's initialization promise is returned only after the cache is in place.
		return super.internalServiceInitialize();
	}

	/*
		Map each keyCode with it's execution method name.

		In addition assign and prepare maps for the execution method.
	 */
	@Override
	public void setServiceMethodsMap() {

		// The codes 0 to 4 are the keys the caller sends, and each one names one of the methods
		// below.
		mServiceMethodsMap.put(0, "getHandle");
		mServiceMethodsMap.put(1, "execute");
		mServiceMethodsMap.put(2, "getDeviceInfo");
		mServiceMethodsMap.put(3, "getSettings");
		mServiceMethodsMap.put(4, "setSettings");

		// Create the maps for the exec method
		mNativeMethodParamNames.put("getHandle", new String[]{});
		mNativeMethodParamNames.put("execute", new String[]{"code", "params"});
		mNativeMethodParamNames.put("getDeviceInfo", new String[]{"values"});
		mNativeMethodParamNames.put("getSettings", new String[]{"values"});
		mNativeMethodParamNames.put("setSettings", new String[]{"values"});

		mNativeMethodParamTypes.put("getHandle", new Class[]{});
		mNativeMethodParamTypes.put("execute", new Class[]{int.class, JSONArray.class});
		mNativeMethodParamTypes.put("getDeviceInfo", new Class[]{JSONArray.class});
		mNativeMethodParamTypes.put("getSettings", new Class[]{JSONArray.class});
		mNativeMethodParamTypes.put("setSettings", new Class[]{JSONArray.class});
	}


	/*
		Exec methods.
	 */

	public Promise getHandle() {

		Promise promise = new Promise();

		// Resolves with this text as a String, not as a JSONObject.
		String result = "{result: 1}";

		promise.resolve(result);
		return promise;
	}

	/*
		Executes the request identified by "keyCode", answering from the cache when it holds the result.
	 */
	public Promise execute(int keyCode, JSONArray params) {

		Log.d("mce", MessageFormatter.format("[Device] Executing " + keyCode));

		Promise promise = new Promise();

		try {

			// A handle is built on every call, even when the answer comes from the cache.
			PrintJobHandle deviceHandler = new PrintJobHandle(this);

			// check if the cache is initialized.
			if (mCacheInstance != null && mCacheInstance.isCachedInExecuteCache(keyCode)) {
				Result cachedResult = new Result();
				ConcurrentHashMap executeCache = mCacheInstance.executeCache;
				// When that map is null, an empty Result (generalError, null answer) is resolved.
				promise.resolve(executeCache != null ? (Result) ((Pair) executeCache.get(keyCode)).second : cachedResult);
			} else {
				// The handler receives the promise and settles it, so the promise returned below
				// may still be pending.
				deviceHandler.handle(keyCode, params, promise);
			}


		} catch (Exception e) {
			// The exception is only logged, and the promise is returned as it stands.
			Log.d("mce", MessageFormatter.format("[Device] Exception (execute), keyCode: " + keyCode + " " + e));
		}

		// Counted on every path, whether the answer came from the cache, the handler or an
		// exception.
		mnContextIterator++;
		return promise;
	}

	/*
		The Webview executes this method with an array of objects, each object holds the "key" of a requested value.
		Cached values are answered from the cache, others are looked up and cached when cacheable.
	 */
	public Promise getDeviceInfo(JSONArray requests) {

		Log.d("mce", MessageFormatter.format("[Device] Getting Device Info"));

		Promise promise = new Promise();
		JSONObject obj = new JSONObject();
		JSONArray json = new JSONArray();

		try {
			int key = -1;
			Result device_result;
			ResultLookup searchHandler = new ResultLookup(this);
			JSONObject obj_for_key;

			for (int i = 0; i < requests.length(); i++) {

				obj_for_key = new JSONObject();
				// Each element must be a JSONObject with an int "key". A JSONException ends the
				// loop, and the object then resolves without "values", so any entries already
				// built are dropped.
				key = ((JSONObject) requests.get(i)).getInt("key");

				// A cached answer is reused without calling ResultLookup.
				if (mCacheInstance.isCachedInResultCache(key)) {
					device_result = mCacheInstance.getResult(key);
				} else {

					// Failures and null answers are not stored, so they are looked up again on the
					// next request.
					device_result = searchHandler.getInfo(key);

					// Check if the key is on the cache list.
					if (mCacheInstance.cacheableIds.contains(key) && device_result.getErrorCode() == ResultCode.success && device_result.getAnswer() != null) {
						ConcurrentHashMap deviceInfoCache = mCacheInstance.resultCache;
						if (deviceInfoCache != null) {
							// The first element of the pair is the store time in milliseconds
							// since the epoch.
							Pair entry = new Pair(System.currentTimeMillis(), device_result);
							deviceInfoCache.put(key, entry);
						}
					}
				}

				obj_for_key.put("key", key);
				obj_for_key.put("value", device_result.getAnswer());
				// Sent as the ResultCode ordinal, so reordering that enum changes the numbers the
				// caller receives. For example, [{"key":2}] yields
				// {"values":[{"key":2,"value":...,"errorCode":n}]}.
				obj_for_key.put("errorCode", device_result.getErrorCode().ordinal());

				json.put(obj_for_key);
			}

			obj.put("values", json);

		} catch (JSONException e) {
			Log.d("mce", MessageFormatter.format("[Device] JSON Parse exception"));
		} finally {
			// Resolving in finally means even a parse failure still settles the promise.
			promise.resolve(obj);
		}

		return promise;
	}

	/*
		Setting calls
	 */
	public Promise setSettings(JSONArray requests) {

		// A null array resolves as {"values":[]}. Each element needs an int "key" and a string
		// "value", and the reply echoes the requested value. Settings are not cached here. Any
		// exception leaves the promise unsettled.
		Log.d("mce", MessageFormatter.format("[Device] Setting Settings"));

		Promise promise = new Promise();
		SettingsManager searchHandler = null;
		JSONArray json = null;
		JSONObject obj = null;

		try {

			searchHandler = new SettingsManager(this);
			json = new JSONArray();
			obj = new JSONObject();

			if (requests != null) {
				int key = -1;
				for (int i = 0; i < requests.length(); i++) {

					JSONObject obj_for_key = new JSONObject();
					JSONObject reqObj = ((JSONObject) requests.get(i));


					key = reqObj.getInt("key");
					String value = reqObj.getString("value");

					Result device_result = searchHandler.setSetting(key, value);

					obj_for_key.put("key", key);
					obj_for_key.put("value", value);
					obj_for_key.put("errorCode", device_result.getErrorCode().ordinal());

					json.put(obj_for_key);
				}
			}

			obj.put("values", json);
			promise.resolve(obj);
		} catch (Exception ex) {
			Log.d("mce", MessageFormatter.format("[Device] Exception (getSettings): " + ex));
		}

		return promise;
	}

	public Promise getSettings(JSONArray requests) {

		// Unlike setSettings, a null array throws here, and the promise stays unsettled.
		Log.d("mce", MessageFormatter.format("[Device] Getting Settings"));

		Promise promise = new Promise();
		SettingsManager searchHandler = null;
		JSONArray json = null;
		JSONObject obj = null;

		try {
			searchHandler = new SettingsManager(this);
			json = new JSONArray();
			obj = new JSONObject();

			int key = -1;
			Result device_result;

			for (int i = 0; i < requests.length(); i++) {
				JSONObject obj_for_key = new JSONObject();

				key = ((JSONObject) requests.get(i)).getInt("key");

				if (mCacheInstance.isCachedInSettingsCache(key)) {
					// Falls back to a default Result (generalError, null answer) when
					// settingsCache is null.
					device_result = new Result();
					ConcurrentHashMap settingsCache = mCacheInstance.settingsCache;
					if (settingsCache != null) {
						device_result = (Result) ((Pair) settingsCache.get(key)).second;
					}
				} else {

					device_result = searchHandler.getSetting(key);

					// Check if the key is on the cache list.
					if (mCacheInstance.cacheableIds.contains(key) && device_result.getErrorCode() == ResultCode.success && device_result.getAnswer() != null) {
						// Storing in the settings cache needs the key in cacheableIds. Of the ids
						// added in internalServiceInitialize, only 1 to 4 are there, and no
						// setting key is among them.
						ConcurrentHashMap settingsCache = mCacheInstance.settingsCache;
						if (settingsCache != null) {
							Pair entry = new Pair(System.currentTimeMillis(), device_result);
							settingsCache.put(key, entry);
						}
					}
				}

				obj_for_key.put("key", key);
				obj_for_key.put("value", device_result.getAnswer());
				obj_for_key.put("errorCode", device_result.getErrorCode().ordinal());

				json.put(obj_for_key);
			}

			obj.put("values", json);
			promise.resolve(obj);
		} catch (Exception ex) {
			Log.d("mce", MessageFormatter.format("[Device] Exception (getSettings): " + ex));
		}

		return promise;
	}

	/*
	   Events
	*/
	public static int getContextIterator(Device device) {
		// The static accessors take the instance explicitly and read or write its fields directly.
		return device.mnContextIterator;
	}

	public static int getDiagEventLastContext(Device device) {
		return device.mnDiagEventLastContext;
	}

	public static void setDiagEventLastContext(Device device, int context) {
		// Overwrites whatever value was there, with no check against the context counter.
		device.mnDiagEventLastContext = context;
	}
}
