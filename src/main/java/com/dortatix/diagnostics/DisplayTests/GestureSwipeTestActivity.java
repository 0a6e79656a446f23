/*
 * A swipe test on the touchscreen. onCreate builds the screen and waits for the first layout pass
 * before it creates the gesture detectors, because they need the position of the skip button row.
 * internalOnTestStart loads the parameters, resets the swipe flags and schedules a timeout that
 * reports a failure. onTouchEvent passes each event to the detector and asks m_gd whether every
 * direction is done; the first time it is, the timeout is stopped and a pass is scheduled four
 * seconds later. Every way out calls cleanup and then reports one result through mDiagnosticsProxy
 * before finishing.
 */
package com.dortatix.diagnostics.DisplayTests;

import androidx.core.view.GestureDetectorCompat;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.DisplayTests.DisplayUtils.GestureDetector;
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

public class GestureSwipeTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

	/**
	 * Both are static and are created again on each test start; cleanup shuts them down and sets
	 * them back to null.
	 */
	private static ScheduledExecutorService timer,successTimer;
	/**
	 * These are static and public, so they outlive any single instance; internalOnTestStart
	 * replaces both with fresh four-element arrays.
	 */
	public static boolean[] mSwipeArr,temp;
	public static String[] swiped_directions;
	private GestureDetectorCompat mDetector;
	static int switcherIndex = 0;
	private final int m_timeToCloseTestAfterSuccess = 3;
	private TextView header,mTextStatus;
	private LinearLayout layoutBtns;
	private GestureDetector m_gd;
    public static String finish;
	private boolean m_closeTest;
	
	/**
	 * switcherIndex counts calls since the last test start, which resets it to 0; the 750 ms
	 * duration is set only while the index is 0 to 3, which covers the first four calls.
	 */
	public static void SetSwipeText(String m_caption) {

		// load the animation:
		Animation proFlipIn = new AlphaAnimation(0.0f, 1.0f);
		switch (switcherIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
			proFlipIn.setDuration(750);
		}
		switcherIndex++;

	}
	
	/**
	 * Runs on the timer executor when the timeout expires, and reports a timed-out failure.
	 */
	private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			GestureSwipeTestActivity.this.TestDone(false, true);
		
		}
	};
	
	/**
	 * Scheduled four seconds after every swipe is done, and reports a pass.
	 */
	private final Runnable testSuccessRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			GestureSwipeTestActivity.this.TestDone(true, false);
		
		}
	};
	
	/**
	 * shutdownNow drops any pending runnable. Setting the field to null makes a second call a
	 * no-op, and it also copes with onTouchEvent having already cleared timer.
	 */
	private void cleanup() {
		if(successTimer != null) {
			successTimer.shutdownNow();
			successTimer = null;
		}
		if(timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}
	
	private void finishHardwareIsntAvailable() {
		cleanup();
		if (mDiagnosticsProxy != null) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.CANCELED)
					.reason("Hardware isn't available"));
		}
		this.finish();
	}
	
	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		// Replaces the parameters with an empty object, so any key that nothing adds later makes
		// its read in internalOnTestStart throw, and the fallback there is used.
		m_jsonTestParams = new JSONObject();
		m_testTitleStr = getString(ResourceIds.string.gesture_swipe_header);
		m_testInsturcionsStr = getString(ResourceIds.string.gestrue_swipe_instructions);
		m_testTimeout = 30;			
		// Four messages separated by "|", in the order left, right, up, down; internalOnTestStart
		// splits testParam01 in the same way.
		m_testParam1 = "Successfully swiped left.|Successfully swiped right.|Successfully swiped up.|Successfully swiped down.";
		m_testParam2 ="Finished swiping all directions successfully.";
	}
	
	/**
	 * If any read throws, only views that are still empty get the defaults. For example, if
	 * testTitle is present but testInstructions is missing, the header keeps the JSON title and
	 * only the instructions fall back.
	 */
	public void OverrideTexts() {
		try {
			
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));		

		} catch (Exception e) {
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
			
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (OverrideTexts) exception: ",e)));
		}
	}
	
	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		// The abort reason is m_cancelMsg, which onBackPressed sets before it cancels.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		finish();
	}
	
	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}
	
	@Override
	public void internalOnTestStart(JSONObject params) {
		// These three run in this order so that the texts and the reads below see the final
		// parameters.
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		OverrideTexts();		
		m_bIsOnPauseCalledAfterTestDone = false;
		// Re-arms the guard in onTouchEvent, so the success report can be scheduled once per run.
		m_closeTest = true;
		switcherIndex = 0;
		timer = Executors.newSingleThreadScheduledExecutor();
		successTimer = Executors.newSingleThreadScheduledExecutor();
		mSwipeArr = new boolean[4];
		temp = new boolean[4];
		
		for (int i = 0; i < mSwipeArr.length; i++) {
			temp[i] = mSwipeArr[i] = false;
		}		
		try{
			
			// getInt throws when the key is missing or is not a number, and the catch then uses 30
			// s. For example, {"timeout": 45} gives a 45 s limit.
			timer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			
		}catch(Exception e){
			
			timer.schedule(testTimerRunnable, 30, TimeUnit.SECONDS);
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (internalOnTestStart) exception: ", e)));
		}
		
		try{
			
			// The "|" is escaped because split takes a regular expression; the default text gives
			// four messages. If the key is missing, the static field keeps whatever value it had
			// before.
			swiped_directions = m_jsonTestParams.getString("testParam01").split("\\|");
		
		}catch(Exception e){
			
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (internalOnTestStart) swiped_directions exception: ", e)));
		}
		
		try{
			
			// This static text falls back to the same sentence as the m_testParam2 default.
			finish = m_jsonTestParams.getString("testParam02");
			
		}catch(Exception e){	
			
			finish = "Finished swiping all directions successfully.";
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (internalOnTestStart) finish exception: ", e)));
		}
	}
	
	@Override
	public void internalTestDone(boolean succeded, boolean isTimedOut) {		
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();

		// A failure is marked as a timeout only when testTimerRunnable set isTimedOut.
		if (succeded) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(isTimedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
									   : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		finish();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The generic diagnostics layout is shared with other tests; the two image loads below
		// have separate try blocks, so a missing icon does not stop the swipe picture.
		setContentView(ResourceIds.layout.activity_diagnostics_generic);
		
		header = (TextView) findViewById(ResourceIds.id.generic_text_header);
		mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);
		layoutBtns = (LinearLayout) findViewById(ResourceIds.id.layout_skip);
		
		try {
			
			ImageView img_icon = (ImageView)findViewById(ResourceIds.id.generic_icon);
			img_icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").toDrawable());
			img_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		} catch (Exception e) {
			
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (onCreate) Exception: ", e)));
		}
		
		try {
			
			ImageView img_policy = (ImageView)findViewById(ResourceIds.id.generic_image_full);
			img_policy.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("displayswip.svg").toDrawable());
			img_policy.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		} catch (Exception e) {
			
			Log.e("mce", MessageFormatter.format(StringJoins.join("[GestureSwipeTestActivity] (onCreate) failed to get resources exception: ", e)));
		}
		
		// layoutBtns has no top or height until it has been measured, so the detectors are built
		// on the first layout pass and the listener then removes itself. onTouchEvent uses both
		// detectors, so they must exist before it runs.
		layoutBtns.getViewTreeObserver().addOnGlobalLayoutListener(
			     new ViewTreeObserver.OnGlobalLayoutListener() {
			 @Override
			 public void onGlobalLayout() {
				 m_gd = new GestureDetector(GestureSwipeTestActivity.this, layoutBtns.getTop(), layoutBtns.getHeight());
				 mDetector = new GestureDetectorCompat(GestureSwipeTestActivity.this,m_gd);
				 // layout is measured, do stuff based on the values
				 layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			 }
		});
		
		

		// ready is sent even on a device without a touchscreen; that check follows and reports
		// CANCELED before the activity finishes.
		mDiagnosticsProxy.ready();

		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN)) {
			finishHardwareIsntAvailable();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, and selections are reported as handled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public void onBackPressed(){
        
	    // The toast is held statically by GestureDetector, so it is cancelled here before the test
	    // is aborted.
	    if(GestureDetector.toast!=null){
	    	
	        GestureDetector.toast.cancel();
	    }
	    
	    m_cancelMsg="Back key pressed";
	    this.onTestCancel();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		mDetector.onTouchEvent(event);
		
		// DoneTest is checked after every event, and m_closeTest stops later touches from
		// scheduling the pass a second time.
		if (m_gd.DoneTest(mSwipeArr) == true) {
			
			 if(m_closeTest){
		            m_closeTest = false;
		            
		            // The test timeout is stopped here, so it cannot fire during this 4 s delay
		            // and cancel the success report.
		            timer.shutdownNow();
		            timer = null;
		            successTimer.schedule(testSuccessRunnable, 4, TimeUnit.SECONDS);
		        }
		}
			
		// The event is always reported as not consumed, whatever the detector did with it.
		return false;
	}


}
