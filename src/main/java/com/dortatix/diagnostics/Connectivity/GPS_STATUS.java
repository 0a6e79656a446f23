/*
 * Checks whether device location is enabled, as a diagnostics activity. At start, if the secure
 * location mode is off, it tries to switch it to high accuracy and records whether that write
 * succeeded. Three seconds later a single-thread executor reports pass when the mode is anything
 * but off and fail otherwise. Cleanup runs on every end path: it stops the executors and turns
 * location back off only if this test turned it on.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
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
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class GPS_STATUS extends TestLibraryActivity implements DiagnosticsInterface {

    private TextView header;
    private TextView mTextStatus;
    private ProgressBar spinner;
    private static ScheduledExecutorService startGPSStatusCheck;
    private static ScheduledExecutorService timer;
    /**
     * True only when this test's write turning location on succeeded; cleanup then writes the mode
     * back to off.
     */
    private boolean mIsLocationChangedDuringTest = false;
    /**
     * Application context set in onCreate and read by the delayed check.
     */
    private static Context ctx;

    /**
     * Runs three seconds after start on startGPSStatusCheck and never reports a timeout.
     */
    private final Runnable startGPS = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(isLocationEnabled(ctx), false);
        }
    };

    /**
     * Writes the secure LOCATION_MODE setting and returns putInt's result. Any exception, such as
     * a SecurityException when the app may not write secure settings, is logged and yields false.
     */
    private boolean changeLocationState(Context context, int locationMode) {
        boolean result = false;
        try {
            result = Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, locationMode);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[GPS_STATUS] (changeLocationState) failed to change location status ", e)));
        }
        return result;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = this.getString(ResourceIds.string.GPS_test_header);
        m_testInsturcionsStr = this.getString(ResourceIds.string.GPS_test_instructions);
    }

    /**
     * If either JSON key is missing, the catch fills only the views that are still empty with the
     * defaults.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals("")) {//use default text;
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {//use default text;
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Defaults are set before OverrideTexts, which falls back to them.
     */
    @Override
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        OverrideTexts();

        // Only an off mode is changed, so a location mode the user had already enabled is left as
        // it is and is never reverted.
        if (getLocationMode(this) == Settings.Secure.LOCATION_MODE_OFF) {//turn on GPS
            mIsLocationChangedDuringTest = changeLocationState(this, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            Log.d("mce", MessageFormatter.format("[GPS_STATUS] (internalOnTestStart) location is turned off, changed to on, result: " + mIsLocationChangedDuringTest));
        }
        load(spinner);

        startGPSStatusCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        // The check reads the mode three seconds later, after any change written above.
        startGPSStatusCheck.schedule(startGPS, 3, TimeUnit.SECONDS);
    }

    /**
     * Pass and fail use fixed reasons; the timeout reason appears only when a caller passes
     * timeout true.
     */
    @Override
    public void internalTestDone(boolean isSuccess, boolean timeout) {
        cleanup();
        if (isSuccess)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Null checks cover cancel or skip before internalOnTestStart has created the executors.
     */
    private void cleanup() {
        if (startGPSStatusCheck != null) {
            startGPSStatusCheck.shutdownNow();
        }
        if (timer != null) {
            timer.shutdownNow();
        }
        if (mIsLocationChangedDuringTest) {
            Log.d("mce", MessageFormatter.format("[GPS_STATUS] (changeLocationState) revert location change during the text, result " + changeLocationState(this, Settings.Secure.LOCATION_MODE_OFF)));
        }
    }

    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(ResourceIds.id.generic_text_header_sec);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById(ResourceIds.id.generic_progressBar_sec);
        //Indeterminate progress bar color is hardcoded to 0xFFFFAC2B.
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);
        try {
            Drawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable();
            ImageView icon = (ImageView) findViewById(ResourceIds.id.generic_icon_sec);
            icon.setImageDrawable(svg);
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[GPS_STATUS] (onCreate) failed to load resources Exception ", e)));
        }

        ctx = getApplicationContext();
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item selection is treated as handled and does nothing.
        return true;
    }

    //Get the current location mode
    private static int getLocationMode(Context context) {
        return Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
        );
    }

    //evaluate if current location mode -> enabled
    public static boolean isLocationEnabled(Context context) {
        int locationMode = getLocationMode(context);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
