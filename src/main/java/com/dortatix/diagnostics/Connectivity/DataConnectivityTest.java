/*
 * Runs a mobile-data connectivity check as a diagnostics activity. At test start it reads the
 * Wi-Fi network info and, if Wi-Fi is connected or connecting, disconnects it so that the mobile
 * network is the one observed. It then schedules two single-thread executors: one runs the data
 * check after two seconds, the other fails the test when the timeout elapses. The data check reads
 * the mobile network info, reconnects a dropped Wi-Fi and blocks on a polling thread until Wi-Fi
 * returns, then reports pass, fail or cancel. Every ending path runs cleanup before it reports and
 * finishes.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import strings.StringJoins;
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

public class DataConnectivityTest extends TestLibraryActivity implements DiagnosticsInterface {

    private TextView header;
    private TextView mTextStatus;
    private ProgressBar spinner;
    private ConnectivityManager cm = null;
    private NetworkInfo m_dataInfo = null;
    /**
     * Wi-Fi network info captured at test start; it is null when the lookup threw, and the data
     * check then cancels with "Hardware isn't available".
     */
    private NetworkInfo m_wInfo = null;
    private String resultExtra;
    private WifiManager m_wifiManager;
    /**
     * Set when this test disconnected Wi-Fi at start; cleanup reconnects Wi-Fi while it is set and
     * then clears it.
     */
    private boolean m_bDisconnectedWifi;
    /**
     * Countdown for the one-second Wi-Fi polls, read from "waitForWifiInSeconds" (default 10) at
     * each start; the loop runs while it is >= 0, so 10 allows up to 11 sleeps.
     */
    private int mAttemptsToReconnectWifi;
    /**
     * Static fields are shared by all instances; each test start replaces both executors, and
     * onCreate sets the context.
     */
    private static Context ctx;
    private static ScheduledExecutorService startDataCheck;
    private static ScheduledExecutorService timer;
    private final int m_timeToDataTesting = 2;
    private Thread wifiReconnectionThread = null;

    // Runs when test timer has expired
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };

    // Starts the data connectivity test after two seconds
    private final Runnable startDataCheckRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            CheckDataConnectivity();
        }
    };

    /**
     * Runs on the startDataCheck executor thread. A missing mobile info or Wi-Fi info cancels the
     * test, connected or connecting passes, and anything else fails.
     */
    private void CheckDataConnectivity() {
        m_dataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((m_dataInfo == null) || (m_wInfo == null)) {
            resultExtra = "Hardware isn't available";
            TestCancelled();
        } else if (m_dataInfo.isConnectedOrConnecting()) {
            resultExtra = "Connected";
            // Wi-Fi is restored before reporting on both the pass and fail paths, and the call
            // blocks until the Wi-Fi wait ends.
            if (m_bDisconnectedWifi) {
                m_wifiManager.reconnect();
                wifiReconnectionThread = verifyWifiIsConnected();
                // If cleanup interrupted this thread during the wait, the path that called cleanup
                // has already reported, so nothing is reported here.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
            internalTestDone(true, false);
        } else {
            if (m_bDisconnectedWifi) {
                m_wifiManager.reconnect();
                wifiReconnectionThread = verifyWifiIsConnected();
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Wi-Fi was connected at start, so the failure reason says that Wi-Fi is on.
                resultExtra = "Disconnected, WiFi is turned on.";
            } else {
                resultExtra = "Disconnected";
            }
            internalTestDone(false, false);
        }
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = this.getString(ResourceIds.string.data_network_detection_test_header);
        m_testInsturcionsStr = this.getString(ResourceIds.string.data_network_detection_test_instructions);
        // The scheduled timeout is read separately from testParams in internalOnTestStart, where
        // it also falls back to 15 seconds.
        m_testTimeout = 15;
    }

    /**
     * Shows the title and instructions from the JSON test params. If either key is missing,
     * getString throws, and the catch fills each view that is still empty with its default, so a
     * title that was already set is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals("")) {//use default text;
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {//use default text;
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    /**
     * Reports CANCELED with resultExtra as the reason; it is reached only when the mobile or Wi-Fi
     * info is missing.
     */
    public void TestCancelled() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(resultExtra));
        finish();
    }

    /**
     * Reports ABORTED with m_cancelMsg, which the back-key handlers set.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Defaults are set before OverrideTexts, which falls back to them.
     */
    @Override
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        OverrideTexts();
        // Cleared here and set again by cleanup, so it is true only after a test has ended.
        m_bIsOnPauseCalledAfterTestDone = false;
        try {
            m_bDisconnectedWifi = false;
            // ctx comes from onCreate, so onCreate must have run before a test starts.
            cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                m_wInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            m_wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null Wi-Fi info throws here, and the catch nulls both infos, so the later data
            // check cancels.
            if (m_wInfo.isConnectedOrConnecting()) {
                m_wifiManager.disconnect();
                m_bDisconnectedWifi = true;
            }
        } catch (Exception e) {
            m_wInfo = null;
            m_dataInfo = null;
        }

        int timeout;
        try {
            timeout = testParams.getInt("timeout");
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DataConnectivityTest] (internalOnTestStart) failed to get timeout value setting to 15 sec", e)));
            timeout = 15;
        }

        try {
            mAttemptsToReconnectWifi = testParams.getInt("waitForWifiInSeconds");
        } catch (JSONException e) {
            mAttemptsToReconnectWifi = 10;
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DataConnectivityTest] (internalOnTestStart) failed to get waitForWifiInSeconds value setting to 10 sec", e)));
        }

        // Whichever task ends the test first calls cleanup, which shuts down both executors.
        timer = Executors.newSingleThreadScheduledExecutor();
        startDataCheck = Executors.newSingleThreadScheduledExecutor();
        load(spinner);
        try {
            timer.schedule(testTimer, timeout, TimeUnit.SECONDS);
            startDataCheck.schedule(startDataCheckRunnable, m_timeToDataTesting, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DataConnectivityTest] (internalOnTestStart) failed to schedule timer Exception: ", e)));
        }
    }

    /**
     * A pass reports resultExtra ("Connected"). A failure reports the timeout reason when timeout
     * is true and resultExtra otherwise.
     */
    @Override
    public void internalTestDone(boolean isSuccess, boolean timeout) {
        cleanup();
        if (isSuccess)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(resultExtra));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : resultExtra));
        finish();
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Each step is guarded, so this can run on any end path, including cancel or skip before the
     * executors exist. shutdownNow on startDataCheck interrupts a data check that is blocked
     * joining the Wi-Fi wait.
     */
    private void cleanup() {

        m_bIsOnPauseCalledAfterTestDone = true;
        if (m_bDisconnectedWifi && m_wifiManager != null) {
            m_wifiManager.reconnect();
            m_bDisconnectedWifi = false;
        }
        if (timer != null && !timer.isShutdown()) {
            timer.shutdownNow();
        }
        if (startDataCheck != null && !startDataCheck.isShutdown()) {
            startDataCheck.shutdownNow();
        }
        // The interrupt makes the thread's sleep throw, which ends its polling loop.
        if (wifiReconnectionThread != null && wifiReconnectionThread.isAlive()) {
            try {
                wifiReconnectionThread.interrupt();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[DataConnectivityTest] (cleanup) failed to interrupt thread, Exception: ", e)));
            }
        }
    }

    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(ResourceIds.id.generic_text_header_sec);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById(ResourceIds.id.generic_progressBar_sec);
        //Indeterminate progress bar color is hardcoded to 0xFFFFAC2B.
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);
        try {
            Drawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable();
            ImageView icon = (ImageView) findViewById(ResourceIds.id.generic_icon_sec);
            icon.setImageDrawable(svg);
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[DataConnectivityTest] (onCreate) failed to get timeout value setting to 15 sec"));
        }

        // Stored in a static field for internalOnTestStart, which reads the connectivity service
        // through it.
        ctx = getApplicationContext();
        mDiagnosticsProxy.ready();
    }

    /**
     * Returns true when the Wi-Fi network is in state CONNECTED. Returns false when there is no
     * Wi-Fi network info.
     */
    public boolean isWifiConnected() {
        boolean retVal = false;
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        if (connManager != null)
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only CONNECTED counts; a network that is still CONNECTING returns false, so polling
        // continues.
        if (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) {
            retVal = true;
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        // Sets the reason that internalOnTestCancel reports as ABORTED.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * Starts a polling thread and joins it, so the caller blocks for up to about
     * mAttemptsToReconnectWifi + 1 seconds. The thread is stored in the field before the join, so
     * cleanup can interrupt it during the wait.
     */
    public Thread verifyWifiIsConnected() {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Example: with a countdown of 1 and Wi-Fi never connecting, it decrements to
                    // 0 and sleeps, then to -1 and sleeps, then stops after 2 seconds.
                    while (!isWifiConnected() && (mAttemptsToReconnectWifi >= 0)) {
                        mAttemptsToReconnectWifi--;
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[DataConnectivityTest] (verifyWifiIsConnected) failed to sleep ", e)));
                }
            }

        };
        t.start();
        wifiReconnectionThread = t;
        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e("mce", MessageFormatter.format("[DataConnectivityTest] (verifyWifiIsConnected) failed to join thread " + e));
            // Restores the interrupt flag so the caller's isInterrupted check returns without
            // reporting.
            Thread.currentThread().interrupt();
        }
        return t;
    }
}
