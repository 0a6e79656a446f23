/*
 * Runs a vibration check as a test activity: it vibrates the device once for a configured time,
 * then asks the user through mDiagnosticsProxy whether it was felt, and reports pass, fail,
 * timeout, skip or cancel. onCreate binds the views and signals ready. internalOnTestStart applies
 * defaults and overrides, starts an overall timeout on timer, and queues the vibration and then
 * the question on vibrationTimer. When the question appears, the overall timeout is shut down and
 * replaced by the alertTimer timeout. Every result path calls cleanup, which cancels the vibration
 * and shuts down all three static executors.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.MessageFormatter;

public class VibrationTest extends TestLibraryActivity implements
        DiagnosticsInterface {
    /**
     * The three executors are static and are recreated on each start; cleanup shuts each one down
     * and nulls it, and shutdownNow drops any task still queued.
     */
    private static ScheduledExecutorService alertTimer = null;
    private Context ctx = null;
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService vibrationTimer;
    private TextView header;
    private boolean b_isHardwareAvailable = true;
    private ImageView mTestIconView;
    private ImageView mTestImageView;
    private TextView mTextStatus;
    /**
     * Vibration length in milliseconds, read from testParam01 with 6000 as the fallback; it also
     * sets when the question is shown.
     */
    private int m_VibrateDurationInMili = 6000;
    /**
     * Counts the vibrate calls made; the loop in testTimer runs until it reaches
     * m_maxNumOfVibrateTimes, which the start sets to 1.
     */
    private int m_buttonVibrateTime;
    private int m_maxNumOfVibrateTimes;

    // Test timer thread
    private final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Test timed out
            TestDone(false, true);
        }
    };
    // Shows the question once the vibration is over
    private final Runnable testTimerDone = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            DisplayTestMessage(true);
        }
    };
    // Test timer vibrate thread
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            try {
                // Vibrator.vibrate returns at once, so with the maximum of 1 this loop makes one
                // call and ends while the motor is still running.
                while (m_buttonVibrateTime < m_maxNumOfVibrateTimes) {
                    VibratePhone(ctx);  
                    m_buttonVibrateTime++;
                }
            } catch (IllegalThreadStateException e) {
                Log.e("mce",
                        MessageFormatter.format("[VibrationTest] (mce_run) Exception: "
                                + e));
            }
        }
    };

    private void cancelVibrate(Context ctx) {
        Vibrator vibrator = (Vibrator) ctx
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator) {
            vibrator.cancel();
        }
    }

    // Clean everything up
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cancelVibrate(ctx);
        if (null != timer) {
            timer.shutdownNow();
            timer = null;
        }
        if (null != vibrationTimer) {
            vibrationTimer.shutdownNow();
            vibrationTimer = null;
        }
        if (null != alertTimer) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }
    }

    private void DisplayTestMessage(boolean fBRes) {
        // Posted to the main looper with no delay, because testTimerDone calls this from the
        // vibrationTimer thread.
        new Handler(Looper.getMainLooper()).postDelayed(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        if (fBRes) {
                            try {
                                // passKey and failKey are spliced into the JSON text as they are,
                                // without added quotes, and get ids 1 and 2.
                                JSONArray objArray = new JSONArray(
                                "[{\"caption\" : "
                                + m_jsonTestParams.getString("passKey")
                                + ", \"id\" : \"1\"},"
                                + "{\"caption\" :"
                                + m_jsonTestParams.getString("failKey")
                                + ", \"id\" : \"2\"}]");
                                ResponseCallback callback = new ResponseCallback() {
                                    @Override
                                    public void onResponse(JSONObject obj) {
                                        // Stays 0 if the id cannot be read, so a malformed answer
                                        // counts as a fail, not a timeout.
                                        int nId = 0;
                                        try {
                                            nId = Integer.parseInt(obj
                                                    .getString("id"));
                                        } catch (Exception e) {
                                            Log.e("mce",
                                                    MessageFormatter.format(StringJoins.join("[VibrationTest] (DisplayTestMessage) Exception: ", e)));
                                        }

                                        boolean fRes = (nId == 1) ? true
                                                : false;

                                        TestDone(fRes, false);
                                    }
                                };
                                // askDescription is a format string given m_maxNumOfVibrateTimes;
                                // with 'Felt %d vibration?' it shows 'Felt 1 vibration?'.
                                mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                        String.format(
                                                m_jsonTestParams.getString("askDescription"),
                                                m_maxNumOfVibrateTimes),
                                        "normal", objArray, callback, ctx);

                                // The overall timeout is shut down here, so only the answer
                                // timeout can end the test while the question is open.
                                timer.shutdownNow();
                                alertTimer = Executors.newSingleThreadScheduledExecutor();
                                // alertTimeout is in seconds; if it is missing or unreadable, the
                                // catch schedules a 10 s timeout instead.
                                try {
                                 // Start the timeout timer
                                 alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                                } catch (Exception e) {
                                 // Start the timeout timer
                                 alertTimer.schedule(testCancel, 10L, TimeUnit.SECONDS);
                                 Log.e("mce",MessageFormatter.format("[VibrationTest] (DisplayTestMessage) failed to " + " schedule alert timer Exception: " + e));
                                }
                            } catch (Exception e) {
                                Log.e("mce",
                                        MessageFormatter.format(StringJoins.join(
                                                "[VibrationTest] (DisplayTestMessage) Exception: ",
                                                e)));
                            }
                        }
        }}, 0);
    }

    /**
     * Base defaults set before incoming parameters are applied: 6000 matches the vibration
     * fallback in internalOnTestStart, and 15 and 10 match the fallback timeouts there and in
     * DisplayTestMessage.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.vibration_test_header);
        m_testInsturcionsStr = getString(R.string.vibration_test_instructions);
        m_testAskTitle = getString(R.string.vibration_test_askHeader);
        m_testDescriptionStr = getString(R.string.vibration_test_description);
        m_testParam1 = 6000;
        m_testTimeout = 15;
        m_alertTimeout = 10;
    }    

    public void OverrideTexts() {
        // If either key is missing, the catch fills only views that are still empty, so a title
        // set before the failure is kept.
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus
                .setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            // Set Default text
            if(header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")) {
                mTextStatus
                        .setText(m_testInsturcionsStr);
            }
        }
    }
    // Handle external test cancel request
    @Override
    public void internalOnTestCancel() {
        cleanup();
        // A missing vibrator clears b_isHardwareAvailable, which turns the result into CANCELED;
        // an external cancel with hardware present reports ABORTED.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(b_isHardwareAvailable ? DiagnosticsResultBuilder.Results.ABORTED
                        : DiagnosticsResultBuilder.Results.CANCELED).reason(TestLibraryActivity.m_cancelMsg));
        finish();
    }

    // Handle external test skip request
    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(
                DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    // ////////////////////////////////////////////////////////////
    // ////////////////// DiagnosticsInterface overrides
    // ////////////////////////////////////////////////////////////

    @Override
    public void internalOnTestStart(JSONObject in_jsonParams) {
        // Set test defaults
        InitTestDefaultParams();
        // Override texts if received any
        OverrideTestDefaultParams(in_jsonParams);
        // Set the screen texts
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        // Hold the button vibrate time
        m_buttonVibrateTime = 0;
        // Maximum number of vibration
        m_maxNumOfVibrateTimes = 1;
        // alertTimer stays null until the question is shown.
        alertTimer = null;
        // Start the timeout timer
        timer = Executors.newSingleThreadScheduledExecutor();
        // vibrationTimer runs the vibration and then the question on one thread; with 6000 ms the
        // question task fires 6100 ms after the start.
        vibrationTimer = Executors.newSingleThreadScheduledExecutor();
        try {
            // getInt throws when testParam01 is absent or not a number, so the catch restores
            // 6000.
            m_VibrateDurationInMili = m_jsonTestParams.getInt("testParam01");
        } catch (Exception e) {
            m_VibrateDurationInMili = 6000;
        }

        try {
            // The overall timeout is in seconds and defaults to 15 when timeout is absent; it runs
            // from the start, through the vibration, until the question replaces it.
            int iRes = m_jsonTestParams.optInt("timeout",
                    15);
            timer.schedule(testCancel, iRes, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Cancel the test after N seconds
            timer.schedule(testCancel, 15, TimeUnit.SECONDS);
        }
        String inTestImage = in_jsonParams.optString("testImage");
        // Empty values keep the images set in onCreate.
        if (!inTestImage.isEmpty()) {
            setSvgAsImage(mTestImageView, inTestImage, false);
        }
        String inTestIcon = in_jsonParams.optString("testIcon");
        if (!inTestIcon.isEmpty()) {
            setSvgAsImage(mTestIconView, inTestIcon, false);
        }
        // Start the vibrations
        vibrationTimer.schedule(testTimer, 0, TimeUnit.SECONDS);
        // Set the next step
        vibrationTimer.schedule(testTimerDone, m_VibrateDurationInMili + 100,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void internalTestDone(boolean testPassed, boolean fIsTimeOut) {
        cleanup();
        // Cleanup comes first, so no timer can fire a second result after this one.
        if (testPassed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(
                    DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(fIsTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
                            : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    // ////////////////////////////////////////////////////////////
    // ////////////////// Activity overrides
    // ////////////////////////////////////////////////////////////
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView) findViewById(R.id.generic_text_header);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        try {
            mTestIconView = (ImageView) findViewById(R.id.generic_icon);
            mTestImageView = (ImageView) findViewById(R.id.generic_image_full);
            setSvgAsImage(mTestIconView, "iconaudio.svg", true);
            // Default art, which internalOnTestStart may replace from testImage and testIcon.
            setSvgAsImage(mTestImageView, "audiovibration.svg", true);
            mTestIconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mTestImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);        
        } catch (Exception e) {
            Log.e("mce",
                    MessageFormatter.format(StringJoins.join("[VibrationTest] (onCreate) Exception: ", e )));
        }
        // ctx is set here and is used later by the vibration and cleanup calls.
        ctx = this;
        // ready is sent only after the views and ctx are set.
        mDiagnosticsProxy.ready();
    }

    @Override
      public  ImageView setSvgAsImage(ImageView imageView,
                  String imageName,boolean drawableAsset){ 
    	  return super.setSvgAsImage(imageView,
    							  imageName,drawableAsset);
      }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /***
     * Called to vibrate the device
     *
     * @param context
     *            Context of the calling activity
     */
    private void VibratePhone(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if(null != vibrator) {	
                // Without vibrator hardware the test ends as CANCELED with the message set here,
                // and the cancel's cleanup shuts vibrationTimer down, dropping the queued
                // question.
                if (!vibrator.hasVibrator()) {
                    b_isHardwareAvailable = false;
                    TestLibraryActivity.m_cancelMsg = "Hardware isn't available";
                    internalOnTestCancel();
                    return;
                }
            }
            // The pattern means no delay, then vibrate for the configured length, then 300 ms off;
            // repeat index -1 plays it once, so 6000 gives one six-second buzz.
            long[] pattern = {0,m_VibrateDurationInMili,300};
            if (null != vibrator) {
                    vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            Log.e("mce",
                    MessageFormatter.format(StringJoins.join("[VibrationTest] (VibratePhone) Exception: ", e )));
        }
    }
}
