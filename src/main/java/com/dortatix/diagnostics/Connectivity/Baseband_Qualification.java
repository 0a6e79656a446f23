/*
 * Runs a connectivity test activity that passes when the device reports a non-empty baseband
 * version. internalOnTestStart fills in the title and instructions, shows the spinner and
 * schedules work on two single-thread executors. One executor reads the gsm.version.baseband
 * property after one second; the other fires a timeout after the configured number of seconds.
 * Whichever runs first calls TestDone with a result and a timeout flag. internalTestDone reports
 * PASS or FAIL once through mDiagnosticsProxy, shuts down both executors and finishes the
 * activity, while cancel and skip report ABORTED or SKIPPED in the same way.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class Baseband_Qualification extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Delay in seconds before the baseband property is read.
     */
    private final int m_timeTobasebandTesting = 1;
    /**
     * Guards internalTestDone so the result is reported and the activity finished only once; reset
     * in internalOnTestStart.
     */
    private boolean m_bIsDone;

    /**
     * Set in onCreate; internalTestDone finishes this activity through it.
     */
    private Context ctx;
    /**
     * Static, so these are shared by all instances; cleanup shuts down whichever executors the
     * most recent start created.
     */
    private static ScheduledExecutorService startbaseband;
    private static ScheduledExecutorService timer;

    private ProgressBar spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        // Failures while loading the icon are swallowed, so the test still runs without its icon.
        try {
            ImageView imageView = (ImageView)findViewById(R.id.generic_icon_sec);
            Drawable drawable = m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable();
            imageView.setImageDrawable(drawable);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception e){}

        ctx = this;
        mDiagnosticsProxy.ready();
    }

    /***
     * Shows the loading spinner.
     * @param view      <View> not used; the activity's spinner is shown.
     */
    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    //Checks the baseband version once; an empty value fails the test.
    private final Runnable startBasebandCheck = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            String baseband = getSystemProperty("gsm.version.baseband");
            // Any non-empty value passes; an empty value is reported as a plain failure rather
            // than a timeout, hence the second argument false.
            if (!"".equals(baseband)) {
                TestDone(true,true);
            } else {
                TestDone(false,false);
            }
        }
    };

    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            // The flag pair (false, true) is the one internalTestDone maps to FAIL with the
            // timeout reason.
            TestDone(false,true);
        }
    };

    /**
     * Runs the getprop shell command for the key and returns its first output line, or null when
     * the command cannot be started or read. The reader and the process are released in finally
     * whatever happens.
     */
    public static String getSystemProperty(String key){
        String Ret = null;
        BufferedReader stdInput = null;
        Process p = null;
        try {
            p=Runtime.getRuntime().exec("getprop "+key);
            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first line of output is kept.
            Ret = stdInput.readLine();

        } catch (IOException e) {
            Log.e("mce", MessageFormatter.format("Unable to read sysprop " + key, e));
        } finally {
            if (stdInput != null) {
                try {
                    stdInput.close();
                } catch (IOException e) {
                    Log.e("mce", MessageFormatter.format("Exception while closing InputStream", e));
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return Ret;
    }

    //Shuts down the scheduled executors
    private void cleanup() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        if (startbaseband != null) {
            // shutdownNow cancels a pending scheduled task and interrupts one already running; the
            // null checks cover a cancel or skip that arrives before any start.
            startbaseband.shutdownNow();
        }
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // m_cancelMsg is the reason that internalOnTestCancel reports with ABORTED.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.baseband_test_header);
        m_testInsturcionsStr = getString(R.string.baseband_test_instructions);
        // Default timeout in seconds, the same 20 seconds used as a fallback when the timeout
        // parameter can't be read.
        m_testTimeout = 20;
    }

    @Override
    public void internalOnTestStart(JSONObject overrides) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(overrides);

        // A missing or empty testTitle override makes optString yield an empty string, which falls
        // back to the string resource; the instructions follow the same rule.
        m_testTitleStr=overrides.optString("testTitle").length()!=0 ? overrides.optString("testTitle") :  getString(R.string.baseband_test_header);
        ((TextView) this.findViewById(R.id.generic_text_header_sec)).setText(m_testTitleStr);
        m_testInsturcionsStr=overrides.optString("testInstructions").length()!=0 ? overrides.optString("testInstructions") :  getString(R.string.baseband_test_instructions);
        ((TextView) this.findViewById(R.id.generic_text_instructions_sec)).setText(m_testInsturcionsStr);

		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
        m_bIsDone = false;
        //Prepare the threads
        startbaseband = Executors.newSingleThreadScheduledExecutor();

        timer = Executors.newSingleThreadScheduledExecutor();
        load(spinner);
        try {
            // The baseband check runs after one second, and the timeout comes from the "timeout"
            // entry of m_jsonTestParams.
            startbaseband.schedule(startBasebandCheck, m_timeTobasebandTesting, TimeUnit.SECONDS);
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {

            // Reached when the timeout entry is missing or not an int, because getInt throws. The
            // baseband check was already scheduled by then, so only the timer needs this 20-second
            // fallback.
            timer.schedule(testTimer, 20, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }


    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalTestDone(boolean bResult, boolean bTimeOut)
    {
        // The check and the timer run on different threads and either may arrive first; this flag
        // drops the later call.
        if (m_bIsDone == false) {

        	TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;

            m_bIsDone = true;
            //Cancel Baseband runnable.
            //Cancel Timer runnable.
            cleanup();

            // Report test result
            if(bResult == true)
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
            }
            else
            {
                // bTimeOut matters only on failure, where it picks the timeout reason over the
                // generic failure reason.
                if(bTimeOut == true)
                {
                    mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(DiagnosticsResultBuilder.TEST_TIMEOUT_REASON));
                }
                else
                {
                    mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(DiagnosticsResultBuilder.TEST_FAILED_REASON));
                }
            }
            ((Baseband_Qualification) ctx).finish();
        }
    }
}
