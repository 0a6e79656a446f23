/*
 * Runs a humidity sensor diagnostic as an Android activity. onCreate reads an optional min/max
 * range from the intent and signals readiness, then internalOnTestStart creates three
 * single-thread schedulers: one starts monitoring after 3 seconds and one ends the test after the
 * configured timeout. Monitoring registers this activity as a sensor listener and arms a 3-second
 * failure timer, which the first reading cancels. Each reading is judged in onSensorChanged, and
 * the pass, fail, cancel and skip paths stop all schedulers through cleanup, report one result to
 * mDiagnosticsProxy and finish the activity.
 */
package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class HumiditySensorTest extends SensorLibraryActivity implements DiagnosticsInterface {

    /**
     * Filled from the intent extras "min" and "max", or 0 when the extras are missing; the range
     * only applies when both are positive and min <= max.
     */
    private int m_min;
    private int m_max;
    /**
     * Last reading, reset to -1 at start, so a result reported before any reading carries -1 as
     * HumidityValue.
     */
    private float m_Result;
    /**
     * Set to this activity in onCreate; TestCancelled and internalTestDone finish through it, so
     * they act on the most recently created instance.
     */
    private static Context ctx;
    private TextView header, mTextStatus;
    private ProgressBar spinner;
    /**
     * Static, so shared by every instance; internalOnTestStart replaces each with a fresh
     * scheduler and cleanup stops them.
     */
    private static ScheduledExecutorService timer = null;
    private static ScheduledExecutorService timerFailed = null;
    private static ScheduledExecutorService humidityTimer = null;
    /**
     * shutdownNow drops pending tasks so a timeout or failure task cannot report a second result;
     * the null checks cover a call made before internalOnTestStart has run.
     */
    private void cleanup() {
        if (timer != null && !timer.isShutdown())
        timer.shutdownNow();
        if (timerFailed != null && !timerFailed.isShutdown())
            timerFailed.shutdownNow();
        if (humidityTimer != null && !humidityTimer.isShutdown())
            humidityTimer.shutdownNow();

    }

    /**
     * Runs on timer once the configured timeout elapses; it differs from testFailed only in
     * passing true as the second argument.
     */
    private final Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            TestDone(false, true);
        }
    };

    /**
     * Scheduled 3 seconds after the listener is registered; it only runs if no sensor event has
     * shut timerFailed down first.
     */
    private final Runnable testFailed = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            TestDone(false, false);
        }
    };

    /**
     * Scheduled on humidityTimer 3 seconds after the test starts.
     */
    private final Runnable humidityRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            StartHumidityMonitoring();
        }
    };

    public void StartHumidityMonitoring() {
        try {
            // A negative number takes the abort branch with "Wrong parameters".
            int sensorNum = getSensorNum("HUMIDITY");

            if (sensorNum > -1) {
                mSensor = mSensorManager.getDefaultSensor(sensorNum);
                // The type is known but this device has no such sensor, which is reported as
                // CANCELED rather than ABORTED.
                if (mSensor == null) {
                    TestCancelled();
                    return;
                }

                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

                // Armed only after registration, so the 3-second window counts from when readings
                // can arrive.
                timerFailed.schedule(testFailed, 3, TimeUnit.SECONDS);
            } else {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.ABORTED)
                    .reason("Wrong parameters"));
                finish();
            }

        } catch (Exception e) {
            // The exception is only logged and no result is reported here; the timeout task, if it
            // was scheduled, still runs.
            Log.e("mce", MessageFormatter.format(StringJoins.join("[HumiditySensorTest] (StartHumidityMonitoring) Exception ", e)));
        }

    }

    public void TestCancelled() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.CANCELED)
            .reason("Hardware isn't available"));
        ((HumiditySensorTest) ctx).finish();
    }

    /**
     * Reports ABORTED with m_cancelMsg as the reason, e.g. "Back key pressed" when onBackPressed
     * leads here.
     */
    public void internalOnTestCancel() {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.ABORTED)
            .reason(m_cancelMsg));
        finish();
    }

    public void internalOnTestSkip()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.SKIPPED)
            .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Defaults must be set before the JSON parameters override them, and OverrideTexts reads the
     * result. humidityRunnable is scheduled before getInt("timeout"), so a missing timeout key
     * still starts monitoring but leaves no timeout task.
     */
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        OverrideTexts();
        m_Result = -1;
        m_bIsOnPauseCalledAfterTestDone = false;
        timer = Executors.newSingleThreadScheduledExecutor();
        timerFailed = Executors.newSingleThreadScheduledExecutor();
        humidityTimer = Executors.newSingleThreadScheduledExecutor();
        load(spinner);

        try {
            humidityTimer.schedule(humidityRunnable, 3, TimeUnit.SECONDS);
            // With a timeout of 20 the task fires 20 seconds after start, which is 17 seconds
            // after monitoring begins.
            timer.schedule(testTimeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[HumiditySensorTest] (internalOnTestStart) Exception ", e)));

        }
    }

    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        // Reads m_min and m_max set in onCreate, so onCreate must run first; both positive selects
        // the test header, otherwise the sensor header, without checking min <= max.
        m_testTitleStr = m_min > 0 && m_max > 0 ? this.getString(ResourceIds.string.humidity_sensor_test_header) : this.getString(ResourceIds.string.humidity_sensor_sensor_header);
        m_testInsturcionsStr = this.getString(ResourceIds.string.humidity_sensor_instructions);
        m_testTimeout = 20;
        m_testParam2 = -1;
        m_testParam1 = -1;
    }

    public void OverrideTexts() {
        try {
            // getString throws when a key is missing; because the title is set first, a missing
            // instructions key keeps the title from the parameters and the catch block only fills
            // views that are still empty.
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /**
     * Both outcomes attach HumidityValue; a fail by timeout with no reading reports -1.
     */
    public void internalTestDone(boolean bTestPassed, boolean bFromTimeout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        if(bTestPassed)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.PASS)
                .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
                .safePut("HumidityValue", m_Result)
            );
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.FAIL)
                .reason(bFromTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
                .safePut("HumidityValue", m_Result)
            );
        ((HumiditySensorTest) ctx).finish();
    }

    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor, accuracy);
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);
        header = findViewById(ResourceIds.id.generic_text_header_sec);
        mTextStatus = findViewById(ResourceIds.id.generic_text_instructions_sec);
        spinner = findViewById(ResourceIds.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView iconImg = findViewById(ResourceIds.id.generic_icon_sec);
            iconImg.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[HumiditySensorTest] (onCreate) Exception ", e)));
        }

        try {
            // A missing key gives 0 from Bundle.getInt, and null extras throw, which the catch
            // turns into 0 for both.
            m_min = getIntent().getExtras().getInt("min");
            m_max = getIntent().getExtras().getInt("max");
        } catch (Exception e) {
            m_min = 0;
            m_max = 0;
        }
        // Set before ready() so any later call that finishes through ctx finds this instance.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == ResourceIds.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        try {
            // The first reading cancels the failure timer, so with a range configured an
            // out-of-range reading leaves only the timeout to end the test.
            if (timerFailed != null)
                timerFailed.shutdownNow();

            int min = m_min;
            int max = m_max;
            m_Result = event.values[0];

            // With a valid range configured the value must lie within it; otherwise any reading passes
            if (min > 0 && max > 0 && min <= max) {
                // With min 30 and max 70, a reading of 45.5 passes; 75 is ignored and the next
                // reading is checked.
                if (event.values[0] <= max && event.values[0] >= min) {

                    internalTestDone(true, false);
                }
            } else {
                // Without a usable range, e.g. min 0, a reading of 0.0 passes at once and a
                // reading of -1 or lower fails at once.
                internalTestDone(event.values[0] > -1, false);
            }

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[HumiditySensorTest] (onSensorChanged) Exception: ", e)));
        }
    }

}
