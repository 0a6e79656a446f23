/*
 * Runs a pressure sensor check as a diagnostics activity. onCreate builds the view and reads
 * bounds from the intent; internalOnTestStart then loads parameters, registers for pressure
 * readings and starts a five second timer. Each reading goes through onSensorChanged to
 * startSensorCheck, which passes the test when the first value lies within the bounds and fails it
 * otherwise. The cancel, skip, back key, missing sensor and done paths each report a result to
 * mDiagnosticsProxy and finish the activity. The static m_finishedTest flag lets internalTestDone
 * report only once per run.
 */
package com.dortatix.diagnostics.Sensors;

import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class PressureSensorTest extends SensorLibraryActivity implements DiagnosticsInterface {
    /**
     * Lower bound for startSensorCheck. onCreate takes it from the intent extras;
     * internalOnTestStart then replaces it with testParam02 Min, or 900.
     */
    private int m_min;//900 default
    /**
     * Upper bound, set the same way as m_min, with 1042 as the fallback.
     */
    private int m_max;//1042 default
    /**
     * Latest reading, sent as PressureValue with the result.
     */
    private float m_Result;
    /**
     * Static, so all instances share it. internalOnTestStart resets it, and the first
     * internalTestDone sets it.
     */
    private static boolean m_finishedTest;
    /**
     * Set by any non-zero reading and read only by the timer's onFinish.
     */
    private boolean isSensorWorks =false;
    /**
     * Lets startSensorCheck pass a verdict to internalTestDone for one reading only.
     */
    private boolean avoidMultipleTestDoneCalls =false;
    private TextView header;
    private TextView mTextStatus;
    private ProgressBar spinner;
    private SensorEvent eventCheck;
    private CountDownTimer mTimer;
    /**
     * Stops the timer and the sensor listener so that neither can report again after a result.
     */
    private void cleanup() {
        if(mTimer != null)
            mTimer.cancel();
        if(mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        // The title depends on the bounds at this moment, which are still the intent values from
        // onCreate, because internalOnTestStart replaces them only after this call.
        m_testTitleStr = (m_min > 0 && m_max > 0) ? getString(ResourceIds.string.pressure_sensor_header)
                : getString(ResourceIds.string.pressure_sensor_sensor_header);
        m_testInsturcionsStr = getString(ResourceIds.string.pressure_sensor_instructions);
        m_testTimeout = 20;

        m_testParam2 = new JSONObject();
        try {
            // The defaults go into m_jsonTestParams, and m_testParam2 is then pointed at that
            // object in place of the one created above.
            m_jsonTestParams.put("Max", 1042);
            m_jsonTestParams.put("Min", 900);
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[PressureSensorTest] (InitTestDefaultParams) Exception ", e)));
        }
        m_testParam2 = m_jsonTestParams;
        m_testParam1 = -1;
    }
    public void OverrideTexts(){
        // getString throws when a key is missing, and the catch then fills only views that are
        // still empty. If TestTitle is present but TestInstructions is not, the header keeps the
        // JSON title and the instructions get the default.
        try {
            header.setText(m_jsonTestParams.getString("TestTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("TestInstructions"));
        } catch (Exception e) {
            if(header.getText().equals(""))
                header.setText(m_testTitleStr);
            if(mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);

        }

    }
    /**
     * Used when the device has no default pressure sensor; it reports CANCELED rather than
     * ABORTED.
     */
    public void TestCancelled(){
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));
        finish();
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
    public void internalOnTestStart(JSONObject jsonTestParams) {
        // Order matters: defaults first, then the start parameters over them, then the texts built
        // from the result.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        load(spinner);
        try {

            m_finishedTest = false;
            // A negative number means the type name did not resolve, so the test aborts without
            // registering a listener.
            int sensorNum = getSensorNum("PRESSURE");
            if(sensorNum > -1) {
                mSensor = mSensorManager.getDefaultSensor(sensorNum);
                if(mSensor == null){
                    TestCancelled();
                }
                else{
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    // Fail the test if the sensor reports no non-zero value within 5 seconds
                    mTimer = new CountDownTimer(5000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // A reading of any value already ends the test through
                            // internalTestDone, which cancels this timer. If the timer still
                            // fires, the m_finishedTest guard drops the report when a result was
                            // already sent.
                            if(!isSensorWorks ){m_cancelMsg = "defectiveSensor"; internalTestDone(false,false);}
                        }
                    }.start();
                }
            }
            else{
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason("Wrong parameters"));
                finish();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[PressureSensorTest] (internalOnTestStart) Exception: ", e)));
            // Any exception during setup ends the run as a failure.
            internalTestDone(false,false);
        }
        // If testParam02 or either key is missing, both bounds fall back together. For example,
        // with only Min present, m_min would be read but the catch resets both to 900 and 1042.
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj = jsonTestParams.getJSONObject("testParam02");
            m_min = jsonObj.getInt("Min");
            m_max = jsonObj.getInt("Max");
        } catch (Exception e) {
            m_min = 900;
            m_max = 1042;
        }

    }

    @Override
    public void internalTestDone(boolean bTestResult, boolean bTimeout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        // Cancel and skip report directly, so this guard covers only repeated pass or fail
        // reports.
        if (!m_finishedTest) {
            m_finishedTest = true;
            // A pass reports the passed reason; otherwise an empty or null message falls back to
            // the generic failure reason. A timeout always overrides the reason.
            m_cancelMsg = (m_cancelMsg != null && m_cancelMsg.length() > 0) ? m_cancelMsg : DiagnosticsResultBuilder.TEST_FAILED_REASON;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(bTestResult ? DiagnosticsResultBuilder.Results.PASS : DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : bTestResult ? DiagnosticsResultBuilder.TEST_PASSED_REASON : m_cancelMsg)
                    .safePut("PressureValue",m_Result));
            finish();
        }
    }
    /**
     * The argument is ignored; the field spinner is shown.
     */
    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor,accuracy);
    }

    @Override
    public void onBackPressed() {
        // The reason is set before internalOnTestCancel, which reports it as ABORTED.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);
        header = (TextView) findViewById(ResourceIds.id.generic_text_header_sec);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions_sec);
        try {
            ImageView icon = (ImageView) findViewById(ResourceIds.id.generic_icon_sec);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[PressureSeonsorTest] (onCreate) failed to set SVGs exception ", e)));
        }
        spinner = (ProgressBar)findViewById(ResourceIds.id.generic_progressBar_sec);
        // Tints the spinner with a fixed colour using MULTIPLY.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            // getInt returns 0 for a missing key. When there are no extras at all, the exception
            // also leads to 0, which picks the second title in InitTestDefaultParams.
            m_min = getIntent().getExtras().getInt("min");
            m_max = getIntent().getExtras().getInt("max");
        } catch (Exception e) {
            m_min = 0;
            m_max = 0;
        }



        mDiagnosticsProxy.ready();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        // Only values[0] is examined, both here and in startSensorCheck.
        if(event.values[0] != 0)
            isSensorWorks = true;
        eventCheck = event;
        startSensorCheck();


    }
    public void startSensorCheck(){
        try {
            double maxPressure = m_max;
            double minPressure = m_min;
            float result = eventCheck.values[0];
            m_Result = result;
            // A bound of zero or less, or Min above Max, fails the test no matter what the reading
            // is. For example, Min 0 with Max 1042 fails.
            if (((m_min > 0 && m_max > 0) != true) || minPressure > maxPressure) {
                if (!avoidMultipleTestDoneCalls)
                {
                    avoidMultipleTestDoneCalls=true;
                    internalTestDone(false, false);
                }

            } else if (result <= maxPressure && result >= minPressure) {
                if (!avoidMultipleTestDoneCalls) {
                    avoidMultipleTestDoneCalls=true;
                    internalTestDone(true, false);
                }

            }
            else
            {

                if (!avoidMultipleTestDoneCalls) {
                    avoidMultipleTestDoneCalls=true;
                    internalTestDone(false, false);
                }

            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[PressureSensorTest] (startSensorCheck) Exception: ", e)));
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is empty.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every selection without acting on it.
        return true;
    }
}
