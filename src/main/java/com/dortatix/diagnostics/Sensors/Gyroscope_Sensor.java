package com.dortatix.diagnostics.Sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONObject;

/**
 * Gyroscope test: the user turns the device around each axis; the red, green and blue bars fill with
 * the fastest turn seen about x, y and z against testParam01 (rad/s, default 2). The test passes when
 * all three are full. No gyroscope cancels it; the timeout fails it.
 */
public class Gyroscope_Sensor extends SensorLibraryActivity {

    private TextView header, mTextStatus;
    private ProgressBar[] bars = new ProgressBar[3];
    private CountDownTimer timer;
    private float m_limit;
    private String m_values = "";
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        mSensorManager.unregisterListener(this);
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(ResourceIds.string.gyroscope_title);
        m_testInsturcionsStr = getString(ResourceIds.string.gyroscope_test_instructions);
        m_testTimeout = 30;
        m_testParam1 = 2;
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
        mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
        m_limit = (float) m_jsonTestParams.optDouble("testParam01", 2);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (mSensor == null) {
            cleanup();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
            finish();
            return;
        }
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        timer = new CountDownTimer(m_jsonTestParams.optInt("timeout", 30) * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                TestDone(false, true);
            }
        }.start();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean all = true;
        for (int i = 0; i < 3; i++) {
            int percent = (int) Math.min(100, Math.abs(event.values[i]) * 100 / m_limit);
            bars[i].setProgress(Math.max(bars[i].getProgress(), percent));
            all &= bars[i].getProgress() == 100;
        }
        m_values = bars[0].getProgress() + "," + bars[1].getProgress() + "," + bars[2].getProgress();
        if (all)
            TestDone(true, false);
    }

    @Override
    public void internalTestDone(boolean passed, boolean timedOut) {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(passed ? DiagnosticsResultBuilder.Results.PASS : DiagnosticsResultBuilder.Results.FAIL)
                .reason(passed ? DiagnosticsResultBuilder.TEST_PASSED_REASON
                        : timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
                .value(m_values));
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
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_gyroscope_sensor);
        header = (TextView) findViewById(R.id.gyroscope_title);
        mTextStatus = (TextView) findViewById(R.id.gyroscope_test_instructions);
        bars[0] = (ProgressBar) findViewById(ResourceIds.id.redProgress);
        bars[1] = (ProgressBar) findViewById(ResourceIds.id.greenProgress);
        bars[2] = (ProgressBar) findViewById(ResourceIds.id.blueProgress);
        mDiagnosticsProxy.ready();
    }
}
