package com.dortatix.framework.services.display;

import android.app.Activity;
import android.util.Log;

import app.display.CapabilityChecker;
import app.display.FoldMonitor;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

/**
 * Watches the fold state (FoldMonitor) and the rear/dual display areas (CapabilityChecker) of the
 * current activity and reports both as "displayCapabilities" events on one promise until stop.
 */
public class DisplayCapabilities {
    private Promise promise;
    private FoldMonitor foldMonitor;
    private CapabilityChecker capabilityChecker;
    private JSONObject fold = new JSONObject();

    /**
     * Starting again on another activity moves the monitors there; the same promise is returned
     * until stop.
     */
    public synchronized Promise start(Activity activity) {
        if (promise == null) {
            promise = new Promise();
        }
        if (foldMonitor == null || foldMonitor.activity != activity) {
            stopMonitors();
            foldMonitor = new FoldMonitor(activity, this);
            capabilityChecker = new CapabilityChecker(activity, this);
        }
        final FoldMonitor fm = foldMonitor;
        final CapabilityChecker cc = capabilityChecker;
        activity.runOnUiThread(() -> {
            fm.start();
            cc.start();
        });
        return promise;
    }

    public synchronized void stop() {
        stopMonitors();
        if (promise != null) {
            promise.resolve(null);
            promise = null;
        }
    }

    private void stopMonitors() {
        if (foldMonitor != null) {
            foldMonitor.stop();
            capabilityChecker.stop();
            foldMonitor = null;
            capabilityChecker = null;
        }
    }

    public synchronized void toggleRearScreenMode() {
        if (capabilityChecker != null) {
            capabilityChecker.toggleRearSession();
        }
    }

    public synchronized void onFoldChanged(JSONObject foldState) {
        fold = foldState;
        report();
    }

    public synchronized void onCapabilitiesChanged() {
        report();
    }

    private void report() {
        if (promise == null || capabilityChecker == null) {
            return;
        }
        try {
            promise.dispatchEvent("displayCapabilities", new JSONObject()
                    .put("fold", fold)
                    .put("rearDisplay", capabilityChecker.getRearCapabilityStatus())
                    .put("dualDisplay", capabilityChecker.getDualCapabilityStatus()));
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[DisplayCapabilities] (report) Exception " + e));
        }
    }
}
