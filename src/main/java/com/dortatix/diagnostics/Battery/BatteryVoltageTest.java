/*
 * Checks the battery voltage once per run. internalOnTestStart shows the spinner and schedules
 * startBatteryVoltage three seconds ahead and testTimer at the configured timeout, each on its own
 * single-thread executor. It then parses the min and max limits from testParam02. The delayed
 * check reads the sticky battery intent through getBatteryVoltage, normalizes it to millivolts and
 * compares it inclusively with the limits. Both tasks end in TestDone; internalTestDone lets only
 * the first result through, runs cleanup and reports the voltage as Extra.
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

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Battery Voltage test... <br/>
 * Reads the battery voltage once, a few seconds after the test starts, and checks it against the min and max
 * values given in testParam02 (defaults: min 2300, max 4400). <br/>
 * test will PASS when the voltage lies between min and max; it fails otherwise or on timeout. <br/>
 * Activity UI handled as usual. <br/>
 * Extra: voltage value of the battery
 */

public class BatteryVoltageTest extends TestLibraryActivity implements DiagnosticsInterface
{
	/**********************************************************************/
	/**                          Class Members                         */
	/**********************************************************************/
	private TextView header;
	private TextView mTextStatus;
	private ProgressBar spinner;

	/**
	 * Last reading in millivolts, reported as "Extra". It is reset to -1 at start, so a result
	 * sent before any reading carries -1.
	 */
	private float resultExtra;
	/**
	 * Static executor for the timeout. It is replaced on each start and shut down by cleanup.
	 */
	private static ScheduledExecutorService timer;
	/**
	 * Limits are held as strings and parsed with Float.parseFloat when the check runs. They are
	 * set in internalOnTestStart after both tasks are scheduled.
	 */
	private String MaxValue;
	private String MinValue;
	/**
	 * Delay in seconds before the single voltage reading.
	 */
	private final int m_timeToStartTesting = 3;
	/** Set by whichever of the check and the timeout reports first; the later one does nothing. */
	private final AtomicBoolean mResultReported = new AtomicBoolean(false);
	private Context ctx;
	/**
	 * Static executor for the delayed voltage check. It is replaced on each start and shut down by
	 * cleanup.
	 */
	private static ScheduledExecutorService startbatteryvoltageCheck;
	private String[] MinMaxVoltageValues;
	/**********************************************************************/

	/**********************************************************************/
	/**                        Activity Flow Functions                 */
	/**********************************************************************/
	private final Runnable startBatteryVoltage = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			// Both bounds are inclusive. With min 2300 and max 4400, readings of 3850 and 4400
			// pass, while 4500 and 2200 fail.
			resultExtra = getBatteryVoltage(ctx);

