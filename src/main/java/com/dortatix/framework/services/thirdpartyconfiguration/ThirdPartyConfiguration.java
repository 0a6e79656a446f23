package com.dortatix.framework.services.thirdpartyconfiguration;

import tasks.CompletableTask;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;
import tasks.TaskExecutors;

import mappers.ResponseMapper;

import callbacks.IntContinuation;

import components.ComponentContainer;

import executors.MainThreadExecutor;

import fetch.FetchCallable;

import runnables.ConfigUpdateRunnable;

import android.util.Log;

import com.dortatix.framework.services.Service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import remoteconfig.ActivationContinuation;
import remoteconfig.ConfigUpdateListener;
import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigComponent;

import configstore.ConfigContainer;
import configstore.ConfigRepository;
import configstore.ConfigValue;
import configstore.RemoteConfigContext;
import configstore.SettingsStore;

import logging.MessageFormatter;

/**
 * Exposes the store entries held in remote config; each IPC request code maps to one method here.
 */
public class ThirdPartyConfiguration extends Service {

	public static String ERROR_FETCHING_THIRD_PARTY_CONFIGURATION = "There was an error fetching Third Party Configuration";
	public static String ERROR_PARSE_THIRD_PARTY_CONFIGURATION = "There was an error parsing Third Party Configuration";


	@Override
	public void setServiceName() {
		mServiceName = "thirdPartyConfiguration";
	}

	@Override
	public void setServiceMethodsMap() {
		// Names must match the public methods below; neither takes arguments, so the parameter
		// name and type arrays are empty.
		mServiceMethodsMap.put(IPC.protocol.request.GET_STORES, "getStores");
		mServiceMethodsMap.put(IPC.protocol.request.FEATURE_ENABLED, "isFeatureEnabled");

		//Native Method params
		mNativeMethodParamNames.put("getStores", new String[]{});
		mNativeMethodParamNames.put("isFeatureEnabled", new String[]{});

		mNativeMethodParamTypes.put("getStores", new Class[] {});
		mNativeMethodParamTypes.put("isFeatureEnabled", new Class[] {});
	}

	/**
	 * Always resolves false; nothing is fetched.
	 */
	public Promise isFeatureEnabled(){
		Promise promise = new Promise();

		promise.resolve(false);

		return promise;
	}

