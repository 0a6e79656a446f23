/*
 * Provides two promise-returning calls to the service framework: a feature check that always
 * resolves false, and a store lookup that turns each remote configuration key's JSON into a
 * context-and-store entry. setServiceMethodsMap links the request codes from IPC to these method
 * names and declares that neither call takes parameters. getStores returns its promise at once and
 * settles it later from main-thread fetch listeners.
 */
package com.dortatix.framework.services.thirdpartyconfiguration;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import android.util.Log;

import com.dortatix.framework.services.Service;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class ThirdPartyConfiguration extends Service {

	/**
	 * Rejection reason given to getStores callers when the fetch fails.
	 */
	public static String ERROR_FETCHING_THIRD_PARTY_CONFIGURATION = "There was an error fetching Third Party Configuration";
	public static String ERROR_PARSE_THIRD_PARTY_CONFIGURATION = "There was an error parsing Third Party Configuration";


	@Override
	public void setServiceName() {
		mServiceName = "thirdPartyConfiguration";
	}

	@Override
	public void setServiceMethodsMap() {
		// Each request code maps to the name of the public method below that serves it, so
		// renaming a method means updating these strings.
		mServiceMethodsMap.put(IPC.protocol.request.GET_STORES, "getStores");
		mServiceMethodsMap.put(IPC.protocol.request.FEATURE_ENABLED, "isFeatureEnabled");

		//Native Method params
		mNativeMethodParamNames.put("getStores", new String[]{});
		// Both calls take no arguments, so the name and type arrays are empty and must stay the
		// same length.
		mNativeMethodParamNames.put("isFeatureEnabled", new String[]{});

		mNativeMethodParamTypes.put("getStores", new Class[] {});
		mNativeMethodParamTypes.put("isFeatureEnabled", new Class[] {});
	}

	/**
	 * Resolves false synchronously, so the promise is already settled when it is returned.
	 */
	public Promise isFeatureEnabled(){
		Promise promise = new Promise();

		promise.resolve(false);

		return promise;
	}

	public Promise getStores() {

		final Promise promise = new Promise();

		final FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
		final JSONObject resultsObject = new JSONObject();

		// Fetch the configuration, then activate it. Both listeners run on the main thread, so the
		// promise is settled there.
		instance.fetchAndActivate().addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Boolean>() {
			@Override
			public void onSuccess(Boolean b) {
				// The operation succeeded: every key of the active and default values, each with
				// its source; keys with neither get an empty static value.
				Map<String, FirebaseRemoteConfigValue> storesMap = instance.getAll();
				Iterator storesIterator = storesMap.entrySet().iterator();
				while (storesIterator.hasNext()) {
					Map.Entry storeEntry = (Map.Entry) storesIterator.next();
					try {
						// A value whose source is static becomes the empty string, which the
						// JSONObject constructor rejects, so that key is logged below and left out
						// of the result.
						final JSONObject storeObj = new JSONObject((((FirebaseRemoteConfigValue) storeEntry.getValue()).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? "" : ((FirebaseRemoteConfigValue) storeEntry.getValue()).asString()));
						JSONObject parseResult = new JSONObject();
						parseResult.put("context", storeObj.optString("context"));
						// optJSONObject yields null when store is missing or is not an object, and
						// putting null removes the key, so such entries carry only context.
						parseResult.put("store", storeObj.optJSONObject("store"));
						resultsObject.put(storeEntry.getKey() + "", parseResult);
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString()));
					}
				}

				// Resolves even if every entry failed to parse; an empty configuration gives an
				// empty object.
				promise.resolve(resultsObject);
			}
		}).addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e("mce", MessageFormatter.format("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString()));
				promise.reject(ERROR_FETCHING_THIRD_PARTY_CONFIGURATION);
			}
		});

		return promise;
	}
}
