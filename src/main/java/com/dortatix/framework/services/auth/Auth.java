/*
 * Obtains an access token from a GraphQL auth endpoint, caches it in the AuthMemory singleton and
 * keeps it fresh with a scheduled timer. internalServiceInitialize reads the endpoint URL from the
 * configuration service into SERVICE_AUTHENTICATION_URL and then starts the timer; while that URL
 * is empty, getAuthToken and getTokenFromAuthApi return Promise.ofString with an error message and
 * the timer never refreshes. getAuthToken serves the cached token through internalGetAuthToken,
 * which on a cache miss runs the request chain in getTokenFromAuthApi and retries on rejection.
 * The flags mIsResourceLocked and mRefreshInProgress, checked partly under synchronized blocks on
 * this instance, keep callers from starting a fetch while another fetch or a timer refresh is
 * under way.
 */
package com.dortatix.framework.services.auth;

import android.os.Build;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import logging.MessageFormatter;

public class Auth extends Service {

	/**
	 * Bounds both the 300 ms waits in getAuthToken and the retries in internalGetAuthToken;
	 * retries run with attempt 0, 1, 2 and 3, so one miss can make up to four fetches.
	 */
	private final int GET_TOKEN_MAX_ATTEMPTS = 3;

	/**
	 * Milliseconds, used both as the first delay and as the period of the refresh timer.
	 */
	private final long REFRESH_DELAY = 30 * 1000; // 30 secs
	/**
	 * Seconds, compared with the cached expiry minus the current epoch seconds, so a token within
	 * 600 s of expiring is refreshed.
	 */
	private final long TIME_LAPSE = 10 * 60; // 10 minutes in seconds

	/**
	 * True while internalGetAuthToken waits on a fetch; volatile because getAuthToken reads it
	 * outside the monitor.
	 */
	private volatile boolean mIsResourceLocked = false;

	/**
	 * Static, so it is shared by every Auth instance; initTimerTask creates it only while it is
	 * null and cancelTimerTask sets it back to null.
	 */
	private static ScheduledExecutorService mRefreshTokenTimer;
	/**
	 * Counts refreshes since the last resolved one; only the resolve listener in refreshToken
	 * resets it.
	 */
	private int mRefreshAttempts = 0;
	/**
	 * Counts the 300 ms waits in getAuthToken; reset only when a fetch in internalGetAuthToken
	 * resolves.
	 */
	private int mGetTokenAttempts = 0;
	private volatile boolean mRefreshInProgress = false;
	private final int mDefaultHttpConnectionTimeout = 10000;

	/**
	 * Set from the configuration service during initialization; an empty value turns token
	 * fetching and refreshing off.
	 */
	private String SERVICE_AUTHENTICATION_URL = "";

	public Auth() {
	}

