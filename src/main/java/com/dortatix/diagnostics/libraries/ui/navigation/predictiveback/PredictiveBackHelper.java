/*
 * Registers and unregisters an Android back-invocation callback on an activity's dispatcher, and
 * forwards each back gesture to a handler the caller supplies. setup returns the callback it
 * built, so the caller can later pass that same object to cleanup. Both methods catch
 * IllegalStateException and only log it.
 */
package com.dortatix.diagnostics.libraries.ui.navigation.predictiveback;

import compat.BackCallbackRegistry;

import android.app.Activity;
import android.util.Log;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import logging.MessageFormatter;

public class PredictiveBackHelper {

  public static void cleanup(final Activity activity, OnBackInvokedCallback callback){
    try{
      OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
      dispatcher.unregisterOnBackInvokedCallback(callback);
    }catch(IllegalStateException ex){
      logError("(cleanup) Exception: " + ex);
    }
  }

  public static OnBackInvokedCallback setup(final Activity activity, CustomBackHandler customBackHandler){
    final CustomBackHandler backHandler = customBackHandler;
    // Stays null only when the exception comes before the callback is built; if registration
    // itself throws, the callback is still returned even though it was never registered.
    OnBackInvokedCallback callback = null;
    try{
      final OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
      callback = new OnBackInvokedCallback() {
        @Override
        public void onBackInvoked() {
          backHandler.onCustomBackPressed();
        }
      };
      BackCallbackRegistry.register(dispatcher, callback);
    }catch(IllegalStateException ex){
      logError("(setup) Exception: " + ex);
    }
    return callback;
  }

  public interface CustomBackHandler{
    void onCustomBackPressed();
  }

  private static void logError(String log){
    Log.e("mce", MessageFormatter.format("[PredictiveBackHelper] " + log));
  }
}
