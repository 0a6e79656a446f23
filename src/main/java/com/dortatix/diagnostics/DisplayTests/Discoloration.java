/*
 * Fills the screen with one colour, shows a toast, and later asks the user a pass or fail
 * question. internalOnTestStart forces manual brightness at level 255 through Screen and keeps the
 * values those calls return. It then arms Msg_timer to run DSP_MSG after testParam03 milliseconds
 * and timer for the overall timeout. DSP_MSG swaps the overall timeout for an answer timeout and
 * posts the question. The answer, timeout, cancel, skip and pause all go through cleanup, which
 * cancels the toast, stops the executors and writes the saved brightness back.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.MessageFormatter;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.ABORTED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.FAIL;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.PASS;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.SKIPPED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_SKIPPED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;

public class Discoloration extends TestLibraryActivity implements DiagnosticsInterface {

	private Toast toast;
	private RelativeLayout container;
	/**
	 * Values returned by Screen when brightness is changed, and written back by cleanup; -1 means
	 * nothing was saved.
	 */
	private int mCurrentBrightnessState = -1;
	private int mCurrentBrightnessLevel = -1;
	/**
	 * Static executors shared by all instances. cleanup nulls each one, so a second cleanup skips
	 * them.
	 */
	private static ScheduledExecutorService timer;
	private static ScheduledExecutorService Msg_timer;
	private static ScheduledExecutorService alert_timer;
	private Context ctx;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discoloration);

		ctx = this;
		container = (RelativeLayout) findViewById(R.id.container);

		mDiagnosticsProxy.ready();
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testAskTitle = getString(R.string.discoloration_test_askHeader);
		m_testDescriptionStr = getString(R.string.discoloration_test_description);

		m_testTimeout = 15;
		m_alertTimeout = 10;
		m_testParam1 = getString(R.string.discoloration_test_toast);
		m_testParam2 = "#FFFFFF";
		// Question delay in milliseconds: 10000 shows the question after 10 s, before the 15 s
		// default timeout.
		m_testParam3 = 10000;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject oJsonTestParams) {
		super.OverrideTestDefaultParams(oJsonTestParams);
		// testParam03 is handled on top of the base params; internalOnTestStart reads it as the
		// question delay.
		initTestKey("testParam03", oJsonTestParams);
	}

	@Override
	public void internalOnTestStart(JSONObject oRequestFromServer) {

		InitTestDefaultParams();
		OverrideTestDefaultParams(oRequestFromServer);

		m_bIsOnPauseCalledAfterTestDone = false;

		Msg_timer = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();

		try {
			// Mode and level each have their own try, so one failure does not block the other. A
			// failed call leaves its saved value at -1, and cleanup then skips restoring it.
			mCurrentBrightnessState = Screen.changeBrightnessState(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (internalOnTestStart) failed to change brightness state: ", e)));
		}

		try {
			mCurrentBrightnessLevel = Screen.changeBrightnessLevel(this, 255);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (internalOnTestStart) failed to change brightness state: ", e)));
		}

		toast = null;

		try {
			// Integer division to seconds: 10000 gives 10 s, 2500 gives 2 s, and anything under
			// 1000 gives 0, firing at once. A missing key falls back to 10 s.
			Msg_timer.schedule(DSP_MSG, m_jsonTestParams.getInt("testParam03") / 1000, TimeUnit.SECONDS);
		} catch (Exception e) {
			Msg_timer.schedule(DSP_MSG, 10, TimeUnit.SECONDS);
		}

		try {
			// A missing timeout key falls back to 15 s.
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			timer.schedule(timeout, 15, TimeUnit.SECONDS);
		}

		// Message and colour fall back to the resource text and white when testParam01 or
		// testParam02 is missing.
		String message = getString(R.string.discoloration_test_toast);

		try {
			message = m_jsonTestParams.getString("testParam01");
		} catch (Exception e) {
		}

		String newColor = "#FFFFFF";

		try {
			newColor = m_jsonTestParams.getString("testParam02");
		} catch (Exception e) {
		}

		try {
			if (container == null) {
				container = (RelativeLayout) findViewById(R.id.container);
			}

			// parseColor throws on a string it cannot read. The catch only logs, so the background
			// stays as it was, but the toast is still shown.
			int parsedNewColor = Color.parseColor(newColor);
			container.setBackgroundColor(parsedNewColor);

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (internalOnTestStart) Exception:", e)));
		}

		toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();
		m_bIsOnPauseCalledAfterTestDone = true;
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(SKIPPED).reason(TEST_SKIPPED_REASON));
		finish();
	}

	private void cleanup() {
		// cleanup can run more than once, for example on pause and then on done. Nulling each
		// field makes the repeat skip it.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}

		if (alert_timer != null) {
			alert_timer.shutdownNow();
			alert_timer = null;
		}

		if (Msg_timer != null) {
			Msg_timer.shutdownNow();
			Msg_timer = null;
		}

		// -1: not saved yet (cancel or pause before the start), so nothing is restored.
		if (mCurrentBrightnessState >= 0) try {
			Screen.changeBrightnessState(this, mCurrentBrightnessState);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (internalOnTestStart) failed to revert brightness state: ", e)));
		}

		if (mCurrentBrightnessLevel >= 0) try {
			Screen.changeBrightnessLevel(this, mCurrentBrightnessLevel);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (internalOnTestStart) failed to revert brightness state: ", e)));
		}
	}

	@Override
	public void internalOnPause() {
		cleanup();
	}

	@Override
	public void internalTestDone(final boolean res, final boolean isTimeOut) {

		m_bIsOnPauseCalledAfterTestDone = true;

		cleanup();

		// Passes only when res is true. A false result reports the timeout reason when isTimeOut
		// is set, otherwise the failure reason.
		if (res) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(PASS).reason(TEST_PASSED_REASON));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(FAIL)
					.reason(isTimeOut ? TEST_TIMEOUT_REASON : TEST_FAILED_REASON));
		}

		finish();
	}

	/**
	 * Runs on Msg_timer's thread. It stops the overall timeout and arms the answer timeout,
	 * falling back to 10 s. It then posts the question to the main thread.
	 */
	private final Runnable DSP_MSG = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			if (timer != null)
				timer.shutdownNow();

			alert_timer = Executors.newSingleThreadScheduledExecutor();

			try {
				alert_timer.schedule(timeout, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
			} catch (Exception e) {
				alert_timer.schedule(timeout, 10, TimeUnit.SECONDS);
			}

			Discoloration.this.DisplayTestMessage(true);
		}
	};

	/**
	 * Shared by timer and alert_timer, so either the overall or the answer timeout ends the test
	 * as a timed-out failure.
	 */
	private final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	private void DisplayTestMessage(final boolean fBRes) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new MCERunnable(mThrowableHandler) {
			@Override
			public void mce_run() {
				// Runs on the main thread and does nothing when fBRes is false.
				if (fBRes) {
					try {
						// Captions are spliced in as raw JSON text. Id "1" means pass and id "2"
						// means fail; an exception here is only logged, and no question is shown.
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
									Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (DisplayTestMessage) failed to parse id:", e)));
								}
								boolean fBRes = res == 1;

								internalTestDone(fBRes, false);
							}
						};

						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"),
								"normal", oOptions, callback, ctx);
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[Discoloration] (DisplayTestMessage) Exception:", e)));
					}
				}
			}
		});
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
}
