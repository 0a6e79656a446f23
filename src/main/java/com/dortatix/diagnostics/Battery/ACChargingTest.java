/*
 * Runs an AC charger check. Once the device reports an AC power source, it opens ACChargingTest2,
 * which tells the user to unplug. A power-disconnect broadcast received after AC was seen passes
 * the test. internalOnTestStart registers a battery-changed receiver, a power-disconnected
 * receiver and a local "cancelSecondPageAC" receiver, and schedules a timer that fails the test
 * when the configured timeout runs out. Every ending path (pass, timeout, cancel, skip, abort from
 * the second screen) first goes through markFinished, so only one result reaches
 * mDiagnosticsProxy. The winning path then calls cleanup, which unregisters the receivers, stops
 * the timer and closes the second screen. The static ctx and timer link the callbacks to the live
 * activity.
 */
package com.dortatix.diagnostics.Battery;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

/************************************************************************************
------------------------------------------------------------------------------------
  Class : ACChargingTest - Test checking able to interact the device with AC charger
 */
public class ACChargingTest extends TestLibraryActivity implements DiagnosticsInterface{


	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set to true only as a side effect of isConnected seeing an AC plug. It gates both opening
	 * the second screen and passing on unplug, so unplugging a USB or dock charger never passes
	 * the test.
	 */
	private boolean m_connectedAC;
	/**
	 * ACTION_BATTERY_CHANGED arrives repeatedly while charging, so this flag makes the second
	 * screen open only once per run.
	 */
	private boolean m_ConnectedScreenAC;
	/**
	 * Nothing in this class sets it back to false, so one activity instance reports at most one
	 * result.
	 */
	private boolean bIsTestFinished = false;

	/**
	 * Synchronized because the timeout runs on the executor thread while receivers and buttons run
	 * on the main thread. Only the first caller gets true and goes on to report; every later
	 * caller gets false and does nothing.
	 */
	private synchronized boolean markFinished() {
		if (bIsTestFinished) {
			return false;
		}
		bIsTestFinished = true;
		return true;
	}

	private TextView header;
	private TextView mTextStatus;
	private static ScheduledExecutorService timer;
	private static Context ctx;
	/**
	 * Set to true just before the second screen starts and reset to false in internalOnTestStart.
	 * cleanup closes ACChargingTest2 only while it is true.
	 */
	public static boolean bIsSecondActivityOpened;
	private boolean m_bShowBottomToolbar;

