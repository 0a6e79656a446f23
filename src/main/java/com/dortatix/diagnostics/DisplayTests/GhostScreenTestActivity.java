/*
 * A ghost-touch screen test that passes only if the screen reports no touch until a countdown
 * ends. internalOnTestStart starts two clocks: a scheduled timeout that reports a timed-out
 * failure, and a CountDownTimer that shows the seconds left and reports a pass when it runs out. A
 * down, up or move event on the image or instructions layouts, or reaching the activity, fails the
 * test at once. internalTestDone stops both clocks, turns any result into a pass once the
 * countdown has finished, reports it and closes the screen through ctx.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GhostScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
	
	private RelativeLayout rlImage, rlInstructions;
	/**
	 * Set only by the countdown's onFinish; internalTestDone checks it to force a pass.
	 */
	boolean isFinished = false;
	private TextView header, mTextStatus, test_countdown_Timer;
	private static ScheduledExecutorService timer;
	private CountDownTimer countDownTimer;
	private int count_timer;
	private Object m_testParam1;
	/**
	 * This screen; internalTestDone finishes through
	 * it.
	 */
	private Context ctx;
		
	/**
	 * Runs on the timer executor and reports a timed-out failure.
	 */
	private final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {		
			TestDone(false, true);
		}
	};
	
	/**
	 * The executor is not set to null, so it is re-created on each start; cancelling the countdown
	 * stops any further onTick or onFinish calls.
	 */
	private void cleanup(){
		
		if (timer != null)
			timer.shutdownNow();
		
		if (countDownTimer != null)
			countDownTimer.cancel();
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
	
	private boolean onTouchDecision(MotionEvent event) {
		
		// Only events that reach the activity and not the two layouts come here; other actions are
		// reported as unhandled.
		int action = event.getAction();
		
        switch (action){ 
        
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:

				TestDone(false, false);
				return true;
            default:
    			return false;
        } 
    }
	
	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(ResourceIds.string.ghost_screen_test_header);
		m_testInsturcionsStr = getString(ResourceIds.string.ghost_screen_test_instructions);
		m_testTimeout = 15;			
		// Matches the 10000 ms used when testParam01 cannot be read.
		m_testParam1 = 10000;		
	}
	
	@Override
	public void OverrideTestDefaultParams(JSONObject params) {
		super.OverrideTestDefaultParams(params);
		// internalOnTestStart reads testParam01 as the countdown length in milliseconds.
		initTestKey("testParam01",params);	
	}
	
	public void OverrideTexts() {
		try {
			
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));		

		} catch (Exception e) {
			// Defaults are only filled into views that are still empty when either read throws.
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);			
		}
	}
	
	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		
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
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);		
		OverrideTexts();
		// Cleared so that a back-key message from an earlier run is not reused.
		m_cancelMsg = "";
		
		timer = Executors.newSingleThreadScheduledExecutor();
		
		try{	
			
			// With the 15 s default and the 10000 ms countdown, the countdown normally ends first.
			// A timeout shorter than the countdown makes the test fail as timed out.
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		
		}
		catch(Exception e){			
			
			timer.schedule(timeout, 15, TimeUnit.SECONDS);		
				}
		
		try{
			count_timer = m_jsonTestParams.getInt("testParam01");
		}catch(Exception e){
			
			count_timer = 10000;
		}
		
		// The extra 100 ms gives the first tick about 10100 ms for a 10000 ms count, so it shows
		// 10 before counting down once per second.
		countDownTimer = new CountDownTimer((long) (count_timer+100) , 1000) {

			public void onTick(long millisUntilFinished) {
				test_countdown_Timer.setText(String.valueOf(millisUntilFinished / 1000));
			}

			public void onFinish() {
				isFinished = true;
				test_countdown_Timer.setText("00:00:00");
				TestDone(true, false);
				finish();
			}

		};
		
		countDownTimer.start();		
	}
	
	@Override
	public void internalTestDone(boolean succeded, boolean isTimedOut) {
		m_bIsOnPauseCalledAfterTestDone = true;		
		// Once the countdown has finished, any result that arrives is reported as a pass.
		if(isFinished)
			succeded = true;		
		cleanup();
		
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
		
		((GhostScreenTestActivity)ctx).finish();
	}
	
	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		

		setContentView(ResourceIds.layout.activity_diagnostics_generic);	
		
		header = (TextView) findViewById(ResourceIds.id.generic_text_header);
		mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);
		
		// This lookup is outside the try, but both images are set inside it, so a failure loading
		// the icon also leaves this image unset, and the empty catch hides it.
		ImageView img_policy = (ImageView)findViewById(ResourceIds.id.generic_image_full);
		
		try {

			ImageView img_icon = (ImageView)findViewById(ResourceIds.id.generic_icon);
			img_icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").toDrawable());
			img_policy.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ghostscreen.svg").toDrawable());

			img_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			img_policy.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		} catch (Exception e) {
		}

		rlInstructions = (RelativeLayout) findViewById(ResourceIds.id.generic_linear_instructions); 
		rlImage = (RelativeLayout) findViewById(ResourceIds.id.layout_img);
		
		// The listener consumes every action on the two layouts, but only down, up and move fail
		// the test.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:

					TestDone(false, false);
					return true;
				default:
					return true;
				}
			}
		};
		
		rlImage.setOnTouchListener(touchListener);
		rlInstructions.setOnTouchListener(touchListener);
		test_countdown_Timer = (TextView) findViewById(ResourceIds.id.generic_countdown_timer);
		test_countdown_Timer.setVisibility(View.VISIBLE);
		test_countdown_Timer.setTextColor(Color.BLACK);
		// internalTestDone finishes through this reference, so it must be set before any result
		// can be reported.
		ctx = this;		
		
		mDiagnosticsProxy.ready();

		// Without a touchscreen the test cannot be run; it is reported as CANCELED after ready.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN)) {
			finishHardwareIsntAvailable();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		return onTouchDecision(event);
	}
}
