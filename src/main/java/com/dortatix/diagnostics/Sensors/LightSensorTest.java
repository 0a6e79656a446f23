/*
 * Runs an Android ambient-light-sensor check in which the user covers and uncovers the sensor a
 * set number of times. internalOnTestStart reads the parameters, registers this activity as the
 * sensor listener, dims the screen, shows a progress dialog and schedules two one-shot executors:
 * a 5-second responsiveness check and an overall timeout. onSensorChanged first gathers baseline
 * samples, then scales each reading against their average and treats swings of more than 50
 * percent as cover or uncover events, recoloring the background and counting cycles. The cancel,
 * skip, done and hardware-cancel handlers call cleanup first, which restores brightness, dismisses
 * the dialog and stops both executors; they then report to mDiagnosticsProxy and finish.
 */
package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.PermissionChecker;

import logging.MessageFormatter;

public class LightSensorTest extends SensorLibraryActivity implements DiagnosticsInterface {


    /**
     * Completed cover-then-uncover cycles; it rises only when a reading climbs back after a
     * counted drop.
     */
    private int mIlluminaceCount;
    /**
     * True while the sensor is treated as uncovered; a drop sets it false and a rise sets it true,
     * so each transition is acted on once.
     */
    private boolean isGap;
    /**
     * Previous reading as a percentage of the baseline average, used to measure the change between
     * consecutive events.
     */
    private double lastPercent;
    /**
     * Percentage recorded at the last state transition, so slow changes spread over many events
     * still cross the 50-point threshold.
     */
    private double lastPercentToCompare;
    /**
     * Brightness saved before dimming; -1 means nothing was saved and revertBrightnessChange
     * leaves the brightness alone.
     */
    private int currentBrightness = -1;
    private int currentBrightnessState;
    private ProgressDialog dialog;
    private String BackgroundColor;
    private int mMaxCoverLightSensorTimes;
    private RelativeLayout container;
    private String progressBarText;
    private String[] bottomLightSensorDevices;
    private TextView header;
    private TextView mTextStatus;
    private boolean bDidntDisplayMsg;
    /**
     * Volatile because sensor callbacks set it while the 5-second check reads it on its executor
     * thread.
     */
    private volatile boolean isSensorResponding = false;
    private boolean isTestCanceled = false;

    /**
     * Static, so the executors are shared across instances; cleanup shuts them down and nulls them
     * so a second cleanup does nothing.
     */
    private static ScheduledExecutorService sensorNotResponding;
    private static ScheduledExecutorService testTimerExecutor;
    /**
     * Baseline readings gathered before detection starts; access from the executor thread is
     * synchronized on the list itself.
     */
    private final ArrayList<Float> defaultValuesArr = new ArrayList<>();
    /**
     * Baseline average; -1 means not yet computed, or no positive sample was seen.
     */
    private volatile float averageValue = -1;
    /**
     * Set by the 5-second check to end baseline collection early when fewer than 10 samples
     * arrived.
     */
    private volatile boolean timerReached = false;