	private final BroadcastReceiver m_receiverOnBatteryChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The && operands are evaluated left to right, so isConnected runs first and sets
			// m_connectedAC. On the very first AC broadcast the check therefore already sees
			// m_connectedAC as true.
			if(isConnected(context).equals("AC") && m_connectedAC && !m_ConnectedScreenAC){

				// Set before the launch is posted, so broadcasts that arrive before the post runs
				// cannot queue a second launch.
				m_ConnectedScreenAC = true;
				Handler handler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						m_bIsOnPauseCalledAfterTestDone = true; // onPause from parent will be ignored

						// Start activity with instructions to disconnect cable
						startSecondActivity(ACChargingTest2.class);

					}
				};
				handler.post(new MCERunnable(mThrowableHandler) {
					@Override
					public void mce_run() {
						myRunnable.run();
					}
				});

			}
		}
	};

	/*
		BroadcastReceiver for ACTION_POWER_DISCONNECTED (unplug) events.
	 */
	private final BroadcastReceiver m_disconnectedReceiverFromUsb = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((intent != null) && (intent.getAction() != null))
			{
				// The charger was disconnected
				if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
				{
					// A disconnect only counts when AC was detected earlier. Otherwise the test
					// keeps waiting and ends on the timeout as a failure.
					if(m_connectedAC) {
						internalTestDone(true, false);
					}
				}
			}
		}
	};

	private String isConnected(Context context){
		try {
			// Passing a null receiver returns the current sticky battery intent without
			// registering anything. If that intent is null, the next line throws and the method
			// returns "".
			Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			String isConnectedCharger = "";
			// When the extra is missing, -1 falls through to "NOT CHARGING".
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			switch (plugged) {
				case BatteryManager.BATTERY_PLUGGED_USB:
					isConnectedCharger = "USB";
					break;
				case BatteryManager.BATTERY_PLUGGED_AC:
					isConnectedCharger = "AC";
					m_connectedAC = true;
					break;
				// A dock counts as "USB", so only BATTERY_PLUGGED_AC can mark AC as connected.
				case BatteryManager.BATTERY_PLUGGED_DOCK:
					isConnectedCharger = "USB";
					break;
				default:
					isConnectedCharger = "NOT CHARGING";
					break;
			}
			return isConnectedCharger;
		}catch (Exception e){
			// Any failure returns "", which never equals "AC", so the receiver ignores that
			// broadcast.
			return "";
		}
	}

	/**
	 * Scheduled in internalOnTestStart to fail the test with the timeout reason if nothing has
	 * finished it first.
	 */
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run(){
				internalTestDone(false, true);
		}
	};


	/**
	 * Each unregister has its own try, so a receiver that was never registered (for example, a
	 * cancel before start) does not stop the timer shutdown or the close of the second screen.
	 */
	private void cleanup(){


		m_bIsOnPauseCalledAfterTestDone = true;
		try{
			ctx.unregisterReceiver(m_receiverOnBatteryChanged);
		} catch (Exception e) {
			Log.e("mce",  MessageFormatter.format(StringJoins.join("[ACChargingTest] (cleanup) failed to unregister battery receiver, Exception: ",e)));
		}

		try{
			ctx.unregisterReceiver(m_disconnectedReceiverFromUsb);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ACChargingTest] (cleanup) failed to unregister usb receiver, Exception: ",e)));
		}

		try{
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format((StringJoins.join("[ACChargingTest] (cleanup) failed to unregister second class receiver, Exception: ",e))));
		}

		if(timer != null) {
			if (!timer.isShutdown()) {
				// shutdownNow drops the pending testTimer, so a finished test does not get a late
				// timeout call.
				timer.shutdownNow();
			}
		}

		try {
			if(bIsSecondActivityOpened) {
				ACChargingTest2.CloseACChargingTest2();
			}
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ACChargingTest] (cleanup) failed to CloseACChargingTest2, Exception: ",e)));
		}
	}


	// ----------------------------------
	// initTestDefaultParams
	// ----------------------------------
	@Override
	public void InitTestDefaultParams(){
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.ac_charger_test_header);
		m_testInsturcionsStr = getString(R.string.ac_charger_test_instructions);
		// Default of 30 seconds, used unless the parameters override it.
		m_testTimeout = 30;

	}

	@Override
	public void OverrideTestDefaultParams(JSONObject m_jsonParams) {
		super.OverrideTestDefaultParams(m_jsonParams);
		// A null parameters object or a failed put ends this block silently. The remaining keys
		// are then skipped and m_bShowBottomToolbar keeps its previous value.
		try {
			if (m_jsonParams.has("testInstructions01")) {
				String text;
				text = m_jsonParams.getString("testInstructions01");
				// replaceAll treats "<br/>" as a regex, which here matches literally. For example,
				// "Plug in<br/>AC charger" becomes "Plug in\nAC charger".
				text =text.replaceAll("<br/>","\n");
				m_jsonTestParams.put("testInstructions01", text);
			} else {
				m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
			}

			if(m_jsonParams.has("testInstructions02")) {
				String text;
				text = m_jsonParams.getString("testInstructions02");
				text = text.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions02", text);
			}

			else{
				// Same fallback text that startSecondActivity uses, so both paths show the same
				// unplug instructions.
				m_jsonTestParams.put("testInstructions02", "Disconnect the charger cable to complete the test.");
			}

			m_bShowBottomToolbar = m_jsonParams.optBoolean("showBottomToolbar", false); // Default is false
		}catch (Exception e){}
	}


	public void OverrideTexts(){
		try {
			// getString throws when a key is missing. The catch then fills in defaults only for
			// views that are still empty, so text already on screen is kept.
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
		} catch (Exception e) {

			if(header.getText().equals("")){
				header.setText(m_testTitleStr);
			}

			if(mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

	/**
	 * ACChargingTest2 sends "cancelSecondPageAC" for its back key, its skip and abort buttons, and
	 * any pause after its first one. All of these end here as an aborted result.
	 */
	private final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			TestDoneFromSecondActivity();
		}
	};


	/************************************************************************************
	------------------------------------------------------------------------------------
	  START SECOND ACTIVITY
	 */
	private void startSecondActivity(Class<?> classToStart){
		Intent intent = new Intent(ctx, classToStart);
		try{
			// The optString defaults cover missing keys. The catch only restores header and
			// instructions, so showBottomToolbar is then left out.
			intent.putExtra("header",m_jsonTestParams.optString("testTitle","AC Charging Test"));
			intent.putExtra("instructions", m_jsonTestParams.optString("testInstructions02","Disconnect the charger cable to complete the test."));
			intent.putExtra("showBottomToolbar", m_bShowBottomToolbar);
		}catch (Exception e){
			intent.putExtra("header","AC Charging Test");
			intent.putExtra("instructions", "Disconnect the charger cable to complete the test.");
		}
		intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Set before the start so that a cleanup racing with the launch still tries to close the
		// second screen.
		ACChargingTest.bIsSecondActivityOpened = true;
		ctx.startActivity (intent);
	}



	public void TestDoneFromSecondActivity() {

		if (markFinished()) {
			cleanup();

			// The reason is always "Back key pressed", even when the skip or abort button on the
			// second screen sent the broadcast.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
					result(DiagnosticsResultBuilder.Results.ABORTED).
					reason("Back key pressed"));

			timer.shutdownNow();
			ACChargingTest2.CloseACChargingTest2();
			((ACChargingTest)ctx).finish();
		}
	}

	/************************************************************************************
	------------------------------------------------------------------------------------
	   INTERFACE IMPLEMENTATION WITH DIAGNOSTICS
	*/

	@Override
	public void internalOnTestStart(JSONObject params) {
		// The order matters: OverrideTexts reads m_jsonTestParams, which the two previous calls
		// fill.
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		OverrideTexts();


		// Per-run flags are reset here because the receivers read them on every broadcast.
		m_bIsOnPauseCalledAfterTestDone = false;
		m_connectedAC = false;
		m_ConnectedScreenAC = false;
		bIsSecondActivityOpened = false;


		// A new executor on every start, because cleanup's shutdownNow makes the previous one
		// unusable.
		timer = Executors.newSingleThreadScheduledExecutor();

		// Cleared so that a cancel that does not come from the back key reports an empty reason.
		TestLibraryActivity.m_cancelMsg = "";

		/*
			Register a BroadcastReceiver, on ACTION_BATTERY_CHANGED.
		 */

		ctx.registerReceiver(m_receiverOnBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		/*
			Register the BroadcastReceiver for
			ACTION_POWER_DISCONNECTED (unplug) events.
		 */

		ctx.registerReceiver(m_disconnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster,
				new IntentFilter("cancelSecondPageAC"));

		// If "timeout" is missing or not a number, getInt throws, no timer is scheduled, and the
		// test waits for unplug or a cancel.
		try {
			int timeout = m_jsonTestParams.getInt("timeout");
			// With timeout 30, testTimer runs 30 seconds later and calls internalTestDone(false,
			// true): a FAIL with the timeout reason, unless markFinished already returned true for
			// another path.
			timer.schedule(testTimer , timeout, TimeUnit.SECONDS) ;
		} catch (Exception e) {
		}

	}

	@Override
	public void internalOnTestCancel() {
		if (markFinished()) {
			cleanup();
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result(DiagnosticsResultBuilder.Results.ABORTED).
				reason(TestLibraryActivity.m_cancelMsg));
			finish();
		}


	}

	@Override
	public void internalOnTestSkip(){
		if (markFinished()) {
			cleanup();
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
					result(DiagnosticsResultBuilder.Results.SKIPPED).
					reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
			finish();
		}
	}


	@Override
	public void onTestCancelBackKey(){
		// The message has to be set before the cancel, because internalOnTestCancel reads it into
		// the ABORTED result.
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}


	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_diagnostics_generic);

		header = (TextView) findViewById (R.id.generic_text_header);

		// Must be created before internalOnTestStart registers the local receiver and before
		// cleanup unregisters it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		try {
			ImageView genericImageViewFull = (ImageView) findViewById(R.id.generic_icon);
			genericImageViewFull.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").toDrawable());
			ImageView mBatteryConnector = (ImageView) findViewById(R.id.generic_image_full);
			mBatteryConnector.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("battery_contact.svg").toDrawable());
			genericImageViewFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mBatteryConnector.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}catch (Exception e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ACChargingTest] (onCreate) failed to load icons, Exception: ", e)));
		}



		// ctx must be set before internalOnTestStart runs, because all registrations, the
		// second-screen launch and the finish call go through it.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

		@Override
		public void internalTestDone(boolean bSuccess, boolean bTimeout) {
			// Called both from the main-thread disconnect receiver and from the timer thread.
			// markFinished lets only the first call report.
			if (markFinished()) {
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
				((ACChargingTest)ctx).finish();
			}
		}




	/************************************************************************************
	------------------------------------------------------------------------------------
	   OTHER ANDROID CALLBACKS
	*/

	@Override
	public void onBackPressed() {
		Log.e("mce", MessageFormatter.format("[ACChargingTest] (onBackPressed) in back key pressed"));
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is empty.
		return true;
	}


}
