/*
 * Checks the battery charge once as a diagnostics activity. onCreate binds the views and calls
 * ready(). internalOnTestStart then loads the defaults and JSON overrides, shows the spinner and
 * starts two single-thread executors: one reads the level after three seconds, the other reports a
 * timeout. The first result to reach internalTestDone wins through mResultReported. It stops both
 * executors, sends PASS or FAIL with the rounded percentage as "Extra", and finishes the activity;
 * skip and cancel also stop the executors before reporting.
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

public class BatteryLevelTest extends TestLibraryActivity implements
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
	 * Delay in seconds between the test start and the battery read.
	 */
	final private int m_timeToStartTesting = 3;
	/** Set by whichever of the check and the timeout reports first; the later one does nothing. */
	private final AtomicBoolean mResultReported = new AtomicBoolean(false);
	static private ScheduledExecutorService startBatteryLevelCheck;
	/**
	 * Level in percent from the last read; -1 before the read runs, or when the broadcast lacks
	 * level or scale.
	 */
	private float resultExtra;
	/**
	 * resultExtra rounded to a whole percent and sent as "Extra"; it stays empty when the timeout
	 * wins before any read.
	 */
	private String extra = "";

	/**
	 * The null checks cover skip or cancel arriving before internalOnTestStart has created the
	 * executors; shutdownNow drops the pending scheduled task of each executor.
	 */
	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (startBatteryLevelCheck != null && !startBatteryLevelCheck.isShutdown()) {
			startBatteryLevelCheck.shutdownNow();
		}
		if (timer != null && !timer.isShutdown()) {
			timer.shutdownNow();
		}

	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.battery_level_header);
		m_testInsturcionsStr = getString(R.string.battery_level_instructions);
		// 40-second default timeout; 15 matches testParam01Def below.
		m_testTimeout = 40;
		m_testParam1 = 15;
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
	 * Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
	 * anything. Example: level 45 with scale 100 gives 45.0, and level 9 with scale 10 gives 90.0;
	 * the float cast avoids integer division to 0.
	 */
	public float getBatteryLevel(Context ctx) {
		Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return -1.0f;
		}

		return level / (float) scale * 100.0f;
	}

	private final int testParam01Def = 15;

	// Reads the battery level once and passes if it reaches the required level
	private final Runnable startBatteryLevel = new MCERunnable(mThrowableHandler) {

		@Override
		public void mce_run() {

			resultExtra = getBatteryLevel(ctx);
			extra = String.format("%.0f", (resultExtra));
			float batteryLevel;
			try {
				// The required level comes from testParam01, falling back to 15.
				batteryLevel = m_jsonTestParams.getInt("testParam01");
			} catch (Exception e) {
				batteryLevel = (float) testParam01Def;
			}
			// The comparison uses the unrounded value: 14.6 reports Extra "15" yet fails against
			// 15, and -1 fails any non-negative threshold.
			if (resultExtra >= batteryLevel) {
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
		// Resets the per-run state, so a timeout before the read reports an empty Extra.
		m_bIsOnPauseCalledAfterTestDone = false;
		resultExtra = -1.0f;
		extra = "";
		load(spinner);
		startBatteryLevelCheck = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		try {
			startBatteryLevelCheck.schedule(startBatteryLevel, m_timeToStartTesting,
					TimeUnit.SECONDS);
			// The check is scheduled before getInt, so when "timeout" is missing the read still
			// runs and the catch falls back to 40 seconds.
			timer.schedule(testTimer, (m_jsonTestParams.getInt("timeout")),
					TimeUnit.SECONDS);

		} catch (Exception e) {
			Log.e("mce", "[BatteryLevelTest] (internalOnTestStart) Exception: " + e);
			// time out
			timer.schedule(testTimer, 40, TimeUnit.SECONDS);
		}

	}

	@Override
	public void internalTestDone(boolean testResult, boolean bIsTimeout) {
		// The check and the timeout run on different threads; compareAndSet lets only the first
		// one report.
		if (!mResultReported.compareAndSet(false, true)) { return; }

		m_bIsOnPauseCalledAfterTestDone = true;

		cleanup();

		if (testResult) { // Passed test
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
					.safePut("Extra", extra));

		} else {
			// The FAIL reason separates a reading below the threshold from a timeout.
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

			Log.e("mce", "[BatteryLevelTest] (onCreate) Exception: " + e);
		}

		// ctx is what the check passes to registerReceiver; it is set before ready() is called.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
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