    /**
     * isTestCanceled is set only on the missing-sensor path, which reports CANCELED; any other
     * cancel, such as the back key, reports ABORTED with m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(isTestCanceled
                        ? DiagnosticsResultBuilder.Results.CANCELED
                        : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        this.finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

        this.finish();
    }

    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout) {
        cleanup();

        DiagnosticsResultBuilder builder;
        if (isPass) {
            builder = new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS);
            builder.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON);
        } else {
            builder = new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL);
            // A timeout wins first; otherwise the stored message is used only when no event ever
            // arrived, e.g. "Sensor isn't responding" from the 5-second check, else the generic
            // failure reason.
            builder.reason(isTimeout
                    ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
                    : !isSensorResponding && m_cancelMsg.length() > 0 ?
                    m_cancelMsg : DiagnosticsResultBuilder.TEST_FAILED_REASON);
        }

        mDiagnosticsProxy.done(builder);
        this.finish();
    }

    /**
     * Title and instructions come from m_jsonTestParams, while the bottom-sensor text comes from
     * params; on any exception, the defaults fill only views still empty, so text set before the
     * failure is kept.
     */
    public void OverrideTexts(JSONObject params, boolean isSensorInBottom) {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
            if (isSensorInBottom) {
                mTextStatus.setText(params.getString("bottomSensorTestInstructions"));
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (OverrideTexts) Exception " + e));
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    /**
     * Case-insensitive substring match against Build.MODEL, e.g. the entry "a505" matches the
     * model "SM-A505F"; a null or empty list returns false.
     */
    private boolean isSensorInBottom(String[] models) {

        if (models != null && models.length > 0) {
            for (String model : models) {
                if (Build.MODEL.toLowerCase().contains(model.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defaults that OverrideTestDefaultParams may replace when a test starts.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.light_sensor_test_header);
        m_testInsturcionsStr = getString(R.string.light_sensor_test_instructions);

        m_testAskTitle = getString(R.string.light_sensor_test_askHeader);
        m_testDescriptionStr = getString(R.string.light_sensor_test_description);

        m_testTimeout = 20;
        m_testParam1 = "#CCCCCC";//params[0] - background color shown while the sensor is covered

        m_testParam2 =  10000;
        m_testParam3 = 20;
        m_testParam4 = 3;//        [3] the minimum number of times light was covered from the sensor for this test to pass
        m_testParam5 = 35;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic);

        header = findViewById(R.id.generic_text_header);
        isGap = true;
        mTextStatus = findViewById(R.id.generic_text_instructions);
        container = findViewById(R.id.generic_relative_header);

        // The cover image is made square at 60 percent of the screen width, e.g. 648 px on a 1080
        // px screen.
        float coverWidth = (float) (Screen.getScreenWidth(this) * 0.6);

        try {

            ImageView iconImage = findViewById(R.id.generic_icon);
            ImageView imageCover = findViewById(R.id.generic_image_full);

            //change the image cover size
            ViewGroup.LayoutParams layoutParams = imageCover.getLayoutParams();
            layoutParams.height = (int) coverWidth;
            layoutParams.width = (int) coverWidth;
            imageCover.setLayoutParams(layoutParams);

            SvgResource resIcon = m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
            SvgResource resImageCover = m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");

            iconImage.setImageDrawable(resIcon.getDrawable());
            imageCover.setImageDrawable(resImageCover.getDrawable());

            // Software layers are set on both views because their drawables come from SVG
            // resources.
            iconImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageCover.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception err) {

            Log.e("mce", MessageFormatter.format("[LightSensorTest] (onCreate) Exception: " + err));
        }

        // Readiness is signalled even when the images fail to load, since that exception is only
        // logged.
        mDiagnosticsProxy.ready();
    }

    /**
     * Returning true without inflating anything leaves the menu empty.
     */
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
        // The text is stored before delegating so it can serve as the result reason.
        m_cancelMsg = "Back key pressed";
        this.onTestCancel();
    }

    /**
     * Reports CANCELED with a fixed hardware reason, after cleanup and after setting the pause
     * flag so no later pause handling treats the test as still running.
     */
    public void TestCancelled() {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));
        this.finish();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "samsung" with model "SM-G960F" gives
        // "Samsung SM-G960F", while model "samsung X" gives "Samsung X".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private boolean hasWritePermission(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Forces manual brightness mode so a fixed value sticks, saves the original brightness in the
     * field, writes 51 (about 20 percent of 255) and also applies it to this window; all failures
     * are caught and logged.
     */
    private void reduceBrightnessLevel() {

        try {
            // The original mode is read before the permission check. Without WRITE_SETTINGS
            // nothing is changed, and the saved brightness stays -1.
            currentBrightnessState = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (!hasWritePermission(this)) {
                return;
            }
            if (currentBrightnessState != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                try {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[LightSensorTest] (reduceBrightnessLevel) Exception1: " + e));
                }
            }

            currentBrightness = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 51); //set brightness to 20% of max

            // This local shadows the field: it holds the value just written, while the field keeps
            // the original for revertBrightnessChange.
            int currentBrightness = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            // Converts the 0–255 setting to the window's 0–1 scale, e.g. 51 / 255 = 0.2.
            lp.screenBrightness = (float) currentBrightness / 255;
            this.getWindow().setAttributes(lp);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (reduceBrightnessLevel) Exception2: " + e));
        }
    }

    private void revertBrightnessChange() {
        // Skips the write when nothing was saved (-1) or the original already equalled the dimmed
        // value.
        if (currentBrightness >= 0 && currentBrightness != 51) {//51 is 20% of max brightness
            if (!hasWritePermission(this)) {
                return;
            }
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[LightSensorTest] (revertBrightnessChange) Exception: " + e));
            }
        }
        // The mode restore has no permission check; a refused write is caught and logged. If the
        // mode was never read, the field stays 0, which equals SCREEN_BRIGHTNESS_MODE_MANUAL, so
        // nothing is written.
        if (currentBrightnessState != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, currentBrightnessState);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[LightSensorTest] (revertBrightnessChange) Exception: " + e));
            }
        }
    }

    /**
     * Can run from the timeout or check executor's own thread; shutdownNow then interrupts that
     * thread, and the null checks keep repeated calls harmless.
     */
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        revertBrightnessChange();

        try {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }

        } catch (Exception err) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (cleanup) Exception: " + err));
        }


        if (null != sensorNotResponding) {
            sensorNotResponding.shutdownNow();
            sensorNotResponding = null;
        }
        if (null != testTimerExecutor) {
            testTimerExecutor.shutdownNow();
            testTimerExecutor = null;
        }
    }

    @Override
    public void internalOnTestStart(JSONObject params) {

        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        initTestKey("testParam04", params);
        // Cleared at start so pause handling sees the test as running until cleanup sets it again.
        m_bIsOnPauseCalledAfterTestDone = false;
        bDidntDisplayMsg = true;
        try {
            // If the key is missing, the array stays null and isSensorInBottom returns false, so
            // the normal instructions are shown.
            JSONArray deviceModels = params.getJSONArray("bottomLightSensorDevices");
            bottomLightSensorDevices = new String[deviceModels.length()];
            for (int i = 0; i < deviceModels.length(); i++) {
                bottomLightSensorDevices[i] = deviceModels.getString(i);
            }
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (internalOnTestStart) Failed to get bottomLightSensorDevices " + e));
        }
        //correct the header and status if sensor is in bottom
        OverrideTexts(params, isSensorInBottom(bottomLightSensorDevices));

        try {
            BackgroundColor = m_jsonTestParams.getString("testParam01");

        } catch (Exception e) {
            BackgroundColor = "#CCCCCC";//default color
        }

        try {
            // Cycles required to pass; 3 when testParam04 is absent or not an integer.
            mMaxCoverLightSensorTimes = m_jsonTestParams.getInt("testParam04");
        } catch (Exception e) {
            mMaxCoverLightSensorTimes = 3; // 3 times
        }

        try {
            progressBarText = params.getString("progressBarText");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (internalOnTestStart) failed to get progressBarText Exception: " + e));
            progressBarText = getString(R.string.light_sensor_test_progress_bar_text);
        }

        try {
            // A negative type means the name is unknown; that branch reports ABORTED and finishes
            // without calling cleanup.
            int sensorType = SensorLibraryActivity.getSensorNum("LIGHT");
            if (sensorType > -1) {
                mSensor = mSensorManager.getDefaultSensor(sensorType);
                // A known type the device lacks is reported as CANCELED through
                // internalOnTestCancel.
                if (mSensor == null) {
                    // In case sensor type is not found
                    Log.e("mce", MessageFormatter.format("[LightSensorTest] called test cancelled"));
                    isTestCanceled = true;
                    m_cancelMsg = "Hardware isn't available";
                    internalOnTestCancel();
                    return;
                }
                mIlluminaceCount = 0;

                int delay = SensorManager.SENSOR_DELAY_NORMAL; // Default delay
                // The fastest rate is requested only with permission, since recent Android
                // versions cap sampling rates for apps without the high-sampling-rate permission.
                if (SensorUtils.hasHighSamplingRatePermission(this))    //we have permission to do that
                    delay = SensorManager.SENSOR_DELAY_FASTEST;

                mSensorManager.registerListener(this, mSensor, delay);
            } else {
                //fail , test not found
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason("Wrong parameters"));
                this.finish();
                return;
            }
            // Dimming and the dialog come after registration; an exception before them skips both
            // but still reaches the timers below.
            reduceBrightnessLevel();
            initTestDialog();

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (internalOnTestStart) Exception " + e));
        }

        int timeout;
        try {
            // Overall limit in seconds, 20 unless the "timeout" key supplies another value.
            timeout = m_jsonTestParams.optInt("timeout", 20);
        } catch (Exception e) {
            //default timeout
            timeout = 20;
        }
        //config ExecutorService
        sensorNotResponding = Executors.newSingleThreadScheduledExecutor();
        sensorNotResponding.schedule(sensorNotRespondingRunnable, 5, TimeUnit.SECONDS);

        testTimerExecutor = Executors.newSingleThreadScheduledExecutor();
        testTimerExecutor.schedule(testTimer, timeout, TimeUnit.SECONDS);
    }

    /**
     * Five seconds after start: with no event at all it fails the test. Then, under the list lock,
     * if fewer than 10 baseline samples exist it stops collection, averages what it has and
     * dismisses the dialog so detection can begin.
     */
    private final Runnable sensorNotRespondingRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            if (!isSensorResponding) {
                m_cancelMsg = "Sensor isn't responding";
                internalTestDone(false, false);
            }
            synchronized (defaultValuesArr) {
                if(defaultValuesArr.size()< 10){
                    //we havn't collected enough values abort and get default
                    timerReached = true;
                    averageValue = getAverage(defaultValuesArr);
                    if (null != dialog) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    Log.e("mce", MessageFormatter.format("[LightSensorTest] collected averageValue: " + averageValue));
                }
            }
        }
    };

    /**
     * Fires once after the timeout and reports a timed-out failure; a pass before then shuts this
     * executor down first.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };

    /**
     * The dialog cannot be dismissed by the user; it stays up until the baseline is ready, and a
     * failure to show it leaves dialog null.
     */
    private void initTestDialog() {
        try {
            dialog = new ProgressDialog(this, R.style.MyTheme);
            dialog.setCancelable(false);
            dialog.setMessage(progressBarText);
            dialog.show();
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (initTestDialog) Exception " + e));
            dialog = null;
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        isSensorResponding = true;
        // The size check passes while the list holds 10 or fewer, so up to 11 samples are kept
        // unless the 5-second check stops collection first.
        if (defaultValuesArr.size() <= 10 && !timerReached) {
            synchronized (defaultValuesArr) {
                defaultValuesArr.add(event.values[0]);
            }
        } else {
            // The first event after collection computes the average once, dismisses the dialog,
            // and is then evaluated like any later reading.
            if (averageValue == -1) {
                averageValue = getAverage(defaultValuesArr);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            double actualPercent;
            // Current reading as a percentage of the collected baseline average
            actualPercent = (event.values[0] * 100) / averageValue;
            // Change relative to the current reading: from 100 to 20 gives (20 − 100) × 100 / 20 =
            // −400, a drop; from 20 to 100 gives 80, a rise. A reading of 0 divides by zero in
            // double arithmetic, giving −Infinity, which counts as a drop.
            double changePercent = (actualPercent - lastPercent) * 100;
            changePercent /= actualPercent;
            // A drop acts only while uncovered, switching to the covered color and recording the
            // level.
            if (changePercent < -50 || lastPercentToCompare - actualPercent > 50) {
                if (isGap) {
                    changeBackgroundColorIndication();
                    lastPercentToCompare = actualPercent;
                    isGap = false;
                }
            } else if (changePercent > 50 || lastPercentToCompare - actualPercent < -50) {
                if (!isGap) {
                    changeBackgroundColorBackIndication();
                    lastPercentToCompare = actualPercent;
                    mIlluminaceCount++;
                    isGap = true;
                }
            }
            // The flag limits the pass report to one, since events can keep arriving before the
            // activity finishes.
            if (mIlluminaceCount >= mMaxCoverLightSensorTimes && bDidntDisplayMsg) {
                changeBackgroundColorBackIndication();
                bDidntDisplayMsg = false;
                internalTestDone(true, false);
            }

            lastPercent = actualPercent;

        }
    }

    /**
     * Averages only positive readings, e.g. [0, 100, 200] gives 150; an empty list or one with no
     * positive value gives -1.
     */
    private float getAverage(ArrayList<Float> defaultValuesArr) {
        float sum = 0;
        int count = 0;
        for (float val : defaultValuesArr) {
            if (val > 0) {
                count += 1;
                sum += val;
            }
        }
        if(count > 0)
            sum /= (float) count;

        if (!(sum > 0f)) {
            sum = -1;
        }
        return sum;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor, accuracy);
    }

    private void changeBackgroundColorIndication() {
        //change color - indication
        try {
            // An unparsable color string is caught and logged, leaving the background unchanged.
            container.setBackgroundColor(Color.parseColor(BackgroundColor));
            getWindow().getDecorView().setBackgroundColor(Color.parseColor(BackgroundColor));
        } catch (Exception err) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (ChangeBackgroundColorIndication) Exception " + err));
        }
    }

    private void changeBackgroundColorBackIndication() {
        //change color back - indication
        try {
            // White marks the uncovered state, and is also set once more when the test passes.
            int color = Color.parseColor("#ffffff");
            container.setBackgroundColor(color);
            getWindow().getDecorView().setBackgroundColor(color);
        } catch (Exception err) {
            Log.e("mce", MessageFormatter.format("[LightSensorTest] (ChangeBackgroundColorBackIndication) Exception " + err));
        }
    }
}
