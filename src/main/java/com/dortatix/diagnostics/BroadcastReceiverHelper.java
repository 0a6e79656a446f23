/*
 * Registers, unregisters and sends broadcasts through the application context. Up to Android 13
 * (TIRAMISU), the local methods use LocalBroadcastManager; on newer versions they use context
 * registration marked not exported instead. registerBroadcastReceiver and sendBroadcast always go
 * through the context, and the send and unregister paths log failures instead of throwing. All
 * fields are static, so every object uses the context most recently passed to the constructor.
 */
package com.dortatix.diagnostics;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import strings.StringJoins;


import logging.MessageFormatter;

public class BroadcastReceiverHelper {

    private static BroadcastReceiverHelper mInstance;
    private static Context mContext;
    private static LocalBroadcastManager localBroadcastManager;

    public BroadcastReceiverHelper(Context context) {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        // The application context is kept so the static field does not hold an activity; each
        // constructor call replaces it for all instances.
        mContext = context.getApplicationContext();
    }

    /**
     * Builds the object on the first call only; the context passed to later calls is ignored.
     */
    public static BroadcastReceiverHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new BroadcastReceiverHelper(context);
        return mInstance;
    }

    public void _registerLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, intentFilter);
        } else {
            // On Android 14 and later, a non-exported receiver gets only broadcasts sent by this
            // app, which matches the local-only reach of the branch above.
            ContextCompat.registerReceiver(mContext, broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void _unregisterLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        } else {
            // Goes through the catching unregister, so a receiver that was never registered is
            // logged instead of thrown.
            unregisterBroadcastReceiver(broadcastReceiver);
        }
    }

    /**
     * Returns the current sticky intent that matches the filter, or null. exported only takes
     * effect above TIRAMISU, where ContextCompat requires one of the two receiver flags.
     */
    public Intent registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, boolean exported) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            return mContext.registerReceiver(broadcastReceiver, intentFilter);
        } else {
            return ContextCompat.registerReceiver(mContext, broadcastReceiver, intentFilter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void sendBroadcast(Intent intent) {
        try {
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BroadcastReceiverHelper] (sendBroadcast) failed to send broadcast exception: ", e)));
        }
    }

    public void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        try {
            mContext.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BroadcastReceiverHelper] (unregisterBroadcastReceiver) failed to unregister broadcast receiver exception: ", e)));
        }
    }
}
