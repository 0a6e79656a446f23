/*
 * Acts as the base class for diagnostic test screens. onCreate sets window flags, orientation, the
 * resource loader, the session ID and a DiagnosticsProxy. Then onTestStart reads the extended JSON
 * parameters, applies transparency and the footer buttons, and passes control to the subclass's
 * internalOnTestStart. TestDone, onTestCancel and onTestSkip each guard their subclass hook with a
 * boolean flag so repeat calls are ignored, and they send any Throwable to handleThrowable, which
 * reports a cancelled result and finishes the activity. Several fields are static, so every test
 * activity in the process shares them.
 */
package com.dortatix.diagnostics;

import window.WindowInsetsHelper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.libraries.ui.navigation.predictiveback.PredictiveBackManager;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public abstract class TestLibraryActivity extends Activity implements DiagnosticsInterface, DiagnosticsTestThrowableHandler {
	private static final String TAG = "diag";

	/** @noinspection ALL*/
	public static ResourcesLoader m_ResourceLoader;
	
	/** @noinspection ALL*/
	public static boolean m_screenLock = false;
	
	/**
	 * onTestStart sets this from "showFooter" or "showBottomToolbar", and when it is false
	 * initBottomToolbar hides the button row.
	 */
	protected boolean m_bShowBottomToolbar = false;
	
	/** @noinspection ALL*/
	public boolean isOnUserLeaveHintCalled = false;
	
	/** @noinspection ALL*/
	public DiagnosticsTestThrowableHandler mThrowableHandler = this;
	
	/** @noinspection ALL*/
	public DiagnosticsProxy mDiagnosticsProxy = null;
	
	/** @noinspection ALL*/
	public static JSONObject m_jsonTestParams;
	
	/** @noinspection ALL*/
	public String m_testTitleStr;
	/** @noinspection ALL*/
	public String m_testDescriptionStr;
	/** @noinspection ALL*/
	public String m_testInsturcionsStr;
	
	/**
	 * This field is static and shared across test activities. onCreate resets it to false, and
	 * onPause aborts the test only while it is false.
	 */
	public static boolean m_bIsOnPauseCalledAfterTestDone = false;
	
	/**
	 * This field is static. InitTestDefaultParams and onCreate clear it, and onTestCancelBackKey
	 * sets it just before cancelling.
	 */
	public static String m_cancelMsg;
	
	/**
	 * InitTestDefaultParams sets it to 10, and it is written under "alertTimeout" when the test
	 * parameters leave that key out.
	 */
	public int m_alertTimeout;
	/**
	 * InitTestDefaultParams sets it to 60, and it is written under "timeout" when the test
	 * parameters leave that key out.
	 */
	public int m_testTimeout;
	
	public Object m_testParam1;
	public Object m_testParam2;
	public Object m_testParam3;
	public Object m_testParam4;
	public Object m_testParam5;
	
	/** @noinspection ALL*/
	public Object m_volumeLevel;
	/** @noinspection ALL*/
	public boolean m_volumeIncrease;
	
	public String m_testAskTitle;
	/** @noinspection ALL*/
	public String m_testPassKeyStr;
	/** @noinspection ALL*/
	public String m_testFailKeyStr;
	
	/** @noinspection ALL*/
	public String m_skipButtonText;
	
	/**
	 * onCreate reads it from the intent's "sessionId" extra and passes it to DiagnosticsProxy. It
	 * stays 0 when the extras are missing.
	 */
	public int m_nSessionID;
	
	/**
	 * onCreate hands this folder to ResourcesLoader as its resource folder.
	 */
	private static final String RESOURCE_FOLDER = "/data/local/tmp/hwd_res/";
	
	/**
	 * Holds the wall-clock time of onCreate. onPause compares against it to pass over pauses in
	 * the first 1500 ms.
	 */
	private long m_nTestStartTime;

	/**
	 * This field is static and set from "shouldBeTransparent" in onTestStart. It keeps its last
	 * value for later activities unless their parameters include that key.
	 */
	public static boolean mShouldBeTransparent = false;
	
	/**
	 * onCreate resets this guard flag, and TestDone sets it once internalTestDone returns
	 * normally.
	 */
	public boolean m_bTestDoneCalled;
	
	/**
	 * onCreate resets this guard flag, and onTestSkip sets it before calling the hook.
	 */
	public boolean m_bOnTestSkipCalled;

	/**
	 * onCreate resets this guard flag, and onTestCancel sets it before calling the hook.
	 */
	public boolean m_bOnTestCancelledCalled;
	private boolean m_bResumeWasCalled;
	
	/**
	 * When true, onPause still calls internalOnPause but skips the abort check.
	 */
	protected boolean m_bBlockOnPauseBackKeyPressed;
	
	/**
	 * When true, onPause skips both internalOnPause and the abort check and only logs the pause.
	 */
	protected boolean m_bShouldIgnoreTestInterruptions;
	
	/**
	 * Every back press or back gesture reloads this from shared preferences, so it reflects the
	 * stored preference at the last press.
	 */
	public boolean m_bShouldBlockBackButton = false;
	private PredictiveBackManager mBackManager = null;
	/**
	 * The key for the boolean preference read on back presses, which defaults to false.
	 */
	private static final String DISABLED = "disabled";
	/**
	 * The name of the private preferences file that holds the back-disable flag.
	 */
	private final String SET_BACK_BUTTON_DISABLED = "setBackButtonDisabled";

	/**
	 * onTestStart calls this after the footer buttons are set up.
	 */
	public abstract void internalOnTestStart(JSONObject aObjJSONExtendedTestParams);
	public void internalOnPause() {}
	public abstract void internalOnTestCancel();
	public abstract void internalOnTestSkip();
	/**
	 * TestDone calls this, and a normal return marks the test done so later TestDone calls are
	 * ignored.
	 */
	public abstract void internalTestDone(boolean abTestPassed, boolean abTimeOut);
	
	/**
	 * PaddingInsetsListener mode 0 uses this public entry point, which pads only top and bottom.
	 */
	public static WindowInsets applySystemBarPadding(View view, WindowInsets insets) {
		return applyPadding(view, insets);
	}

	private static WindowInsets applyPadding(View view, WindowInsets insets) {
		final Insets sysBars = insets.getInsets(WindowInsets.Type.systemBars());
		view.setPadding(0, sysBars.top, 0, sysBars.bottom);

		Log.d(TAG, MessageFormatter.format("[TestLibraryActivity] Applied padding for Android 15+: top=" + sysBars.top + ", bottom=" + sysBars.bottom));

		// Returning CONSUMED keeps the insets from reaching the view's children.
		return WindowInsets.CONSUMED;
	}

	/**
	 * Call this before OverrideTestDefaultParams, because m_jsonTestParams is static and null
	 * until this creates it, and the getString calls need the activity's resources.
	 */
	public void InitTestDefaultParams() {

		m_jsonTestParams 		= new JSONObject();

		m_testTitleStr 			= "";
		m_testInsturcionsStr 	= "";

		m_volumeLevel			= new Object();

		m_testParam1 			= new Object();
		m_testParam2 			= new Object();
		m_testParam3 			= new Object();
		m_testParam4 			= new Object();
		m_testParam5 			= new Object();

		m_testAskTitle			= "";
		m_testDescriptionStr	= "";
		m_testPassKeyStr  		= getString(R.string.success);
		m_testFailKeyStr 		= getString(R.string.fail);

		m_testTimeout			= 60;
		
		m_alertTimeout			= 10;

		m_cancelMsg				= "";

		m_volumeIncrease		= true;

	}

	/**
	 * Each key takes the caller's value as a string, or falls back to the matching field default.
	 * For example, {"timeout":30} stores the string "30", while a missing timeout stores the int
	 * 60.
	 */
	public void OverrideTestDefaultParams(JSONObject testParams) {

		initTestKey("testTitle", testParams);
		initTestKey("testInstructions", testParams);
		initTestKey("testParam01", testParams);
		initTestKey("testParam02", testParams);
		initTestKey("askTitle", testParams);
		initTestKey("askDescription", testParams);
		initTestKey("passKey", testParams);
		initTestKey("failKey", testParams);
		initTestKey("timeout", testParams);
		initTestKey("alertTimeout", testParams);
		initTestKey("volumeLevel", testParams);
		initTestKey("volumeIncrease", testParams);

	}

	/**
	 * The flag is set only after internalTestDone returns. If the hook throws, the flag stays
	 * false and the Throwable goes to handleThrowable.
	 */
	public final void TestDone(boolean abTestPassed, boolean abTimeOut) {
		
		try {
		
			if (!m_bTestDoneCalled) {

				logSpecific("TestDone Called");
	
				internalTestDone(abTestPassed, abTimeOut);
				
				m_bTestDoneCalled = true;
			}

		} catch (Throwable t) {
			
			handleThrowable(t);
		
		}

	}
	
	/**
	 * Each step has its own try, so a failure while logging the stack still lets finish() run.
	 * When the proxy is null, no result is reported and the case is only logged.
	 */
	@Override
	public void handleThrowable(Throwable throwable) {
		
		if (mDiagnosticsProxy != null) {
            
        	mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Test Error"));
        
        }
        else {
        	
        	logSpecific("Diagnostics Proxy is null!");
        
        }
		
		logSpecific("Exception received in Test");
		
		try {
		
			logStackTrace(throwable.getStackTrace());
		
		}
		catch (Exception e1) {
		
			logSpecific("Exception in printing stacktrace");
		
		}
		
		try {
			
			finish();
		
		}
		catch (Exception e2) {
		
			logSpecific("Exception while finishing activity");
		
		}
		
	}

	/**
	 * Writes the field default for one key into m_jsonTestParams. A key with no case is passed
	 * over, and a JSONException from put is only logged.
	 */
	public void initTestJsonDefault(String strKey) {

		try {

			switch (strKey) {

				case "testTitle":
					m_jsonTestParams.put("testTitle", m_testTitleStr);
					break;
				case "testInstructions":
					m_jsonTestParams.put("testInstructions", m_testInsturcionsStr);
					break;
				case "testParam01":
					m_jsonTestParams.put("testParam01", m_testParam1);
					break;
				case "testParam02":
					m_jsonTestParams.put("testParam02", m_testParam2);
					break;
				case "volumeLevel":
					m_jsonTestParams.put("volumeLevel", m_volumeLevel);
					break;
				case "volumeIncrease":
					m_jsonTestParams.put("volumeIncrease", m_volumeIncrease);
					break;
				case "askTitle":
					m_jsonTestParams.put("askTitle", m_testAskTitle);
					break;
				case "askDescription":
					m_jsonTestParams.put("askDescription", m_testDescriptionStr);
					break;
				case "passKey":
					m_jsonTestParams.put("passKey", m_testPassKeyStr);
					break;
				case "failKey":
					m_jsonTestParams.put("failKey", m_testFailKeyStr);
					break;
				case "timeout":
					m_jsonTestParams.put("timeout", m_testTimeout);
					break;
				case "alertTimeout":
					m_jsonTestParams.put("alertTimeout", m_alertTimeout);
					break;

			}

		} catch (JSONException e) {

			Log.e(TAG, MessageFormatter.format(StringJoins.join("[TestLibraryActivity] (initTestJsonDefault) Exception ", e)));

		}

	}

	public void initTestKey(String strKey, JSONObject jsonObject) {

		if (jsonObject.has(strKey)) {

			try {

				// The pattern "<br/>" holds no regex metacharacters, so replaceAll matches it
				// literally.
				String val = jsonObject.getString(strKey).replaceAll("<br/>","\n");

				m_jsonTestParams.put(strKey, val);

			} catch (Exception e) {

				// Any failure here leaves that key in m_jsonTestParams unchanged and is only
				// logged.
				Log.e(TAG, MessageFormatter.format(StringJoins.join("[TestLibraryActivity] (initTestKey) Exception ", e)));

			}
		} else {

			initTestJsonDefault(strKey);

		}

	}

	/**
	 * Joins one line per frame with CRLF and logs them as one entry. A null or empty array logs an
	 * empty message.
	 */
	public static void logStackTrace(StackTraceElement[] stackTrace){

		StringBuilder message = new StringBuilder();

		if (stackTrace != null && stackTrace.length > 0) {

			for (StackTraceElement stackTraceElement : stackTrace) {

				message.append("[Exception Stack Trace] ").append(stackTraceElement.toString()).append("\r\n");
			}
		}

		Log.e(TAG, MessageFormatter.format(message.toString()));
	}
	
	public static void setOrientation(Activity activity){
		
		try{
			
			// API 26 and 27 get UNSPECIFIED, and every other version is locked to portrait.
			if( (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) || (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O_MR1))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}catch(Exception e){
			
			Log.e(TAG, MessageFormatter.format(StringJoins.join("[TestLibraryActivity] (setOrientation) Exception ", e)));
			
		}
		
	}
	
	/**
	 * Reads the preference on every press, so changes to it apply at once. testAborted also comes
	 * through here, so a blocked back key blocks aborts too.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences preferences  = getSharedPreferences(SET_BACK_BUTTON_DISABLED, Context.MODE_PRIVATE);
		boolean bBackButtonSet =  preferences.getBoolean(DISABLED, false);
		m_bShouldBlockBackButton = bBackButtonSet;
		if(!m_bShouldBlockBackButton)
			super.onBackPressed();
		else
			Log.e(TAG, MessageFormatter.format("[TestLibraryActivity] (onBackPressed) blocking back button press "));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setTitle("");
		
		// onPause uses this as the start of its 1500 ms grace window.
		m_nTestStartTime = System.currentTimeMillis();
		
		// Subclasses can change these flags by overriding getTestWindowManagerFlags.
		getWindow().addFlags(this.getTestWindowManagerFlags());
		
		setOrientation(this);
		
		// The loader is static and shared, and setSvgAsImage depends on it.
		m_ResourceLoader = ResourcesLoader.GetInstance(this);
		
		m_ResourceLoader.setResourceFolder(RESOURCE_FOLDER);
		
		m_cancelMsg = "";
		m_bResumeWasCalled = false;
		
		m_bBlockOnPauseBackKeyPressed = false;
		
		m_bOnTestCancelledCalled = false;
		
		m_bOnTestSkipCalled = false;
		
		m_bTestDoneCalled = false;
		
		m_screenLock = true;
		
		try {
			// When getExtras() returns null, the exception is caught and the session ID stays 0.
			m_nSessionID = getIntent().getExtras().getInt("sessionId");
			
			logSpecific("Current Test Session ID: " + m_nSessionID);
		
		} catch(Exception e) {
			
			logSpecific("Exception while trying to obtain Session ID in Test");
		
		}

		mBackManager = new PredictiveBackManager();
		// Back gestures go to handleBackPressed, which checks the same preference but calls
		// finish() directly.
		mBackManager.setup(this, this::handleBackPressed);
		
		// The proxy is created after the session ID is read so it receives the current value.
		mDiagnosticsProxy = new DiagnosticsProxy(m_nSessionID, this);
		
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// True only when a keyguard service exists and reports that it is locked.
		m_screenLock = keyguardManager != null && keyguardManager.isKeyguardLocked();
		
		m_bIsOnPauseCalledAfterTestDone = false;
		
		m_bShouldIgnoreTestInterruptions = false;

	}

	/**
	 * PredictiveBackManager calls this. Unlike onBackPressed, it finishes the activity instead of
	 * calling super.onBackPressed().
	 */
	private void handleBackPressed() {
		SharedPreferences preferences = getSharedPreferences(SET_BACK_BUTTON_DISABLED, Context.MODE_PRIVATE);
		m_bShouldBlockBackButton = preferences.getBoolean(DISABLED, false);

		if (m_bShouldBlockBackButton) {
			Log.e(TAG, MessageFormatter.format("[TestLibraryActivity] (onBackPressed) blocking back button press "));
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// The null check covers a destroy that happens before setup ran.
		if (mBackManager != null) {
			mBackManager.cleanup(this);
		}
		super.onDestroy();
	}

	/**
	 * Public and overridable; onCreate adds whatever this returns to the window.
	 */
	public int getTestWindowManagerFlags () {
		
		return WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 		|				//Used to attempt to dismiss the current running keyguard screen, if there is one
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 		|				//It allows an activity on top of the lock screen.
	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON			|				//Keep the screen on.
	            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;							//wake up
	
	}
	
	@Override
	public void onPause() {
		
		logSpecific("onPause Called");
		
		// For example, with onCreate at t=0, a pause at 1200 ms with no user-leave hint only calls
		// super and returns, while a pause at 2000 ms goes on to the checks.
		boolean bDelayedOnPause = (System.currentTimeMillis() - m_nTestStartTime < 1500);		
		if( bDelayedOnPause ){		
		
			// When isOnUserLeaveHintCalled is true, an early pause is still handled in full.
			if (!isOnUserLeaveHintCalled) {
			
				super.onPause();
				
				return;
			}
		
		}
		
		if( !m_bShouldIgnoreTestInterruptions ){			
			
			try{
				
				// This hook runs even when m_bBlockOnPauseBackKeyPressed is set.
				internalOnPause();			
				
				if (!m_bBlockOnPauseBackKeyPressed) {
				
					logSpecific("m_bBlockOnPauseBackKeyPressed dislabed");
		
			   		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			   		// A pause while the device is not interactive does not abort the test.
			   		boolean bScreenOn = powerManager.isInteractive();
					
					try{	
						
						logSpecific("Screen On: " + bScreenOn + " m_bIsOnPauseCalledAfterTestDone is: " + m_bIsOnPauseCalledAfterTestDone);
						
						//abort the test only if the screen is on and onPause() was not invoked after test done
						if( !m_bIsOnPauseCalledAfterTestDone && bScreenOn)
							testAborted();								
						
					} catch(Exception e){    			
						
						try {
							
							logSpecific("Exception in onPause: " + e);
						
						} catch(Exception e1) {
							
							logSpecific("Exception in logging, onPause");
						
						}
						
		    		} 
					
					if(m_bResumeWasCalled) {
						m_bResumeWasCalled = false;
						m_bIsOnPauseCalledAfterTestDone = false;
					}
				}
				
			} catch(Throwable t){				
				
				// Any Throwable here ends the test through handleThrowable.
				handleThrowable(t);
			
			}
		
		}else{
			
			logSpecific("Detected activity interruption - Ignoring! because m_bShouldIgnoreTestInterruptions == true");
		
		}
		
		// Every path through this method reaches super.onPause, as Android requires.
		super.onPause();
	
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Reapplies the system bars and content padding after each resume.
		restoreSystemUI();
	}

	@Override
	public final void onTestCancel() {
		
		try {
			
			// The flag is set before the hook runs, so later calls are ignored even if
			// internalOnTestCancel throws.
			if (!m_bOnTestCancelledCalled) {
				
				m_bOnTestCancelledCalled = true;
				
				logSpecific("onTestCancel Called");
		
				internalOnTestCancel();			
						
			} else {
				
				logSpecific("onTestCancel second call, ignoring");			
			
			}
			
		} catch(Throwable t){

			handleThrowable(t);
		
		}
		
	}

	@Override
	public void onTestCancelBackKey() {
		
		// The static message is set before cancelling so the cancel hook can read it.
		m_cancelMsg = "Back key pressed";
		onTestCancel();
		
	}
	
	@Override
	public void onTestSkip() {
		
		try {
		
			if (!m_bOnTestSkipCalled) {
			
				// The flag is set before the hook runs, so later skips are ignored even if the
				// first one throws.
				m_bOnTestSkipCalled = true;
			
				logSpecific("onTestSkip Called");
			
				internalOnTestSkip();				
		
			} else {
			
				logSpecific("onTestSkip second call, ignoring");			
			
			}
		
		} catch(Throwable t){
			
			handleThrowable(t);
		}
		
	}
	
	@Override
	public final void onTestStart(JSONObject aObjJSONExtendedTestParams) {

		try {

			if (aObjJSONExtendedTestParams.has("shouldBeTransparent")){

				mShouldBeTransparent = aObjJSONExtendedTestParams.getBoolean("shouldBeTransparent");
				if (mShouldBeTransparent) { //continoue only if it's transparent = true

					// The view is looked up by the runtime subclass's simple name, so each
					// subclass needs its own mapping.
					View v = DiagnosticsMainLayoutMapper.getInstance().findViewByString(this, this.getClass().getSimpleName());
					if (v != null) {
						v.setVisibility(View.GONE);
						setTheme(R.style.ThemeTransparent);
					}
					else{
						logSpecific("Failed to find view by string");
					}
				}
			}
			else {
				logSpecific("shouldBeTransparent parameter is not configured");
			}
		}
		catch(Exception e) {
			logSpecific(StringJoins.join("Failed to get transparent theme configuration: ", e));
		}

		try{
			// "showFooter" wins when present and defaults to false. Otherwise "showBottomToolbar"
			// decides and defaults to true, so an empty object shows the toolbar.
			if ( aObjJSONExtendedTestParams.has("showFooter") ){
				m_bShowBottomToolbar = aObjJSONExtendedTestParams.optBoolean("showFooter", false);
			}
			else {
				m_bShowBottomToolbar = aObjJSONExtendedTestParams.optBoolean("showBottomToolbar", true);
			}
			
			// This changes only when the key is present, and otherwise keeps the false set in
			// onCreate.
			if ( aObjJSONExtendedTestParams.has("shouldIgnoreTestInterruptions") ){				
				m_bShouldIgnoreTestInterruptions = aObjJSONExtendedTestParams.optBoolean("shouldIgnoreTestInterruptions", false);				
			}
			
			// The footer is set up before internalOnTestStart, so the subclass sees the final
			// buttons.
			initBottomToolbar(aObjJSONExtendedTestParams);
			
			internalOnTestStart(aObjJSONExtendedTestParams);
		}
		catch(Throwable t){
			
			handleThrowable(t);
		
		}
	}
	
	private void initBottomToolbar(final JSONObject aObjJSONExtendedTestParams){
		
		// INVISIBLE hides the row but keeps its space in the layout.
		if (! m_bShowBottomToolbar ){
			
			LinearLayout linearLayoutBtns = (LinearLayout)findViewById(R.id.layout_btns);
			View horizontalLineSeparator = findViewById(R.id.view_preview_linesep_btns);
											
			if(linearLayoutBtns != null)
				linearLayoutBtns.setVisibility(View.INVISIBLE);
			
			if(horizontalLineSeparator != null)
				horizontalLineSeparator.setVisibility(View.INVISIBLE);
			
		}
		
		// This block runs when at least one button exists, and each button is null-checked again
		// before it gets a listener.
		if ((findViewById(R.id.btn_diagnostics_skip) != null) || (findViewById(R.id.btn_diagnostics_abort) != null )){
		
			TextView skipBtn 	= (TextView)findViewById(R.id.btn_diagnostics_skip);
			TextView abortBtn 	= (TextView)findViewById(R.id.btn_diagnostics_abort);
			
			if (aObjJSONExtendedTestParams != null){
			
				if (aObjJSONExtendedTestParams.has("skipButtonCaption")){
					
					try{
						
						String skipButtonCaption = aObjJSONExtendedTestParams.getString("skipButtonCaption");
						
						m_skipButtonText = skipButtonCaption;
						
						// If the skip button is missing, setText throws and the catch logs it, but
						// m_skipButtonText is already stored.
						skipBtn.setText(skipButtonCaption);
						
					}catch(Exception e){
						
						logSpecific(StringJoins.join("Failed to handle skipButtonCaption: ", e));
					}		
				
				} 
				
				if (aObjJSONExtendedTestParams.has("abortButtonCaption")){
					
					try{
					
						String abortButtonCaption = aObjJSONExtendedTestParams.getString("abortButtonCaption");
						
						abortBtn.setText(abortButtonCaption);
					
					}catch(Exception e){
					
						logSpecific(StringJoins.join("Failed to handle abortButtonCaption: ", e));
					
					}			
				
				} 					
			}
			
			if (skipBtn != null) {
				
				skipBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {			
						
		    	        onTestSkip();
		    	    }
				});
			
			}
			
			if (abortBtn != null) {
				
				abortBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// When there is no proxy, an abort click does nothing, not even finish().
						if (mDiagnosticsProxy != null) {
			                
			            	mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("AbortAll"));
			            
			            	finish();
			            }
		    	    }
				});
			
			}	
		}
	}

	public void restoreSystemUI() {
		// VANILLA_ICE_CREAM is API 35, and older versions only log.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// Ensure window is available
			if (getWindow() == null || getWindow().getDecorView() == null) {
				Log.d(TAG, MessageFormatter.format("[TestLibraryActivity] Window not ready, skipping system UI fix"));
				return;
			}
			WindowInsetsHelper.restoreSystemInsets(getWindow());
			// Use WindowInsetsController to ensure bars are visible
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.show(WindowInsets.Type.systemBars());
			}
			// Re-apply padding to content view
			final View contentView = findViewById(android.R.id.content);
			if (contentView != null) {
				// Each resume sets a new listener, which replaces the one set before.
				contentView.setOnApplyWindowInsetsListener(new PaddingInsetsListener(0));
				contentView.requestApplyInsets(); // Trigger inset application
			}
		} else {
			Log.d(TAG, MessageFormatter.format(StringJoins.join(Build.VERSION.SDK_INT, "[TestLibraryActivity] No system UI fix needed for Android ")));
		}
	}
			
	/**
	 * The tag includes the runtime subclass's name, and every message is written at error level.
	 */
	private void logSpecific(String message){
		
			Log.e(TAG, MessageFormatter.format("[TestLibraryActivity] [" + this.getClass().getSimpleName() + "] " + message));
	}
	
	/**
	 * Returns the same view on success, or null when the SVG cannot be loaded from the device or
	 * decoded from base64.
	 */
	public ImageView setSvgAsImage(final ImageView view, String refOrId,
								   final boolean isFromRefActRes){
		
		SvgResource svg = null;
		
		if(isFromRefActRes){
			
			svg = m_ResourceLoader.GetSVGResourceFromDevice(refOrId);
		
		} else {
			
			svg = m_ResourceLoader.base64StringToSVG(refOrId);
		
		}
		
		if(svg == null) {
			
			logSpecific("(setSvgAsImage) svg is null");
			
			return null;
		
		}
		
		view.setImageDrawable(svg.toDrawable());
		
		return view;
	
	}
	
	/**
	 * Going through onBackPressed lets the back-disable preference also stop onPause from aborting
	 * the test.
	 */
	public void testAborted() {

		onBackPressed();
	
	}
	
}
