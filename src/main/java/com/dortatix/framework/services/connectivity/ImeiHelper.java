/*
 * Returns a device identifier for a SIM slot through one lazily created instance that holds the
 * application context. getDeviceImei picks TelephonyManager calls by SDK level. It returns the
 * first value of the expected length and throws when none qualifies or a lookup fails.
 */
package com.dortatix.framework.services.connectivity;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import strings.StringJoins;

import logging.MessageFormatter;

public class ImeiHelper {
    private final Context mContext;
    /**
     * Created on the first getInstance call and never replaced; creation is not synchronized.
     */
    private static ImeiHelper mInstance;


    private ImeiHelper(Context context) {

        // The application context is kept so the long-lived instance does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static ImeiHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImeiHelper(context);
        }
        return mInstance;
    }

    /**
     * True only when more than one phone slot is reported; below API 23 it always returns false,
     * so any slot above 0 fails there.
     */
    private boolean isDualSim(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager != null && telephonyManager.getPhoneCount() > 1;
        }
        return result;
    }

    public String getDeviceImei(int slot) throws Exception {
        TelephonyManager telmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telmgr != null) {
            // Asking for slot 1 on a single-SIM device fails before any identifier lookup.
            if (slot > 0 && !isDualSim(mContext)) {
                throw new Exception("device doesn't supports imei 2");
            }
            try {
                String imei;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later a 15-character IMEI wins; otherwise a MEID of at least
                    // 14 characters is accepted.
                    imei = telmgr.getImei(slot);
                    if (imei != null && imei.length() == 15) {
                        return imei;
                    }
                    imei = telmgr.getMeid(slot);
                    if (imei != null && imei.length() >= 14) {
                        return imei;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        imei = telmgr.getImei(slot);
                        if (imei != null && imei.length() == 15) {
                            return imei;
                        }
                    } catch (Exception ex) {
                        // On API 23 to 25 a failing getImei is only logged, so getDeviceId still
                        // gets a try.
                        Log.d("mce", MessageFormatter.format(("[ImeiHelper] (getDeviceImei) Exception: " + ex)));
                    }


                    imei = telmgr.getDeviceId(slot);
                    if (imei != null && imei.length() == 15) {
                        return imei;
                    }

                } else {
                    imei = telmgr.getDeviceId();
                    if (imei != null && imei.length() == 15) {
                        return imei;
                    }
                }
            }
            catch (Exception ex) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[ImeiHelper] (getDeviceImei) Exception2: ", ex)));
                // Any lookup exception is wrapped and rethrown rather than falling through to the
                // generic failure below.
                throw new Exception(ex);
            }
        }
        // Reached when no TelephonyManager exists or every candidate was null or had the wrong
        // length.
        throw new Exception("can't get device IMEI");
    }
}
