/*
 * Runs a battery drain diagnostic as an activity. Test input is read and a baseline battery
 * percentage is taken; the first power-disconnect broadcast then starts several loads and an
 * on-screen countdown. The loads are full window brightness, the rear torch, repeated vibration, a
 * busy CPU loop and, when allowed, Bluetooth. Background executors end single loads after their
 * delays by posting codes to a main-thread handler. When the countdown ends, cleanup releases
 * everything once and the user is asked to reconnect power; the next power-connect broadcast
 * compares the percentage drop with a threshold and reports pass or fail.
 */
package com.dortatix.diagnostics.Battery;

import compat.PrintSupport;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.Connectivity.BluetoothHandler;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;
import svg.SvgResource;

/**
 * The flags that the busy CPU loop polls from its own thread are volatile. The rest of the state
 * is used by the main thread, the broadcast receivers, the timers, the handler and the executor
 * tasks.
 */
public class BatteryDrainTest extends TestLibraryActivity implements DiagnosticsInterface{
    /**
     * Codes are carried in Message.arg1 from executor threads to BatteryDrainHandler, which
     * switches on them.
     */
    private final static int MSG_CHANGE_BRIGHTNESS 		= 1;
    private final static int MSG_DISABLE_BLUETOOTH 		= 3;
    private final static int MSG_DISABLE_CPU_CALCULATIONS 	= 4;

    private TextView mCounterTV;
    private TextView mHeaderTV;
    private TextView mInstructionsTV;
    private TextView mFooterInstructions;
    private Camera mCamera;
    private SurfaceView mPreview;
    private CameraSurfaceCallback mCameraSurfaceCallback;
    private Context mContext;
    private ProgressBar mProgress;
    /**
     * Each of these single-thread executors fires one delayed task that ends one load. Cleanup
     * calls shutdownNow on them, which cancels any task that has not fired yet.
     */
    private ScheduledExecutorService mBrightnessTimer;
    private ScheduledExecutorService mCpuTimer;
    private ScheduledExecutorService mBluetoothTimer;
    private Vibrator mVibrator;
    private BroadcastReceiver mDisconnectedReceiverFromUsb;
    private BroadcastReceiver mConnectedReceiverFromUsb;
    /**
     * True from test start until the first power disconnect starts the loads. Afterwards, a power
     * connect before the countdown ends is a cancel, and cleanup may switch Bluetooth back off.
     */
    private boolean mIsFirstDisconnect;
    private CountDownTimer mTestTime;
    private CountDownTimer mCountDownTimer;
    private int mStartMode;
    /**
     * Battery percentage sampled at test start; the pass check subtracts the level at reconnection
     * from it.
     */
    private float mFirstSample;
    /**
     * Volatile because the busy loop on the CPU executor thread polls it while the main thread
     * sets it.
     */
    private volatile boolean mIsTestFinish;
    private volatile boolean mCpuCalculationsEnabled;
    private ImageView mCheckImage;
    /**
     * The permission is read once in onCreate. mIsBluetoothAlreadyEnabled records the adapter
     * state before the loads start, so the test only switches off Bluetooth that it switched on.
     */
    private boolean mIsBluetoothPermissionAllowed;
    private boolean mIsBluetoothAlreadyEnabled;
    private BluetoothAdapter mBluetoothAdapter;
    private float mCurBrightnessValue;
    private Handler mHandler;
    /**
     * Set once cleanup has run, turning later calls into no-ops until internalOnTestStart resets
     * it.
     */
    private boolean bClosedResources;

