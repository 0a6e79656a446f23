package com.dortatix.diagnostics.Sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Accelerometer test: the user tilts the device and the steel ball rolls with it. The test passes
 * once the reading has passed testParam01 (m/s², default 5) both ways on the x and on the y axis.
 * No accelerometer cancels it; no full tilt before the timeout fails it.
 */
public class AccelerometerTest extends SensorLibraryActivity {

    private TextView header, mTextStatus, xAxis, yAxis, zAxis;
    private ImageView steelBall;
    private CountDownTimer timer;
    private float m_limit;
    /** Bits for the directions reached: x+, x-, y+, y-. */
    private int m_tilts;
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
        m_testTitleStr = getString(ResourceIds.string.accelerometer_test_header);
        m_testInsturcionsStr = getString(ResourceIds.string.accelerometer_test_instructions);
        m_testTimeout = 30;
        m_testParam1 = 5;
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
        mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
        m_limit = (float) m_jsonTestParams.optDouble("testParam01", 5);
        m_tilts = 0;
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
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
        float x = event.values[0], y = event.values[1], z = event.values[2];
        m_values = String.format(Locale.US, "%.1f,%.1f,%.1f", x, y, z);
        xAxis.setText("X: " + String.format("%.1f", x));
        yAxis.setText("Y: " + String.format("%.1f", y));
        zAxis.setText("Z: " + String.format("%.1f", z));
        // The ball rolls downhill: to the left when x is positive (right edge raised), down when y is.
        steelBall.setTranslationX(-x * 20);
        steelBall.setTranslationY(y * 20);
        m_tilts |= (x > m_limit ? 1 : 0) | (x < -m_limit ? 2 : 0) | (y > m_limit ? 4 : 0) | (y < -m_limit ? 8 : 0);
        if (m_tilts == 15)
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
        setContentView(ResourceIds.layout.activity_accelerometer_sensor);
        header = (TextView) findViewById(ResourceIds.id.acceHeader);
        mTextStatus = (TextView) findViewById(ResourceIds.id.acce_instructions);
        xAxis = (TextView) findViewById(ResourceIds.id.xAxis);
        yAxis = (TextView) findViewById(ResourceIds.id.yAxis);
        zAxis = (TextView) findViewById(ResourceIds.id.zAxis);
        steelBall = (ImageView) findViewById(ResourceIds.id.steel_ball);
        mDiagnosticsProxy.ready();
    }
}