	/**
	 * Writes each byte as two hex digits and lowercases the result, so the bytes 0x0A and 0xFF
	 * give "0aff".
	 */
	private String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02X", b));
		return sb.toString().toLowerCase();
	}

	/**
	 * Builds the {token, expiry} object handed to callers; expiry is absolute epoch seconds, not
	 * the lifetime the server sent.
	 */
	private JSONObject getObject(AuthMemory authMemory) {
		try {
			final JSONObject jobj = new JSONObject();
			jobj.put("token", authMemory.getToken());
			jobj.put("expiry", authMemory.getExiry());
			return jobj;
		} catch (Exception ex) {
			throw new Error("Cannot parse authMemory");
		}
	}

	/**
	 * Resolves in every path and never rejects: a missing configuration service, null data or a
	 * rejection all resolve "", so initialization always continues.
	 */
	private Promise getServiceAuthUrl() {
		final Promise promise = new Promise();
		final Configuration configuration = (Configuration) ServiceManager.getService("configuration");
		if (configuration != null) {
			final Promise configPromise = configuration.getPreferenceStoreValue("authApi", "apiUrl");
			configPromise.addResolveListener(new Trigger<JSONObject>() {
				@Override
				public void onTrigger(JSONObject data) {
					if (data != null) {
						promise.resolve(data.optString("value"));
					} else {
						Log.e("mce", MessageFormatter.format("[Auth] (getServiceAuthUrl) authApi is null"));
						promise.resolve("");
					}
				}
			});
			configPromise.addRejectListener(new Trigger<Object>() {
				@Override
				public void onTrigger(Object errMsg) {
					Log.e("mce", MessageFormatter.format("[Auth] (getServiceAuthUrl) configuration service rejection: " + errMsg));
					promise.resolve("");
				}
			});
		} else {
			Log.e("mce", MessageFormatter.format("[Auth] (getServiceAuthUrl) configuration is null"));
			promise.resolve("");
		}
		return promise;
	}

	private Runnable getTokenRefreshTask() {
		return new Runnable() {
			@Override
			public void run() {
				// Uses the same monitor as getAuthToken and the retry handler, so the check and
				// the refresh start run as one step relative to those blocks.
				synchronized (Auth.this) {
					if (shouldRefreshToken()) {
						refreshToken();
					}
				}
			}
		};
	}

	private boolean hasServiceUrl() {
		return SERVICE_AUTHENTICATION_URL != null && !SERVICE_AUTHENTICATION_URL.isEmpty();
	}

	/**
	 * Also clears mRefreshInProgress, so a failed fetch no longer makes getAuthToken wait or
	 * reject as locked.
	 */
	private void onFailureGettingAuthToken(Promise promise, Exception err) {
		Log.e("mce", MessageFormatter.format("[Auth] (onFailureGettingAuthToken) Cannot get access token " + (err == null ? "" : err)));
		promise.reject("Cannot get access token");
		if (mRefreshInProgress)
			mRefreshInProgress = false;
	}

	/**
	 * Clears the cache first so internalGetAuthToken misses and fetches a new token. After five
	 * refreshes without a resolve, every later timer tick only logs, because nothing else resets
	 * mRefreshAttempts.
	 */
	private void refreshToken() {
		if (mRefreshAttempts < 5) {
			mRefreshAttempts++;
			final Promise promise = new Promise();
			mRefreshInProgress = true;
			clearAuthToken();
			internalGetAuthToken(promise, 0);
			promise.addResolveListener(new Trigger<Object>() {
				@Override
				public void onTrigger(Object data) {
					mRefreshInProgress = false;
					mRefreshAttempts = 0;
				}
			});
			promise.addRejectListener(new Trigger<Object>() {
				@Override
				public void onTrigger(Object errMsg) {
					mRefreshInProgress = false;
				}
			});
		} else {
			Log.w("mce", MessageFormatter.format("[Auth] (refreshToken) Stopping refresh token attempts"));
		}
	}

	/**
	 * Returns false when there is no URL, no cached token or a refresh running; otherwise true
	 * when delta is at most 600, e.g. 1000 s left gives false, while 500 s or an already passed
	 * expiry give true.
	 */
	private boolean shouldRefreshToken() {
		// if no auth service URL don't refresh
		if (!hasServiceUrl())
			return false;

		final AuthMemory authMemory = AuthMemory.getInstance();
		if (authMemory != null) {
			if (!mRefreshInProgress) {
				final long nowInSeconds = new Date().getTime() / 1000;
				final long expiry = authMemory.getExiry();
				final long delta = expiry - nowInSeconds;

				return (delta <= TIME_LAPSE) && !mRefreshInProgress;
			}
		}
		return false;
	}

	public void cancelTimerTask() {
		Log.d("mce", MessageFormatter.format("[Auth] (cancelTimerTask) Cleaning timer task"));
		if (mRefreshTokenTimer != null) {
			// shutdownNow also interrupts a tick that is running; the field is set to null so
			// initTimerTask can create a new executor.
			mRefreshTokenTimer.shutdownNow();
			mRefreshTokenTimer = null;
		}
	}

	public void clearAuthToken() {
		AuthMemory.clear();
	}

	/**
	 * Blocks the calling thread: while a fetch or refresh runs it sleeps 300 ms and calls itself,
	 * at most three times (900 ms) until a successful fetch resets the counter. After that, or if
	 * the sleep is interrupted, it goes straight to the locked check.
	 */
	public Promise getAuthToken() {
		Log.d("mce", MessageFormatter.format("[Auth] Getting Auth Token"));
		if (!hasServiceUrl()) {
			Log.e("mce", MessageFormatter.format("[Auth] (getAuthToken) Auth service url is not defined"));
			return Promise.ofString("Auth service url is not defined");
		}

		final Promise promise = new Promise();

		if (mIsResourceLocked || mRefreshInProgress) {
			if (mGetTokenAttempts < GET_TOKEN_MAX_ATTEMPTS) {
				mGetTokenAttempts++;
				Log.d("mce", MessageFormatter.format("[Auth] (getAuthToken) Auth refresh in progress, sleeping 300ms"));
				try {
					Thread.sleep(300);
					return this.getAuthToken();
				} catch (InterruptedException e) {
					Log.d("mce", MessageFormatter.format("[Auth] (getAuthToken) failed to sleep, Exception: " + e));
				}
			}
		}

		// Rechecks both flags under the monitor, because they may have changed during the waits;
		// if either is still set the call rejects instead of starting a second fetch.
		synchronized (this) {
			if (!mIsResourceLocked && !mRefreshInProgress)
				return internalGetAuthToken(promise, 0);
			else
				promise.reject("Auth Resource is locked");
		}

		return promise;
	}

	/**
	 * Chains framework info, identifiers, an authorize request with a SHA-256 code challenge, then
	 * a token request that sends the authorization code and the verifier. Every failing step goes
	 * through onFailureGettingAuthToken. On success AuthMemory must be empty, since initialize
	 * throws an Error when an instance exists.
	 */
	public Promise getTokenFromAuthApi(int timeout) {

		if (!hasServiceUrl()) {
			Log.e("mce", MessageFormatter.format("[Auth] (getTokenFromAuthApi) Auth service url is not defined"));
			return Promise.ofString("Auth service url is not defined");
		}

		final Host service = (Host) ServiceManager.getService("host");
		if (service == null) {
			Log.e("mce", MessageFormatter.format("[Auth] (getTokenFromAuthApi) Host service is null"));
			return Promise.ofString("Host service is null");
		}
		final Promise promise = new Promise();

		final Promise fwInfPromise = service.getFrameworkInfo();

		fwInfPromise.addResolveListener(new Trigger<JSONObject>() {
			@Override
			public void onTrigger(final JSONObject fwInfo) {
				// A missing frameworkId becomes "", which is then both sent and hashed.
				final String frameworkId = fwInfo.optString("frameworkId", "");
				fwInfo.toString();

				final Promise identifiersPromise = service.getIdentifiers();
				identifiersPromise.addResolveListener(new Trigger<JSONObject>() {
					@Override
					public void onTrigger(JSONObject identifiersInfo) {
						Objects.toString(identifiersInfo);

						final String identifiers = "account$sampleshop$digital$ondevice|device$android|environment$samplevendor";

						String timeStamp = "";
						// Both branches give a UTC instant ending in Z; the newer API prints only
						// as many fraction digits as the instant has, while the older path always
						// writes ".000".
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
							DateTimeFormatter dtf = DateTimeFormatter.ISO_INSTANT;
							timeStamp = now.format(dtf);
						} else {
							final TimeZone tz = TimeZone.getTimeZone("UTC");
							final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.000'Z'";
							DateFormat df = new SimpleDateFormat(DATEFORMAT);
							df.setTimeZone(tz);
							timeStamp = df.format(new Date());
						}

						// Eight random bytes give a 16-character hex verifier; only its hash goes
						// into the authorize request, and the plain value is kept in this closure
						// for the token request.
						final SecureRandom random = new SecureRandom();
						byte[] bytes = new byte[8];
						random.nextBytes(bytes);
						final String codeVerifier = byteArrayToHex(bytes);

						// The challenge hashes these parts in exactly this order, so changing any
						// part or its order changes the code_challenge sent.
						final String AuthorizeEnc = identifiers + frameworkId + timeStamp + "YOUR_AUTH_CLIENT_SECRET" + codeVerifier;

						String codeChallenge = "";
						try {
							// A SHA-256 digest gives 32 bytes, i.e. a 64-character hex challenge;
							// if the provider lacks the algorithm, an empty challenge is sent.
							MessageDigest md = MessageDigest.getInstance("SHA256");
							md.update((AuthorizeEnc).getBytes());
							byte[] digest = md.digest();
							codeChallenge = byteArrayToHex(digest);
						} catch (NoSuchAlgorithmException e) {
							e.toString();
							codeChallenge = "";
						}
						final String code = codeChallenge;
						//////////////////////////////////////////////////
						// Authorize ASync Http Request
						//////////////////////////////////////////////////
						try {
							final JSONObject jobj = new JSONObject();
							final JSONObject variables = new JSONObject();
							final JSONObject input = new JSONObject();
							input.put("framework_id", frameworkId);
							input.put("identifiers", identifiers);
							input.put("timestamp", timeStamp);
							input.put("code_challenge", code);
							variables.put("input", input);
							jobj.put("query", "query Authorize($input: AuthorizeInput!) {\n  authorize(input: $input) {\n    status\n    authorization_code\n  }\n}\n");
							jobj.put("variables", variables);

							final String data = jobj.toString();
							// The same header map is reused for the later token request.
							final Map<String, String> headers = Collections.synchronizedMap(new HashMap<String, String>());
							headers.put("Content-Type", "application/json");

							if ((SERVICE_AUTHENTICATION_URL == null) || SERVICE_AUTHENTICATION_URL.isEmpty()) {
								Log.e("mce", MessageFormatter.format("[Auth] Ignoring request, SERVICE_AUTHENTICATION_URL is empty"));
								return;
							}

							// The timeout argument goes unchanged to both requests;
							// internalGetAuthToken passes 10000.
							final Promise httpRequestPromise = HttpUtils.httpPostAndGetResponseAsync(SERVICE_AUTHENTICATION_URL, timeout,
								HttpUtils.HttpRequestMethods.POST, headers, data);
							httpRequestPromise.addResolveListener(new Trigger<JSONObject>() {

								@Override
								public void onTrigger(JSONObject responseData) {
									// process http response data
									Objects.toString(responseData);
									try {
										// A response without "data" or "authorize" throws a
										// NullPointerException here, which the catch below turns
										// into a rejection.
										final JSONObject data = responseData.optJSONObject("data");
										final JSONObject authObject = data.optJSONObject("authorize");
										String status = authObject.optString("status");
										final String authorization_code = authObject.optString("authorization_code");

										// Success needs the exact status "OK" and a non-empty
										// authorization code; anything else rejects with the
										// status in the message.
										if ((status.compareTo("OK") == 0)
											&& (authorization_code != null) && !authorization_code.isEmpty()) {
											//////////////////////////////////////////////////
											// Token ASync Http Request
											//////////////////////////////////////////////////
											try {
												final JSONObject jobj = new JSONObject();
												final JSONObject variables = new JSONObject();
												final JSONObject input = new JSONObject();
												input.put("authorization_code", authorization_code);
												input.put("code_verifier", codeVerifier);
												variables.put("input", input);
												jobj.put("query", "query Token($input: TokenInput!) {\n  token(input: $input) {\n    status\n    access_token\n    expires_in\n  }\n}\n");
												jobj.put("variables", variables);

												final String tokenRequestData = jobj.toString();

												final Promise httpRequestPromise = HttpUtils.httpPostAndGetResponseAsync(SERVICE_AUTHENTICATION_URL, timeout,
													HttpUtils.HttpRequestMethods.POST, headers, tokenRequestData);
												httpRequestPromise.addResolveListener(new Trigger<JSONObject>() {
													@Override
													public void onTrigger(JSONObject responseData) {
														// process http response data
														Objects.toString(responseData);
														try {
															final JSONObject data = responseData.optJSONObject("data");
															final JSONObject authObject = data.optJSONObject("token");
															final String status = authObject.optString("status");
															final String accessToken = authObject.optString("access_token", "");
															if ((status.compareTo("OK") == 0) && (authorization_code != null)
																&& !authorization_code.isEmpty()) {
																// getLong throws when expires_in is missing or not a
																// number, which ends in the catch below and rejects.
																final long expiresIn = authObject.getLong("expires_in");

																// A token is stored only when it is non-empty and
																// its lifetime is positive.
																if (!accessToken.isEmpty() && (0L < expiresIn)) {
																	// expires_in is a lifetime in seconds; AuthMemory
																	// turns it into an absolute expiry.
																	AuthMemory.initialize(accessToken, expiresIn);
																	promise.resolve(getObject(AuthMemory.getInstance()));
																} else {
																	Log.e("mce", MessageFormatter.format("[Auth] (getTokenFromAuthApi) Got invalid token"));
																	onFailureGettingAuthToken(promise, new Exception("Got invalid token"));
																}
															} else {
																onFailureGettingAuthToken(promise, new Exception("Token call failed with status " + status));
															}
														} catch (Exception ex) {
															Log.e("mce", MessageFormatter.format(StringJoins.join("[Auth] (getTokenFromAuthApi) Failed to get token, Exception: ", ex)));
															onFailureGettingAuthToken(promise, ex);
														}
													}
												});
												httpRequestPromise.addRejectListener(new Trigger<Object>() {
													@Override
													public void onTrigger(Object errData) {
														Log.e("mce",
															MessageFormatter
																.format("[Auth] (getTokenFromAuthApi) Failed to execute token http request, data: " + errData));
														onFailureGettingAuthToken(promise, null);
													}
												});
											} catch (Exception ex) {
												Log.e("mce", MessageFormatter
													.format(StringJoins.join("[Auth] (getTokenFromAuthApi) Failed to authorize2, Exception: ", ex)));
												onFailureGettingAuthToken(promise, ex);
											}
										} else {
											onFailureGettingAuthToken(promise, new Exception("Authorize call failed with status " + status));
										}
									} catch (Exception ex) {
										Log.e("mce", MessageFormatter
											.format(StringJoins.join("[Auth] (getTokenFromAuthApi) Failed to authorize2, Exception: ", ex)));
										onFailureGettingAuthToken(promise, ex);
									}
								}
							});
							httpRequestPromise.addRejectListener(new Trigger<Object>() {
								@Override
								public void onTrigger(Object errData) {
									Log.e("mce",
										MessageFormatter.format("[Auth] (getTokenFromAuthApi) Failed to execute authorize http request, data: " + errData));
									onFailureGettingAuthToken(promise, null);
								}
							});
						} catch (Exception ex) {
							Log.e("mce", MessageFormatter.format(StringJoins.join("[Auth] (getTokenFromAuthApi) Failed to authorize, Exception: ", ex)));
							onFailureGettingAuthToken(promise, ex);
						}
					}
				});
				identifiersPromise.addRejectListener(new Trigger<Object>() {
					@Override
					public void onTrigger(Object errMsg) {
						Log.d("mce", MessageFormatter.format("[Auth] (getTokenFromAuthApi) failed to get identifiers"));
						onFailureGettingAuthToken(promise, null);
					}
				});
			}
		});
		fwInfPromise.addRejectListener(new Trigger<Object>() {
			@Override
			public void onTrigger(Object errMsg) {
				Log.d("mce", MessageFormatter.format("[Auth] (getTokenFromAuthApi) failed to get fw info"));
				onFailureGettingAuthToken(promise, null);
			}
		});
		return promise;
	}

	/**
	 * Runs one refresh at once on the calling thread if one is due, then every 30 s starting 30 s
	 * later. A second call while the timer exists rejects.
	 */
	public Promise initTimerTask() {
		final Promise promise = new Promise();
		if (mRefreshTokenTimer == null) {
			mRefreshTokenTimer = Executors.newSingleThreadScheduledExecutor();

			final Runnable refresh = getTokenRefreshTask();

			if (shouldRefreshToken())
			{
				Log.d("mce", MessageFormatter.format("[Auth] (initTimerTask) Should refresh token - Refreshing.."));
				refresh.run();
			}
			mRefreshTokenTimer
				.scheduleAtFixedRate(refresh, REFRESH_DELAY, REFRESH_DELAY, TimeUnit.MILLISECONDS);
		} else {
			Log.w("mce", MessageFormatter.format("[Auth] (initTimerTask) timer task already running"));
			promise.reject("timer task already running");
		}
		return promise;
	}

	/**
	 * A cached token resolves at once. On a miss it sets the lock and fetches; each rejection
	 * clears the lock and calls again with attempt + 1, and the next call sets the lock again,
	 * until attempt 3 fails and the caller's promise rejects.
	 */
	public Promise internalGetAuthToken(final Promise promise, final int attempt) {
		final AuthMemory authMemory = AuthMemory.getInstance();
		if (authMemory != null) {
			promise.resolve(getObject(authMemory));
		} else {

			mIsResourceLocked = true;

			final Promise getTokenPromise = getTokenFromAuthApi(mDefaultHttpConnectionTimeout);
			getTokenPromise.addResolveListener(new Trigger<Object>() {
				@Override
				public void onTrigger(Object data) {
					mGetTokenAttempts = 0;
					mIsResourceLocked = false;
					// Reads the token back from AuthMemory, which getTokenFromAuthApi has just
					// filled.
					promise.resolve(getObject(AuthMemory.getInstance()));
				}
			});
			getTokenPromise.addRejectListener(new Trigger<Object>() {
				@Override
				public void onTrigger(Object rejection) {
					// Rejections that are not strings fall back to the generic message below.
					final String errMsg = rejection instanceof String ? (String) rejection : null;
					synchronized (Auth.this) {
						mIsResourceLocked = false;
						if (attempt < GET_TOKEN_MAX_ATTEMPTS) {
							Log.d("mce", MessageFormatter.format("[Auth] (internalGetAuthToken) Failed to get token, Retrying.. attempt: " + attempt));
							internalGetAuthToken(promise, attempt + 1);
						} else {
							promise.reject(errMsg == null ? "Cannot get access token" : errMsg);
						}
					}
				}
			});
		}
		return promise;
	}

	@Override
	public Promise internalServiceInitialize() {
		final Promise promise = new Promise();
		final Promise promiseAuthUrl = getServiceAuthUrl();
		promiseAuthUrl.addResolveListener(new Trigger<String>() {
			@Override
			public void onTrigger(String url) {
				SERVICE_AUTHENTICATION_URL = url;
				initTimerTask();
				promise.resolve(null);
			}
		});
		return promise;
	}

	public boolean isTimerAlive() {
		return mRefreshTokenTimer != null;
	}

	@Override
	public void setServiceMethodsMap() {
		mServiceMethodsMap.put(IPC.protocol.request.GET_AUTH_TOKEN, IPC.MethodNames.getAuthToken);
		mServiceMethodsMap.put(IPC.protocol.request.SET_AUTH_TOKEN, IPC.MethodNames.unsupportedMethod);
		mServiceMethodsMap.put(IPC.protocol.request.CLEAR_AUTH_TOKEN, IPC.MethodNames.unsupportedMethod);
		mServiceMethodsMap.put(IPC.protocol.request.LOGOUT, IPC.MethodNames.unsupportedMethod);
		mServiceMethodsMap.put(IPC.protocol.request.GET_USER_INFO, IPC.MethodNames.unsupportedMethod);

		mNativeMethodParamNames.put(IPC.MethodNames.getAuthToken, new String[] {});
		mNativeMethodParamNames.put(IPC.MethodNames.unsupportedMethod, new String[] {});
		mNativeMethodParamTypes.put(IPC.MethodNames.getAuthToken, new Class[] {});
		mNativeMethodParamTypes.put(IPC.MethodNames.unsupportedMethod, new Class[] {});
	}

	@Override
	public void setServiceName() {
		mServiceName = "auth";
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Not supported methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Promise unsupportedMethod() {
		return Promise.ofString("This method is not supported by this framework");
	}

}
