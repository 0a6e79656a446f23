/*
 * Loads the discovery method classes named by an enum, keeps each instance in a map under the name
 * it registers itself with, and turns service requests into calls on those instances.
 * setDiscoverable and discover share operateDiscoveryMethods, which looks up each requested method
 * by lowercased name and forwards its events and failures into a single promise. A later "stop"
 * notification on that promise runs the matching stop action over the same list of methods. The
 * class also builds a manifest that gives every running service the same websocket address, and
 * passes extra per-service information to each registered method, refreshing those that are
 * discoverable.
 */
package com.dortatix.framework.services.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.dortatix.framework.internals.Promise;
import promise.Promise.PromiseCallback;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.logger.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discovery extends Service implements
		IDiscoveryMethodRegisterHandler {

	/**
	 * Filled only through registerDiscoveryMethod, under the name each method chooses for itself,
	 * not the enum constant's name; lookups in operateDiscoveryMethods lowercase the requested
	 * name, so a method registered under a mixed-case name is never found there.
	 */
	private ConcurrentHashMap<String, DiscoveryMethod> mDiscoveryMethodsMap = new ConcurrentHashMap<String, DiscoveryMethod>();
    private final DiscoveryMethods[] discoveryMethods = DiscoveryMethods.values();
	// Available discovery methods to initialize
	private enum DiscoveryMethods {
		/**
		 * Each constant becomes both a package segment and a class name in
		 * initializeDiscoveryMethods, so adding a constant needs a matching class at that path.
		 */
		Wifidirect
	}

	/**
	 * Action codes read only by the switch in operateDiscoveryMethods; any other value falls to
	 * the default branch and does nothing.
	 */
	class MethodAction {
		static final short DISCOVERY_METHOD_SET_DISCOVERABLE = 1;
		static final short DISCOVERY_METHOD_SET_UNDISCOVERABLE = 2;
		static final short DISCOVERY_METHOD_DISCOVER = 3;
		static final short DISCOVERY_METHOD_UNDISCOVER = 4;

	}

	@Override
	public void setServiceName() {
		mServiceName = "discovery";
	}

	public void setServiceMethodsMap() {

		// The four request constants map to method names below. The name and type arrays
		// registered for each method are kept in step with that method's parameter list, in the
		// same order, so a changed signature needs changes here too.
		mServiceMethodsMap.put(IPC.protocol.request.SET_DISCOVERABLE,
				"setDiscoverable");
		mServiceMethodsMap.put(
				IPC.protocol.request.GET_SUPPORTED_DISCOVERY_METHODS,
				"getSupportedDiscoveryMethods");
		mServiceMethodsMap.put(IPC.protocol.request.DISCOVER, "discover");
		mServiceMethodsMap.put(IPC.protocol.request.GET_SERVICE_MANIFEST,
				"getServiceManifest");

		mNativeMethodParamNames.put("setDiscoverable",
				new String[] { "discoveryMethods" });

		mNativeMethodParamNames.put("getSupportedDiscoveryMethods",
				new String[] {});

		mNativeMethodParamNames
				.put("discover", new String[] {
						"discoveryMethods",
						"filter" });

		mNativeMethodParamNames.put("getServiceManifest", new String[] {});

		mNativeMethodParamTypes.put(
				"setDiscoverable",
				new Class[] { JSONArray.class });

		mNativeMethodParamTypes.put("getSupportedDiscoveryMethods",
				new Class[] {});

		mNativeMethodParamTypes.put("discover",
				new Class[] { JSONArray.class, JSONArray.class });

		mNativeMethodParamTypes.put("getServiceManifest", new Class[] {});

	}

	@Override
	public Promise internalServiceInitialize() {
		Logger.log("[Discovery] Initializing discovery methods");

		// Load failures are caught per class inside the loop, so the promise below resolves true
		// even if no method was registered.
		initializeDiscoveryMethods(); // initializing discovery methods

		return Promise.resolveImmediate(true);

	}

	// building and initializing discovery methods according to discoveryMethods
	private void initializeDiscoveryMethods() {

		for( DiscoveryMethods method : discoveryMethods ) {

			String classPrefix = "com.dortatix.framework.services.discovery.discoverymethods.";

			// Wifidirect gives
			// "com.dortatix.framework.services.discovery.discoverymethods.wifidirect.Wifidirect": the
			// package segment is lowercased, the class name keeps the enum spelling. The class
			// needs a public no-argument constructor.
			String className = classPrefix + method.name().toLowerCase() + "."
					+ method.name();

			try {
				// Reflective load through the public no-argument constructor; a missing class or
				// constructor ends up in the catch below.
				DiscoveryMethod discoveryMethod = (DiscoveryMethod) Class
						.forName(className).getConstructor().newInstance();

				// The context is set before initialize, because initialize runs
				// internalDiscoveryMethodInitialize, which may need it.
				discoveryMethod.setContext(mContext);
				// initialize makes the instance call back registerDiscoveryMethod on this object,
				// which is how it gets into mDiscoveryMethodsMap.
				discoveryMethod.initialize(this);
				Logger.log("[Discovery] Discovery Method initialized: "
						+ method.name());
			} catch (Exception e) {
				// Only this class is skipped; the loop goes on to the remaining enum constants.
				Logger.log("[Discovery] Exception (initializing " + className
						+ "): " + e.getClass().getSimpleName());
			}

		}
	}

	// Iterating discovery methods while calling the specified action
	private Promise operateDiscoveryMethods(final short actionId,
			JSONArray discoverableMethods) {

		Logger.log("[Discovery] Iterating discovery methods for action "
				+ actionId);
		// Shared by every method in the list; with an empty list, or no registered names in it,
		// this method never fires it.
		final Promise promise = new Promise();

		for (int i = 0; i < discoverableMethods.length(); i++) {

			try {

				final JSONObject methodObj = discoverableMethods
						.getJSONObject(i);
				// An entry without "method", or one that is not an object, throws here and is
				// logged by the outer catch, and the loop moves on to the next entry.
				String discoveryMethodName = methodObj
						.getString("method").toLowerCase();

				JSONObject details = null;

				try {

					// A missing "params" leaves details null, which setDiscoverable receives as
					// "no parameters given".
					details = methodObj.getJSONObject("params");

				} catch (JSONException e) {

					// USE DEFAULT PARAMS

				}

				// Unregistered names are skipped without logging, so a typo in a request just
				// produces no events.
				if (!mDiscoveryMethodsMap.containsKey(discoveryMethodName)) {
					continue;
				}

				final DiscoveryMethod discoveryMethod = mDiscoveryMethodsMap
						.get(discoveryMethodName);

				// according to actionId call the matching discoveryMethod method
				
				switch (actionId) {

				// call discoveryMethod.setDiscoverable 
				
				case MethodAction.DISCOVERY_METHOD_SET_DISCOVERABLE: {

					// Each device event and failure from this method is relayed unchanged; with
					// several methods listed, their events interleave on the one promise.
					discoveryMethod.setDiscoverable(details)
							.onEvent(new PromiseCallback() {
								@Override
								public void onTrigger(Object data) {
									promise.event(data);
								}
							})
							.onFail(new PromiseCallback() {
								@Override
								public void onTrigger(Object data) {
									promise.reject(data);
								}
							});
					break;
				}

				// call discoveryMethod.setUndiscoverable 
				
				case MethodAction.DISCOVERY_METHOD_SET_UNDISCOVERABLE: {

					// Stop actions only relay completion; each listed method's onDone calls
					// resolve on the shared promise.
					discoveryMethod.setUndiscoverable().onDone(
							new PromiseCallback() {
								@Override
								public void onTrigger(Object data) {
									promise.resolve(data);
								}
							});

					break;
				}

				// call discoveryMethod.discover 
				
				case MethodAction.DISCOVERY_METHOD_DISCOVER: {

					discoveryMethod.discover().onEvent(new PromiseCallback() {
						@Override
						public void onTrigger(Object data) {
							promise.event(data);
						}
					}).onFail(new PromiseCallback() {
						@Override
						public void onTrigger(Object data) {
							promise.reject(data);
						}
					});

					break;
				}

				 // call discoveryMethod.undiscover 
				
				case MethodAction.DISCOVERY_METHOD_UNDISCOVER: {

					discoveryMethod.undiscover().onDone(
							new PromiseCallback() {

								@Override
								public void onTrigger(Object data) {
									promise.resolve(data);

								}
							});

					break;
				}

				default:
					break;
				}

			} catch (Exception e) {
				Logger.log("[Discovery] Exception (setting discoverable method): "
						+ e.getClass().getSimpleName());
			}

		}

		return promise;

	}

	@SuppressWarnings("unused")
	public Promise setDiscoverable(final JSONArray discoverableMethods) {

		final Promise promise = new Promise();

		// The outer promise wraps each relayed event, e.g. data D becomes
		// {"name":"initiated","data":D}.
		short discoveryAction = MethodAction.DISCOVERY_METHOD_SET_DISCOVERABLE;

		Logger.log("[Discovery] setDiscoverable");
		operateDiscoveryMethods(discoveryAction, discoverableMethods)
				.onEvent(new PromiseCallback() {
					@Override
					public void onTrigger(Object data) {
						Logger.log("[Discovery] setDiscoverable event: "
								+ data.toString());
						try {
							JSONObject methodData = new JSONObject();
							methodData.put("name",
									"initiated"); 

							methodData.put("data", data);

							promise.event(methodData);

						} catch (Exception e) {
							Logger.log("[Discovery] Exception: "
									+ e.getClass().getSimpleName());
						}
					}
				}).onFail(new PromiseCallback() {
					@Override
					public void onTrigger(Object data) {
						Logger.log("[Discovery] setDiscoverable failed");
						promise.reject(data);
					}
				});

		// The notify handler captures discoverableMethods, so the stop step undoes exactly the
		// methods this request turned on.
		promise.onNotify(new PromiseCallback() {
			@Override
			public void onTrigger(Object data) {
				// currentNotification accepts both the wrapped and the flat notification shape, so
				// either reaches the "stop" check below.
				JSONObject notifyData = currentNotification((JSONObject) data);
				try {

					String name = notifyData.getString("name");
					// Any name other than "stop" is ignored; a notification without "name" throws
					// JSONException and is only logged.
					if (name.equals("stop")) {

						Logger.log("[Discovery] setDiscoverable stop notification arrived");
						// Runs SET_UNDISCOVERABLE over the same list and resolves the outer
						// promise from that run's completion.
						operateDiscoveryMethods(
								MethodAction.DISCOVERY_METHOD_SET_UNDISCOVERABLE,
								discoverableMethods).onDone(
								new PromiseCallback() {
									@Override
									public void onTrigger(Object data) {
										Logger.log("[Discovery] setDiscoverable stop done");
										promise.resolve(data);

									}
								})
								.onFail(new PromiseCallback() {
									@Override
									public void onTrigger(Object data) {
										Logger.log("[Discovery] setDiscoverable stop failed");
										promise.reject(data);

									}
								});
					}

				} catch (JSONException e) {
					Logger.log("[Discovery] Exception (setDiscoverable on stop notify): "
							+ e.getClass().getSimpleName());
				}

			}
		});

		return promise;

	}

	@SuppressWarnings("unused")
	public Promise discover(final JSONArray discoverableMethods, JSONArray filter){

		final Promise promise = new Promise();
		
		short discoveryAction = MethodAction.DISCOVERY_METHOD_DISCOVER;

		Logger.log("[Discovery] discover");
		
		
		// Same relay as setDiscoverable, but each event is wrapped as
		// {"name":"discovered","data":D}, and a "stop" notification runs UNDISCOVER.
		operateDiscoveryMethods(discoveryAction, discoverableMethods)
		.onEvent(new PromiseCallback() {
			@Override
			public void onTrigger(Object data) {
				Logger.log("[Discovery] discover event: "
						+ data.toString());

				try {
					JSONObject methodData = new JSONObject();
					methodData.put("name",
							"discovered"); 

					methodData.put("data", data);

					promise.event(methodData);

				} catch (Exception e) {
					Logger.log("[Discovery] Exception: "
							+ e.getClass().getSimpleName());
				}

			}
		}).onFail(new PromiseCallback() {
			@Override
			public void onTrigger(Object data) {
				Logger.log("[Discovery] discover failed");
				promise.reject(data);
			}
		});
		
		
		promise.onNotify(new PromiseCallback() {
			@Override
			public void onTrigger(Object data) {
				JSONObject notifyData = currentNotification((JSONObject) data);
				try {

					String name = notifyData.getString("name");
					if (name.equals("stop")) {

						Logger.log("[Discovery] discover stop notification arrived");
						operateDiscoveryMethods(
								MethodAction.DISCOVERY_METHOD_UNDISCOVER,
								discoverableMethods).onDone(
								new PromiseCallback() {
									@Override
									public void onTrigger(Object data) {
										Logger.log("[Discovery] discover stop done");
										promise.resolve(data);

									}
								})
								.onFail(new PromiseCallback() {
									@Override
									public void onTrigger(Object data) {
										Logger.log("[Discovery] discover stop failed");
										promise.reject(data);

									}
								});
					}

				} catch (JSONException e) {
					Logger.log("[Discovery] Exception (discover on stop notify): "
							+ e.getClass().getSimpleName());
				}

			}
		});
		
		return promise;

	}

	public Promise getSupportedDiscoveryMethods() {

		final Promise promise = new Promise();

		Logger.log("[Discovery] getSupportedDiscoveryMethods");

		Service configService = ServiceManager
				.getService("configuration");

		// Without a configuration service the promise is rejected with null at once.
		if (configService != null) {
			((Configuration) configService)
					.getPreferenceStoreValue("services.discovery",
							"supportedDiscoveryMethods")
					.onDone(new PromiseCallback() {
						@Override
						public void onTrigger(Object data) {
							JSONObject response = new JSONObject();

							try {
								if (data != null) {
									// The stored preference is expected as {"value":[names]}; a
									// non-object or a missing "value" throws and is logged by the
									// outer catch, leaving the promise unsettled.
									JSONArray supportedDiscoveryMethods = ((JSONObject) data)
											.getJSONArray("value");

									JSONArray methodsStatus = new JSONArray();
									for (int i = 0; i < supportedDiscoveryMethods
											.length(); i++) {
										String discoveryMethodName = supportedDiscoveryMethods
												.getString(i);
										try {
											if (mDiscoveryMethodsMap
													.containsKey(discoveryMethodName)) {

												// Only isAvailable results are appended, in
												// configuration order; configured names not in the
												// map are skipped, so the array can be shorter than
												// the configured list and holds no names.
												methodsStatus
														.put(mDiscoveryMethodsMap
																.get(discoveryMethodName)
																.isAvailable());
											}
										} catch (Exception e) {
											Logger.log("[Discovery] Exception (setting discovery method "
													+ discoveryMethodName
													+ "): "
													+ e.getClass()
															.getSimpleName());
										}
									}

									try {
										response.put(
												"supportedDiscoveryMethods",
												methodsStatus);
										promise.resolve(response);

									} catch (JSONException e) {
										Logger.log("[Discovery] Exception: "
												+ e.getClass().getSimpleName());

									}

								} else {
									Logger.log("[Discovery] No configuration available");
									// A null preference value rejects with null; the log line
									// after this still runs with an empty response.
									promise.reject(null);
								}

								Logger.log("[Discovery] Supported discovery methods: "
										+ response.toString());

							} catch (Exception e) {
								Logger.log("[PackageManager] Exception (internalServiceInitialize): "
										+ e.getClass().getSimpleName());
							}

						}
					});
		} else {
			Logger.log("[Discovery] Configuration service unavailable");

			promise.reject(null);
		}

		return promise;

	}

	
	
	public Promise getServiceManifest() {

		final Promise promise = new Promise();

		Logger.log("[Discovery] getServiceManifest");
		ConcurrentHashMap<String, Service> services = ServiceManager
				.getServiceMap();
		// Returns "" when no matching p2p address exists, which triggers the fallback to the Wi-Fi
		// connection's IPv4 address, formatted as dotted text.
		String ipAddress = getWifiDirectIpAddress();
		if (ipAddress.equals("")) {
			// try to get AP address
			ipAddress = Formatter
					.formatIpAddress(((WifiManager) mContext
							.getSystemService(Context.WIFI_SERVICE))
							.getConnectionInfo().getIpAddress());
		}

		JSONObject response = new JSONObject();

		JSONObject protocol = new JSONObject();

		try {
			JSONObject connectionInfo = new JSONObject(
					String.format(
							"{\"hostname\": \"%1$s\", \"protocol\": \"ws\", \"port\": 9898, \"socketType\": \"native\" }",
							ipAddress));
			protocol.put("name", "webSocket");
			protocol.put("connectionInfo", connectionInfo);
		} catch (JSONException e) {
			Logger.log("[Discovery] getServiceManifest parsing error"
					+ e.toString());
		}

		JSONArray protocols = new JSONArray();
		// This one array instance is stored under every service name below, so all services report
		// the same protocol entry.
		protocols.put(protocol);

		Iterator<Service> iterator = services.values().iterator();
		while (iterator.hasNext()) {
			String serviceName = iterator.next().getServiceName();
			try {

				// Keyed by service name; if two services report the same name, the later put
				// overwrites the earlier one.
				response.put(serviceName, protocols);
			} catch (JSONException e) {
				Logger.log("[Discovery] getServiceManifest parsing error"
						+ e.toString());
			}
		}

		promise.resolve(response);

		return promise;

	}

	@Override
	public void registerDiscoveryMethod(String discoveryMethodName,
			DiscoveryMethod discoveryMethod) {

		// The first registration under a name wins; later ones with the same name, and null names
		// or instances, are ignored.
		if (discoveryMethodName != null && discoveryMethod != null
				&& !mDiscoveryMethodsMap.containsKey(discoveryMethodName)) {
			mDiscoveryMethodsMap.put(discoveryMethodName, discoveryMethod);
		}

	}

	// stores the service information in every discovery method and refreshes the discoverable ones

	// @param serviceName
	// @param serviceInformation
	public void registerAdditionalServiceInfo(String serviceName,
			JSONArray serviceInformation) {

		Logger.log("[Discovery] Registering additional service information for service: "
				+ serviceName);

		Iterator<DiscoveryMethod> iterator = mDiscoveryMethodsMap.values()
				.iterator();
		while (iterator.hasNext()) {
			try {
				final DiscoveryMethod discoveryMethod = iterator.next();

				// Overwrites any earlier information stored for the same service name in every
				// method.
				discoveryMethod.mAdditionalServiceInformation.put(serviceName,
						serviceInformation);
				// Only methods whose status reports "discoverable": true are refreshed; a status
				// without that key throws JSONException, which is ignored, so that method is not
				// refreshed.
				discoveryMethod.getDiscoveryStatus().onDone(
						new PromiseCallback() {
							@Override
							public void onTrigger(Object data) {
								JSONObject status = (JSONObject) data;
								try {
									if (status
											.getBoolean("discoverable")) {
										discoveryMethod.refreshDiscovery();
									}
								} catch (JSONException e) {
								}

							}
						});

			} catch (Exception e) {
				Logger.log("[Discovery] Exception (registerAdditionalServiceInfo): "
						+ e.getClass().getSimpleName());
			}
		}

	}

	public void unregisterAdditionalServiceInfo(String serviceName) {

		Logger.log("[Discovery] Unregistering additional service information for service: "
				+ serviceName);

		for (DiscoveryMethod discoveryMethod : mDiscoveryMethodsMap.values()) {
			try {
				// Only removes the stored entry; unlike registration, no method is refreshed
				// afterwards.
				discoveryMethod.mAdditionalServiceInformation.remove(serviceName);
			} catch (Exception e) {
				Logger.log("[Discovery] Exception (registerAdditionalServiceInfo): "
						+ e.getClass().getSimpleName());
			}
		}

	}

	/**
	 * The transport hands on {"name": "notify", "notification": {"name": "stop"}}; the inner object has
	 * the shape these notifications are read in ({"name"}), as older transports sent it.
	 */
	public static JSONObject currentNotification(JSONObject data) {
		// Example: {"name":"notify","notification":{"name":"stop"}} returns the inner
		// {"name":"stop"}, while a flat {"name":"stop"} is returned unchanged.
		JSONObject inner = data.optJSONObject("notification");
		return inner != null && inner.has("name") ? inner : data;
	}

	public static boolean isIPv4Address(String input) {
		Pattern IP_ADDRESS = Pattern
				.compile("^(25[0-5]|2[0-4]"
						+ "[0-9]|[0-1]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])\\."
						+ "(25[0-5]|2[0-4][0-9]|[0-1]?[0-9]?[0-9])\\.(25[0-5]|2[0-4]"
						+ "[0-9]|[0-1]?[0-9]?[0-9])$");
		Matcher matcher = IP_ADDRESS.matcher(input);
		return matcher.matches();
	}

	// looks for an IPv4 address in the Wi-Fi Direct subnet on a p2p interface
	private static String getWifiDirectIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				// Interfaces are picked by name substring only; every other interface is skipped.
				if (intf.getName().contains("p2p")) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							// Uppercasing leaves dotted IPv4 text unchanged; IPv6 text then fails
							// the IPv4 check anyway.
							String ip = inetAddress.getHostAddress()
									.toUpperCase();
							boolean isIPv4 = isIPv4Address(ip);
							if (isIPv4) {
								// This is a substring test, so the first address on a p2p
								// interface that contains this text anywhere is returned.
								if (ip.contains("192.168.49.")) {
									return ip;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.log("[Discovery] getWifiDirectIpAddress error"
					+ ex.toString());
		}
		Logger.log("[Discovery] getWifiDirectIpAddress returning empty value");
		return "";
	}

}
