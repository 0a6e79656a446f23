/*
 * Runs a camera flash check: it lights the flash of the camera facing the way given by the
 * launching intent, then asks the user whether the flash came on and reports PASS, FAIL, CANCELED,
 * ABORTED or SKIPPED through mDiagnosticsProxy. internalOnTestStart checks permission and flash
 * hardware, starts the timers and opens the camera. mStateCallback then builds a torch-mode
 * capture session. The testParam01 timer, or an earlier "timeout", shows the question and closes
 * the camera, and a third timer bounds how long the question waits. Every exit path goes through
 * cleanup, which stops the shared static executors and releases the camera before finish.
 */
package com.dortatix.diagnostics.Camera;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import svg.SvgResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;



import logging.MessageFormatter;

public class CameraFlashTest2 extends TestLibraryActivity implements DiagnosticsInterface {
    private CameraManager manager;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mBuilder;
    private CameraCaptureSession mSession;
    private ScheduledExecutorService alertTimer;

    /**
     * Static, so they are shared by all instances; cleanup from any instance stops and nulls them.
     */
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService timeoutTimer;
    private static ScheduledExecutorService startFlash;

    private TextView header;
    private TextView mTextStatus;

    /**
     * Seconds until the question is shown (testParam01, fallback 8), kept so testTimerRunnable can
     * compare it with timeout.
     */
    private int testparam01;
    private int timeout;
    /**
     * Fires after testparam01 seconds. It shuts down timeoutTimer first, which drops the pending
     * overall timeout so the two timers cannot both show the question.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            timeoutTimer.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    private boolean bIsTestCanceled = false;

    /**
     * Scheduled twice: once on timeoutTimer after "timeout" seconds, and again on alertTimer while
     * the question is open.
     */
    private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            // A run from alertTimer (non-null) or a timeout no shorter than testparam01 ends as a
            // timed-out FAIL. For example, with timeout 5 and testparam01 12, it fires at 5 s with
            // alertTimer null, so it cancels the 12 s timer and shows the question early.
            if(timeout>=testparam01 || alertTimer!=null) {
                internalTestDone(false, true);
            }
            else {
                timer.shutdownNow();
                DisplayTestMessage(true);
            }
        }
    };

    private void DisplayTestMessage(final boolean fBRes) {
        final TestLibraryActivity ctx = this;
        // Posted to the main looper because the timers call this from their executor threads.
        new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
            public void mce_run() {
                if (fBRes) {
                    // Whichever timer led here, this stops the overall timeout so only alertTimer
                    // can end an unanswered question.
                    timeoutTimer.shutdownNow();

                    JSONArray responseValues;

                    // passKey and failKey are spliced in without quotes, so each value must
                    // already be valid JSON, such as a quoted string. Otherwise parsing throws,
                    // no question is shown and the test ends as failed.
                    try {
                        // Response values (captions) of answers provided by the user corresponding to the alert box.
                        responseValues = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");
                        // Interface which needs to be implemented to receive user input.
                        ResponseCallback callback = new ResponseCallback() {

                            // Give the answer captured from the UI to the test.
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                // parse UI answer
                                int answer = 0;
                                try {
                                    answer=Integer.parseInt(jsonObject.getString("id"));
                                } catch (Exception ex) {
                                    Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (DisplayTestMessage) [onResponse] Exception: " + ex));
                                }
                                // A missing or non-numeric id leaves answer at 0, so only id "1"
                                // (the passKey caption) passes; "2" or anything else fails.
                                boolean fRes = answer == 1;
                                TestDone(fRes, false);
                            }
                        };

                        // Created only here, so a non-null alertTimer tells testTimerRunnable that
                        // the question is already showing. A missing "alertTimeout" throws and
                        // ends the test as failed via the catch below.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", responseValues, callback, ctx);
                        // Closing the device and session stops the repeating torch request while
                        // the user answers.
                        closeCamera();
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (DisplayTestMessage) [mce_run] Exception: " + e));
                        internalTestDone(false, false);
                    }
                }
            }
        });
    }

    /**
     * The device is stored even on disconnect or error so that internalOnTestCancel, through
     * cleanup and closeCamera, can close it.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraDevice = camera;
            internalOnTestCancel();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraDevice = camera;
            internalOnTestCancel();
        }

        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            createCaptureSession();

        }
    };

    /**
     * Both references are nulled so a later call, for example from cleanup after
     * DisplayTestMessage already closed the camera, does nothing.
     */
    private void closeCamera() {
        if (null != mCameraDevice) {
            mCameraDevice.close();
        }
        if (null != mSession) {
            mSession.close();
        }
        mCameraDevice = null;
        mSession = null;
    }

    /**
     * Called from onOpened, so mCameraDevice is set. The capture request needs at least one output
     * surface, so an offscreen SurfaceTexture at the smallest supported size serves as the target,
     * and no preview is drawn anywhere.
     */
    private void createCaptureSession() {

        try {
            Log.d("mce", MessageFormatter.formatMessage("createCaptureRequest"));
            mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // In camera2, FLASH_MODE is obeyed only when AE mode is ON or OFF, so AE_MODE_ON keeps
            // the torch setting from being overridden by auto-flash.
            mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            List<Surface> surfaces = new ArrayList<>();
            SurfaceTexture texture = new SurfaceTexture(1);
            Size minSize = getSmallestSize(mCameraDevice.getId());
            texture.setDefaultBufferSize(minSize.getWidth(), minSize.getHeight());
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            mBuilder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    try {
                        // Repeating the request keeps the torch lit until the session or device is
                        // closed. No capture listener or handler is needed because results are
                        // ignored.
                        mSession.setRepeatingRequest(mBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2][onConfigured] Exception: " + e));
                    }
                }

                // If configuration fails, nothing is reported here; the timers still run, so the
                // question is still shown.
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2][createCaptureRequest] Exception: " + e));

        }
    }

    /**
     * position is the LENS_FACING value as a string and is parsed back to compare. Only the first
     * camera with that facing decides the answer. No match, or any exception, such as a null
     * characteristic during unboxing, gives false.
     */
    private boolean deviceHasFlash(String position) {
        boolean flashLightIsAvailable = false;
        try {
            String[] cameraIdList = manager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == Integer.parseInt(position)){
                    flashLightIsAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    return flashLightIsAvailable;
                }

            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (deviceHasFlash) Exception: " + e));
        }

        return flashLightIsAvailable;
    }

    /**
     * Keeps a size only when it is no larger than the current pick in both width and height. For
     * example, from 640x480, 320x240 and 352x288 it starts at 640x480, takes 320x240, then keeps
     * it because 320 < 352. It throws when the camera lists no SurfaceTexture sizes.
     */
    @SuppressWarnings("ConstantConditions")
    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
        }
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }
    private boolean hasCameraPermission(){
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Callers check the CAMERA permission first (internalOnTestStart does), which is why the lint
     * warning is suppressed. Open results arrive on mStateCallback; a null handler means the
     * current thread's looper is used.
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera(String id) {
        try {
            manager.openCamera(id, mStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (openCamera) failed to open camera: " + e));
        }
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
     * A missing "testTitle" or "testInstructions" throws, and the defaults then fill only views
     * still empty. For example, a title set before a missing instructions key is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (OverrideTexts) Exception: " + e));
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }

            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }
    /**
     * Every exit path calls this before reporting. It stops all timers so none can fire after the
     * result is sent, then releases the camera.
     */
    public void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        if (alertTimer != null) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.shutdownNow();
            timeoutTimer = null;
        }

        if (startFlash != null) {
            startFlash.shutdownNow();
            startFlash = null;
        }
        closeCamera();
    }
    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        // Order matters: defaults first, then the parameters passed in, then the texts that read
        // the merged m_jsonTestParams.
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        alertTimer=null;

        if (!hasCameraPermission()) {
            m_cancelMsg = "Missing Permission";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 for a missing key, which equals LENS_FACING_FRONT, so an absent
        // cameraType tests the front camera.
        int camera = bundle.getInt("cameraType");

        if (!deviceHasFlash(String.valueOf(camera))) {
            m_cancelMsg = "Hardware isn't available";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        // Created before scheduling because both try blocks and their fallbacks schedule on these
        // executors.
        timer = Executors.newSingleThreadScheduledExecutor();
        startFlash = Executors.newSingleThreadScheduledExecutor();

        timeoutTimer = Executors.newSingleThreadScheduledExecutor();

        try {
            // getInt throws before anything is scheduled, so the catch can schedule the 8 s
            // fallback without a duplicate task.
            timer.schedule(testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
            testparam01 = m_jsonTestParams.getInt("testParam01");
        }
        catch (Exception e){
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (internalOnTestStart) failed to schedule timer Exception: " + e));
            timer.schedule(testTimer, 8, TimeUnit.SECONDS);
            testparam01 = 8;
        }
        try {

            // Same pattern as above with a 15 s fallback; timeout is stored for the comparison in
            // testTimerRunnable.
            timeoutTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            timeout = m_jsonTestParams.getInt("timeout");
        }
        catch (Exception e){
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (internalOnTestStart) failed to schedule timerRunnable Exception: " + e));
            timeoutTimer.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
            timeout = 15;
        }

        try {
            String[] cameraIdList = manager.getCameraIdList();
            // Opens the first camera whose facing matches, the same one deviceHasFlash checked. If
            // none matches, no camera opens, but the timers still show the question.
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean flashLightIsAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (facing == camera) {
                    openCamera(id);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (internalOnTestStart) failed to get camera id Exception: " + e));
        }
    }


    @Override
    public void internalTestDone(boolean fBRes, boolean fBTimedOut) {

        cleanup();

        // A timed-out failure gets TEST_TIMEOUT_REASON; an answered "no" or an error in
        // DisplayTestMessage gets TEST_FAILED_REASON.
        if (fBRes) mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fBTimedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();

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
    public void onBackPressed(){
        //Handle back key
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic);
        // manager is used by deviceHasFlash, getSmallestSize and openCamera, so it must be set
        // before the test starts.
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        header = (TextView) findViewById(ResourceIds.id.generic_text_header);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);
        // Image loading failures are only logged so that ready() is still signalled and the test
        // can run without its icons.
        try {
            ImageView icon = (ImageView) findViewById(ResourceIds.id.generic_icon);
            ImageView mImage = (ImageView) findViewById(ResourceIds.id.generic_image_full);
            SvgResource svgTestIcon;
            SvgResource svgTestDetailedImage;
            svgTestIcon = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            svgTestDetailedImage = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");

            icon.setImageDrawable(svgTestIcon.getDrawable());
            mImage.setImageDrawable(svgTestDetailedImage.getDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.formatMessage("[CameraFlashTest2] (onCreate) Exception: " + e));
        }
        mDiagnosticsProxy.ready();

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the screen, such as by pressing home, aborts the test, because the flash can't
        // be judged when the test is not in view.
        isOnUserLeaveHintCalled = true;
        internalOnTestCancel();
    }

}
