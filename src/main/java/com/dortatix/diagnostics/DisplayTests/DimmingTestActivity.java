/*
 * Runs a screen dimming check: the display flashes between full and dim brightness, and then the
 * user is asked whether it changed. internalOnTestStart checks write-settings permission, saves
 * the current brightness, forces manual mode and arms two executors. One executor fires the
 * overall timeout; the other starts the flashing loop three seconds later. Each DimScreen call
 * posts brightness writes to the main thread and then sleeps 500 ms, which sets the pace of the
 * loop. DisplayTestMessage then swaps the overall timeout for an answer timeout. The cancel, skip
 * and done handlers each set m_testDone, shut the executors down through cleanup, put brightness
 * back and finish the activity.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.PermissionChecker;

import logging.MessageFormatter;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.ABORTED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.CANCELED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.FAIL;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.PASS;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.SKIPPED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_SKIPPED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;

@SuppressWarnings({"AccessStaticViaInstance", "CatchMayIgnoreException", "UnusedDeclaration", "ResultOfMethodCallIgnored"})
public class DimmingTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

	// Delay in seconds before timerToDimm starts the flashing loop.
	private final int m_timeToStartDimming = 3;

	// Number of DimScreen calls the loop has made. Even counts set full brightness and odd counts
	// dim it, so two calls make one bright/dim cycle.
	private int m_dimScreenTimes;
	// Loop bound, twice testParam01, so that parameter counts cycles. A value of 10 gives 20
	// calls, about 10 s at 500 ms each.
	private int m_dimMaxTimes;

	// volatile because the loop reads it on an executor thread while cancel, skip and done set it
	// from other threads.
	private volatile boolean m_testDone;
	// Static, so it is shared by all instances; cleanup shuts down whichever executors the latest
	// start created.
	private static ScheduledExecutorService dimmingTimer;
	private static ScheduledExecutorService timerToDimm;
	private ScheduledExecutorService alertTimer;
	// True only when initCurrBrightness successfully switched automatic mode to manual.
	private boolean isBrightnessModeChanged = false;
	// Set only on the missing-permission path; it makes internalOnTestCancel report CANCELED
	// instead of ABORTED.
	private boolean isTestCanceled = false;
	// Guards restoreBrightness, so a cancel before initCurrBrightness has run writes nothing.
	private boolean isBrightnessSaved = false;

	// Static context set in onCreate. DimScreen and initCurrBrightness use it for the content
	// resolver, so onCreate must run before the test starts.
	private static Context ctx;

	// Saved values that are written back on exit; both are 1000 when reading the settings failed.
	private float currentBrightnessPercentage;
	private int currentBrightnessValue;
	private int currentBrightnessState;

	private TextView header;
	private TextView mTextStatus;

	// Fires from dimmingTimer or alertTimer when the overall or answer timeout expires, ending the
	// test as a failure with the timeout reason.
	private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.dimming_test_header);
		m_testInsturcionsStr = getString(R.string.dimming_test_instructions);
		m_testAskTitle = getString(R.string.dimming_test_askHeader);
		m_testDescriptionStr = getString(R.string.dimming_test_description);

		m_testTimeout = 18;
		m_testParam1 = 10;
		m_alertTimeout = 10;
	}

	// Title and instructions come from the request params. If either key is missing, the catch
	// fills only the views that are still empty, so a title already set from params stays.
	public void OverrideTexts() {
		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		} catch (Exception e) {
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);

		}
	}

	@SuppressWarnings("MagicNumber")
	@Override
	public void internalOnTestStart(JSONObject oRequestFromServer) {

		// Checked before anything else, so brightness is never touched without the permission.
		// isBrightnessSaved is still false here, so the cancel restores nothing.
		if (!hasWriteSettingsPermission()) {
			m_cancelMsg = "Missing Permission";
			isTestCanceled = true;
			internalOnTestCancel();
			return;
		}

		InitTestDefaultParams();
		OverrideTestDefaultParams(oRequestFromServer);

		OverrideTexts();

		// Resets the loop counter, saves brightness and sets full brightness before any timer is
		// armed.
		m_dimScreenTimes = 0;
		initCurrBrightness();
		DimScreen(1000f, 1000);

		m_bIsOnPauseCalledAfterTestDone = false;
		m_testDone = false;
		alertTimer = null;
		dimmingTimer = Executors.newSingleThreadScheduledExecutor();
		timerToDimm = Executors.newSingleThreadScheduledExecutor();
		try {
			// If either key is missing, the catch falls back to a 60 s timeout and 20 calls. With
			// timeout 18 and testParam01 10, the loop ends about 3 + 10 = 13 s in, before the
			// timeout fires.
			dimmingTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			m_dimMaxTimes = m_jsonTestParams.getInt("testParam01") * 2;
		} catch (Exception e) {
			dimmingTimer.schedule(testTimerRunnable, 60, TimeUnit.SECONDS);
			m_dimMaxTimes = 20;
		}

		// The loop runs on timerToDimm's thread rather than the main thread, because each
		// DimScreen call sleeps.
		timerToDimm.schedule(testTimer, m_timeToStartDimming, TimeUnit.SECONDS);

	}

	@Override
	public void internalOnTestCancel() {
		m_testDone = true;
		cleanup();
		restoreBrightness();
		if (isTestCanceled) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(CANCELED).reason(m_cancelMsg));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(ABORTED).reason(m_cancelMsg));
		}

		m_bIsOnPauseCalledAfterTestDone = true;
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		m_testDone = true;
		cleanup();
		restoreBrightness();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(SKIPPED).reason(TEST_SKIPPED_REASON));
		finish();
	}

	@SuppressWarnings("MagicNumber")
	@Override
	public void internalTestDone(boolean res, boolean isTimeout) {
		m_bIsOnPauseCalledAfterTestDone = true;
		m_testDone = true;
		cleanup();

		// Passes only when res is true. A false result reports the timeout reason when isTimeout
		// is set, otherwise the failure reason.
		if (res)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(PASS).reason(TEST_PASSED_REASON));
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(FAIL)
					.reason(isTimeout ? TEST_TIMEOUT_REASON : TEST_FAILED_REASON));

		// m_testDone is set before cleanup. The dimming loop and the end-of-loop question both check
		// it. Brightness then goes back to the values saved at start.

		((DimmingTestActivity) ctx).DimScreen(currentBrightnessPercentage, currentBrightnessValue);

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items and returns true.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);

		header = (TextView) findViewById(R.id.generic_text_header);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		try {
			ImageView icon = (ImageView) findViewById(R.id.generic_icon);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").toDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) { //NOPMD
		}

		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public void onBackPressed() {
		// The back key ends the test as ABORTED, because isTestCanceled stays false on this path.
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}

	public void DimScreen(final float fDimPercentage, final int brightnessValue) {
		// The settings value is wrapped to 0..255, so 1000 becomes 232 and 1 stays 1.
		// fDimPercentage goes to the window unchanged.
		final int fDimValue = brightnessValue % 256;
		try {
			// Both writes are posted to the main looper because window attributes are changed on
			// the UI thread. The caller then sleeps 500 ms, which paces the flashing loop.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new MCERunnable(mThrowableHandler) {
				@Override
				public void mce_run() {

					//system settings
					try {
						// Each write has its own try, so a failed settings write still lets the
						// window brightness change.
						Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, fDimValue);

					} catch (Exception e) {

						Log.e("mce", MessageFormatter.format(StringJoins.join("[DimmingTestActivity] (mce_run) Exception: ", e)));
					}

					//percentage settings
					try {
						WindowManager.LayoutParams layoutParams = DimmingTestActivity.this.getWindow().getAttributes();
						layoutParams.screenBrightness = fDimPercentage;
						DimmingTestActivity.this.getWindow().setAttributes(layoutParams);
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[DimmingTestActivity] (mce_run) Exception: ", e)));
					}
				}
			});
			Thread.sleep(500);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[DimmingTestActivity] (DimScreen) Exception ", e)));
		}
	}

	private boolean hasWriteSettingsPermission() {
		boolean result = true;
		// From API 23, WRITE_SETTINGS is checked with Settings.System.canWrite; older versions use
		// the ordinary permission check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS) ==
					PackageManager.PERMISSION_GRANTED;
		}

		return result;
	}

	@SuppressWarnings("MagicNumber")
	private void initCurrBrightness() {
		try {
			currentBrightnessValue = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			currentBrightnessPercentage = this.getWindow().getAttributes().screenBrightness;
			currentBrightnessState = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			// Switching automatic brightness to manual lets the SCREEN_BRIGHTNESS
			// writes show. isBrightnessModeChanged records whether the switch succeeded, so
			// cleanup restores automatic only then.
			if (currentBrightnessState == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				try {
					isBrightnessModeChanged = Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				} catch (Exception e) {
					Log.e("mce", MessageFormatter.format("[DimmingTestActivity] (initCurrBrightness) Exception: " + e));
				}
			}
			Log.e("mce", MessageFormatter.format("[DimmingTestActivity] (initCurrBrightness) currentBrightnessValue: " + currentBrightnessValue
					+ " currentBrightnessPercentage: " + currentBrightnessPercentage + " currentBrightnessState: " + currentBrightnessState));
		} catch (Exception e) {
			// If reading fails, 1000 is saved, so the restore sets full brightness (232 in
			// settings after the wrap). isBrightnessSaved is set either way.
			currentBrightnessValue = 1000;
			currentBrightnessPercentage = 1000f;
		}
		isBrightnessSaved = true;
	}

	private void restoreBrightness() {
		if (isBrightnessSaved)
			DimScreen(currentBrightnessPercentage, currentBrightnessValue);
	}

	private void cleanup() {
		// shutdownNow drops pending tasks and interrupts running ones. The null checks cover a
		// cancel before any start has created the executors.
		if (dimmingTimer != null) {
			dimmingTimer.shutdownNow();
		}

		if (alertTimer != null) {
			alertTimer.shutdownNow();
		}

		if (timerToDimm != null) {
			timerToDimm.shutdownNow();
		}

		// Reverts to automatic only when this activity made the switch.
		if (isBrightnessModeChanged) {
			try {
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} catch (Exception e) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DimmingTestActivity] (cleanup) Exception: ", e)));
			}
		}
	}

	// Calls run() on dimmingThread directly, so the loop body runs on timerToDimm's thread; this
	// Thread object is not started here.
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			dimmingThread.run();
		}
	};

	private final Thread dimmingThread = new Thread(new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			// m_testDone is checked on each pass, so an ended test stops the flashing within one
			// 500 ms step.
			while (m_dimScreenTimes < m_dimMaxTimes) {
				if (m_testDone)
					break;

				// Even steps set 232 and window 1000f; odd steps set 1 and window 0.1f. With 20
				// steps the last index is 19, so the loop leaves the screen dim.
				if (m_dimScreenTimes % 2 == 0)
					DimScreen(1000f, 1000);
				else
					DimScreen(0.1f, 1);

				m_dimScreenTimes++;
			}

			// The counter resets for any later run, and the question is shown only if nothing
			// ended the test during the loop.
			m_dimScreenTimes = 0;

			if (!m_testDone)
				DisplayTestMessage(true);
		}
	});

	private void DisplayTestMessage(final boolean fBRes) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new MCERunnable(mThrowableHandler) {
			@Override
			public void mce_run() {
				// Runs on the main thread and does nothing when fBRes is false.
				if (fBRes) {
					try {
						// Captions are spliced in as raw JSON text. Option id "1" means pass and
						// id "2" means fail.
						JSONArray oOptions = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},"
								+ "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");
						ResponseCallback callback = new ResponseCallback() {

							@Override
							public void onResponse(JSONObject response) {
								int res = 0;
								try {
									// A missing or non-numeric id leaves res at 0, which counts as
									// a fail.
									res = Integer.parseInt(response.getString("id"));
								} catch (Exception e) {
								}
								boolean fBRes = res == 1;

								TestDone(fBRes, false);
							}
						};

						// Restores full brightness so the question is shown on a bright screen.
						DimScreen(1000f, 1000);
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
								m_jsonTestParams.getString("askDescription"), "normal", oOptions, callback, ctx);
						// Replaces the overall timeout with an alertTimeout-second answer timer.
						// If an earlier lookup throws, the exception is only logged and no answer
						// timer is armed.
						dimmingTimer.shutdownNow();
						alertTimer = Executors.newSingleThreadScheduledExecutor();
						alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[DimmingTestActivity] (DisplayTestMessage) Exception ", e)));
					}
				}
			}
		});
	}
}
