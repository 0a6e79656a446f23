/*
 * Runs a non-interactive check of whether the device has NFC and whether it is switched on, and
 * reports the result to the diagnostics proxy. internalOnTestStart loads the default texts,
 * applies any JSON overrides and shows the spinner. It then schedules the status read after 3
 * seconds on one single-thread executor and a timeout on another. Whichever task fires first calls
 * TestDone. internalTestDone sends PASS or FAIL with the status string as "Extra", shuts down both
 * executors and finishes. The executors and the context are static fields, so every instance
 * shares them.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

import org.json.JSONObject;

import logging.MessageFormatter;

public class NFCStatusActivity extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Static, so all instances share them; each internalOnTestStart replaces them with new
     * executors, and cleanup shuts down whichever pair is stored.
     */
    private static ScheduledExecutorService startNFCStatusCheck, timer;
    private TextView header, mTextStatus;
    /**
     * The application context, set in onCreate before ready() is called; startNFC reads it on the
     * executor thread.
     */
    private static Context ctx;
    /**
     * Reset to "" at each start, so a timeout that fires before the status read reports an empty
     * Extra.
     */
    private String resultExtra;
    private ProgressBar spinner;

    //Timer for waiting for a response
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // The timeout path reports failure with the timeout flag set.
            TestDone(false, true);
        }
    };

    /**
     * shutdownNow cancels the pending scheduled task, so once a result is sent neither runnable
     * can fire a second one; the isShutdown guards skip executors that are already stopped.
     */
    private void cleanup() {
        if (startNFCStatusCheck != null && !startNFCStatusCheck.isShutdown()) {
            startNFCStatusCheck.shutdownNow();
        }
        if (timer != null && !timer.isShutdown()) {
            timer.shutdownNow();
        }
    }

    // Check NFC status both Enabled/Disabled
    public String GetNFCStatus(Context context) {
        // The result is "Not Supported" when there is no default adapter, and "Enabled" or
        // "Disabled" otherwise. If the lookup throws, the method logs and returns "", which
        // startNFC treats as supported.
        String status = "";
        try {
            NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();
            if (adapter == null) {
                return status = "Not Supported";
            } else {
                status = adapter.isEnabled() ? "Enabled" : "Disabled";
                return status;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[NFCStatusActivity] (GetNFCStatus) Exception"));
        }
        return status;
    }

    //Check the NFC status and report it as the test result
    private final Runnable startNFC = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Only "Not Supported" fails: "Enabled" and "Disabled" both pass, with the status
            // string carried as Extra.
            resultExtra = GetNFCStatus(ctx);
            //Stop wait and send status between Not Supported/Enabled/Disabled
            TestDone(!"Not Supported".equals(resultExtra), false);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(ResourceIds.string.nfc_test_header);
        m_testInsturcionsStr = getString(ResourceIds.string.nfc_test_instructions);
        // Matches the 40-second fallback that internalOnTestStart uses when the JSON "timeout"
        // can't be read.
        m_testTimeout = 40;//Seconds
    }

    public void OverrideTexts() {
        // Runs after OverrideTestDefaultParams; a missing key throws, and the catch fills only the
        // views that are still empty.
        JSONObject jsonParams = m_jsonTestParams;
        try {
            String testTitle = jsonParams.getString("testTitle");
            header.setText(testTitle);

            String testInstructions = jsonParams.getString("testInstructions");
            mTextStatus.setText(testInstructions);

        } catch (Exception e) {
            // For example, if testTitle is present but testInstructions is missing, the header
            // keeps the JSON title and only the instructions fall back to the default.
            if(header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void internalOnTestCancel() {//Need to be done by the test in order to return the test reuslts
        // Sends ABORTED with m_cancelMsg as the reason, for example "Back key pressed".
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {//Need to be done by the test in order to return the test reuslts
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);//jsonTestParams can be used to override test default parameters
        OverrideTexts();
        resultExtra = "";
        load(spinner);
        startNFCStatusCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        try {
            startNFCStatusCheck.schedule(startNFC, 3, TimeUnit.SECONDS);
            // If "timeout" is missing, getInt throws after the 3-second check has already been
            // scheduled, so the catch only adds a 40-second timer.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[NFCStatusActivity] (internalOnTestStart) failed to start timer and start NFC check Exception"));
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean bSuccess, boolean bTimeout) {//Need to be done by the test in order to return the test reuslts
        // Enabled and Disabled both end up here as PASS; any FAIL carries either the timeout
        // reason or the plain failed reason.
        if (bSuccess) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", resultExtra));
        } else {
            String reason = bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(reason).safePut("Extra", resultExtra));
        }
        cleanup();
        finish();//Need to be called at the end! (Truly... It's the end... It's done... Done.. Done!)...
    }

    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Android Activity Overriden functions (LifeCycle, Event Handling)
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);

        header = findViewById(ResourceIds.id.generic_text_header_sec);
        mTextStatus = findViewById(ResourceIds.id.generic_text_instructions_sec);

        spinner = (ProgressBar) findViewById(ResourceIds.id.generic_progressBar_sec);

        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView aMCEDiagGenericIcon = findViewById(ResourceIds.id.generic_icon_sec);
            aMCEDiagGenericIcon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
            aMCEDiagGenericIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//Important!

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[NFCStatusActivity] (onCreate) Exception"));
        }
        // Must be set before the test can start, because startNFC reads ctx on the executor
        // thread.
        ctx = getApplicationContext();
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTestCancelBackKey() {//User has pressed Back button in order to cancel the test
        m_cancelMsg = "Back key pressed";
        // Setting the message first makes it the reason that internalOnTestCancel sends.
        onTestCancel();//Call to class implementation to prepare for cancel (internalOnTestCancel will soon follow)
    }

    /**
     * Overriding the default back handling keeps the activity from finishing without a result.
     */
    @Override
    public void onBackPressed() {
        ///Do Nothing! :)
    }

}
