/*
 * Runs a pinch-zoom test in which touches go to the scale detector held statically by
 * ZoomImageView. Progress lives in the public static mDonePinching flags, two per run, which this
 * class creates and reads but does not set. Each local doneZoom broadcast makes the receiver check
 * the flags. Once all are true, it fades in the done text, stops the failure timer and schedules a
 * pass two seconds later. A start request arms the failure timer with the configured timeout, and
 * cleanup shuts down both timers and unregisters the receiver on every result path.
 */
package com.dortatix.diagnostics.DisplayTests;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.DisplayTests.DisplayUtils.ZoomImageView;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class ZoomTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Static so the static SetSizeMarkerText can update them; they point at the views of the most
     * recently created instance.
     */
    private static TextView m_sizeMarkerTextDone;
    private static TextView m_sizeMarkerTextIn;
    private static TextView m_sizeMarkerTextOut;

    private LocalBroadcastManager localBroadcastManager;
    public String mDoneMsg = "Pinching Done Successfully";

    public static boolean bDoneTest;
    /**
     * Replaced by two false entries at each start; the receiver reads it on every doneZoom
     * broadcast.
     */
    public static boolean[] mDonePinching;

    private static ScheduledExecutorService timerFail;
    /**
     * Reports a failure flagged as timed out, unless the receiver has shut its executor down after
     * all pinches are done.
     */
    private final Runnable testTimerFail = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    private static ScheduledExecutorService timerSucees;
    /**
     * Reports a pass; the timedOut argument is true here, but internalTestDone reads it only on
     * failure.
     */
    private final Runnable testTimerSuccess = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(true, true);
        }
    };

    private final BroadcastReceiver doneZoom = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every doneZoom broadcast rechecks all flags, so broadcasts that arrive before both
            // gestures are done change nothing.
            boolean done = DoneTest(mDonePinching);
            if(done){
                bDoneTest = true;
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(750);
                m_sizeMarkerTextDone.startAnimation(fadeIn);
                // Reporting waits 2 seconds so the 750 ms fade-in of the done text can be seen.
                // The fail timer is shut down here so it cannot report a failure during that wait.
                timerFail.shutdownNow();
                timerSucees.schedule(testTimerSuccess, 2, TimeUnit.SECONDS);

            }
        }
    };

    /**
     * Returns true only when every entry is true: {true, false} gives false, and an empty array
     * gives true.
     */
    private boolean DoneTest(boolean[] mDonePinching) {
        for(int i = 0; i < mDonePinching.length;i++){
            if(!mDonePinching[i])
                return false;
        }

        return true;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.zoom_header);
        m_testInsturcionsStr = getString(R.string.zoom_test_instructions);
        m_testParam1 = "Zoom in gesture detected";
        m_testParam2 = "Zoom out gesture detected";
        // Default timeout of 30, the same value internalOnTestStart falls back to when the timeout
        // key cannot be read.
        m_testTimeout = 30;
    }

    public void OverrideTexts() {
        // Both texts share one try, so a missing testTitle key also leaves the instructions
        // unchanged; the failure is logged.
        try {
            TextView textView = findViewById(R.id.zoom_header);
            // Set the header from the jsonParams if available, or leaves the original text if not
            String str = m_jsonTestParams.getString("testTitle");
            textView.setText(str);

            textView = findViewById(R.id.zoom_instruction);
            str = m_jsonTestParams.getString("testInstructions");
            textView.setText(str);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ZoomTestActivity] (OverrideTexts) Exception: " + e));
        }
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_zoom);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        TextView textView = findViewById(R.id.zoom_header);

        m_sizeMarkerTextDone = findViewById(R.id.sizeMarkerText);
        m_sizeMarkerTextIn = findViewById(R.id.sizeMarkerTextIn);
        m_sizeMarkerTextOut = findViewById(R.id.sizeMarkerTextOut);
        // A failed SVG load is logged and leaves both images unset, since the software layers are
        // applied only after both drawables are set.
        try {
            ImageView displayIcon = findViewById(R.id.displayIcon);
            ZoomImageView displayIllustration = findViewById(R.id.zoom_illustration);
            SvgResource displayIconSVG = m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg");
            SvgResource displayZoomSVG = m_ResourceLoader.GetSVGResourceFromDevice("displayzoom.svg");
            displayIcon.setImageDrawable(displayIconSVG.getDrawable());
            displayIllustration.setImageDrawable(displayZoomSVG.getDrawable());
            displayIcon.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            displayIllustration.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ZoomTestActivity] (onCreate) Exception: " + e));
        }
        //Notify library that we are ready
        mDiagnosticsProxy.ready();

        // This check runs in onCreate, before any start request, so on a device without a
        // touchscreen the run ends as CANCELED before any timer exists.
        if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)){
            finishHardwareIsntAvailable();
        }
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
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
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void internalTestDone(boolean success, boolean timedOut) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        if(success)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();

        // A missing or empty testParam03 keeps the default done message.
        mDoneMsg = params.optString("testParam03").length() == 0 ?
                "Pinching Done Successfully" : params.optString("testParam03");
        m_bIsOnPauseCalledAfterTestDone = false;

        // Registered only on start, so doneZoom broadcasts sent before a start are not received.
        localBroadcastManager.registerReceiver(doneZoom, new IntentFilter("doneZoom"));

        mDonePinching = new boolean[2];
        bDoneTest = false;
        Arrays.fill(mDonePinching, false);
        // Both executors are created per start; the success executor stays idle until the receiver
        // schedules onto it.
        timerSucees = Executors.newSingleThreadScheduledExecutor();
        timerFail = Executors.newSingleThreadScheduledExecutor();
        try {
            // If the timeout key is missing or not an integer, the failure timer falls back to 30
            // seconds and the error is logged.
            timerFail.schedule(testTimerFail, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }catch (Exception e){
            timerFail.schedule(testTimerFail, 30, TimeUnit.SECONDS);
            Log.e("mce", MessageFormatter.format("[ZoomTestActivity] (internalOnTestStart) Exception: " + e));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity is fed to the shared static scale detector; returning true
        // consumes it.
        ZoomImageView.mScaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Labels come from testParam01 and testParam02 and both become empty strings if either lookup
     * fails.
     */
    public static void SetSizeMarkerText(boolean isZoomIn){
        String zoomInText;
        String zoomOutText;
        try {
            zoomInText = m_jsonTestParams.getString("testParam01");
            zoomOutText = m_jsonTestParams.getString("testParam02");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ZoomTestActivity] (SetSizeMarkerText) Exception: " + e));
            zoomInText = "";
            zoomOutText = "";
        }
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The first gesture's label goes into the Out view while it is still empty, and every
        // later label goes into the In view, whatever the direction. Example: zoom out then zoom
        // in shows the zoom-out label in Out and the zoom-in label in In; a third gesture
        // overwrites In.
        if (isZoomIn) {
            if (!m_sizeMarkerTextOut.getText().equals("") ) {
                m_sizeMarkerTextIn.setText(zoomInText);
                m_sizeMarkerTextIn.startAnimation(fadeIn);
            }
            else {
                m_sizeMarkerTextOut.setText(zoomInText);
                m_sizeMarkerTextOut.startAnimation(fadeIn);
            }
        }
        else{
            if (!m_sizeMarkerTextOut.getText().equals("") ) {
                m_sizeMarkerTextIn.setText(zoomOutText);
                m_sizeMarkerTextIn.startAnimation(fadeIn);
            }
            else{
                m_sizeMarkerTextOut.setText(zoomOutText);
                m_sizeMarkerTextOut.startAnimation(fadeIn);
            }
        }
        fadeIn.setDuration(750);
    }

    /**
     * The null checks cover a run that ended before any start created the executors.
     */
    private void cleanup()
    {
        if(timerSucees != null)
            timerSucees.shutdownNow();
        if(timerFail != null)
            timerFail.shutdownNow();
        if(localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(doneZoom);
    }

    /**
     * Reports CANCELED with a fixed reason when there is no touchscreen, skipping the report when
     * no proxy exists.
     */
    private void finishHardwareIsntAvailable()
    {
        cleanup();

        if(mDiagnosticsProxy != null){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
