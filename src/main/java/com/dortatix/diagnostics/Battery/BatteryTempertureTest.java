/*
 * Checks the battery temperature once as a diagnostics activity. onCreate binds the views and
 * calls ready(). internalOnTestStart loads the defaults and JSON overrides, shows the spinner and
 * starts two single-thread executors: one reads the temperature after one second, the other
 * reports a timeout. The first result to reach internalTestDone wins through mResultReported. It
 * stops both executors, sends PASS or FAIL with the rounded degrees as "Extra", and finishes; skip
 * and cancel also stop the executors first.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BatteryTempertureTest extends TestLibraryActivity implements
		DiagnosticsInterface {

	// GUI
	private TextView header;
	private TextView mTextStatus;

	private ProgressBar spinner;

	private Context ctx;
	/**
	 * Static, so every instance of this activity shares one timeout executor; each start replaces
	 * it and cleanup stops whichever is current.
	 */
	static private ScheduledExecutorService timer;
	/**
	 * Delay in seconds between the test start and the temperature read.
	 */
	final private int m_timeToStartTesting = 1;
	/** Set by whichever of the check and the timeout reports first; the later one does nothing. */
	private final AtomicBoolean mResultReported = new AtomicBoolean(false);
	static private ScheduledExecutorService startBatteryTempertureCheck;
	/**
	 * Temperature in degrees Celsius from the last read; -1 until the read runs.
	 */
	private float resultExtra;
	/**
	 * resultExtra rounded to whole degrees and sent as "Extra"; it is empty if no read has set it
	 * yet.
	 */
	private String extra = "";

	/**
	 * Also sets m_bIsOnPauseCalledAfterTestDone, which internalTestDone here relies on; the null
	 * checks cover skip or cancel before start.
	 */
	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (startBatteryTempertureCheck != null && !startBatteryTempertureCheck.isShutdown()) {
			startBatteryTempertureCheck.shutdownNow();
		}
		if (timer != null && !timer.isShutdown()) {
			timer.shutdownNow();
		}
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.battery_temperature_header);
		m_testInsturcionsStr = getString(R.string.battery_temperature_instructions);
		m_testTimeout = 40;
		// 40-second default timeout; 30 matches testParam01Def below.
		m_testParam1 = 30;
		
	}

	/**
	 * If either JSON key is missing, the exception keeps any text already set and fills only empty
	 * views with the defaults.
	 */
	public void OverrideTexts() {

		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams
					.getString("testInstructions"));
		} catch (Exception e) {
			if (header.getText().equals("")) {
				header.setText(m_testTitleStr);
			}
			if (mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

	/**
	 * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 gives 31.2; a missing extra gives
	 * -1 / 10 = -0.1.
	 */
	public float getBatteryTemp(Context ctx) {
		Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

		return (float) temp / 10.0f;
	}

	private final int testParam01Def = 30;

	// Reads the battery temperature once and passes if it does not exceed the limit
	private final Runnable startBatteryTemp = new MCERunnable(mThrowableHandler) {

		@Override
		public void mce_run() {

			resultExtra = getBatteryTemp(ctx);
			extra = String.format("%.0f", (resultExtra));
			float temp;
			try {
				// The upper limit comes from testParam01, falling back to 30.
				temp = m_jsonTestParams.getInt("testParam01");
			} catch (Exception e) {
				temp = testParam01Def;
			}
			// The comparison uses the unrounded value: 30.4 reports Extra "30" yet fails against
			// 30, while 30.0 passes.
			if (resultExtra <= temp) {
				TestDone(true, false);
			} else {
				TestDone(false, false);

			}
		}
	};
	/**
	 * Reports FAIL marked as a timeout; ignored when the check has already reported.
	 */
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {

		@Override
		public void mce_run() {

			TestDone(false, true);
		}
	};

	@Override
	public void internalOnTestStart(JSONObject jsonTestParams) {

		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		OverrideTexts();
		load(spinner);
		resultExtra = -1.0f;
		// New executors for each start; the fields then point at them so cleanup can stop them.
		startBatteryTempertureCheck = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		try {
			startBatteryTempertureCheck.schedule(startBatteryTemp, m_timeToStartTesting,
					TimeUnit.SECONDS);
			// The check is scheduled before getInt, so when "timeout" is missing the read still
			// runs and the catch falls back to 40 seconds.
			timer.schedule(testTimer, (m_jsonTestParams.getInt("timeout")),
					TimeUnit.SECONDS);

		} catch (Exception e) {
			Log.e("mce",
					"[BatteryTempertureTest] (internalOnTestStart) failed to start time and check temperature Exception "
							+ e);
			// time out
			timer.schedule(testTimer, 40, TimeUnit.SECONDS);
		}

	}

	@Override
	public void internalTestDone(boolean testResult, boolean bIsTimeout) {
		// The check and the timeout run on different threads; compareAndSet lets only the first
		// one report.
		if (!mResultReported.compareAndSet(false, true)) { return; }

		cleanup();

		if (testResult) { // Passed test
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", extra));

		} else {
			// The FAIL reason separates a temperature over the limit from a timeout.
			mDiagnosticsProxy
					.done(new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.FAIL)
							.reason((bIsTimeout == false) ? DiagnosticsResultBuilder.TEST_FAILED_REASON
									: DiagnosticsResultBuilder.TEST_TIMEOUT_REASON).safePut("Extra", extra));
		}

		finish();
	}

	/**
	 * The argument is ignored; this only shows the spinner.
	 */
	public void load(View v) {
		spinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// This message becomes the ABORTED reason in internalOnTestCancel.
		m_cancelMsg = "Back key pressed";
		onTestCancel();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);

		header = (TextView) findViewById(R.id.generic_text_header_sec);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
		spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
		// Tints the spinner by multiplying its drawable with the given ARGB colour.
		spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b,
				PorterDuff.Mode.MULTIPLY);
		spinner.setVisibility(View.GONE);

		// A failure to load the icon is only logged, and the test still runs.
		try {
			ImageView img = (ImageView) findViewById(R.id.generic_icon_sec);
			img.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice(
					"iconbattery.svg").getDrawable());
			img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {

			Log.e("mce", "[BatteryTemperatureTest] (onCreate) Exception " + e);
		}

		// ctx is what the check passes to registerReceiver; it is set before ready() is called.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reports SKIPPED with no Extra, after stopping both executors.
	 */
	@Override
	public void internalOnTestSkip() {
		cleanup();

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	/**
	 * Reports ABORTED with m_cancelMsg as the reason.
	 */
	@Override
	public void internalOnTestCancel() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));

		finish();
	}
	
	@Override
	public void onTestCancelBackKey() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();

	}
}
