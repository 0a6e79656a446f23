/*
 * Runs a timed battery drain check: it records the battery percentage, loads the device for a
 * configured time, samples the level again and passes only if the drop stays below a threshold.
 * internalOnTestStart reads the parameters and takes the first sample, then waits for the power
 * cable to be unplugged if needed. countdownAndPressDevice makes sure Bluetooth is on and shows a
 * countdown, and pressDevice starts screen brightness, flash, vibration, CPU and Bluetooth load
 * plus the overall timer. When that timer ends, FinishUp compares the samples and reports through
 * internalTestDone. Background executors post their changes to the UI thread through
 * BatteryDrainHandler, and every exit path goes through cleanup.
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

public class BatteryDrainTestOD extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Message codes are carried in Message.arg1, not Message.what, and BatteryDrainHandler
     * switches on arg1 to pick the action.
     */
    private static final int MSG_CHANGE_BRIGHTNESS = 1;
    private static final int MSG_DISABLE_BLUETOOTH = 3;
    private static final int MSG_DISABLE_CPU_CALCULATIONS = 4;
    private Camera mCamera;
    private SurfaceView mPreview;
    private CameraSurfaceCallback mCameraSurfaceCallback;
    /**
     * Largest allowed drop in battery percentage points between the first and last sample; a drop
     * equal to this value already fails.
     */
    private float mTestParam3;
    private long mTestParam4;
    /**
     * Vibration length in milliseconds (default 60000), unlike the other timing parameters, which
     * are in seconds.
     */
    private long mTestParam5;
    /**
     * Seconds the screen stays at full brightness before the saved brightness is restored.
     */
    private int mTestParam6;
    /**
     * Length in seconds of the overall drain timer that ends in FinishUp.
     */
    private int mTestParam7;
    private int mTestParam8;
    /**
     * Seconds after load starts before Bluetooth is switched off again, if the test turned it on.
     */
    private int mTestParam9;
    /**
     * Seconds the CPU busy loop runs before the disable message stops it.
     */
    private int mTestParam10;
    /**
     * Length in seconds of the countdown shown before load starts.
     */
    private int mTestParam11;
    private int mTimeOut;
    private int mMinimumBatteryThreshold;
    private Context mContext;
    /**
     * Battery percentages taken at test start and at test end; -1 means the sticky battery
     * broadcast could not be read.
     */
    private float mFirstSample, mLastSample;
    private BroadcastReceiver mConnectedReceiverFromUsb;
    private BroadcastReceiver mDisconnectedReceiverFromUsb;
    private String mTestTitle;
    private String mTestInstructions1, mTestInstructions2, mTestInstructions3, mTestInstructions4,
            mTestInstructions5;
    private Intent mBatteryIntent;
    private boolean mIsFirstDisconnect;
    private Vibrator mVibrator;
    private BluetoothAdapter mBluetoothAdapter;
    private TextView mCounterTV;
    private TextView mHeaderTV, mInstructionsTV;
    private TextView mFooterInstructions;
    private ProgressBar mProgress;
    private float mCurBrightnessValue;
    /**
     * True only while the test waits for the cable to be unplugged; the disconnect receiver clears
     * it so that it reacts to a single unplug.
     */
    private boolean mWaitingForDisconnection;
    private Object mCategoryIcon;
    private Handler mHandler;
    private CountDownTimer mCountDownTimer;
    private boolean mIsTestCanceled;
    /**
     * Set once cleanup has run, so that later calls from another exit path release nothing twice.
     */
    private boolean bClosedResources;
    /**
     * Volatile because the UI thread clears it while the CPU executor thread spins on it.
     */
    private volatile boolean mCpuCalculationsEnabled;
    private CountDownTimer mTestTime;
    private boolean mShouldToggleFlash;
    private ScheduledExecutorService mBluetoothTimer;
    private ScheduledExecutorService mBrightnessTimer;
    private ScheduledExecutorService mCpuTimer;
    /**
     * Volatile for the same reason: the busy loop on the executor thread reads it to stop once the
     * test ends.
     */
    private volatile boolean mIsTestFinish;
    /**
     * True when Bluetooth was already on before the test; cleanup and the Bluetooth timer turn
     * Bluetooth off only when this is false.
     */
    private boolean mIsBluetoothAlreadyEnabled;
    private int mStartMode;
    private String mBluetoothOffCancelReason = "Bluetooth is turned off";
    private boolean mIsBluetoothPermissionAllowed;

    /**
     * Runs the actions requested by the background timers on the thread whose looper it was
     * created on, which is the UI thread from onCreate. Window attributes can be changed there. It
     * holds the activity only weakly, so pending messages do not keep a finished activity alive.
     */
    public static class BatteryDrainHandler extends Handler {
        private final WeakReference<BatteryDrainTestOD> weakReference;
        private final Context handlerContext;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BatteryDrainTestOD test = weakReference.get();
            WindowManager.LayoutParams layoutParams;
            switch (msg.arg1) {
                case MSG_CHANGE_BRIGHTNESS:
                    // Puts back the brightness saved in activateBrightness, which replaces the
                    // forced 1.0 value.
                    layoutParams = test.getWindow().getAttributes();
                    layoutParams.screenBrightness = test.mCurBrightnessValue;
                    test.getWindow().setAttributes(layoutParams);
                    break;
                case MSG_DISABLE_BLUETOOTH:
                    // Bluetooth is switched off only when the permission check at creation time
                    // passed.
                    if (test.mIsBluetoothPermissionAllowed) {
                        BluetoothHandler.getInstance(handlerContext).setBluetoothState(false, null);
                    }
                    break;
                case MSG_DISABLE_CPU_CALCULATIONS:
                    // The busy loop in overloadCpu checks this flag on each iteration and exits
                    // once it is false.
                    test.mCpuCalculationsEnabled = false;
                    break;
            }
        }

        private BatteryDrainHandler(Context context, BatteryDrainTestOD batteryDrainTestOD) {
            weakReference = new WeakReference<>(batteryDrainTestOD);
            handlerContext = context;
        }
    }

    private Handler getNewHandler() {
        return new BatteryDrainHandler(this, this);
    }

    /**
     * Before Android 12 (API S) no runtime Bluetooth permission exists, so the check is treated as
     * granted there.
     */
    private boolean hasBluetoothPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        } else {
            return (PrintSupport.checkBluetoothPermission(context) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver with a null receiver
     * returns without registering anything, and turns level/scale into a percentage. For example,
     * level 45 of scale 100 gives 45.0. It returns -1 when no intent is available. The intent is
     * also cached in mBatteryIntent, which isDeviceCurrentlyCharging reads, so this method must
     * run first.
     */
    public float getBatteryLevel() {
        int level;
        float batteryLevel = -1.0F;
        mBatteryIntent = this.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (mBatteryIntent == null) {
            return batteryLevel;
        } else {
            try {
                level = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryLevel = (float) level / (float) scale * 100.0F;
            } catch (NullPointerException e) {
                Log.e("mce", MessageFormatter.format("[BatteryDrainTest] (getBatteryLevel) Exception: " + e));
            }
            return batteryLevel;
        }
    }

    /**
     * On Marshmallow and above the rear camera torch is switched through CameraManager, and
     * mShouldToggleFlash tells cleanup to switch it off. Older devices open the legacy Camera and
     * light the torch through a preview. If opening fails, that path is left without a flash.
     */
    private void activateFlash() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(true);
            mShouldToggleFlash = true;
        } else {
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (activateFlash) Error activating flash for android 5 and below: ", e)));
                return;
            }
            boolean hasFlash = this.deviceHasFlash();

            if (hasFlash) {
                try {
                    // The legacy camera needs a preview surface holder; mPreview is a SurfaceView
                    // created in onCreate for this purpose.
                    mCameraSurfaceCallback = new CameraSurfaceCallback(this.mCamera);
                    this.mPreview.getHolder().addCallback(mCameraSurfaceCallback);
                    this.mCamera.setPreviewDisplay(this.mPreview.getHolder());
                    this.CameraFlash5Under(this.mContext);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (activateFlash) Error activating flash: ", e)));
                }
            }
        }
    }

    /**
     * Saves the system brightness as a 0..1 window value, for example 128/255 ≈ 0.502, or 0.5 if
     * the setting is missing. It forces the window to full brightness, then after mTestParam6
     * seconds asks the handler to restore the saved value on the UI thread.
     */
    private void activateBrightness() {
        try {
            this.mCurBrightnessValue = (float) Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0F;
        } catch (Settings.SettingNotFoundException e) {
            this.mCurBrightnessValue = 0.5F;
        }

        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0F;
        this.getWindow().setAttributes(layoutParams);
        mBrightnessTimer = Executors.newSingleThreadScheduledExecutor();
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
     * Turns Bluetooth on first if it is off; while that request is pending,
     * m_bBlockOnPauseBackKeyPressed stops onUserLeaveHint from canceling the test. On success the
     * method calls itself and reaches the else branch. If Bluetooth cannot be enabled, the test
     * ends as CANCELED with the configured reason.
     */
    private void countdownAndPressDevice() {
        if (!BluetoothHandler.getInstance(this).getBluetoothState()) {
            m_bBlockOnPauseBackKeyPressed = true;
            BluetoothHandler.getInstance(this).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback() {
                @Override
                public void onResult(boolean result) {
                    m_bBlockOnPauseBackKeyPressed = false;
                    if(result) {
                        countdownAndPressDevice();
                        mIsBluetoothAlreadyEnabled = false;
                    } else {
                        Log.e("mce", MessageFormatter.format("[BluetoothTest] (onResult) failed to turn on " +
                                "bluetooth, canceling the test"));
                        m_cancelMsg = mBluetoothOffCancelReason;
                        mIsTestCanceled = true;
                        internalOnTestCancel();
                    }
                }
            });
        } else {
            // This branch also runs after the callback above has switched Bluetooth on; the
            // callback then clears the flag again. It controls whether the Bluetooth timer and
            // cleanup turn Bluetooth off.
            mIsBluetoothAlreadyEnabled = true;
            if (this.mCounterTV != null) {
                this.mCounterTV.setVisibility(View.VISIBLE);
                if (this.mInstructionsTV != null) {
                    this.mInstructionsTV.setTextSize(24.0F);
                    this.mInstructionsTV.setText(this.mTestInstructions5);
                }

                // Posts one UI update per second from mTestParam11 down to 0. With the default 5,
                // value 5 appears at 0 ms, 4 at 1000 ms and so on, until 0 at 5000 ms. The zero
                // step switches the text to the in-progress instructions and starts pressDevice.
                for (int remaining = this.mTestParam11; remaining >= 0; --remaining) {
                    final int seconds = remaining;
                    this.mHandler.postDelayed(new Runnable() {
                        public void run() {
                            BatteryDrainTestOD.this.mCounterTV.setText(String.format("%02d:%02d:%02d", 0, 0, seconds));
                            if (seconds == 0) {
                                BatteryDrainTestOD.this.mHandler.post(new Runnable() {
                                    public void run() {
                                        if (BatteryDrainTestOD.this.mInstructionsTV != null) {
                                            BatteryDrainTestOD.this.mInstructionsTV.setTextSize(22.0F);
                                            BatteryDrainTestOD.this.mInstructionsTV.setText(BatteryDrainTestOD.this.mTestInstructions2);
                                        }
                                        if (BatteryDrainTestOD.this.mFooterInstructions != null) {
                                            BatteryDrainTestOD.this.mFooterInstructions.setVisibility(View.VISIBLE);
                                        }
                                        pressDevice();
                                    }
                                });
                            }
                        }
                    }, (this.mTestParam11 - seconds) * 1000);
                }
            }
        }
    }

    /**
     * After mTestParam9 seconds, asks the handler to turn Bluetooth off, but only if the test was
     * the one that turned it on. The executor then shuts itself down.
     */
    private void activateBluetooth() {
        mBluetoothTimer = Executors.newSingleThreadScheduledExecutor();
        mBluetoothTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (!mIsBluetoothAlreadyEnabled) {
                    Message msg = new Message();
                    msg.arg1 = MSG_DISABLE_BLUETOOTH;
                    mHandler.sendMessage(msg);
                }

                if (mBluetoothTimer != null) {
                    mBluetoothTimer.shutdownNow();
                }
            }
        }, mTestParam9, TimeUnit.SECONDS);
    }

    /**
     * Starts a busy loop on its own thread 100 ms later. The loop stops when the test finishes or
     * when the CPU timer clears mCpuCalculationsEnabled. shutdown() right after schedule still
     * lets the delayed task run, because a ScheduledExecutorService runs already scheduled delayed
     * tasks after shutdown by default; the thread then ends once the loop exits.
     */
    private void overloadCpu() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                for (long count = 0; !mIsTestFinish && mCpuCalculationsEnabled && count < Long.MAX_VALUE; ++count);
            }
        }, 100L, TimeUnit.MILLISECONDS);
        executorService.shutdown();
    }

    private void activateVibrator() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Every 100 ms tick cancels and restarts a 10-second vibration, so vibration continues for
        // about mTestParam5 + 100 ms in total, then onFinish stops it.
        mCountDownTimer = new CountDownTimer(mTestParam5 + 100L, 100L) {
            public void onTick(long millisUntilFinished) {
                if (BatteryDrainTestOD.this.mVibrator != null) {
                    BatteryDrainTestOD.this.mVibrator.cancel();
                    BatteryDrainTestOD.this.mVibrator.vibrate(10000L);
                }

            }

            public void onFinish() {
                if (BatteryDrainTestOD.this.mVibrator != null) {
                    BatteryDrainTestOD.this.mVibrator.cancel();
                }

            }
        };
        mCountDownTimer.start();
    }

    /**
     * Starts every load source, then two timers. The CPU timer stops the busy loop after
     * mTestParam10 seconds. The test timer runs mTestParam7 seconds plus 100 ms, shows the
     * remaining time and ends in FinishUp. Bluetooth goes first so its off-timer counts from the
     * same moment as the others.
     */
    private void pressDevice() {
        this.activateBluetooth();
        this.activateBrightness();
        this.activateFlash();
        this.activateVibrator();
        this.overloadCpu();

        mCpuTimer = Executors.newSingleThreadScheduledExecutor();
        mCpuTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                Message msg = new Message();
                msg.arg1 = MSG_DISABLE_CPU_CALCULATIONS;
                mHandler.sendMessage(msg);

                if (mCpuTimer != null) {
                    mCpuTimer.shutdownNow();
                }
            }
        }, (long) mTestParam10, TimeUnit.SECONDS);

        this.mTestTime = new CountDownTimer((long) (this.mTestParam7 * 1000) + 100L, 100L) {
            public void onTick(long millisUntilFinished) {
                if (BatteryDrainTestOD.this.mCounterTV != null) {
                    // Splits the remaining milliseconds into hours, minutes and seconds. For
                    // example, 3725000 ms gives 3725 s, then 62 min and 1 h, which shows as
                    // 01:02:05.
                    int seconds = (int) (millisUntilFinished / 1000L);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    seconds %= 60;
                    minutes %= 60;
                    BatteryDrainTestOD.this.mCounterTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }

            }

            public void onFinish() {
                if (BatteryDrainTestOD.this.mProgress != null) {
                    BatteryDrainTestOD.this.mProgress.setVisibility(View.INVISIBLE);
                }

                if (BatteryDrainTestOD.this.mFooterInstructions != null) {
                    BatteryDrainTestOD.this.mFooterInstructions.setVisibility(View.GONE);
                }

                if (BatteryDrainTestOD.this.mCounterTV != null) {
                    BatteryDrainTestOD.this.mCounterTV.setVisibility(View.GONE);
                }

                // mIsTestFinish must be true before FinishUp, because FinishUp evaluates the
                // result only in that state.
                BatteryDrainTestOD.this.mIsTestFinish = true;
                BatteryDrainTestOD.this.FinishUp();
            }
        }.start();
    }

    /**
     * Takes the second battery sample and judges the drop. An unreadable level ends as ABORTED
     * through internalOnTestCancel. Otherwise, with first 80 and threshold 2, a last value of 79
     * (drop 1) passes and 78 (drop 2) fails. When the test is not marked finished and
     * mIsFirstDisconnect is false, it reports a timeout failure.
     */
    private void FinishUp() {
        if (this.mIsTestFinish) {
            if (mBrightnessTimer != null && !mBrightnessTimer.isShutdown()) {
                mBrightnessTimer.shutdownNow();
            }

            try {
                ImageView checkImage = (ImageView) findViewById(ResourceIds.id.checkImage);
                checkImage.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg").createPictureDrawable());
                checkImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (FinishUp) Error parsing SVG: ", e)));
            }

            this.mLastSample = this.getBatteryLevel();
            if (this.mLastSample == -1.0F) {
                this.internalOnTestCancel();
            } else {
                boolean testOK;
                if (this.mFirstSample - this.mLastSample < this.mTestParam3) {
                    testOK = true;
                } else {
                    testOK = false;
                }

                this.internalTestDone(testOK, false);
            }
        } else if (!this.mIsFirstDisconnect) {
            this.internalTestDone(false, true);
        }
    }

    /**
     * Leaving the activity, for example with the Home key, cancels the test, except while a
     * Bluetooth state change is in progress and the flag is set.
     */
    public void onUserLeaveHint() {
        if (!m_bBlockOnPauseBackKeyPressed) {
            Log.e("mce", MessageFormatter.format("[BatteryDrainTest] (onUserLeaveHint)"));
            super.onUserLeaveHint();
            m_cancelMsg = "Back key pressed";
            onTestCancel();
        }
    }

    /**
     * Left empty so that the Back key neither finishes the activity nor cancels the test.
     */
    public void onBackPressed() {
    }

    /**
     * Unregistering throws if the disconnect receiver was never registered (the device was not
     * charging at start), so the exception is caught and logged. After a stop, unplugging the
     * cable no longer starts the test.
     */
    public void onStop() {
        super.onStop();

        try {
            this.mContext.unregisterReceiver(this.mDisconnectedReceiverFromUsb);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (getBatteryLevel) Exception: ", e)));
        }

    }

    /**
     * The connected receiver stays registered while stopped (screen off), so a cable plugged in
     * then still fails the test; it is released here.
     */
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver was not registered, for example when the test
        // never reached internalOnTestStart; that case is only logged.
        try {
            this.mContext.unregisterReceiver(this.mConnectedReceiverFromUsb);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (getBatteryLevel) Exception: ", e)));
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);
        this.mCounterTV = this.findViewById(ResourceIds.id.count_down);
        this.mHeaderTV = this.findViewById(ResourceIds.id.generic_text_header_sec);
        this.mInstructionsTV = this.findViewById(ResourceIds.id.generic_text_instructions_sec);
        this.mFooterInstructions = this.findViewById(ResourceIds.id.generic_text_instructions_footer);
        this.mProgress = this.findViewById(ResourceIds.id.generic_progressBar_sec);
        // The SurfaceView is never added to the layout; it only supplies a surface holder for the
        // legacy camera preview in activateFlash.
        this.mPreview = new SurfaceView(this);
        this.mContext = this;
        this.mCpuCalculationsEnabled = true;
        // Created here on the main thread, so messages from the timer executors run on the UI
        // thread.
        this.mHandler = this.getNewHandler();
        mIsBluetoothPermissionAllowed = hasBluetoothPermission(this);
        try {
            ImageView batteryIcon = this.findViewById(ResourceIds.id.generic_icon_sec);
            batteryIcon.setImageDrawable(TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            batteryIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] Error parsing SVG: ", e)));
        }

        if (this.mProgress != null) {
            this.mProgress.setVisibility(View.VISIBLE);
        }

        if (this.mCounterTV != null) {
            this.mCounterTV.setVisibility(View.VISIBLE);
        }

        // Reacts to the first unplug only while waiting: it clears the waiting flag, restores the
        // counter and instructions, and starts the countdown.
        this.mDisconnectedReceiverFromUsb = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (BatteryDrainTestOD.this.mWaitingForDisconnection) {
                    BatteryDrainTestOD.this.mWaitingForDisconnection = false;
                    if (BatteryDrainTestOD.this.mCounterTV != null) {
                        BatteryDrainTestOD.this.mCounterTV.setVisibility(View.VISIBLE);
                    }

                    if (BatteryDrainTestOD.this.mInstructionsTV != null) {
                        BatteryDrainTestOD.this.mInstructionsTV.setText(BatteryDrainTestOD.this.mTestInstructions2);
                    }

                    countdownAndPressDevice();
                }

            }
        };
        // Any new power connection during the test cancels it; the receiver is registered in
        // internalOnTestStart.
        this.mConnectedReceiverFromUsb = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                m_cancelMsg = "Unexpected cable connection";
                BatteryDrainTestOD.this.onTestCancel();
            }
        };
        this.mDiagnosticsProxy.ready();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Resets the per-run state, reads the texts and parameters with built-in defaults, and decides
     * how to start. It cancels if the battery is at or below mMinimumBatteryThreshold: with the
     * default 20, a level of 20 cancels and 21 proceeds. If the battery cannot be read, the result
     * is ABORTED. While charging, it waits for an unplug. Otherwise the countdown starts right
     * away.
     */
    public void internalOnTestStart(JSONObject _testParams) {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        // Bluetooth state is captured before any toggling, so cleanup returns Bluetooth to how the
        // test found it.
        this.mIsBluetoothAlreadyEnabled = BluetoothHandler.getInstance(this).getBluetoothState();
        this.mCpuCalculationsEnabled = true;
        this.mIsFirstDisconnect = true;
        this.mIsTestFinish = false;
        this.mShouldToggleFlash = false;
        this.mWaitingForDisconnection = false;
        this.bClosedResources = false;
        this.mStartMode = 0;

        try {
            this.mTestTitle = _testParams.getString("testTitle");
        } catch (Exception e) {
            this.mTestTitle = "Battery Drain Test";
        }

        try {
            this.mTestInstructions1 = _testParams.getString("testInstructions01");
        } catch (Exception e) {
            this.mTestInstructions1 = "Disconnect device from power source";
        }

        // Parameter texts mark line breaks as "<br/>"; each one becomes a newline for the
        // TextView, so "Unplug<br/>now" shows on two lines.
        this.mTestInstructions1 = this.mTestInstructions1.replaceAll("<br/>", "\n");

        try {
            this.mTestInstructions2 = _testParams.getString("testInstructions02");
        } catch (Exception e) {
            this.mTestInstructions2 = "In Progress...";
        }

        this.mTestInstructions2 = this.mTestInstructions2.replaceAll("<br/>", "\n");

        try {
            this.mTestInstructions3 = _testParams.getString("testInstructions03");
        } catch (Exception e) {
            this.mTestInstructions3 = "Reconnect the device to the USB port";
        }

        this.mTestInstructions3 = this.mTestInstructions3.replaceAll("<br/>", "\n");

        try {
            this.mTestInstructions4 = _testParams.getString("testInstructions04");
        } catch (Exception e) {
            this.mTestInstructions4 = "This test maximizes vibration, volume, flashlight & screen brightness for a short period to see if the battery drains a normal amount.";
        }

        this.mTestInstructions4 = this.mTestInstructions4.replaceAll("<br/>", "\n");

        try {
            this.mTestInstructions5 = _testParams.getString("testInstructions05");
        } catch (Exception e) {
            this.mTestInstructions5 = "The test will begin in";
        }
        this.mTestInstructions5 = this.mTestInstructions5.replaceAll("<br/>", "\n");

        try {
            m_testParam1 = TestLibraryActivity.m_jsonTestParams.get("testParam01");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (internalOnTestStart) failed to get testParam01 Exception: ", e)));
        }

        try {
            m_testParam2 = TestLibraryActivity.m_jsonTestParams.get("testParam02");
        } catch (JSONException e) {
            m_testParam2 = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (internalOnTestStart) failed to get HW_31_CheckSign Exception: ", e)));
        }

        try {
            // Values are read with getInt and widened; a missing or non-numeric key falls back to
            // the default in the catch.
            this.mTestParam3 = (float) _testParams.getInt("testParam03");
        } catch (Exception e) {
            this.mTestParam3 = 2.0F;
        }

        try {
            this.mTestParam4 = (long) _testParams.getInt("testParam04");
        } catch (Exception e) {
            this.mTestParam4 = 60L;
        }

        try {
            this.mTestParam5 = (long) _testParams.getInt("testParam05");
        } catch (Exception e) {
            this.mTestParam5 = 60000L;
        }

        try {
            this.mTestParam6 = _testParams.getInt("testParam06");
        } catch (Exception e) {
            this.mTestParam6 = 60;
        }

        try {
            this.mTestParam7 = _testParams.getInt("testParam07");
        } catch (Exception e) {
            this.mTestParam7 = 60;
        }

        try {
            this.mTestParam8 = _testParams.getInt("testParam08");
        } catch (Exception e) {
            this.mTestParam8 = 60;
        }

        try {
            this.mTestParam9 = _testParams.getInt("testParam09");
        } catch (Exception e) {
            this.mTestParam9 = 60;
        }

        try {
            this.mTestParam10 = _testParams.getInt("testParam10");
        } catch (Exception e) {
            this.mTestParam10 = 60;
        }

        try {
            this.mTestParam11 = _testParams.getInt("testParam11");
        } catch (Exception e) {
            this.mTestParam11 = 5;
        }

        try {
            _testParams.get("testIllustration01");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (internalOnTestStart) failed to get testIllustration01 Exception: ", e)));
        }

        try {
            this.mCategoryIcon = _testParams.get("categoryIcon");
        } catch (JSONException e) {
            this.mCategoryIcon = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("categoryIcon");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (internalOnTestStart) Exception: ", e)));
        }

        try {
            this.mTimeOut = _testParams.getInt("timeout");
        } catch (Exception e) {
            this.mTimeOut = 80;
        }

        try {
            this.mMinimumBatteryThreshold = _testParams.getInt("minimumBatteryThreshold");
        } catch (Exception e) {
            this.mMinimumBatteryThreshold = 20;
        }
        mBluetoothOffCancelReason = _testParams.optString("bluetoothTurnedOffReason", "Bluetooth is turned off");
        if (this.mHeaderTV != null) {
            this.mHeaderTV.setText(this.mTestTitle);
        }

        if (this.mInstructionsTV != null) {
            this.mInstructionsTV.setText(this.mTestInstructions2);
        }

        if (this.mFooterInstructions != null)
            this.mFooterInstructions.setText(this.mTestInstructions4);

        // getBatteryLevel must run before isDeviceCurrentlyCharging below, because it fills the
        // cached battery intent that the charging check reads.
        this.mFirstSample = getBatteryLevel();
        // Registered before the branch, so a cable plugged in at any later point cancels the test.
        this.mContext.registerReceiver(this.mConnectedReceiverFromUsb, new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
        if (this.mFirstSample != -1.0F) {
            if (this.mFirstSample <= (float) this.mMinimumBatteryThreshold) {
                m_cancelMsg = "Battery level too low";
                // Marks this exit as CANCELED rather than ABORTED in internalOnTestCancel.
                this.mIsTestCanceled = true;
                this.internalOnTestCancel();
            } else if (this.isDeviceCurrentlyCharging()) {
                if (this.mCounterTV != null) {
                    this.mCounterTV.setVisibility(View.INVISIBLE);
                }

                this.mWaitingForDisconnection = true;
                if (this.mInstructionsTV != null) {
                    this.mInstructionsTV.setText(this.mTestInstructions1);
                }

                this.mContext.registerReceiver(this.mDisconnectedReceiverFromUsb, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
            } else {
                this.countdownAndPressDevice();
            }
        } else
            this.internalOnTestCancel();
    }

    /**
     * Masks screenLayout down to its size bits and counts both LARGE and XLARGE as a tablet.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return xlarge || large;
    }

    /**
     * Stops all load through cleanup before reporting PASS, or FAIL with a timeout or failure
     * reason, and then closes the activity.
     */
    public void internalTestDone(boolean testResult, boolean bTimeOut) {
        this.mIsTestFinish = true;
        this.cleanup();
        if (testResult) {
            this.mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            this.mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        this.finish();
    }

    /**
     * Reports CANCELED when a check set mIsTestCanceled, otherwise ABORTED, and in both cases uses
     * m_cancelMsg as the reason.
     */
    public void internalOnTestCancel() {
        this.mIsTestFinish = true;
        this.cleanup();
        this.mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(mIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        this.finish();
    }

    public void internalOnTestSkip() {
        this.mIsTestFinish = true;
        this.cleanup();
        this.mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        this.finish();
    }

    /**
     * Counts a flash as present only when a legacy camera is open, its current flash mode is
     * non-null, its supported modes are not empty and not just "off", and the package manager also
     * reports the camera flash feature.
     */
    public boolean deviceHasFlash() {
        if (this.mCamera == null) {
            return false;
        } else {
            Camera.Parameters parameters = this.mCamera.getParameters();
            if (parameters.getFlashMode() == null) {
                return false;
            } else {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null && !supportedFlashModes.isEmpty() && (supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals("off"))) {
                    return this.mContext.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Puts the legacy camera in torch mode and starts a preview. For devices whose manufacturer
     * string is "lge", a SurfaceTexture is set as the preview target before starting. Failures are
     * logged and leave the flash off.
     */
    private void CameraFlash5Under(Context context) {
        Camera.Parameters params;
        try {
            boolean deviceHasFlashlight = deviceHasFlash();
            if (deviceHasFlashlight) {
                params = mCamera.getParameters();
                params.setFlashMode("torch");
                mCamera.setParameters(params);
                if (Build.MANUFACTURER.equalsIgnoreCase("lge")) {
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(surfaceTexture);
                }
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTest] (CameraFlash5Under) Error starting flash under 5: ", e)));
        }
    }

    /**
     * Releases everything the test started, and can be called from any exit path because
     * bClosedResources makes later calls do nothing. Bluetooth is turned off only if the test
     * enabled it and permission was granted. Removing all handler callbacks also drops pending
     * countdown steps and timer messages.
     */
    public void cleanup() {
        Log.d("mce", MessageFormatter.format("[BatteryDrainTest] (cleanup) closing test resources"));
        if (!this.bClosedResources) {
            if (this.mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }

            if (mShouldToggleFlash && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleFlashAboveMarshmallow(false);
            }

            if (mTestTime != null) {
                mTestTime.cancel();
            }

            if (mBrightnessTimer != null && !mBrightnessTimer.isShutdown()) {
                mBrightnessTimer.shutdownNow();
            }

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            if (mVibrator != null) {
                mVibrator.cancel();
            }

            if (mIsBluetoothPermissionAllowed && !mIsBluetoothAlreadyEnabled) {
                // Raising the flag while Bluetooth is being switched off stops onUserLeaveHint
                // from treating any resulting pause as a cancel.
                m_bBlockOnPauseBackKeyPressed = true;
                BluetoothHandler.getInstance(this).setBluetoothState(false, null);
                m_bBlockOnPauseBackKeyPressed = false;
            }

            if (mBluetoothTimer != null) {
                mBluetoothTimer.shutdownNow();
            }

            if (mCpuTimer != null) {
                mCpuTimer.shutdownNow();
            }

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            if (mProgress != null) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            if (mFooterInstructions != null) {
                mFooterInstructions.setVisibility(View.GONE);
            }

            if (mCounterTV != null) {
                mCounterTV.setVisibility(View.GONE);
            }

            this.bClosedResources = true;
        }
    }

    /**
     * Returns the ID of the first camera whose LENS_FACING is BACK, or null if the camera service
     * is missing or no such camera exists. Cameras whose characteristics cannot be read are
     * skipped.
     */
    private String getRearCameraId() {
        String rearCameraId = null;

        CameraManager camManager = (CameraManager) this.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        if (camManager != null) {
            try {
                String[] cameraIds = camManager.getCameraIdList();

                for (String cameraId : cameraIds) {
                    CameraCharacteristics cameraCharacteristics = null;
                    Integer facing;
                    try {
                        cameraCharacteristics = camManager.getCameraCharacteristics(cameraId);
                    } catch (CameraAccessException e) {
                        Log.d("mce", MessageFormatter.format("[BatteryDrainTestOD][getRearCameraId] Exception: " + e));
                    }

                    if (cameraCharacteristics != null) {
                        facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    }
                    else { continue; }

                    // Check if the current camera is the rear camera
                    if (facing != null && cameraId.equals(String.valueOf(cameraId))) {
                        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                            rearCameraId = cameraId;
                            break;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTestOD][getRearCameraId] Exception: ", e)));
            }
        }

        return rearCameraId;
    }

    /**
     * Calls CameraManager.setTorchMode by reflection on the rear camera, but only if that camera
     * reports FLASH_INFO_AVAILABLE. An absent value for that key throws when unboxed, and the
     * catch below logs it like any other failure.
     */
    private void toggleFlashAboveMarshmallow(boolean turnOn) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                Method method = camManager.getClass().getMethod("setTorchMode", String.class, boolean.class);
                String cameraId = getRearCameraId();

                if (cameraId != null) {
                    CameraCharacteristics cameraCharacteristics = camManager.getCameraCharacteristics(cameraId);
                    Boolean flashIsAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                    if (flashIsAvailable) {
                        method.invoke(camManager, cameraId, turnOn);
                    }
                    else {
                        Log.d("mce", MessageFormatter.format("[BatteryDrainTestOD][toggleFlashAboveMarshmallow] Device has no flash unit - nt turning on"));
                    }
                }
            }
            catch (Exception e) {
                Log.d("mce", MessageFormatter.format(StringJoins.join("[BatteryDrainTestOD][toggleFlashAboveMarshmallow] Exception: ", e)));
            }
        }
    }

    /**
     * Uses the battery intent cached by getBatteryLevel. USB, AC and wireless plug types count as
     * charging; 0, -1, any other type or a missing intent count as not charging.
     */
    private boolean isDeviceCurrentlyCharging() {
        boolean result = false;
        if(mBatteryIntent != null) {
            int chargePlug = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            result = usbCharge || acCharge;

            if(!result) {
                result = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
        }
        return result;
    }
}
