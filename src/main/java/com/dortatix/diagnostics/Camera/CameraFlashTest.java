/*
 * Runs a camera flash check that turns on the torch through the legacy Camera API and lets the
 * user judge whether it lit. internalOnTestStart loads default and JSON params, sets the texts and
 * ends as CANCELED if the CAMERA permission is missing. It then opens a camera facing the way the
 * intent asks, checks for flash support and schedules three tasks on static executors. Those tasks
 * are torch on at once, the user prompt after testParam01 seconds (default 8) and
 * testTimerRunnable after timeout seconds (default 15). The prompt's answer passes or fails the
 * test. Every ending goes through cleanup, which turns the torch off, releases the camera and
 * shuts down every executor.
 */
package com.dortatix.diagnostics.Camera;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import svg.SvgResource;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;



import strings.StringJoins;
import logging.MessageFormatter;

public class CameraFlashTest extends TestLibraryActivity implements DiagnosticsInterface {
    boolean bIsFlashAvailable;
    private TextView header;
    private TextView mTextStatus;
    /**
     * Runs on the startFlash executor thread, not the UI thread.
     */
    private final Runnable startFlashRunnable= new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            CameraFlashTest.this.CameraFlash5Under();
        }
    };
    /**
     * These executors are static, so all instances share them. internalOnTestStart creates
     * new executors on every run.
     */
    private static ScheduledExecutorService startFlash;

    /**
     * Fires testTimerRunnable once the overall timeout expires, and is shut down as soon as the
     * prompt is shown.
     */
    private static ScheduledExecutorService timeoutTimer;
    private int timeout;
    private static ScheduledExecutorService timer;
    private final int m_timeToFlashTesting = 0;
    private Camera m_cam = null;
    /**
     * Delay in seconds before the user prompt. testTimerRunnable compares it with timeout to
     * decide whether an early timeout shows the prompt or fails the test.
     */
    private int testParam01;
    private SurfaceView m_preview;
    private ScheduledExecutorService alertTimer;
    private CameraSurfaceCallback m_callback;
    private Context ctx;
    /**
     * Set only when the permission is missing. It makes internalOnTestCancel report CANCELED
     * instead of ABORTED.
     */
    private boolean bIsTestCanceled=false;

    /**
     * Re-checks flash support, then sets torch mode and starts the preview. When support is
     * missing it silently does nothing. Any exception ends the test as CANCELED with "Hardware
     * isn't available".
     */
    private void CameraFlash5Under() {
        try {
            bIsFlashAvailable = deviceHasFlash();
            if (bIsFlashAvailable) {
                Camera.Parameters params = m_cam.getParameters();

                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                m_cam.setParameters(params);
                m_cam.startPreview();
            }
        }
        catch (Exception e) {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (CameraFlash5Under) Exception: ", e)));
            TestCancelled();
        }
    }


    /**
     * Fires after testParam01 seconds. It stops the overall timeout so the test cannot fail while
     * the user is still answering, then shows the prompt.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            timeoutTimer.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    /**
     * Posts to the main looper because askUser and the later result run UI work. A false argument
     * posts a runnable that does nothing.
     */
    private void DisplayTestMessage(final boolean fBRes) {

        new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run()
            {

                if (fBRes) {
                    timeoutTimer.shutdownNow();
                    JSONArray jsonArray ;
                    try
                    {

                        // passKey and failKey are inserted as raw JSON, so each must be a valid
                        // JSON value such as a quoted string. Otherwise parsing throws, the error
                        // is logged and the test fails.
                        jsonArray =  new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\"" +
                                " : \"1\"}," +
                                "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");

                        // Only id "1" passes. Any other id, or an id that is missing or not an
                        // integer (responseKey stays 0), is reported as a plain failure, not a
                        // timeout.
                        ResponseCallback cb = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject json) {
                                boolean bPass = false;

                                int responseKey = 0;
                                try {
                                    responseKey = Integer.parseInt(json.getString("id"));
                                } catch (Exception e) {
                                    Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (DisplayTestMessage) failed to parse int Exception: ", e)));
                                }
                                if (responseKey == 1) {
                                    bPass = true;
                                }

                                internalTestDone(bPass,false);
                            }
                        };
                        // Once alertTimer is non-null, testTimerRunnable takes its failure branch,
                        // so an unanswered prompt fails as a timeout after alertTimeout seconds. A
                        // missing alertTimeout, askTitle or askDescription throws into the catch
                        // below and fails the test.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt
                                ("alertTimeout"), TimeUnit.SECONDS);
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams
                                .getString("askDescription"),
                                "normal",
                                jsonArray, cb, ctx);
                    } catch(Exception e){
                        Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (DisplayTestMessage) Exception: ", e)));
                        internalTestDone(false, false);
                    }
                }

            }
        });




    }

    /**
     * Shared by timeoutTimer and alertTimer. If the prompt has not been shown (alertTimer null)
     * and timeout < testParam01, the overall timeout has come first, so the prompt is shown
     * instead. For example, timeout 5 and testParam01 8 show it at 5 s. Every other case reports a
     * timeout failure.
     */
    private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run() {

            if (timeout < testParam01 && alertTimer == null) {
                timer.shutdownNow();
                DisplayTestMessage(true);

            } else
                internalTestDone(false, true);
        }
    };

    /**
     * The torch is switched off before the camera is released, and the surface callback is
     * detached first. Null checks let cleanup run from any ending, even after a partial start. The
     * executors are static, so this stops whichever ones the latest run created.
     */
    private void cleanup() {
        turnFlashOff();
        if (m_cam != null) {
            m_callback.updateCallbackCamera(null);
            m_cam.stopPreview();
            m_cam.release();
            m_cam = null;
        }
        bIsFlashAvailable = false;

        m_bIsOnPauseCalledAfterTestDone = true;

        if (timer != null) {
            timer.shutdownNow();
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }

        if (timeoutTimer != null) {
            timeoutTimer.shutdownNow();
        }

        if (startFlash != null) {
            startFlash.shutdownNow();
        }

    }

    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = getString(ResourceIds.string.camera_flash_test_header);
        m_testInsturcionsStr = getString(ResourceIds.string.camera_flash_tes_instructions);
        m_testAskTitle = getString(ResourceIds.string.camera_flash_tes_askHeader);
        m_testDescriptionStr = getString(ResourceIds.string.camera_flash_tes_description);
        m_testParam1 = 12;
        m_testTimeout = 10;
        m_alertTimeout = 10;


    }

    /**
     * Both keys share one try block, so a missing instructions key can leave a JSON title already
     * set. The fallback only fills a view whose text equals the empty string.
     */
    public void OverrideTexts() {
        try {
            header.setText( m_jsonTestParams.getString("testTitle") );
            mTextStatus.setText( m_jsonTestParams.getString("testInstructions"));
        }
        catch(Exception e) {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (OverrideTexts) failed to set text from Json  Exception: ", e)));

            CharSequence txt = header.getText();
            if (txt.equals(""))
                header.setText(m_testTitleStr);

            txt = mTextStatus.getText();
            if (txt.equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    public void TestCancelled() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));

        finish();
    }

    /**
     * Returns true only if a camera is open, it has a current flash mode, and its supported modes
     * are non-empty and not just "off". The system camera-flash feature must also be present. For
     * example, a supported list of only "off" returns false.
     */
    public boolean deviceHasFlash() {

        if(m_cam == null)
        {
            return false;
        }


        Camera.Parameters params = m_cam.getParameters();

        if (params.getFlashMode() == null)
            return false;

        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
            return false;

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }



    @Override
    public void internalOnTestCancel() {
        // Reports CANCELED only after the permission failure. Back key and no-flash cancels report
        // ABORTED with m_cancelMsg.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED :  DiagnosticsResultBuilder.Results.ABORTED).reason(
                m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(
                DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();//Init the defaults test params
        OverrideTestDefaultParams(jsonTestParams);//Override params frim the given Json
        //header and text
        OverrideTexts();

        // Runs after the texts are set, so the screen already shows the title when the test ends
        // for lack of permission.
        if (!hasCameraPermission()) {
            m_cancelMsg = "Missing Permission";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }
        // Resets per-run state, because the executors are static and alertTimer decides the branch
        // in testTimerRunnable.
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        alertTimer = null;
        timer = Executors.newSingleThreadScheduledExecutor();
        startFlash = Executors.newSingleThreadScheduledExecutor();
        timeoutTimer = Executors.newSingleThreadScheduledExecutor();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The value is compared with CameraInfo.facing, so it must be
        // Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
        int iCameraType = extras.getInt("cameraType");

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            // The m_cam == null guard keeps the first matching camera that opens. If opening one
            // throws, later cameras with the same facing are still tried.
            if (cameraInfo.facing == iCameraType && m_cam == null) {
                try {
                    m_cam = Camera.open(i);
                } catch (RuntimeException e) {
                    Log.e("diagkit", MessageFormatter.format("[CameraFlashTest] (internalOnTestStart) failed to open camera Exception:  " + e));
                }
            }
        }

        // The callback is built even when no camera opened. deviceHasFlash then returns false, and
        // the test ends as ABORTED with the empty m_cancelMsg set above.
        m_callback = new CameraSurfaceCallback(m_cam);
        m_preview.getHolder().addCallback(m_callback);

        if (!deviceHasFlash())
            internalOnTestCancel();
        else {
            try {
                // With zero delay the torch task runs on its own thread alongside
                // setPreviewDisplay below, not strictly after it.
                startFlash.schedule(startFlashRunnable, 0, TimeUnit.SECONDS);
                m_cam.setPreviewDisplay(m_preview.getHolder());
            } catch (Exception e) {
                Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (internalOnTestStart) failed to start flash Exception:  ", e)));
            }


            try {
                // If getInt throws, nothing has been scheduled yet, so the catch schedules the
                // 8-second default. The field always matches the delay actually used.
                timer.schedule(testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
                testParam01 = m_jsonTestParams.getInt("testParam01");
            } catch (Exception e) {
                Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (internalOnTestStart) failed to start timer Exception:  ", e)));
                timer.schedule(testTimer, 8, TimeUnit.SECONDS);
                testParam01 = 8;
            }

            try {
                timeoutTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit
                        .SECONDS);
                timeout = m_jsonTestParams.getInt("timeout");
            } catch (Exception e) {
                Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (internalOnTestStart) failed to " +
                        "start timerRunnable Exception:  ", e)));
                timeoutTimer.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
                timeout = 15;
            }

        }
    }

    @Override
    public void internalTestDone(boolean success, boolean timeout) {
        cleanup();
        if (success)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(
                    DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key cancels the test as ABORTED with this message instead of just closing the
        // activity.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(ResourceIds.layout.activity_diagnostics_generic);


        header = (TextView) findViewById(ResourceIds.id.generic_text_header);
        m_preview = (SurfaceView) findViewById(ResourceIds.id.surfaceView);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);

        try {


            ImageView imgIcon = (ImageView) findViewById(ResourceIds.id.generic_icon);
            ImageView imgFull = (ImageView) findViewById(ResourceIds.id.generic_image_full);

            SvgResource iconsvg = m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            SvgResource fullimagesvg = m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");

            Drawable iconsvgResource = iconsvg.toDrawable();
            imgIcon.setImageDrawable(iconsvgResource);

            Drawable fullimagesvgResource = fullimagesvg.toDrawable();
            imgFull.setImageDrawable(fullimagesvgResource);

            imgIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imgFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception e) {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] (onCreate) Exception: ", e)));
        }

        this.ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        isOnUserLeaveHintCalled = true;
        turnFlashOff();
    }

    /**
     * Errors are logged and swallowed, so cleanup continues and still releases the camera.
     */
    public void turnFlashOff() {
        try {
            if (m_cam != null) {
                Camera.Parameters parameters = m_cam.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                m_cam.setParameters(parameters);
            }
        }
        catch (Exception e) {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("[CameraFlashTest] Exception (turnFlashOff): ",e)));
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

}
