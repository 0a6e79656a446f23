/*
 * Checks that the device can detect Wi-Fi networks, passing when a scan delivers at least one
 * result before a timeout. internalOnTestStart checks fine location permission and records the
 * user's Wi-Fi state, plus location mode on Android O and higher, in settingsStatus. It then
 * registers the scan receiver and schedules startWifiCheck after three seconds and testTimer after
 * the configured timeout. startWifiCheck raises location mode if needed, enables Wi-Fi and starts
 * a scan; the receiver or the timer then ends the test. cleanup stops both executors, restores the
 * saved settings and unregisters the receiver, and lock keeps the receiver and timeout from both
 * reporting.
 */
package com.dortatix.diagnostics.Connectivity;

import androidx.core.content.ContextCompat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;



public class WifiDetectionTest extends TestLibraryActivity implements DiagnosticsInterface {
    private ProgressBar spinner;
    /**
     * Fixed at construction; gates both the location-mode change and its restore.
     */
    private final boolean isAndroidOreoOrHigher = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    /**
     * Static and shared across instances. cleanup sets it to null, and testTimer and wifiScan
     * treat null as meaning the test already finished.
     */
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService startwifi;
    /**
     * Set in onCreate. The finish calls through ctx close this instance.
     */
    private Context ctx;
    private WifiManager wManager;
    private TextView header;
    private TextView mTextStatus;
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            // Checking timer under lock stops the timeout from reporting after the receiver has
            // passed the test and cleanup has nulled timer.
            synchronized (lock) {
                if (timer == null) {
                    return;
                }
                internalTestDone(false, true);
            }
        }
    };
    private final Runnable startWifiCheck = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            checkForWifDetection();
        }
    };
    /**
     * User settings captured at start: isWifiEnabled always, isLocationEnabled only on Android O
     * and higher. It stays null when the test is cancelled for missing permission, and then
     * cleanup restores nothing.
     */
    private JSONObject settingsStatus;
    private boolean isTestCanceled = false;
    /**
     * Lets cleanup run safely before the receiver was ever registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Guards the timer checks in testTimer and wifiScan; checkForWifDetection also uses it for a
     * timed wait.
     */
    private final Object lock = new Object();

    /**
     * Runs on the startwifi thread. If location mode cannot be set to high accuracy, the test is
     * cancelled and no scan starts. Otherwise it enables Wi-Fi if needed and requests a scan,
     * whose results arrive later through wifiScan.
     */
    private void checkForWifDetection() {
        wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            //for android Oreo and higher - check if location is enabled
            if (isAndroidOreoOrHigher && getLocationState() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                if (changeLocationState(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
                    try {
                        synchronized (lock) {
                            // Pauses up to 500 ms after the mode change before touching Wi-Fi;
                            // wait releases lock meanwhile, so the timer can still fire.
                            lock.wait(500);
                        }
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (checkForWifDetection) failed to wait " + e));
                    }
                } else {
                    isTestCanceled = true;
                    m_cancelMsg = "Location is not enabled";
                    internalOnTestCancel();
                    return;
                }
            }

            if (wManager != null) {
                if (!wManager.isWifiEnabled()) {
                    wManager.setWifiEnabled(true);
                }
                // The startScan result is only logged; a false return does not end the test, which
                // then waits for the receiver or the timeout.
                Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (checkForWifDetection) startScan = " + wManager.startScan()));
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (checkForWifDetection) Failed to initialize wifi " + e));
            // isTestCanceled is left as it is, so this reports ABORTED unless it was set earlier.
            internalOnTestCancel();
        }
    }

    /**
     * Writes LOCATION_MODE through Settings.Secure. Returns false when the write reports failure
     * or throws; a thrown exception is only logged.
     */
    private boolean changeLocationState(int state) {
        boolean result = false;
        try {
            Log.w("mce", MessageFormatter.format("[WifiDetectionTest] (changeLocationState) This device >= Android O - changing location state to " + state));
            result = Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE, state);
            Log.w("mce", MessageFormatter.format("[WifiDetectionTest] (changeLocationState) result " + result + " location mode: " + getLocationState()));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (changeLocationState) failed to change location status " + e));
        }
        return result;
    }


    /**
     * Nulls the executors after shutdown so later timer checks treat the test as finished.
     * Location is restored only when the saved mode differs from the current one. Wi-Fi is only
     * ever switched off, and only if it was off at start.
     */
    private void cleanup() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (startwifi != null) {
            startwifi.shutdownNow();
            startwifi = null;
        }

        // Change Location mode back to user State
        try {
            if (settingsStatus != null && isAndroidOreoOrHigher) {
                int userLocationState = settingsStatus.getInt("isLocationEnabled");
                if (userLocationState != getLocationState()) {
                    changeLocationState(settingsStatus.getInt("isLocationEnabled"));
                }
            }
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + e));
        }

        // Change Wi-Fi state back to User Setting
        try {
            if (wManager != null && settingsStatus != null && settingsStatus.has("isWifiEnabled")) {
                if (!settingsStatus.getBoolean("isWifiEnabled")) {
                    wManager.setWifiEnabled(false);
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + e));
        }

        //Unregister Broadcast Receiver
        try {
            if (isReceiverRegistered) {
                unregisterReceiver(wifiScan);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (cleanup) Failed to unregisterReceiver " + e));
        }

    }

    private int getLocationState() {
        // Falls back to LOCATION_MODE_OFF when the setting is missing or reading it throws, which
        // makes checkForWifDetection try to change it.
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (getLocationState) Failed to get Location mode " + e));
        }
        return mode;
    }

    BroadcastReceiver wifiScan = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts with zero scan results are ignored and the test keeps waiting; the first
            // non-empty one passes it. The null check on timer under lock drops broadcasts that
            // arrive after the test has ended.
            if (wManager != null && wManager.getScanResults().size() > 0) {
                synchronized (lock) {
                    if (timer == null) {
                        return;
                    }
                    timer.shutdownNow();
                    startwifi.shutdownNow();
                    internalTestDone(true, false);
                }
            }
        }
    };

    private boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isWifiEnabled(Context c){
        WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns false when the manager is unavailable, so settingsStatus then records Wi-Fi as
        // off.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr =  getString(ResourceIds.string.wifi_network_detection_test_header);
        m_testInsturcionsStr =  getString(ResourceIds.string.wifi_network_detection_test_instructions);
        // Default in seconds; the value actually scheduled is read from the timeout key of
        // m_jsonTestParams.
        m_testTimeout = 30;

    }

    /**
     * Same fallback as the JSON title and instructions lookup: resource defaults fill only views
     * that are still empty.
     */
    public void OverrideTexts(){
        try{
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

        }catch (Exception e){
            if(header.getText().equals("")){
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")){
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }

    }

    public void internalOnTestCancel() {
        cleanup();
        // CANCELED only for failures that set isTestCanceled, any other cancel is ABORTED;
        // finishing goes through ctx, set in onCreate.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        ((WifiDetectionTest) ctx).finish();
    }

    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();

        //check user's permission and report to the user if not allowed
        if (!hasLocationPermission(this)) {
            isTestCanceled = true;
            m_cancelMsg = "Missing Permission";
            internalOnTestCancel();
            return;
        }

        //Save the user settings so cleanup can restore them
        settingsStatus = new JSONObject();
        try {
            if (isAndroidOreoOrHigher) {
                settingsStatus.put("isLocationEnabled", getLocationState());
            }
            settingsStatus.put("isWifiEnabled", isWifiEnabled(this));
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (internalOnTestStart) Failed to get Settings status " + e));
        }

        m_bIsOnPauseCalledAfterTestDone = false;


        IntentFilter i = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before any scan is requested, so results from the scan started three seconds
        // later are observed.
        registerReceiver(wifiScan, i);
        isReceiverRegistered = true;
        timer = Executors.newSingleThreadScheduledExecutor();
        startwifi = Executors.newSingleThreadScheduledExecutor();
        load(spinner);

        try {
            startwifi.schedule(startWifiCheck, 3, TimeUnit.SECONDS);
            // startwifi is scheduled first, so if reading the timeout key throws, the scan still
            // runs but no timeout is scheduled.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (internalOnTestStart) Failed to initialize testTimers " + e));

        }

    }

    /**
     * cleanup runs before reporting, so the timers are stopped and settings restored before the
     * result is sent.
     */
    public void internalTestDone(boolean pass, boolean timeout) {

        cleanup();
        if (pass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        ((WifiDetectionTest) ctx).finish();
    }

    public void load(View v) {

        spinner.setVisibility(View.VISIBLE);

    }

    /**
     * Binds the views used by OverrideTexts and load, and sets ctx for the finish calls, before
     * signalling readiness to mDiagnosticsProxy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( ResourceIds.layout.activity_diagnostics_generic_sec);
        header = (TextView) findViewById( ResourceIds.id.generic_text_header_sec);
        mTextStatus = (TextView) findViewById( ResourceIds.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById( ResourceIds.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView iv = (ImageView) findViewById( ResourceIds.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[WifiDetectionTest] (onCreate) Failed to load test icon " + e));
        }
        ctx = this;
        mDiagnosticsProxy.ready();
    }


}
