/*
 * Runs a barometric pressure diagnostic as an activity. onCreate builds the screen and reads
 * integer min and max extras. internalOnTestStart loads default parameters, registers this
 * activity for the pressure sensor, then replaces the range with Min and Max from the testParam02
 * JSON object. Each sensor event is stored and checked by startsencheck, which reports pass or
 * fail through TestDone; internalTestDone builds the result once, guarded by the static
 * m_finishedTest flag, stops the executor and finishes. Missing hardware reports CANCELED, while a
 * failed sensor lookup or a user cancel reports ABORTED.
 */
package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PressureSeonsorTest extends SensorLibraryActivity implements
        DiagnosticsInterface {

    /**
     * Runs startsencheck through an MCERunnable built with mThrowableHandler.
     */
    private Runnable startpessuresensorcheck = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            startsencheck();
        }
    };
    /**
     * Static, so every instance of this activity shares it; internalOnTestStart clears it, and
     * internalTestDone sets it so that a second call reports nothing.
     */
    private static boolean        m_finishedTest;
    private ProgressBar           spinner;
    /**
     * Handle to this activity. internalTestDone casts it back to finish the activity.
     */
    private Context               ctx;
    private TextView              mTextStatus, header;
    /**
     * Last pressure reading taken from values[0], in hPa as Android reports it, and sent as
     * PressureValue with both pass and fail results.
     */
    private float                 m_Result;
    /**
     * Created fresh on each test start; the done and cancel paths shut it down only when
     * timerstartcheck_on is true, which onSensorChanged sets.
     */
    private static ScheduledExecutorService timerstartcheck;
    static boolean timerstartcheck_on;
    /**
     * Inclusive pass range: onCreate fills it from the extras, then internalOnTestStart overwrites
     * it from JSON or with 900 and 1042.
     */
    private int m_min,m_max;
    String[] min_max;
    String max,min;
    /**
     * Most recent event, read by startsencheck; it stays null until the first reading arrives.
     */
    SensorEvent eventcheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tf);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        try
        {
            ImageView imageView = (ImageView) findViewById(R.id.generic_icon_sec);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());

            // Picture drawables made from SVG do not draw under hardware acceleration, so on API
            // 11 and later the icon view gets a software layer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
        }
        catch(Exception e){}

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(
                -21461, PorterDuff.Mode.MULTIPLY);

        // Hidden until load shows it at test start.
        spinner.setVisibility(View.GONE);
        // Get the min and max from the calling activity
        try
        {
            // A missing extras bundle throws here and the catch sets both bounds to 0; an absent
            // key alone also gives 0 from getInt.
            Bundle extras = getIntent().getExtras();
            m_min = extras.getInt("min");
            m_max = extras.getInt("max");
        }
        catch(Exception e)
        {
            m_min = 0;
            m_max = 0;
        }

        ctx = this; // Get the proper context
        // Readiness is signalled only after the views and the range are set up.
        mDiagnosticsProxy.ready();
    }

    @Override
    public void internalTestDone(boolean bResult, boolean timeout)
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        // Repeat calls, such as those from later sensor events, skip reporting, so only one result
        // per test reaches mDiagnosticsProxy.
        if( !m_finishedTest )
        {
            m_finishedTest = true;

            if(bResult == true)
            {
                DiagnosticsResultBuilder drb = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS);
                drb.reason("Test Success");
                drb.safePut("PressureValue", m_Result);
                mDiagnosticsProxy.done(drb);
            }
            else
            {
                DiagnosticsResultBuilder drb = new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL);
                // A false result carries "Timeout" when the timeout flag is set, and "Test Failed"
                // otherwise.
                drb.reason( timeout ? "Timeout" : "Test Failed" );
                drb.safePut("PressureValue", m_Result);
                mDiagnosticsProxy.done(drb);
            }

            // stop the timer
            if (timerstartcheck_on == true) {
                timerstartcheck.shutdownNow();
                timerstartcheck_on = false;
            }

            ((PressureSeonsorTest) ctx).finish();
        }
    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();

        // Picks the header string from the bounds read in onCreate: if both are positive it uses
        // pressure_sensor_header, otherwise pressure_sensor_sensor_header.
        boolean hasValues = m_min > 0 && m_max > 0;
        m_testTitleStr = getString(hasValues ? R.string.pressure_sensor_header :R.string.pressure_sensor_sensor_header);
        m_testInsturcionsStr = getString(R.string.pressure_sensor_instructions);
        m_testTimeout = 20;
        m_testParam2 = new JSONObject() ;
        try
        {
            // Stores the default range of 900 to 1042 in m_jsonTestParams; m_testParam2 then
            // refers to that same object rather than to the empty one created above.
            m_jsonTestParams.put("Max", 1042);
            m_jsonTestParams.put("Min", 900);
        }
        catch(JSONException e){}
        m_testParam2 = m_jsonTestParams;

        m_testParam1 = -1;
    }

    @Override
    public void internalOnTestStart(JSONObject jsonParams)
    {
        // Defaults must be loaded before OverrideTestDefaultParams applies jsonParams, and
        // OverrideTexts runs after both so it reads the final values.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParams);

        // Override title and texts
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;
        timerstartcheck_on = false ;
        timerstartcheck = Executors.newSingleThreadScheduledExecutor();
        this.load(spinner);
        try
        {


            m_finishedTest = false;
            // getSensorNum yields the sensor type to look up, or -1 when there is none, which
            // aborts with "Wrong parameters".
            int isSensorExsists = this.getSensorNum("PRESSURE");

            if (isSensorExsists > -1) {
                mSensor = mSensorManager.getDefaultSensor(isSensorExsists);
                // If the device has no sensor of that type, the hardware counts as unavailable and
                // the test is cancelled.
                if (mSensor == null) {
                    TestCancelled();
                } else {

                    mSensorManager.registerListener(this, mSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            } else {

                mDiagnosticsProxy.done(
                        new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.ABORTED)
                            .reason("Wrong parameters")
                );

                finish();
            }
        }
        catch(Exception e)
        {
            // Any exception while looking up or registering the sensor is reported as a plain
            // failure.
            TestDone(false, false);
        }
        try
        {
            // get the min and max from the json
            JSONObject cur = new JSONObject();
            // A missing testParam02 object or a null jsonParams lands in the catch, which sets the
            // same 900 to 1042 range as the defaults.
            cur = jsonParams.getJSONObject("testParam02");

            m_min = cur.getInt("Min");
            m_max = cur.getInt("Max");
        }
        catch(Exception e)
        {
                m_min = 900;
                m_max = 1042;
        }
    }

    public void OverrideTexts()
    {
        try
        {
            // Both lookups share one try, so if TestTitle succeeds and TestInstructions is
            // missing, the header keeps the JSON title and only the status text may fall back.
            header.setText(m_jsonTestParams.getString("TestTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("TestInstructions"));
        }
        catch(Exception e)
        {
            // A default fills a view only while it is still empty, so text already set, for
            // example by the layout, is kept.
            if (header.getText().equals(""))
            {
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals(""))
            {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    public void TestCancelled() 
    {
        // stop the timer
        if (timerstartcheck_on == true) 
        {
            timerstartcheck.shutdownNow();
            timerstartcheck_on = false;
        }

        m_bIsOnPauseCalledAfterTestDone = true;
        // Reported as CANCELED, unlike internalOnTestCancel, which reports ABORTED with
        // m_cancelMsg.
        mDiagnosticsProxy.done(
            new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available")
        );
        finish();
    }

    @Override
    public void internalOnTestCancel()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timerstartcheck_on == true)
        {
            timerstartcheck.shutdownNow();
            timerstartcheck_on = false;
        }
        // The reason is m_cancelMsg, which onBackPressed sets to "Back key pressed" before calling
        // onTestCancel.
        mDiagnosticsProxy.done(
            new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg)
        );
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every item selection is consumed with no action.
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
        super.onAccuracyChanged(sensor, accuracy);

    }

    @Override
    public void onSensorChanged(SensorEvent event) 
    {
        super.onSensorChanged(event);

        // Each event is checked at once, so every reading leads to a TestDone call.
        eventcheck = event;

        // Marks the executor as started so that the done and cancel paths shut it down.
        timerstartcheck_on = true;
        startsencheck();
    }

    @Override
    public void onBackPressed() 
    {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    public void startsencheck() 
    {
        // If this runs before any event, eventcheck is null; the exception is swallowed and no
        // result is reported.
        try 
        {
            int max = m_max;
            int min = m_min;

            // without a positive, ordered range the test fails
            boolean hasValues = min > 0 && max > 0;
            if(hasValues==false || min > max) {
                // The reading is recorded even on failure, so the result still carries it.
                m_Result = eventcheck.values[0];
                TestDone(false, false);
            } else {
                m_Result = eventcheck.values[0];

                // Both bounds are inclusive. With min 900 and max 1042, readings of 1013.25 and
                // 1042.0 pass, while 850.0 fails.
                if ((m_Result <= max) && (m_Result >= min)) {
                    TestDone(true, false);
                } else {

                    TestDone(false, false);
                }
            }
        }
        catch (Exception e) {
        }
    }

    public void load(View v)
    {
        // The view argument is not read; only the spinner is shown.
        spinner.setVisibility(View.VISIBLE);
    }
}
