package com.dortatix.framework.services.discovery;

import android.content.Context;

import com.dortatix.framework.internals.Promise;

import org.json.JSONObject;

/*
 * @class
 * An abstract class designed to be extended by specific discovery methods
 * Methods that need to be implemented are:
 * 		getDiscoveryStatus
 * 		isAvailable
 * 		refreshDiscovery (if discoverable)
 * 		setDiscoverable / setUndiscoverable
 * 		discover / undiscover
 */
public abstract class DiscoveryMethod {
	
	protected JSONObject mDeviceDetails = new JSONObject();
	/**
	 * Key under which Discovery registers this method. Discovery lowercases request names before
	 * lookup, so a name with capitals can be listed by getSupportedDiscoveryMethods but never
	 * matched by setDiscoverable or discover.
	 */
	protected String mDiscoveryMethodName;	
	/**
	 * Keyed by service name, filled in and cleared by Discovery; read by the subclass when it
	 * advertises.
	 */
	protected JSONObject mAdditionalServiceInformation = new JSONObject();
	protected Context mContext;
	/*
	 * Used by Discovery to set the context on which operations will be executed
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/*
	 * Set the discovery method name (the key under which Discovery registers the method)
	 */
	protected abstract void setDiscoveryMethodName();
	
	/*
	 * Called by Discovery to initialize the discovery method instance
	 */
	public void initialize(IDiscoveryMethodRegisterHandler discoveryMethodRegisterHandler) {

		// The name must be set before registering because it is the map key.
		setDiscoveryMethodName();
		// Registration comes before internal setup, so the method stays registered even if
		// internalDiscoveryMethodInitialize throws.
		discoveryMethodRegisterHandler.registerDiscoveryMethod(mDiscoveryMethodName, this);
		
		internalDiscoveryMethodInitialize();

	};
	
	/*
	 * used internally by sub-classes 
	 */
	protected void internalDiscoveryMethodInitialize()  {
		
	};
	
	/*
	 * Check if discovery method is available on current OS environment.
	 * Return a JSON object representing current method status
	 */
	protected abstract JSONObject isAvailable(); 
	
	/*
	 * Refresh internal discovery method params, similar to setDiscoverable.
	 * Used by Discovery when additional service information is registered
	 * while the method is discoverable.
	 */
	protected abstract Promise refreshDiscovery();
	
	/*
	 * Set current discovery method discoverable
	 * details JSON object holds the requested discovery method parameters (null if none were given)
	 * returns a promise that reports events and failures
	 */
	protected abstract Promise setDiscoverable(JSONObject details);
	
	/*
	 * Stop current discovery method discoverable
	 * returns a promise resolved when done
	 */
	protected abstract Promise setUndiscoverable();
	
	/*
	 * Trigger discovery method discovery
	 * returns a promise with an event for each discovered device
	 * note: event might occur more than once
	 */
	protected abstract Promise discover();
	
	/*
	 * Stop current discovery method discovery
	 * returns a promise resolved when done
	 */
	protected abstract Promise undiscover();

	/*
	 * Get current discovery method discoverability status
	 * returns a promise with status:
	 * {discoverable: [true|false]}
	 */
	protected abstract Promise getDiscoveryStatus();
}
