/*
 * Exposes a key-value store as the "dataStore" service. It maps two request codes to getValue and
 * setValue and lists each method's parameter names and types. Each method runs the matching
 * DataStoreHandler call synchronously and returns a promise that is already settled.
 */
package com.dortatix.framework.services.datastore;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.datastore.db.DataStoreHandler;

import java.util.Locale;

import promise.Promise;

public class DataStore extends Service {

	public DataStore() {

	}

	@Override
	public void setServiceName() {
		mServiceName = "dataStore";
	}

	@Override
	public Promise internalServiceInitialize() {

		// There is nothing to prepare, so initialization resolves at once with true.
		return Promise.ofObject(true);
	}

	/*
		Map each keyCode with it's execution method name.

		In addition assign and prepare maps for the execution method.
	 */
	@Override
	public void setServiceMethodsMap() {

		// Each request code names a method here, and the name and type arrays below follow that
		// method's parameter order.
		mServiceMethodsMap.put(IPC.protocol.request.GetDBKeyValue, "getValue");
		mServiceMethodsMap.put(IPC.protocol.request.SetDBKeyValue, "setValue");

		// Create the maps for the exec method
		mNativeMethodParamNames.put("getValue", new String[]{"namespace", "key"});
		mNativeMethodParamNames.put("setValue", new String[]{"namespace", "key", "value"});

		mNativeMethodParamTypes.put("getValue", new Class[]{String.class, String.class});
		mNativeMethodParamTypes.put("setValue", new Class[]{String.class, String.class, String.class});

	}

	public Promise getValue(String namespace, String key) {

		Promise promise = new Promise();
		// A null result covers both a missing key and a failed read, so both cases reject with
		// "generalError".
		final String returnedData = DataStoreHandler.getInstance(mContext).getValue(namespace, key);
		if (returnedData == null) {
			promise.reject("generalError");
		} else
			promise.resolve(returnedData);

		return promise;
	}

	public Promise setValue(String namespace, String key, String value) {

		Promise promise = new Promise();
		DataStoreHandler.DBResults results = DataStoreHandler.getInstance(mContext).setValue(namespace, key, value);

		// Any outcome other than Error resolves with the enum name in lower case, for example
		// "inserted" or "modified". Locale.ROOT keeps that text the same whatever the device
		// locale.
		if (results == DataStoreHandler.DBResults.Error)
			promise.reject("generalError");
		else
			promise.resolve(results.name().toLowerCase(Locale.ROOT));

		return promise;
	}
}
