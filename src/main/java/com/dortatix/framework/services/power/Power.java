/*
 * Serves battery and power-saver queries, two listeners and one setting as methods that each
 * return a Promise, and registers them by request code in setServiceMethodsMap with their
 * parameter names and types. The one-shot methods resolve or reject before returning. Each listen
 * method registers a BroadcastReceiver on mContext that turns every matching broadcast into a JSON
 * event of the form {name, data} passed to dispatchLatest. It also attaches a Trigger that, on a
 * notification named "stop", unregisters that receiver and resolves the promise. Every method
 * reads mContext, inherited from Service, so it has to be set before any call.
 */
package com.dortatix.framework.services.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.helpers.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

/**
 * Power service implementation.
 */
public class Power extends Service {

  /**
   * This method returns if the device is charging or not.
   *
   * @return Promise resolving with the charging state and the plugged source
   */
  public Promise getChargingState() {
    final Promise promise = new Promise();
    try {
      // With no context the promise is rejected with null; the same null rejection is used when no
      // battery intent is available and when any exception is caught below.
      if (this.mContext != null) {
        boolean isCharging;
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so there is nothing to unregister later; the result is
        // null when the system has none.
        final Intent batteryStatus = this.mContext.registerReceiver(null, ifilter);
        if (batteryStatus != null) {
          // Both extras default to -1 when absent, which counts as not charging and falls into the
          // "unknown" plug case.
          final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
          final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
          // A full battery counts as charging: status FULL with USB plugged resolves with
          // {"isCharging":true,"pluggedSource":"usb"}.
          isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
              || status == BatteryManager.BATTERY_STATUS_FULL;
          final JSONObject jsonObject = new JSONObject();
          jsonObject.put("isCharging", isCharging);
          // JSONObject.put returns the same object, so each branch resolves with isCharging plus
          // pluggedSource; a plug value of 0, meaning on battery, maps to "unknown".
          switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_AC:
              promise.resolve(jsonObject.put("pluggedSource", "ac"));
              break;
            case BatteryManager.BATTERY_PLUGGED_USB:
              promise.resolve(jsonObject.put("pluggedSource", "usb"));
              break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
              promise.resolve(jsonObject.put("pluggedSource", "wireless"));
              break;
            default:
              promise.resolve(jsonObject.put("pluggedSource", "unknown"));
          }
        } else {
          promise.reject(null);
        }
      } else {
        promise.reject(null);
      }
    } catch (final Exception e) {
      Log.e("mce", MessageFormatter.format("[Power] (getChargingState) Exception " + e));
      promise.reject(null);
    }
    return promise;
  }

  /**
   * This method checks if the device is in power save mode.
   *
   * @return Promise Indicating if the device is in power save mode
   */
  public Promise isPowerSaveModeEnabled() {
    final Promise promise = new Promise();
    final PowerManager pm = (PowerManager) this.mContext.getSystemService(Context.POWER_SERVICE);
    // Resolves false instead of rejecting when getSystemService returns no PowerManager.
    promise.resolve(pm != null && pm.isPowerSaveMode());
    return promise;
  }

  /**
   * Allows watching of battery charging state change.
   *
   * @return Promise object which dispatches charging events until a stop notification
   */
  public Promise listenToBatteryChargingState() {
    final Promise promise = new Promise();
    // On API level M and below the promise is rejected with "notSupported" and no receiver is
    // registered.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      promise.reject("notSupported");
    } else {
      final BroadcastReceiver chargingStateReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
              // Charging and discharging broadcasts both lead to an event, and the event carries
              // the current isCharging() reading rather than the action that arrived.
              if (intent.getAction() != null
                      && intent
                          .getAction()
                          .equals(BatteryManager.ACTION_CHARGING)
                      || intent.getAction().equals(BatteryManager.ACTION_DISCHARGING)) {
                final BatteryManager batteryManager =
                    (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                try {
                  // Event example: {"name":"batteryCharge","data":{"charging":false}}; charging is
                  // also false when no BatteryManager is available. A JSONException here is logged
                  // and that event is dropped.
                  promise.dispatchLatest(
                      new JSONObject()
                          .put(
                              "name",
                              "batteryCharge")
                          .put(
                              "data",
                              new JSONObject()
                                  .put(
                                      "charging",
                                      batteryManager != null && batteryManager.isCharging())));
                } catch (final JSONException e) {
                  Log.e(
                      "mce",
                      MessageFormatter.format(
                          "[Power] (listenToBatteryChargingState) failed to send event " + e));
                }
              }
            }
          };
      // The listener expects a JSONObject with a "notification" object whose "name" is read. Names
      // other than "stop" are ignored, and a missing key is only logged, leaving the receiver
      // registered.
      promise.addEventListener(
          new Trigger() {
            @Override
            public void onTrigger(final Object notification) {
              final JSONObject notificationObject = (JSONObject) notification;
              try {
                if (notificationObject
                    .getJSONObject("notification")
                    .getString("name")
                    .equals("stop")) {
                  try {
                    // If unregistering fails, for example because an earlier stop already removed
                    // the receiver, the error is only logged and the promise is still resolved
                    // with null.
                    Power.this.mContext.unregisterReceiver(chargingStateReceiver);
                  } catch (final Exception e) {
                    Log.e(
                        "mce",
                        MessageFormatter.format(
                            "[Power] (listenToBatteryChargingState) unregisterReceiver in stop event Exception: " + e));
                  }
                  promise.resolve(null);
                }
              } catch (final JSONException e) {
                Log.e(
                    "mce",
                    MessageFormatter.format(
                        "[Power] (listenToBatteryChargingState) (onTrigger) Exception: " + e));
              }
            }
          });
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(BatteryManager.ACTION_CHARGING);
      intentFilter.addAction(BatteryManager.ACTION_DISCHARGING);
      // Registration happens last, after the stop listener is attached; from here the receiver
      // stays registered on mContext until a stop notification arrives.
      this.mContext.registerReceiver(chargingStateReceiver, intentFilter);
    }
    return promise;
  }

  /**
   * Allows watching of power state change.
   *
   * @return Promise object which dispatches power save mode events until a stop notification
   */
  public Promise listenToPowerSaveModeState() {
    final Promise promise = new Promise();
    // Unlike the charging listener there is no API level check, and this receiver dispatches only
    // for ACTION_POWER_SAVE_MODE_CHANGED.
    final BroadcastReceiver powerSaverChangeReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() != null
                && intent
                    .getAction()
                    .equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
              final PowerManager powerManager =
                  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
              try {
                // Reads the current mode on each broadcast and treats a missing PowerManager as
                // disabled; example event {"name":"powerSaveMode","data":{"enabled":true}}.
                final boolean enabled = powerManager != null && powerManager.isPowerSaveMode();
                promise.dispatchLatest(
                    new JSONObject()
                        .put("name", "powerSaveMode")
                        .put("data", new JSONObject().put("enabled", enabled)));
              } catch (final JSONException e) {
                Log.e(
                    "mce",
                    MessageFormatter.format(
                        "[Power] (listenToPowerSaveModeState) failed to send event " + e));
              }
            }
          }
        };
    // Same stop handling as the charging listener: a "stop" notification unregisters this
    // receiver, logging any failure, then resolves with null.
    promise.addEventListener(
        new Trigger() {
          @Override
          public void onTrigger(final Object notification) {
            final JSONObject notificationObject = (JSONObject) notification;
            try {
              if (notificationObject
                  .getJSONObject("notification")
                  .getString("name")
                  .equals("stop")) {
                try {
                  Power.this.mContext.unregisterReceiver(powerSaverChangeReceiver);
                } catch (final Exception e) {
                  Log.e(
                      "mce",
                      MessageFormatter.format(
                          "[Power] (listenToPowerSaveModeState) unregisterReceiver in stop event Exception: " + e));
                }
                promise.resolve(null);
              }
            } catch (final JSONException e) {
              Log.e(
                  "mce",
                  MessageFormatter.format(
                      "[Power] (listenToPowerSaveModeState) (onTrigger) Exception: " + e));
            }
          }
        });
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    this.mContext.registerReceiver(powerSaverChangeReceiver, intentFilter);
    return promise;
  }

  /**
   * Change state to battery save mode if device supports it.
   *
   * @param enable true to enable power save and false to disable
   * @return Promise object which resolves with whether the setting was written
   */
  public Promise setBatterySaveModeState(final boolean enable) {
    final Promise promise = new Promise();
    boolean isSuccessful = false;
    // When PermissionManager.isWriteSecureSettingsGranted returns false, the setting is left
    // untouched and the promise is rejected with "missingPermission".
    if (!PermissionManager.isWriteSecureSettingsGranted(this.mContext)) {
      promise.reject("missingPermission");
    } else {
      try {
        // Writes the global "low_power" value as 1 or 0. putInt reports whether the write went
        // through, so enable=true with a working write resolves true.
        isSuccessful =
            Settings.Global.putInt(
                this.mContext.getContentResolver(), "low_power", enable ? 1 : 0);
      } catch (final Exception e) {
        // A thrown exception leaves isSuccessful false, so the caller gets a resolved false rather
        // than a rejection.
        Log.e(
            "mce",
            MessageFormatter.format(
                "[Power] (setBatterySaveModeState) failed to set state to powerSaveMode, Exception: " + e));
      }
      promise.resolve(isSuccessful);
    }
    return promise;
  }

  @Override
  public void setServiceName() {
    mServiceName = "power";
  }

  @Override
  public void setServiceMethodsMap() {
    // Maps each request code from IPC.request to the name of the method above that handles it;
    // codes are tied to methods only by these strings.
    this.mServiceMethodsMap.put(
        IPC.request.GET_CHARGING_STATE, "getChargingState");
    this.mServiceMethodsMap.put(
        IPC.request.IS_POWER_SAVE_MODE_ENABLED, "isPowerSaveModeEnabled");
    this.mServiceMethodsMap.put(
        IPC.request.LISTEN_TO_POWER_SAVE_MODE_STATE, "listenToPowerSaveModeState");
    this.mServiceMethodsMap.put(
        IPC.request.SET_BATTERY_SAVE_MODE_STATE, "setBatterySaveModeState");
    this.mServiceMethodsMap.put(
        IPC.request.LISTEN_TO_CHARGING_STATE, "listenToBatteryChargingState");
    // Parameter names and types are recorded per method name, in the order of the Java parameters.
    // Only setBatterySaveModeState takes one, a boolean named enable, and the other four take
    // none.
    this.mNativeMethodParamNames.put("getChargingState", new String[] {});
    this.mNativeMethodParamNames.put("isPowerSaveModeEnabled", new String[] {});
    this.mNativeMethodParamNames.put("listenToPowerSaveModeState", new String[] {});
    this.mNativeMethodParamNames.put("setBatterySaveModeState", new String[] {"enable"});
    this.mNativeMethodParamNames.put("listenToBatteryChargingState", new String[] {});
    this.mNativeMethodParamTypes.put("getChargingState", new Class[] {});
    this.mNativeMethodParamTypes.put("isPowerSaveModeEnabled", new Class[] {});
    this.mNativeMethodParamTypes.put("listenToPowerSaveModeState", new Class[] {});
    this.mNativeMethodParamTypes.put("setBatterySaveModeState", new Class[] {boolean.class});
    this.mNativeMethodParamTypes.put("listenToBatteryChargingState", new Class[] {});
  }
}
