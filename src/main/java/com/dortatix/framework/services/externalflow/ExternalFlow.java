/*
 * Bridges a native service request to an external flow runner through one shared Promise held in
 * flowRunnerListener. registerExternalFlow creates that Promise and hands it to the caller, and
 * runExternalFlow later dispatches "runFlow" on it. Each run waits for a "flowError" or "flowEnd"
 * reply and settles its own returned Promise with it. Runs made before any registration are
 * rejected straight away.
 */
package com.dortatix.framework.services.externalflow;

import android.util.Log;

import com.dortatix.framework.services.Service;

import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

public class ExternalFlow extends Service {
  private Promise flowRunnerListener = null;

  /**
   * Each call replaces the previous listener Promise, so later runs dispatch only on the newest
   * one returned here.
   */
  public Promise registerExternalFlow() {
    Log.d("mce", MessageFormatter.format("[ExternalFlow] (registerExternalFlow) received request "));
    flowRunnerListener = new Promise();
    return flowRunnerListener;
  }

  public Promise runExternalFlow(JSONObject flowParams) {
    Log.d("mce", MessageFormatter.format("[ExternalFlow] (runExternalFlow) received request "));

    final Promise promise = new Promise();

    if (flowRunnerListener != null) {
      // The listener is attached before runFlow is dispatched, so a reply raised during dispatch
      // is still seen. A new listener is added on every run and is removed when its run settles.
      final Promise runner = flowRunnerListener;
      runner.addEventListener(new Trigger() {
        @Override
        public void onTrigger(Object notification) {
          Log.d("mce", MessageFormatter.format("[ExternalFlow] (flowRunnerListener.onNotify) received notification " + notification));

          // Assumes every notification is a JSONObject; any other type throws ClassCastException
          // here.
          JSONObject jObject = (JSONObject)notification;
          // A missing name becomes "", which matches neither branch, so the notification is
          // ignored and the run stays pending.
          String jsName = jObject.optString("name", "");
          // If the reply has no "notification" object, null is passed on to reject or resolve.
          JSONObject jsNotification = jObject.optJSONObject("notification");

          if(jsName.equals("flowError")) {
            Log.e("mce", MessageFormatter.format("[ExternalFlow] (flowRunnerListener.onNotify) received error " + jsNotification));
            promise.reject(jsNotification);
            // Removal goes through the captured runner rather than the field, so it targets the
            // list this listener was added to even if a later registration replaced
            // flowRunnerListener.
            runner.eventListeners.remove(this);

          } else if (jsName.equals("flowEnd")) {
            Log.d("mce", MessageFormatter.format("[ExternalFlow] (flowRunnerListener.onNotify) flowEnd with output " + jsNotification));
            promise.resolve(jsNotification);
            runner.eventListeners.remove(this);
          }
        }
      });

      flowRunnerListener.dispatchEvent("runFlow", flowParams);

    } else {
      Log.w("mce", MessageFormatter.format("[ExternalFlow] (runExternalFlow) flowRunnerListener is null"));
      // No runner has registered yet, so the caller gets an immediate rejection with a null
      // reason.
      promise.reject(null);
    }

    return promise;
  }

  public ExternalFlow() {
    super();
  }
  @Override
  public void setServiceName() {
    mServiceName = "externalFlow";
  }
  /**
   * The request codes map to method name strings, and the name and type arrays line up by index
   * with each method's parameters: one JSONObject called flowParams for runExternalFlow, and none
   * for registerExternalFlow.
   */
  @Override
  public void setServiceMethodsMap() {

    // Add methods that can be called in this service
    mServiceMethodsMap.put(IPC.request.RUN_EXTERNAL_FLOW, "runExternalFlow");
    mServiceMethodsMap.put(IPC.request.REGISTER_EXTERNAL_FLOW, "registerExternalFlow");

    // Add name of parameters
    mNativeMethodParamNames.put("runExternalFlow", new String[]{IPC.ParameterNames.flowParams});
    mNativeMethodParamNames.put("registerExternalFlow", new String[]{});

    // Add the type class of parameters
    mNativeMethodParamTypes.put("runExternalFlow", new Class[]{JSONObject.class});
    mNativeMethodParamTypes.put("registerExternalFlow", new Class[]{});

  }
}
