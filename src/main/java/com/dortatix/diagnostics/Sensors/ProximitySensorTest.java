/*
 * Runs an interactive proximity sensor check: the activity listens for proximity readings and
 * counts each time the reading drops by more than half of the sensor's maximum range. It reports
 * PASS once that count reaches the configured number of covers, or FAIL with a timeout reason if a
 * scheduled timer fires first. internalOnTestStart relies on onCreate having already found the
 * views and set lastPercent to 100. Parameters start as built-in defaults and are then overlaid
 * from the start JSON, which also supplies optional texts, a model string for vertical
 * instructions, and unfolded widths that bring up a warning dialog. The pass, timeout, cancel and
 * skip paths all call cleanup, which unregisters the listener and receiver, restores brightness
 * where it was lowered, and stops the timer.
 */
package com.dortatix.diagnostics.Sensors;

import compat.ActivityOptionsHelper;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class ProximitySensorTest
extends SensorLibraryActivity implements DiagnosticsInterface{
	private Context ctx;
	/**
	 * Number of covers needed to pass, read from testParam03; the start failure path sets it to 3.
	 */
	private int mMaxCoverLightSensorTimes;
	/**
	 * Taken from testParam02; when false, covering and uncovering do not recolor the screen, apart
	 * from the reset to white when the test passes.
	 */
	private boolean m_showIndication;
	/**
	 * Brightness and brightness mode are saved by reduceBrightnessLevel so that
	 * revertBrightnessChange can write them back in cleanup.
	 */
	private int currentBrightness;
	private int currentBrightnessState;
	/**
	 * Stays true until the pass is reported, so that further events arriving before the listener
	 * is removed cannot report it again.
	 */
	private boolean bDidntDisplayMsg;
	private int mIlluminaceCount;
	/**
	 * Static, so it is shared across instances; cleanup shuts it down and nulls it, and the start
	 * failure path creates a new one if it is null.
	 */
	private static ScheduledExecutorService timer;
	private TextView header;
	private TextView mTextStatus;
	/**
	 * Readings as a percentage of the sensor's maximum range; lastPercent holds the previous
	 * event's value.
	 */
	private double currentPercent, lastPercent;
	/**
	 * Default cover count, copied into the start JSON when that JSON has no testParam03.
	 */
	private int m_testParam3;
	private RelativeLayout m_relativeLayout;
	private String alertTitle = " ";
	private String alertMessage = " ";
	/**
	 * Set when the model and the exact screen width match a configured unfolded device; while it
	 * is true, configuration changes bring this activity back to the front, and the dialog's OK
	 * button clears it.
	 */
	private boolean isDeviceStateIsOpen = false;
	/**
	 * Remains null when foldedDevicesDetails is missing or is not a JSON array; if a later element
	 * fails to parse, the list keeps the entries added before it.
	 */
	private ArrayList<FoldedDeviceDetails> foldedDevices = null;
	private boolean hasWriteSettingsPermission = false;
	/**
	 * One entry of the foldedDevicesDetails array. The model is matched as a case-insensitive
	 * substring of Build.MODEL, and unfoldedWidth must equal Screen.getScreenWidth exactly.
	 */
	public class FoldedDeviceDetails {
		private String model;
		private int unfoldedWidth;

		/**
		 * Throws JSONException when either key is missing or unfoldedWidth is not numeric, which
		 * ends parsing of the whole array.
		 */
		public FoldedDeviceDetails(JSONObject obj) throws JSONException {
			this.model = obj.getString("model");
			this.unfoldedWidth  = obj.getInt("unfoldedWidth");
		}

		public String getModel() {
			return this.model;
		}

		public int getUnfoldedWidth() {
			return this.unfoldedWidth;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public void setUnfoldedWidth(int unfoldedWidth) {
			this.unfoldedWidth = unfoldedWidth;
		}
	}

	/**
	 * Sets the defaults that OverrideTestDefaultParams then overlays with values from the start
	 * JSON.
	 */
	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		//default values
		m_testTitleStr = getString(ResourceIds.string.proximity_sensor_test_header);
		m_testInsturcionsStr = getString(ResourceIds.string.proximity_sensor_test_instructions);
		m_testAskTitle = getString(ResourceIds.string.proximity_sensor_test_askHeader);
		m_testDescriptionStr = getString(ResourceIds.string.proximity_sensor_test_description);
		m_testTimeout = 60; //seconds
		m_testParam2 = Boolean.TRUE; // color indication on proximity sensor test
		m_testParam1 = "#CCCCCC"; // light gray
		m_testParam3 = 3;
	}


	/**
	 * Puts the default testParam03 into the caller's JSON when it is absent, so that initTestKey
	 * always finds the key. If that fails, 3 is written straight into m_jsonTestParams.
	 */
	@Override
	public void OverrideTestDefaultParams(JSONObject jsonObj){
		//override default parameters
		super.OverrideTestDefaultParams(jsonObj);

		//test specific parameters

		try {
			if (!jsonObj.has("testParam03")) {
				jsonObj.put("testParam03", m_testParam3);
			}
			initTestKey("testParam03",jsonObj);
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (OverrideTestDefaultParams) failed to init testKey ", e)));
			try {
				m_jsonTestParams.put("testParam03",3);
			} catch (Exception ex) {
				Log.e("mce",MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (OverrideTestDefaultParams) failed to put testParam03 ", e)));
			}
		}
	}

	/**
	 * Needs the views found in onCreate. If either lookup throws, only a view that is still empty
	 * gets the built-in text, so a title already set from JSON is kept.
	 */
	public void OverrideTexts() {

		try {

			header.setText(m_jsonTestParams.getString("testTitle"));

			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch(Exception e) {
			Log.e("mce",MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (OverrideTexts) failed to override texts ", e)));
			if(header.getText().equals("")) {
				header.setText(m_testTitleStr);
			}
			if(mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}

		}
	}

	/**
	 * Used when the proximity sensor type resolves but getDefaultSensor returns null; reports
	 * CANCELED rather than FAIL.
	 */
	public void TestCancelled() {

		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		finish();
	}

	/**
	 * Scheduled for the configured timeout and reports FAIL with the timeout reason. The pass path
	 * stops it with shutdownNow before reporting.
	 */
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);

		}
	};



	/**
	 * Reports ABORTED with m_cancelMsg; the dialog sets that to "userCancel" before calling here.
	 */
	@Override
	public void internalOnTestCancel() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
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
	 * Texts must be settled first, because the extra instructions below either append to or
	 * replace mTextStatus.
	 */
	@Override
	public void internalOnTestStart(JSONObject jsonObj) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonObj);
		OverrideTexts();
		getTextsFromJSON(jsonObj);
		// Checked once and reused in cleanup, so brightness is restored only under the same
		// condition that lowered it.
		hasWriteSettingsPermission = hasWritePermission();
		String verticalInstructions = null;
		String samsung10Instructions = null;
		// The manufacturer and model-number check adds instructions and widens the scroll area to
		// WRAP_CONTENT so the longer text shows.
		if(isSamsung10OrAboveDevice()){
			try {
				samsung10Instructions = jsonObj.getString("samsung10Instructions");
			}
			catch(Exception ex){
				samsung10Instructions = getString(ResourceIds.string.proximity_sensor_test_samsung_10_instructions);
			}
			Toast.makeText(this, samsung10Instructions, Toast.LENGTH_LONG).show();
			mTextStatus.setText(mTextStatus.getText() + "\n" + samsung10Instructions);
			ScrollView scroll = (ScrollView)findViewById(ResourceIds.id.generic_scroll_instructions);
			ViewGroup.LayoutParams params = scroll.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			scroll.setLayoutParams(params);
			// Writing system brightness needs the WRITE_SETTINGS grant checked above.
			if(hasWriteSettingsPermission){
				reduceBrightnessLevel();
			}
		}
		String verticalInstructionModels = null;
		try {
			verticalInstructionModels = jsonObj.getString("verticalInstructionModels");
		} catch (JSONException e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (internalOnTestStart) failed to get verticalInstructionModels ", e)));
		}
		// The vertical instructions replace the whole status text, including any lines appended
		// just above.
		if(isVerticalInstructionsNeeded(verticalInstructionModels)){
			try {
				verticalInstructions = jsonObj.getString("verticalInstructions");
			}
			catch(Exception ex){
				verticalInstructions = getString(ResourceIds.string.proximity_sensor_test_vertical_instructions);
			}
			mTextStatus.setText(verticalInstructions);
			Toast.makeText(this, verticalInstructions, Toast.LENGTH_LONG).show();
		}
		try {
			// The value is a string holding a JSON array, so it is parsed a second time; a missing
			// key leaves foldedDevices null.
			String foldedDevicesDetails = jsonObj.getString("foldedDevicesDetails");
			JSONArray foldedDevicesArray = new JSONArray(foldedDevicesDetails);
			foldedDevices = new ArrayList<>();
			for(int i = 0; i<foldedDevicesArray.length(); i++) {
				foldedDevices.add(new FoldedDeviceDetails(foldedDevicesArray.getJSONObject(i)));
				Log.e("mce", MessageFormatter.format("[ProximitySensorTest] (internalOnTestStart) foldedDevicesDetails " + foldedDevicesArray.get(i).toString()));
			}
		} catch (JSONException e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (internalOnTestStart) failed to get foldedDevicesList ", e)));
		}
		if(isFoldedDeviceAndCurrentStateIsOpen(foldedDevices)){
			m_bBlockOnPauseBackKeyPressed = true;
			isDeviceStateIsOpen = true;
		}

		try {
			TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
			// CheckBoolean disables the indication only for "FALSE" or "false".
			m_showIndication = CheckBoolean(m_jsonTestParams.getString("testParam02"));
			bDidntDisplayMsg = true;
			// getSensorNum gives -1 for an unknown name, which leads to ABORTED with "Wrong
			// parameters" instead of a sensor lookup.
			int iSensorID = getSensorNum("PROXIMITY");
			if(iSensorID > -1){
				mSensor = mSensorManager.getDefaultSensor(iSensorID);
				if(mSensor != null) {

					// The counter is reset on each start so that covers from an earlier run do not
					// count.
					mIlluminaceCount = 0;
					timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();


					/* Register for device sensor events. */
					mMaxCoverLightSensorTimes =  m_jsonTestParams.getInt("testParam03");
					// The listener is registered before the timer is scheduled. If reading
					// "timeout" throws, the catch below schedules the 60-second fallback.
					mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

					timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
				}
				else{
					TestCancelled();
				}
			}
			else {
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
				finish();
			}
		} catch (Exception e) {
			// On any failure here, the built-in values of 3 covers and 60 seconds apply. A failure
			// before the timer was made leaves it null.
			mMaxCoverLightSensorTimes = 3;
			if (timer == null) {
				timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
			}
			timer.schedule(testTimer, 60, TimeUnit.SECONDS);
		}
		// The fold warning is shown only after sensor setup, so the test timer is already running
		// while the dialog is open.
		if(isDeviceStateIsOpen){
			alertDialog();
		}
	}

	/**
	 * True only when the manufacturer or brand matches, the model contains one of the two
	 * prefixes, and the model's digits form a number from 970 to 998. Example: digits "973" give
	 * true and "9730" give false. A model with no digits, or too many to parse, leaves modelNum at
	 * 0 and gives false.
	 */
	private  boolean isSamsung10OrAboveDevice(){
		if(android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung") ||
				android.os.Build.BRAND.toLowerCase(Locale.ENGLISH).equals("samsung"))
		{
			if (android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-g") || android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-n")) {
				String deviceModelNumber = android.os.Build.MODEL.replaceAll("\\D+","");
				int modelNum = 0;
				try{
					modelNum = Integer.parseInt(deviceModelNumber);
				}catch (Exception e){
					Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (isSamsung10OrAboveDevice) failed to parse model number ", e)));
				}
				if(modelNum >= 970 && modelNum <999)
					return true;
			}
		}
		return false;
	}

	/**
	 * The whole configured string is a single case-insensitive substring test against Build.MODEL,
	 * not a list split into parts.
	 */
	private boolean isVerticalInstructionsNeeded(String verticalInstructionModels){
		if(verticalInstructionModels == null) return false;
		if(android.os.Build.MODEL.toLowerCase().contains(verticalInstructionModels.toLowerCase()))
			return true;
		return false;
	}

	/**
	 * Returns true at the first entry whose model matches and whose width equals the current
	 * screen width; a folded screen of any other width gives false.
	 */
	private boolean isFoldedDeviceAndCurrentStateIsOpen(ArrayList<FoldedDeviceDetails> foldedDevices){
		if(foldedDevices == null) {return false;}
		int screenWidth = Screen.getScreenWidth(this);

		for(int i = 0; i < foldedDevices.size(); i++){
			if(android.os.Build.MODEL.toLowerCase().contains(foldedDevices.get(i).getModel().toLowerCase())){
				if(screenWidth == foldedDevices.get(i).getUnfoldedWidth()){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Example with a maximum range of 5: a value of 0 gives 0%, and coming from 100 the delta is
	 * -100, so it counts as a cover. Going back to 5 gives +100 and restores the color. A drop
	 * from 100 to 60 (-40) is ignored.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);
		currentPercent = event.values[0] * 100 / mSensor.getMaximumRange();
		double delta = currentPercent - lastPercent ;
		if(delta < -50){
			mIlluminaceCount ++;
			if(m_showIndication) {
				changeBackgroundColorIndication();
			}
		}
		else if(delta > 50){
			if(m_showIndication) {
				changeBackgroundColorBackIndication();
			}
		}

		// The timer is shut down before the pass is reported, so the timeout cannot also report a
		// result.
		if(mIlluminaceCount >= mMaxCoverLightSensorTimes && bDidntDisplayMsg){
			bDidntDisplayMsg = false;
			changeBackgroundColorBackIndication();
			if(timer != null) timer.shutdownNow();
			internalTestDone(true, false);
		}

		// Updated on every event, so two counted covers must be separated by a rise; the reading
		// cannot fall another 50 points from near 0.
		lastPercent = currentPercent;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		super.onAccuracyChanged(sensor, accuracy);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.layout.activity_diagnostics_generic);
		header = (TextView) findViewById(ResourceIds.id.generic_text_header);
		m_relativeLayout=findViewById(ResourceIds.id.generic_relative_header);
		mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);
		// Starting at 100 lets the very first covered reading count as a drop.
		lastPercent = 100;
		// If the icon images fail to load, this is only logged and the test still runs without
		// them.
		try {
			ImageView mImage = (ImageView) findViewById(ResourceIds.id.generic_icon);
			ImageView mImageFull = (ImageView) findViewById(ResourceIds.id.generic_image_full);
			SvgResource mSVG = m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
			SvgResource mSVGOverlay = m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");
			mImage.setImageDrawable(mSVG.toDrawable());
			mImageFull.setImageDrawable(mSVGOverlay.toDrawable());
			mImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mImageFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception ee) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (onCreate) failed to set SVGs exception ", ee)));
		}

		// The receiver registered here is removed in cleanup.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configuration, intentFilter);
		// ctx is this screen, which internalTestDone calls finish() on.
		ctx = this;
		// Signalled only after the views, starting values and receiver are in place.
		mDiagnosticsProxy.ready();

	}
	/**
	 * While the device is flagged open, each configuration change, such as folding, relaunches
	 * this activity to the front.
	 */
	private final BroadcastReceiver configuration = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isDeviceStateIsOpen) {
				bringAppToFront();
			}
		}
	};

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses the running instance rather than stacking a new one. It is
	 * sent through a PendingIntent: above API 34 with options that allow a background start, from
	 * API 31 with the required FLAG_IMMUTABLE, and with no flags before that.
	 */
	private void bringAppToFront() {
		Intent intent = new Intent(getApplicationContext(), ProximitySensorTest.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent;
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
			ActivityOptions options = ActivityOptions.makeBasic();
			ActivityOptionsHelper.allowBackgroundActivityStart(options);
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE, options.toBundle());

		} else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		} else {
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		}

		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("mce", MessageFormatter.format(("[ProximitySensorTest] (bringAppToFront) failed to bring app to front Exception: " + e)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == ResourceIds.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets both the header layout and the window decor to white.
	 */
	private void changeBackgroundColorBackIndication(){
		try {
			m_relativeLayout.setBackgroundColor(Color.WHITE);
			View view = getWindow().getDecorView();
			view.setBackgroundColor(Color.WHITE);


		} catch (Exception ee){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (ChangeBackgroundColorBackIndication) failed to change backgroundColor ", ee)));
		}
	}


	/**
	 * The color is parsed again on every call; an unparsable testParam01 throws, and the exception
	 * is caught and logged.
	 */
	private void changeBackgroundColorIndication(){
		try {

			m_relativeLayout.setBackgroundColor(Color.parseColor(m_jsonTestParams.getString("testParam01")));
			View view = getWindow().getDecorView();
			view.setBackgroundColor(Color.parseColor(m_jsonTestParams.getString("testParam01")));


		} catch (Exception ee){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (ChangeBackgroundColorIndication) failed to change backgroundColor ", ee)));
		}
	}

	/**
	 * Runs on the timer thread for a timeout and on the sensor callback for a pass. It reports
	 * first, then cleans up, then finishes this activity through ctx.
	 */
	@Override
	public void internalTestDone(boolean passed, boolean timeout)
	{
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		if(passed){
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON:DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		cleanup();
		((ProximitySensorTest)ctx).finish();
	}

	/**
	 * Each step is guarded, so a second call is tolerated: a repeated unregisterReceiver throws
	 * and is only logged, and timer is already null.
	 */
	private void cleanup(){
		if(mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(this, mSensor);
			} catch(Exception e){
				Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (cleanup) Failed to unregister sensor listener.", e)));
			}
		}
		// Same condition as the brightness reduction at start, which keeps the save and the
		// restore paired.
		if(hasWriteSettingsPermission && isSamsung10OrAboveDevice()){
			revertBrightnessChange();
		}

		try {
			unregisterReceiver(configuration);
		} catch (Exception e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (cleanup) Failed to unregister receiver.", e)));
		}

		if(timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}

	/**
	 * Switches to manual mode if needed, saves the current level, and writes 51 out of 255. The
	 * window is then set to the value read back, for example 51 / 255 = 0.2.
	 */
	private void reduceBrightnessLevel(){
		try {
			// get the current brightness mode state (auto or manual)
			currentBrightnessState = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			if(currentBrightnessState != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				try{
					Settings.System.putInt(this.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
				catch(Exception e){
					Log.e("mce",MessageFormatter.format("[ProximitySensorTest] (reduceBrightnessLevel) Exception1: " + e));
				}
			}
			currentBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
			int newBrightness = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = (float)newBrightness / 255f;
			getWindow().setAttributes(lp);
		}
		catch(Exception e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (reduceBrightnessLevel) Exception2: ", e)));
		}
	}

	/**
	 * canWrite exists only from API 23; on API 22 and earlier this returns false, so brightness is
	 * never changed there.
	 */
	private boolean hasWritePermission() {
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			return Settings.System.canWrite(this);
		}
		else{
			return false;
		}
	}

	/**
	 * Example: in auto mode at 128, the test sets manual mode at 51, and this restores 128 and
	 * auto mode. A saved level of 51 is not written, and a mode that was already manual is left as
	 * it is.
	 */
	private void revertBrightnessChange(){

		if(currentBrightness != 51) {
			try {
				Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
			} catch (Exception e){
				Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (revertBrightnessChange) Exception: ", e)));
			}
		}
		if(currentBrightnessState != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			try{
				Settings.System.putInt(this.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,currentBrightnessState);
			}
			catch (Exception e){
				Log.e("mce", MessageFormatter.format(StringJoins.join("[ProximitySensorTest] (revertBrightnessChange) Exception2: ", e)));
			}
		}
	}

	/**
	 * Anything other than these two spellings counts as true, so "False" enables the indication.
	 */
	private boolean CheckBoolean(String val){
		if(val.equals("FALSE") || val.equals("false")) return false;
		return true;
	}


	/**
	 * OK only clears the open flag, so configuration changes stop relaunching the activity. Cancel
	 * and back both abort with "userCancel", and touches outside the dialog do not dismiss it.
	 */
	private void alertDialog() {

		AlertDialog.Builder alert;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			// 2131755260 is the app's dialog theme
			alert = new AlertDialog.Builder(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? 2131755260 : AlertDialog.THEME_TRADITIONAL);
		}
		else {
			alert = new AlertDialog.Builder(this);
		}

		alert.setTitle(alertTitle);
		alert.setMessage(alertMessage);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					isDeviceStateIsOpen = false;
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					m_cancelMsg = "userCancel";
					internalOnTestCancel();
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
				dialog.dismiss();
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_cancelMsg = "userCancel";
				internalOnTestCancel();
			}
		});

		//Creating dialog box
		AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
		} catch(Exception e){
			Log.e("mce",MessageFormatter.format(StringJoins.join("Alert Exception ", e)));
		}
	}

	/**
	 * Each text falls back to its string resource on its own, so a missing title does not affect
	 * the message.
	 */
	private void getTextsFromJSON(JSONObject jsonObj) {
		try {
			alertTitle = jsonObj.getString("alertTitle");
		} catch (JSONException e) {
			alertTitle = getString(ResourceIds.string.proximity_test_alert_header);
			Log.e("mce",MessageFormatter.format(("[ProximitySensorTest] (getTextsFromJSON) Failed to get alertTitle text")));
		}
		try {
			alertMessage = jsonObj.getString("alertMessage");
		} catch (JSONException e) {
			alertMessage = getString(ResourceIds.string.proximity_alert_message);
			Log.e("mce",MessageFormatter.format(("[ProximitySensorTest] (getTextsFromJSON) Failed to get alertMessage text")));
		}
	}
}