			if (Float.parseFloat(MaxValue) >= resultExtra && resultExtra >= Float.parseFloat(MinValue))
			{
				TestDone(true, false);
			}
			else
			{
				TestDone(false, false);
			}

		}
	};

	private final Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			TestDone(false, true);
		}
	};

	private void cleanup()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		// Local copies of the statics; shutdownNow cancels whichever of the two tasks is still
		// pending.
		ExecutorService timer = BatteryVoltageTest.timer;
		if (timer != null)
		{
			timer.shutdownNow();
		}
		ExecutorService startbatteryvoltageCheck = BatteryVoltageTest.startbatteryvoltageCheck;
		if (startbatteryvoltageCheck != null)
		{
			startbatteryvoltageCheck.shutdownNow();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);

		header = (TextView) findViewById(R.id.generic_text_header_sec);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
		spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);

		// Hidden until load shows it when the test starts.
		spinner.setVisibility(View.GONE);
		try
		{
			ImageView gen_icon = (ImageView) findViewById(R.id.generic_icon_sec);
			gen_icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").toDrawable());
			gen_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[BatteryVoltageTest] (onCreate) Exception"));
		}

		ctx = this;
		mDiagnosticsProxy.ready();

	}

	public float getBatteryVoltage(Context context)
	{
		// A null receiver returns the current sticky battery intent without registering anything.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Example: 4 becomes 4000 and 4200000 becomes 4200, while values from 1000 to 100000, such
		// as 3850, are kept. A missing extra (-1) is below 1000 and becomes -1000, which fails any
		// positive minimum.
		int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		// normalize the reported value to millivolts
		if (voltage < 1000)
		{
			voltage = 1000 * voltage;
		} else if (voltage > 100000)
		{
			voltage = voltage / 1000;
		}

		return voltage;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.battery_voltage_header);
		m_testInsturcionsStr = getString(R.string.battery_voltage_instructions);
		m_testTimeout = 40;	// in seconds
		m_testParam1 = 1000;
		// Default limits, in the format that internalOnTestStart splits.
		m_testParam2 = "min:2300,max:4400";
	}
	/**********************************************************************/
	/**                        Test Initialize Functions                 */
	/**********************************************************************/

	public void OverrideTexts()
	{
		//	Updating UI according to real values
		try
		{
			// A missing key throws, and the catch puts defaults only into views whose text still
			// equals the empty string.
			String temp = m_jsonTestParams.getString("testTitle");
			header.setText(temp);

			temp = m_jsonTestParams.getString("testInstructions");
			mTextStatus.setText(temp);


		}
		catch (Exception e)
		{
			//	No real values specified...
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

	@Override
	public void internalOnTestStart(JSONObject testParams)
	{

		// Set UI and test parameters
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();

		load(spinner);

		resultExtra = -1;
		m_cancelMsg = "";
		m_bIsOnPauseCalledAfterTestDone = false;
		// New executors on each start, because cleanup shuts the previous ones down.
		startbatteryvoltageCheck = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		try
		{
			startbatteryvoltageCheck.schedule(startBatteryVoltage, m_timeToStartTesting, TimeUnit.SECONDS);
			// If "timeout" cannot be read, the catch schedules the timeout at 40 seconds. The
			// voltage check scheduled just before stays in place.
			timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);

		} catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryVoltageTest] (internalOnTestStart) failed to schedule time and start battery check Exception: ",e)));
			timer.schedule(testTimer, 40, TimeUnit.SECONDS);
		}

		try
		{
			// expected format: "min:<value>,max:<value>"
			String[] MinMaxVoltageValues = m_jsonTestParams.getString("testParam02").split("\\:");
			this.MinMaxVoltageValues = MinMaxVoltageValues;
			// Example: "min:2300,max:4400" splits on ':' into ["min", "2300,max", "4400"], so max
			// is element 2 and min is element 1 up to the comma. Fewer than three parts throws,
			// and the catch restores 4400 and 2300.
			MaxValue = MinMaxVoltageValues[2];
			MinValue = MinMaxVoltageValues[1].split("\\,")[0];
		} catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryVoltageTest] (internalOnTestStart) failed to get Min Max values Exception: ",e)));
			MaxValue = "4400";
			MinValue = "2300";
		}
	}

	@Override
	public void internalOnTestCancel()
	{
		// Stop the scheduled checks before reporting
		cleanup();

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip()
	{
		// Stop the scheduled checks before reporting
		cleanup();

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void onTestCancelBackKey()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void internalTestDone(boolean passed, boolean timedOut)
	{
		// The flag is never cleared in this class, so each activity instance reports through this
		// path at most once. A timeout arriving after the voltage check returns here.
		if (!mResultReported.compareAndSet(false, true)) { return; }
		// Stop the scheduled checks before reporting
		cleanup();

		if (passed)
		{
			// Extra carries the reading in millivolts on both pass and fail.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", resultExtra));
		}
		else
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON).safePut("Extra", resultExtra));
		}

		finish();
	}

	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	public void load(View v)
	{
		// Keeps the spinner visible for the rest of the test.
		spinner.setVisibility(View.VISIBLE);
	}
}