    //Arguments
    private String mTestInstructions1;
    private String mTestInstructions2;
    private String mTestInstructions3;
    private String mTestInstructions4;
    /**
     * mTestParam3 is the allowed drop in percentage points. mTestParam5 is the vibration time in
     * milliseconds. mTestParam6, mTestParam7, mTestParam9 and mTestParam10 are the seconds of
     * forced brightness, countdown, Bluetooth and CPU load.
     */
    private float mTestParam3;
    private long mTestParam4;
    private long mTestParam5;
    private int mTestParam6;
    private int mTestParam7;
    private int mTestParam8;
    private int mTestParam9;
    private int mTestParam10;
    private Object mTestIllustration1;
    private Object mCategoryIcon;
    private String mTestTitle;
    private int mTimeOut;


    public BatteryDrainTest() {
    }

    /**
     * Built during onCreate on the main thread, so the implicit Handler constructor binds it to
     * the main looper. Messages posted from executor threads therefore run on the main thread.
     */
    private Handler getNewHandler() {
        return new BatteryDrainHandler(this, BatteryDrainTest.this);
    }

    /**
     * Returns the first camera id whose characteristics report LENS_FACING_BACK. It returns null
     * when the camera service is missing, no back camera exists or the id list cannot be read.
     */
    private String getRearCameraId() {
        String rearCameraId = null;

        CameraManager camMan = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        if (camMan != null){
            try {
                for (String cameraId : camMan.getCameraIdList()) {
                    CameraCharacteristics characteristics = null;
                    // A camera whose characteristics cannot be read is logged and skipped, and the
                    // search moves on to the next id.
                    try{
                        characteristics = camMan.getCameraCharacteristics(cameraId);
                    } catch (CameraAccessException ex) {
                        Log.d("mce", MessageFormatter.format("[BatteryDrainTestOD] (getRearCameraId) Exception: " + ex));
                    }
                    if(characteristics != null) {
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            if (facing != null && cameraId.equals(String.valueOf(cameraId))) {
                                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                                    if (cameraId.equals(cameraId)) {
                                        rearCameraId = cameraId;
                                        break;
                                    }
                                }
                            }
                    }
                }
            } catch (CameraAccessException e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTestOD] (getRearCameraId) Exception: ", e)));
            }
        }
        return rearCameraId;
    }

    /**
     * From API 31 on the Bluetooth permission has to be granted at runtime;
     * below that it is always considered allowed.
     */
    private boolean hasBluetoothPermission(Context context) {
        if(Build.VERSION.SDK_INT < 31) {
            return true;
        } else {
            int result = PrintSupport.checkBluetoothPermission(context);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Schedules one busy-counting loop 100 ms later on a fresh thread. Calling shutdown right
     * after scheduling still lets that delayed task run, because ScheduledThreadPoolExecutor runs
     * existing delayed tasks after shutdown by default. The loop spins until mIsTestFinish is set
     * or the handler clears mCpuCalculationsEnabled. No field keeps this executor.
     */
    private void overloadCpu() {
        ScheduledExecutorService cpuTimer;
        cpuTimer = Executors.newSingleThreadScheduledExecutor();
        cpuTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                int internalCounter = 0;
                while ((!mIsTestFinish) && (mCpuCalculationsEnabled) && (internalCounter < Long.MAX_VALUE)){
                    internalCounter++;
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
        cpuTimer.shutdown();
    }


    /**
     * Restarts the Bluetooth timer, cancelling any earlier schedule first. pressDevice calls this
     * directly and again from the state-change callback, so the delay of mTestParam9 seconds
     * counts from the later call. When the timer fires, it asks the handler to switch Bluetooth
     * off only if Bluetooth was off before the test, then stops its own executor.
     */
    private void activateBluetooth(){
        if (mBluetoothTimer != null){
            mBluetoothTimer.shutdownNow();
        }
        mBluetoothTimer = Executors.newSingleThreadScheduledExecutor();
        mBluetoothTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {

                if (!mIsBluetoothAlreadyEnabled){
                    Message msg = new Message();
                    msg.arg1 = MSG_DISABLE_BLUETOOTH;
                    mHandler.sendMessage(msg);
                }

                if (mBluetoothTimer !=null){
                    mBluetoothTimer.shutdownNow();
                }
            }
        }, mTestParam9, TimeUnit.SECONDS);
    }
    /**
     * Reads the system brightness setting, using 0.5 when the setting is absent. It then forces
     * this window to full brightness (1f). The override affects only this window, and after
     * mTestParam6 seconds the handler resets it.
     */
    private void activateBrightness(){
        // Save the old brightness
        try {
            mCurBrightnessValue = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            mCurBrightnessValue = 0.5f;
        }

        // Changing the brightness
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 1f;
        getWindow().setAttributes(layoutParams);

        mBrightnessTimer = Executors.newSingleThreadScheduledExecutor();
        // After mTestParam6 seconds, the window brightness override is cleared through the handler. Window
        // attributes must be changed on the main thread, not on the executor thread.
        mBrightnessTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                Message msg = new Message();
                msg.arg1 = MSG_CHANGE_BRIGHTNESS;
                mHandler.sendMessage(msg);
            }
        }, mTestParam6, TimeUnit.SECONDS);
    }
    /**
     * Opens the legacy camera to probe flash support; if Camera.open returns null, deviceHasFlash
     * reports false and nothing is lit. On API 23 and up the camera is released at once and the
     * torch is lit through CameraManager. Below API 23 mCamera stays open with a preview surface,
     * and torch mode is set through its parameters.
     */
    private void activateFlash(){
        mCamera = Camera.open();
        if (deviceHasFlash()) {
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                mCamera.release();
                mCamera = null;
                toggleFlashAboveMarshmallow(true);
            } else {
                try {
                    mCameraSurfaceCallback = new CameraSurfaceCallback(mCamera);
                    mPreview.getHolder().addCallback(mCameraSurfaceCallback);
                    mCamera.setPreviewDisplay(mPreview.getHolder());

                    CameraFlash5Under(mContext);
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] Error activating flash: ", ex)));
                }
            }
        }
    }
    /**
     * Runs a CountDownTimer of mTestParam5 + 100 ms with 100 ms ticks. Each tick cancels and
     * restarts a 10-second vibration, so the motor keeps running. With the default 60000 that is
     * 60100 ms, or about 600 restarts. onFinish stops the vibration.
     */
    private void activateVibrator(){
        //Vibration
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mCountDownTimer = new CountDownTimer(mTestParam5 + 100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(mVibrator !=null){
                    mVibrator.cancel();
                    mVibrator.vibrate(10000);
                }
            }
            @Override
            public void onFinish() {
                if(mVibrator != null){
                    mVibrator.cancel();
                }
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Called on the first power disconnect of a run to start every load and the test countdown.
     * Bluetooth is requested on only when the permission is held and Bluetooth was off.
     * m_bBlockOnPauseBackKeyPressed is raised just before that request. When the switch succeeds,
     * the callback runs activateBluetooth again, so its timer counts from that point.
     */
    private void pressDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter !=null){
            mIsBluetoothAlreadyEnabled = mBluetoothAdapter.isEnabled();
            if (mIsBluetoothPermissionAllowed && !mIsBluetoothAlreadyEnabled) {
                try {
                    m_bBlockOnPauseBackKeyPressed = true;
                    BluetoothHandler.getInstance(this).setBluetoothState(true,
                            b -> {
                                if (b) {
                                    activateBluetooth();
                                }
                            });
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (pressDevice) failed to handle bluetooth state, Exception: ", ex)));
                }
            }
        }
        activateBluetooth();

        activateBrightness();
        activateFlash();
        activateVibrator();

        overloadCpu();

        // After mTestParam10 seconds, the handler clears mCpuCalculationsEnabled on the main
        // thread, which ends the loop started by overloadCpu.
        mCpuTimer = Executors.newSingleThreadScheduledExecutor();
        mCpuTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                Message msg = new Message();
                msg.arg1 = MSG_DISABLE_CPU_CALCULATIONS;
                mHandler.sendMessage(msg);


                if (mCpuTimer !=null){
                    mCpuTimer.shutdownNow();
                }
            }
        }, mTestParam10, TimeUnit.SECONDS);

        // Test countdown of mTestParam7 seconds plus 100 ms, ticking every 100 ms; with the
        // default 60 it runs 60100 ms.
        mTestTime = new CountDownTimer(mTestParam7 * 1000 + 100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mCounterTV != null) {
                    // Turns the remaining milliseconds into hh:mm:ss. For example, 3725000 ms
                    // gives 3725 s, 62 min and 1 h, then 5 s and 2 min after the modulo, shown as
                    // 01:02:05.
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    seconds = seconds % 60;
                    minutes = minutes % 60;
                    String actualTimeFormat = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    mCounterTV.setText(actualTimeFormat);
                }
            }
            @Override
            public void onFinish() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.INVISIBLE);
                }
                if (mInstructionsTV != null) {
                    mInstructionsTV.setText(mTestInstructions3);
                }
                if (mFooterInstructions != null) {
                    mFooterInstructions.setVisibility(View.GONE);
                }
                if (mCounterTV != null) {
                    mCounterTV.setVisibility(View.GONE);
                }

                cleanup();
                mIsTestFinish = true;
            }
        };
        mTestTime.start();
    }
    /**
     * Releases what the loads hold. bClosedResources makes sure the calls from the countdown end,
     * internalTestDone, skip and cancel run the body at most once per run. Bluetooth is switched
     * off only when the permission is held, Bluetooth was off before the test, and the loads have
     * started. Pending executor tasks are cancelled and pending handler messages are dropped, so
     * no brightness, Bluetooth or CPU message is handled after this.
     */
    public void cleanup(){
        Log.e("mce", MessageFormatter.format("[BatteryDrainTest] (cleanup) Entered close resources"));
        if(!bClosedResources) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
            // On API 23 and up the torch was lit through CameraManager rather than mCamera, so it
            // is switched off here by camera id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleFlashAboveMarshmallow(false);
            }
            if (mTestTime != null) {
                mTestTime.cancel();
            }
            if(mBrightnessTimer != null){
                if(!mBrightnessTimer.isShutdown()){
                    mBrightnessTimer.shutdownNow();
                }
            }
            if (mCountDownTimer !=null){
                mCountDownTimer.cancel();
            }
            if(mVibrator != null){
                mVibrator.cancel();
            }

            if (mIsBluetoothPermissionAllowed && !mIsBluetoothAlreadyEnabled && !mIsFirstDisconnect) {
                BluetoothHandler.getInstance(this).setBluetoothState(false, null);
            }
            if(mBluetoothTimer != null){
                mBluetoothTimer.shutdownNow();
            }
            if(mCpuTimer != null){
                mCpuTimer.shutdownNow();
            }
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
            }
            bClosedResources = true;
        }

    }
    /**
     * Toggles the rear camera torch through CameraManager.setTorchMode, called by reflection.
     */
    private void toggleFlashAboveMarshmallow(boolean turnOn) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                Object cameraManager = getSystemService(Context.CAMERA_SERVICE);
                Class<?> camMan = cameraManager.getClass();

                Method methodSetTorchMode = camMan.getMethod("setTorchMode", String.class, boolean.class);
                // The rear camera is looked up on every call, and when none is found the torch
                // stays as it is. Reflection or camera errors are logged and swallowed.
                String cameraID = getRearCameraId();

                if (cameraID !=null){
                    methodSetTorchMode.invoke(cameraManager, cameraID, turnOn);
                }

            } catch(Exception ex) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTestOD] (toggleFlash) Exception: ", ex)));
            }
        }
    }

    /**
     * Checks if the device has flash capability or not.
     */
    public boolean deviceHasFlash() {
        if(mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if(parameters.getFlashMode() == null) {
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A list holding only FLASH_MODE_OFF counts as no flash. Otherwise the answer comes from
        // the system flash feature.
        if(supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1
                && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }
        return mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Torch path below API 23. It sets FLASH_MODE_TORCH on the open legacy camera and starts the
     * preview, using the display that activateFlash attached. For one manufacturer matched by
     * name, a new SurfaceTexture is set as the preview target first. Failures are only logged.
     */
    private void CameraFlash5Under(Context context){
        try {
            if (deviceHasFlash()) {
                Camera.Parameters parameters = mCamera.getParameters();

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                if (Build.MANUFACTURER.equalsIgnoreCase("lge")){
                    mCamera.setPreviewTexture(new SurfaceTexture(0));
                }
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] Error starting flash under 5: ", e)));
        }
    }
    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, since registerReceiver with a null receiver
     * only returns it, and scales level to a percentage. For example, level 90 of scale 200 gives
     * 45.0. Returns -1 when no intent comes back.
     */
    public float getBatteryLevel() {
        float b = -1;
        Intent batteryIntent = registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent !=null){
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            b = (float)level/scale * 100;
        }
        return b;
    }
    @Override
    public void internalTestDone(boolean b, boolean timeout) {
        cleanup();
        if(b) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        this.finish();
    }

    @Override
    public void internalOnTestStart(JSONObject input) {
        // Resets the per-run flags: loads not started, Bluetooth assumed off before the test, CPU
        // loop allowed, cleanup armed again.
        m_bIsOnPauseCalledAfterTestDone = true;
        mIsBluetoothAlreadyEnabled = false;
        mCpuCalculationsEnabled = true;
        mIsFirstDisconnect = true;
        mIsTestFinish = false;
        bClosedResources = false;
        mStartMode = 0;

        // Each text falls back to a built-in default when its key is missing, and <br/> markers in
        // it become newlines.
        try {
            mTestTitle = input.getString("testTitle");
        } catch (Exception ex) {
            mTestTitle = "Battery Drain Test";
        }
        try {
            mTestInstructions1 = input.getString("testInstructions01");
        } catch (Exception ex) {
            mTestInstructions1 = "Disconnect the device from the USB port";
        }
        mTestInstructions1 = mTestInstructions1.replaceAll("<br/>", "\n");
        try {
            mTestInstructions2 = input.getString("testInstructions02");
        } catch (Exception ex) {
            mTestInstructions2 = "In Progress...";
        }
        mTestInstructions2 = mTestInstructions2.replaceAll("<br/>", "\n");
        try {
            mTestInstructions3 = input.getString("testInstructions03");
        } catch (Exception ex) {
            mTestInstructions3 = "Reconnect the device to the USB port";
        }
        mTestInstructions3 = mTestInstructions3.replaceAll("<br/>", "\n");
        try {
            mTestInstructions4 = input.getString("testInstructions04");
        } catch (Exception ex) {
            mTestInstructions4 = "This test maximizes vibration, volume, flashlight & screen brightness for a short period to see if the battery drains a normal amount.";
        }
        mTestInstructions4 = mTestInstructions4.replaceAll("<br/>", "\n");

        try {
            // Any exception here is ignored, leaving m_testParam1 unchanged.
            m_testParam1 = m_jsonTestParams.get("testParam01");
        } catch (Exception ex) {
        }

        try {
            // A missing key raises JSONException, in which case the check-sign SVG is loaded
            // instead. Any other error leaves the field unchanged.
            m_testParam2 = m_jsonTestParams.get("testParam02");
        } catch (JSONException ex) {
            m_testParam2 = m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
        } catch (Exception ex) {
        }

        try {
            // mTestParam3 is the pass threshold in percentage points, default 2. Each numeric
            // parameter falls back to its default when missing or not an int.
            mTestParam3 = input.getInt("testParam03");
        } catch (Exception ex) {
            mTestParam3 = 2;
        }
        try{
            mTestParam4 = input.getInt("testParam04");
        }catch (Exception ex) {
            mTestParam4 = 60;
        }
        try {
            mTestParam5 = input.getInt("testParam05");
        } catch (Exception ex) {
            mTestParam5 = 60000;
        }
        try {
            mTestParam6 = input.getInt("testParam06");
        } catch (Exception ex) {
            mTestParam6 = 60;
        }
        try {
            mTestParam7 = input.getInt("testParam07");
        } catch (Exception ex) {
            mTestParam7 = 60;
        }
        try {
            mTestParam8 = input.getInt("testParam08");
        } catch (Exception ex) {
            mTestParam8 = 60;
        }
        try {
            mTestParam9 = input.getInt("testParam09");
        } catch (Exception ex) {
            mTestParam9 = 60;
        }
        try {
            mTestParam10 = input.getInt("testParam10");
        } catch (Exception ex) {
            mTestParam10 = 60;
        }
        try {
            mTestIllustration1 = input.get("testIllustration01");
        } catch (Exception ex) {
        }
        try {
            mCategoryIcon = input.get("categoryIcon");
        } catch (JSONException ex) {
            mCategoryIcon = m_ResourceLoader.GetSVGResourceFromDevice("categoryIcon");
        } catch (Exception ex) {
        }

        try {
            mTimeOut = input.getInt("timeout");
        } catch (Exception ex) {
            mTimeOut = 80;
        }

        if (mHeaderTV != null) {
            mHeaderTV.setText(mTestTitle);
        }
        if (mInstructionsTV != null) {
            mInstructionsTV.setText(mTestInstructions1);
        }
        if (mFooterInstructions != null){
            mFooterInstructions.setText(mTestInstructions4);
        }
        // Baseline taken at test start, before the cable is pulled.
        mFirstSample = getBatteryLevel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);
        mCounterTV 		    = (TextView)findViewById(ResourceIds.id.count_down);
        mHeaderTV   	    = (TextView)findViewById(ResourceIds.id.generic_text_header_sec);
        mInstructionsTV	    = (TextView)findViewById(ResourceIds.id.generic_text_instructions_sec);
        mFooterInstructions = (TextView)findViewById(ResourceIds.id.generic_text_instructions_footer);
        mProgress   	    = (ProgressBar)findViewById(ResourceIds.id.generic_progressBar_sec);
        mPreview    	    = new SurfaceView(this);
        mContext    	    = this;
        mCpuCalculationsEnabled = true;
        mHandler = getNewHandler();

        mIsBluetoothPermissionAllowed = hasBluetoothPermission(this);

        try{
            ImageView categoryImage = (ImageView)findViewById(ResourceIds.id.generic_icon_sec);
            SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");

            categoryImage.setImageDrawable(svg.getDrawable());
            categoryImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch(Exception ex) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] Error parsing SVG: ", ex)));
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.INVISIBLE);
        }

        // Acts only on the first disconnect of a run. It shows the countdown and progress,
        // switches to the in-progress text and starts the loads. mIsFirstDisconnect is cleared
        // after pressDevice, so later disconnects do nothing.
        mDisconnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mIsFirstDisconnect){

                    if (mCounterTV != null){
                        mCounterTV.setVisibility(View.VISIBLE);
                    }
                    if (mProgress != null) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                    if (mInstructionsTV != null) {
                        mInstructionsTV.setText(mTestInstructions2);
                    }
                    if (mFooterInstructions != null){
                        mFooterInstructions.setVisibility(View.VISIBLE);
                    }

                    pressDevice();
                    mIsFirstDisconnect = false;
                }
            }
        };

        // Once the countdown has finished, a reconnect grades the test. A reconnect while the
        // loads are running cancels the test, and one before the first disconnect is ignored.
        mConnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mIsTestFinish){
                    if (mBrightnessTimer != null ){
                        if (!mBrightnessTimer.isShutdown()){
                            mBrightnessTimer.shutdownNow();
                        }
                    }
                    if (mCounterTV != null){
                        mCounterTV.setVisibility(View.GONE);
                    }
                    if (mProgress != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    if (mFooterInstructions != null){
                        mProgress.setVisibility(View.INVISIBLE);
                    }

                    try {
                        mCheckImage = (ImageView) findViewById(ResourceIds.id.checkImage);
                        SvgResource icon = m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
                        mCheckImage.setImageDrawable(icon.getDrawable());
                        mCheckImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    } catch (Exception ex) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] Error parsing SVG: ", ex)));
                    }

                    // The test passes when the battery drained less than the threshold
                    boolean isPassed = false;
                    if ((mFirstSample - getBatteryLevel()) < mTestParam3) {
                        isPassed = true;
                    }
                    internalTestDone(isPassed, false);
                }else if (!mIsFirstDisconnect){
                    m_cancelMsg = "Unexpected cable connection";
                    onTestCancel();
                }
            }
        };

        mDiagnosticsProxy.ready();
    }



    @Override
    public void onPause(){
        super.onPause();
        try{
            mContext.unregisterReceiver(mDisconnectedReceiverFromUsb);
            mContext.unregisterReceiver(mConnectedReceiverFromUsb);
        }catch(IllegalArgumentException ex){
            Log.e("mce", MessageFormatter.format("[BatteryDrainTest] error unregistering receiver, ignoring error" + ex));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered on every resume to pair with the unregister in onPause.
        mContext.registerReceiver(mDisconnectedReceiverFromUsb, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
        mContext.registerReceiver(mConnectedReceiverFromUsb, new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
    }

    @Override
    public void internalOnTestSkip() {
        mIsTestFinish = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        // Same order as skip, but reports ABORTED with m_cancelMsg as the reason.
        mIsTestFinish = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    /* Prevent user from pressing the back key
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * Returns true when the size class masked from screenLayout is LARGE (3) or XLARGE (4).
     */
    public boolean isTablet(Context context) {
        boolean sw600dp = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4;
        boolean sw720sp = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 3;
        return (sw600dp || sw720sp);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
    /**
     * Static handler that holds the activity through a weak reference. It dispatches on arg1 and
     * runs on the main thread, where window attributes may be changed.
     */
    public static class BatteryDrainHandler extends Handler {
        // make sure that the methods in the handler is static to prevent leak. then apply it below by the weak reference
        private final WeakReference<BatteryDrainTest> weakReference;
        private final Context handlerContext;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BatteryDrainTest _batteryDrainTest = this.weakReference.get();
            switch (msg.arg1) {
                // Clears the window brightness override, so the system brightness applies again.
                case MSG_CHANGE_BRIGHTNESS: {
                    WindowManager.LayoutParams lp = _batteryDrainTest.getWindow().getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    _batteryDrainTest.getWindow().setAttributes(lp);
                    break;
                }
                case MSG_DISABLE_BLUETOOTH: {
                    // Switches Bluetooth off through the stored context, but only when the
                    // permission was granted.
                    if (_batteryDrainTest.mIsBluetoothPermissionAllowed) {
                        BluetoothHandler.getInstance(handlerContext).setBluetoothState(false, null);
                    }
                    break;
                }
                case MSG_DISABLE_CPU_CALCULATIONS: {
                    // Ends the busy loop started by overloadCpu.
                    _batteryDrainTest.mCpuCalculationsEnabled = false;
                    break;
                }
            }
        }

        /**
         * getNewHandler passes the same activity as both the context and the test held through the
         * weak reference.
         */
        private BatteryDrainHandler(Context context, BatteryDrainTest illuminanceTest) {
            this.weakReference = new WeakReference<BatteryDrainTest>(illuminanceTest);
            this.handlerContext = context;
        }
    }
}
