/*
 * Checks the battery's reported health against a list of accepted health names. On start it shows
 * a spinner and schedules two one-shot tasks, each on its own single-thread executor. After 3
 * seconds, the first reads the sticky battery intent, maps EXTRA_HEALTH to a lowercase name, and
 * passes if that name is in resultsToPassTest (default "good"). After the timeout (default 10
 * seconds), the second fails the test with the timeout reason. Timeout, health check, cancel and
 * skip all go through mResultReported, so only the first one reports. That one then stops both
 * executors and finishes the activity.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import svg.SvgResource;

import logging.MessageFormatter;

/************************************************************************************
 * ---------------------------------------------------------------------------------
 * Test checking battery health, default timeout 10 seconds
 */

public class BatteryHealthTest extends TestLibraryActivity implements DiagnosticsInterface {

	private TextView mHeader;
	private TextView mTextStatus;
	/**
	 * Filled by getTestParams on every start, and never left empty.
	 */
	private ArrayList<String> mResultsToPassTest;
	private int mTestTimeout;
	private ProgressBar mSpinner;
	/**
	 * Static and replaced on each start. cleanup shuts down whichever executors are stored at that
	 * moment.
	 */
	private static ScheduledExecutorService mTestTimer;
	private static ScheduledExecutorService mStartBatteryCheck;
	private final int TIME_TO_START_TESTING_BATTERY = 3; //sec
	/**
	 * Set by whichever of timeout, check, cancel or skip reports first; later ones do nothing.
	 */
	private final AtomicBoolean mResultReported = new AtomicBoolean(false);


	/**
	 * Throws for a null or empty array, so that getTestParams falls back to "good". For example,
	 * [] throws here and the list becomes ["good"] instead of an empty list that could never pass.
	 */
	private ArrayList<String> convertJSONArrayToStringArrayList(JSONArray jsonArray)throws Exception{
		ArrayList<String> arrayList = new ArrayList<String>();
		for(int i = 0; jsonArray!=null && i<jsonArray.length(); i++){
			arrayList.add(jsonArray.getString(i));
		}
		if(arrayList.size()==0){
			throw new Exception("Not found any value in JSONArray");
		}
		return arrayList;

	}

	/**
	 * Returns "" for a null intent, which passes only if "" is in the accepted list. A missing
	 * extra (-1) or an unlisted code maps to "unknown".
	 */
	private String getHealthStr(Intent intent) {
		if (intent!=null) {
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

			switch (health) {
				case BatteryManager.BATTERY_HEALTH_COLD:
					return "cold";
				case BatteryManager.BATTERY_HEALTH_DEAD:
					return "dead";
				case BatteryManager.BATTERY_HEALTH_GOOD:
					return "good";
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					return "overheat";
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					return "over_voltage";
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					return "unknown";
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					return "unspecified_failure";
				default:
					Log.e("mce",  MessageFormatter.format(StringJoins.join(health, "[BatteryHealthTest] (getHealthStr) unknown Health type : ")));
					return "unknown";
			}
		}else {
			Log.e("mce",  MessageFormatter.format("[BatteryHealthTest] (getHealthStr) Battery intent is null"));
			return "";
		}
	}




	/**
	 * The null checks let cleanup run for a cancel or skip that arrives before start has created
	 * the executors.
	 */
	private void cleanup(){
		if(mTestTimer != null){
			mTestTimer.shutdownNow();
		}
		if(mStartBatteryCheck != null){
			mStartBatteryCheck.shutdownNow();
		}
	}


	// ----------------------------------
	// initTestDefaultParams
	// ----------------------------------
	@Override
	public void  InitTestDefaultParams(){
		super.InitTestDefaultParams();
		//set test params. Will be overwritten with the json
		m_testTitleStr = getString(R.string.battery_health_test_title);
		m_testInsturcionsStr = getString(R.string.battery_health_test_instructions);

	}