	public Promise getStores() {

		Promise promise = new Promise();

		RemoteConfig instance = ((RemoteConfigComponent) ComponentContainer.getInstance().get(RemoteConfigComponent.class)).getInstance();
		JSONObject resultsObject = new JSONObject();

		RemoteConfigContext config = instance.configContext;
		SettingsStore settingsStore = config.settingsStore;
		long defaultFetchInterval = RemoteConfigContext.defaultMinimumFetchInterval;
		// Uses the saved minimum fetch interval, or the context default when none has been saved.
		long minimumFetchIntervalInSeconds = settingsStore.preferences.getLong("minimum_fetch_interval_in_seconds", defaultFetchInterval);
		// Copied so the fetch-type header is not added to the shared config headers.
		HashMap customHeaders = new HashMap<>(config.customHeaders);
		customHeaders.put("X-Firebase-RC-Fetch-Type", "BASE/1");

		// Fetch the configuration honouring the minimum fetch interval, then activate it
		Task cachedConfigTask = config.configCache.get();
		FetchCallable fetchCallable = new FetchCallable(config, minimumFetchIntervalInSeconds, customHeaders);
		// Order matters: read the cache, fetch on the config executor, map the response, then
		// activate on the instance executor.
		CompletableTask originalFetchTask = cachedConfigTask.continueWithTask(config.executor, fetchCallable)
				.onSuccessTask(ResponseMapper.INSTANCE, new IntContinuation(19));
		ActivationContinuation activationContinuation = new ActivationContinuation(instance);
		CompletableTask fetchTask = originalFetchTask.onSuccessTask(instance.executor, activationContinuation);

		MainThreadExecutor mainThreadExecutor = TaskExecutors.MAIN_THREAD;
		// Both listeners run on the main thread, so the promise is settled there.
		fetchTask.addOnSuccessListener(mainThreadExecutor, new OnSuccessListener<Boolean>() {
			@SuppressWarnings("ConstantConditions")
			@Override
			public void onSuccess(Boolean b) {
				// The operation succeeded - you can now get the values from Firebase RC
				ConfigRepository configRepository = instance.configRepository;
				//Now get the values that were fetched
				Set<String> allKeys = new HashSet<>();
				// Union of active and default keys; the set drops duplicates.
				allKeys.addAll(ConfigRepository.getKeys(configRepository.activeCache));
				allKeys.addAll(ConfigRepository.getKeys(configRepository.defaultCache));

				Map<String, ConfigValue> storesMap = new HashMap<>();

				for (String key : allKeys) {

					ConfigContainer activeConfigContainer = configRepository.activeCache.getContainer();

					String activatedString;
					if (activeConfigContainer != null) {
						try {
							activatedString = activeConfigContainer.configs.getString(key);
						} catch (JSONException e) {
							activatedString = null;
						}
					} else {
						activatedString = null;
					}
					// An activated value wins over a default; keys with neither still get an empty
					// entry.
					if (activatedString != null) {
						ConfigValue val = new ConfigValue(activatedString, 2);
						@SuppressWarnings("ConstantConditions") ConfigContainer newActiveStoreConfigContainer =
								configRepository.activeCache.getContainer();
						if (newActiveStoreConfigContainer != null) {
							// Held while iterating so the listener list is not changed mid-loop;
							// each listener is notified once per key on the repository executor.
							synchronized (configRepository.listeners) {
								for (ConfigUpdateListener listener : configRepository.listeners) {
									configRepository.executor.execute(new ConfigUpdateRunnable(listener, key, newActiveStoreConfigContainer, 3));
								}
							}
						}

						storesMap.put(key, val);
					} else {
						String defaultString = null;
						ConfigContainer defaultConfigContainer = configRepository.defaultCache.getContainer();
						if (defaultConfigContainer != null) {
							try {
								defaultString = defaultConfigContainer.configs.getString(key);
							} catch (JSONException e) {
								// no default value for this key
							}
						}
						if (defaultString != null) {
							ConfigValue val = new ConfigValue(defaultString, 1);

							storesMap.put(key, val);
						} else {
							Log.w("FirebaseRemoteConfig", "No value of type 'FirebaseRemoteConfigValue' exists for parameter key '" + key + "'.");

							ConfigValue val = new ConfigValue("", 0);
							storesMap.put(key, val);
						}
					}
				}
				// Entries whose value does not parse as a JSON object are logged and left out of
				// the result.
				Iterator storesIterator = storesMap.entrySet().iterator();
				while (storesIterator.hasNext()) {
					Map.Entry stores = (Map.Entry) storesIterator.next();
					try {
						final JSONObject storeObj = new JSONObject((((ConfigValue) stores.getValue()).source == 0 ? "" : ((ConfigValue) stores.getValue()).content));
						JSONObject parseResult = new JSONObject();
						// A missing context becomes an empty string; a missing store drops the
						// key, since put with null removes it.
						parseResult.put("context", storeObj.optString("context"));
						parseResult.put("store", storeObj.optJSONObject("store"));
						resultsObject.put(stores.getKey() + "", parseResult);
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString()));
					}
				}

				// Resolves even when no entry parsed, with an empty object.
				promise.resolve(resultsObject);
			}
		});
		fetchTask.addOnFailureListener(mainThreadExecutor, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e("mce", MessageFormatter.format("[ThirdPartyConfiguration] (getStores) " + ERROR_PARSE_THIRD_PARTY_CONFIGURATION, "Exception: " + e.toString()));
				// A fetch or activation failure rejects with the fetch error message.
				promise.reject(ERROR_FETCHING_THIRD_PARTY_CONFIGURATION);
			}
		});

		return promise;
	}
}