	/**
	 * getString throws when a key is missing. Defaults then go only into views that are still
	 * empty.
	 */
	public  void OverrideTexts(){
		try {
			mHeader.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		} catch (Exception e) {

			if(mHeader.getText().equals("")){
				mHeader.setText(m_testTitleStr);
			}

			if(mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}


	private void getTestParams(JSONObject m_jsonParams){

		try {
			// getJSONArray throws when the key is missing or is not an array, and the catch then
			// uses the "good" fallback.
			JSONArray testParamArray = m_jsonParams.getJSONArray("resultsToPassTest");
			mResultsToPassTest = convertJSONArrayToStringArrayList(testParamArray);
		}catch (Exception e){
			Log.e("mce",  MessageFormatter.format(StringJoins.join("[BatteryHealthTest] (getTestParams) failed to get resultsToPassTest ",e)));
			mResultsToPassTest = new ArrayList<String>();
			mResultsToPassTest.add("good");
		}
		// optInt also returns 10 when the value cannot be read as a number.
		mTestTimeout = m_jsonParams.optInt("timeout", 10); // defult is 10 sec

	}


	/************************************************************************************
	------------------------------------------------------------------------------------
	   INTERFACE IMPLEMENTATION WITH DIAGNOSTICS
	*/

	@Override
	public void internalOnTestStart(JSONObject m_jsonParams) {

        InitTestDefaultParams();
        OverrideTestDefaultParams(m_jsonParams);
        OverrideTexts();
        getTestParams(m_jsonParams);

		//Perform Test start stufff, like start timers
		mResultReported.set(false);
		// The spinner is hidden in onCreate and becomes visible only while a test runs.
		load(mSpinner);
		mTestTimer = Executors.newSingleThreadScheduledExecutor();
		mStartBatteryCheck = Executors.newSingleThreadScheduledExecutor();

		mTestTimer.schedule(testTimeoutRunnable, mTestTimeout, TimeUnit.SECONDS);
		// With a timeout of 3 seconds or less, the timeout can win. For example, with a timeout of
		// 2 the FAIL is reported at 2 seconds, and cleanup's shutdownNow drops the health check
		// queued for 3 seconds.
		mStartBatteryCheck.schedule(startBatteryCheckRunnable, TIME_TO_START_TESTING_BATTERY, TimeUnit.SECONDS);


	}

	@Override
	public void internalOnTestCancel() {
		// compareAndSet lets only the first of timeout, check, cancel or skip continue. This
		// cancel reports CANCELED with whatever m_cancelMsg holds.
		if (!mResultReported.compareAndSet(false, true)) { return; }
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(DiagnosticsResultBuilder.Results.CANCELED).
				reason(TestLibraryActivity.m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip(){
		if (!mResultReported.compareAndSet(false, true)) { return; }
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(DiagnosticsResultBuilder.Results.SKIPPED).
				reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	public Intent getBatteryChangedIntent() {
		// A null receiver returns the current sticky battery intent without registering anything.
		// The result can be null, which getHealthStr handles.
		return this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void internalTestDone(boolean bSuccess, boolean bTimeout) {
		// Reached from both executor threads and from the UI, so the atomic flag decides which
		// call reports.
		if (!mResultReported.compareAndSet(false, true)) { return; }
		cleanup();
		if (bSuccess) {
			// Test Passed
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
					result(DiagnosticsResultBuilder.Results.PASS).
					reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else {
			// Test Failed
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(DiagnosticsResultBuilder.Results.FAIL).
				reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		finish();
	}

		@Override
		public void onCreate(final Bundle icicle) {
			super.onCreate(icicle);
			setContentView(R.layout.activity_diagnostics_generic_sec);
			mHeader = (TextView) findViewById(R.id.generic_text_header_sec);
			mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
			mSpinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
			mSpinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
			mSpinner.setVisibility(View.GONE);
			try {
				ImageView genericImageViewFull = (ImageView) findViewById(R.id.generic_icon_sec);
				SvgResource genericImageViewFullSvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");
				genericImageViewFull.setImageDrawable(genericImageViewFullSvg.toDrawable());
				genericImageViewFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e){
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryHealthTest] (onCreate) failed to load resources Exception ",e)));
			}

			mDiagnosticsProxy.ready();
		}

	/************************************************************************************
	------------------------------------------------------------------------------------
	   MY METHODS
	*/
	/*
		View must be inflated, if not, does nothing
	 */
	public void load(View v){
		// Null-safe, so a view that was not found is ignored.
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}


	/************************************************************************************
	------------------------------------------------------------------------------------
	   TIME-OUTS & OTHER RUNNABLES
	*/
	private final Runnable testTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the mTestTimer thread after mTestTimeout seconds.
			internalTestDone(false, true);
		}
	};

	private final Runnable startBatteryCheckRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = getBatteryChangedIntent();
			// For example, if EXTRA_HEALTH is BATTERY_HEALTH_OVERHEAT, the name is "overheat",
			// which is not in the default ["good"], so the test reports FAIL with
			// TEST_FAILED_REASON.
			internalTestDone(mResultsToPassTest.contains(getHealthStr(intent)), false);
		}
	};


}
