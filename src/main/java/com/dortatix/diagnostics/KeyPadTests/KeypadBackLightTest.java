/*
 * Runs an Android keypad backlight test by acquiring and releasing a full wake lock in turns on a
 * background thread, then asking the user whether the key lights blinked. internalOnTestStart
 * reads parameters, creates the wake lock and two single-thread schedulers: one starts the flicker
 * thread after 3 seconds, the other fails the test when the overall timeout runs out. When
 * flickering ends without a cancel, DisplayTestMessage posts to the main looper, asks pass or fail
 * through the diagnostics proxy, and swaps the overall timeout for a shorter answer timeout. Each
 * ending path runs cleanup, reports a result to the proxy and finishes the activity.
 */
package com.dortatix.diagnostics.KeyPadTests;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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

public class KeypadBackLightTest extends TestLibraryActivity implements DiagnosticsInterface 
{
	/**
	 * Set in onCreate and used later by the wake lock creation and the runnables, so it must be
	 * assigned before internalOnTestStart runs.
	 */
	private static Context ctx;		
	
	//members
    private final int m_timeToStartBackLightTesting = 3;
    private final int m_timeBetweenBackLightFlickerInMili = 2000;
	/**
	 * Counts single ON or OFF steps, not full blinks, which is why testParam01 is doubled: a value
	 * of 3 gives 6 steps (ON, OFF, ON, OFF, ON, OFF).
	 */
	private int m_maxFlickerTimes;
	private int m_buttonsFlickerTime;
	/**
	 * Volatile because the flicker thread reads it while cancel, skip and done set it from other
	 * threads.
	 */
	private volatile boolean m_testCanceled;
	
	//ui 
	private TextView mTextStatus;
	
	/**
	 * Drives the overall test timeout; alertTimer drives the answer timeout and keyPadTestTimer
	 * the delayed flicker start.
	 */
	private static ScheduledExecutorService timer;
	private static ScheduledExecutorService alertTimer;
    private static ScheduledExecutorService keyPadTestTimer;
	
	/**
	 * While held, the screen and key backlight stay on; releasing it lets them go dark.
	 */
	private PowerManager.WakeLock m_wakeLock;
	
	private TextView header;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_diagnostics_generic);

		//ui
		header = (TextView) findViewById(R.id.generic_text_header);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        ImageView genericIcon = (ImageView) findViewById(R.id.generic_icon);
        ImageView genericImage = (ImageView) findViewById(R.id.generic_image_full);
		//add icons
		//main screen icon
		try {
            Drawable genericIconDrawable  = m_ResourceLoader.GetSVGResourceFromDevice("iconkeypad.svg").createPictureDrawable();
            genericIcon.setImageDrawable(genericIconDrawable);
        } catch (Exception e){
            Log.e("mce", MessageFormatter.format("[KeypadBackLightTest] (onCreate) failed to handle SVG icon: " + e));
        }
        //main screen image test instructions
        try {
            Drawable backLightDrawable  = m_ResourceLoader.GetSVGResourceFromDevice("keypad_backlight.svg").createPictureDrawable();
            genericImage.setImageDrawable(backLightDrawable);
        } catch (Exception e){
            Log.e("mce", MessageFormatter.format("[KeypadBackLightTest] (onCreate) failed to handle SVG image: " + e));
        }
        // Picture drawables built from SVG need software rendering, so both image views use a
        // software layer.
        genericIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        genericImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        KeypadBackLightTest.ctx = this;
		
		//notify proxy we are ready
        mDiagnosticsProxy.ready();
        PackageManager packageManager = getPackageManager();
        // Without a touchscreen the test reports CANCELED and finishes right away, after the proxy
        // was already told it is ready.
        boolean hasFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        if(!hasFeature)
        {
            finishHardwareIsntAvailable();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return true;
	}
	
	@Override
	public void InitTestDefaultParams() 
	{
		super.InitTestDefaultParams();
		m_testParam1 = 7;
		m_testTitleStr = getString(R.string.keypad_back_light_test_header);
		m_testInsturcionsStr = getString(R.string.keypad_back_light_test_instructions);
		m_testAskTitle = getString(R.string.keypad_back_light_test_askHeader);
		m_testDescriptionStr = getString(R.string.keypad_back_light_test_description);
	}
	
	public void OverrideTexts() 
	{
		//User Text
		try
		{
			// Both keys share one try, so a missing instructions key still keeps a title already
			// set here; the catch fills only views that are still empty.
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch (Exception err)
		{
			//default texts
			if(header.getText().equals(""))
				header.setText(m_testTitleStr);
			if(mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);					
		}		
	}
	
	@Override
	public void internalOnTestStart(JSONObject params) 
	{
		InitTestDefaultParams();
		// Defaults must be set first so parameters from the request can override them before texts
		// are shown.
		OverrideTestDefaultParams(params);
		OverrideTexts();
		
		m_bIsOnPauseCalledAfterTestDone = false;
		m_cancelMsg = "";
		
		try 
		{
			// Falls back to 4 steps (two blinks) when testParam01 is missing or not an integer.
			m_maxFlickerTimes = m_jsonTestParams.getInt("testParam01") * 2;
		} catch (Exception e) {
			m_maxFlickerTimes = 4;
		}
		
		alertTimer = null;
		m_buttonsFlickerTime = 0;
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen and backlight on as soon as
		// the lock is acquired.
		m_wakeLock = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MessageReader");
		timer = Executors.newSingleThreadScheduledExecutor();
		
		keyPadTestTimer  = Executors.newSingleThreadScheduledExecutor();
		// Flickering begins 3 seconds after start.
		keyPadTestTimer.schedule(testTimer,m_timeToStartBackLightTesting, TimeUnit.SECONDS);
		//Look for timeout (if specified) or use default timeout period
		try
		{
			// The timeout parameter is in seconds and defaults to 60; when it fires the test ends
			// as FAIL with the timeout reason.
			timer.schedule(testTimerRunnable, (m_jsonTestParams.getInt("timeout")), TimeUnit.SECONDS);
		}
		catch (Exception err)
		{
			timer.schedule(testTimerRunnable, 60, TimeUnit.SECONDS);
		}

		// Runs after the timers are scheduled, so cleanup must shut them down before CANCELED is
		// reported.
		if(!hasPermanentKeys(this))
		{
            cleanup();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
            finish();
		}
	}

	// Keys are permanent (no on-screen navigation bar) when the real display height equals the usable height
	public boolean hasPermanentKeys( Activity activity)
	{
		// Example: a real height of 2340 with a usable height of 2210 means an on-screen
		// navigation bar takes 130 pixels, so the result is false.
		boolean result = true;
		int realHeight=0;
		WindowManager windowManager = activity.getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
            Point realSize = Screen.getRealScreenSize(activity);
            realHeight = realSize.y;
            Point size = Screen.getScreenSize(activity);
            if (size.y != realHeight)
                result = false;
            return result;
        }
		else
            try
            {
                Point realSize = new Point();
                // If reflection fails, realHeight stays 0, so the height check below never matches
                // and the keys count as not permanent.
                Display.class.getMethod("getRealSize", Point.class).invoke(windowManager.getDefaultDisplay(), realSize);
                realHeight = realSize.y;
            } catch (Exception e)
            {
                Log.e("mce", MessageFormatter.format("[KeypadBackLightTest] (hasPermanentKeys) failed to get getRealSize: " + e));
            }

		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		if (dm.heightPixels != realHeight)
		{
			result = false;
		}

		return result;
	}

	@Override
	public void internalOnTestCancel() 
	{
        // The flag is set first so the flicker loop stops, and cleanup runs before done so no
        // timer can report a second result.
        m_testCanceled = true;
		m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
	}

	@Override
	public void internalOnTestSkip() 
	{
        m_testCanceled = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
	}

	@Override
	public void internalTestDone(boolean fBTestRes, boolean dueToTimeout)
	{
		// Setting the flag keeps the flicker thread from posting the question after the result is
		// sent.
		m_testCanceled = true;
		m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        if (fBTestRes)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(dueToTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Gives the cancel path a reason; other cancels report the empty message set at test
		// start.
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();		
	}	
	
	private void DisplayTestMessage(final boolean fBRes) 
	{
		//Show success and instructions on Test tool
		Handler mainHandler = new Handler(Looper.getMainLooper());
		
		// Posted to the main looper because askUser and the views need the UI thread; nothing
		// happens when fBRes is false.
		Runnable myRunnable = new MCERunnable(mThrowableHandler)
		{
			@Override
			public void mce_run() 
			{
				if(fBRes)
				{
					backlightOFF(ctx);
		
					try
					{
						String pass_key = m_jsonTestParams.getString("passKey");
						String fail_key = m_jsonTestParams.getString("failKey");
	
						// Captions are inserted as they stand, so passKey and failKey must
						// themselves be valid JSON values such as quoted strings; otherwise
						// parsing throws, the outer catch swallows it and no question is asked.
						String tempStr = "[{\"caption\" : " + pass_key 
						+ ", \"id\" : \"1\"},{\"caption\" :" + fail_key 
						+ ", \"id\" : \"2\"}]";
						
						final JSONArray answers = new JSONArray(tempStr);
						
						final ResponseCallback callback = new ResponseCallback() {
							
							@Override
							public void onResponse(JSONObject response) 
							{
								// A missing or non-numeric id leaves 0, which counts as a fail;
								// only id 1 passes.
								int selIndex = 0;
								try {
									selIndex = Integer.parseInt(response.getString("id"));
								} catch (Exception e) {
								} 
								

								boolean fBTestRes = (selIndex == 1)?true:false;
								
								TestDone(fBTestRes, false);
							}
						};
	
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal",  answers, callback, ctx);
						
						// Stops the overall timeout so only the answer timeout can end the test
						// from here.
						timer.shutdownNow();
					
						try
						{
							// If alertTimeout is missing, getInt throws after the executor already
							// exists, so the catch schedules the 10 second default on it.
							alertTimer = Executors.newSingleThreadScheduledExecutor();
		    				alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
						}
						catch(Exception err)
						{
							//Default Timeout
							alertTimer.schedule(testTimerRunnable, 10, TimeUnit.SECONDS);
						}
					}
						catch (Exception err)
					{
						//DoNothing
					}
				}					
			}
		};
		
		mainHandler.post(myRunnable);
	}

	/**
	 * The 2 second pause gives each OFF step a visible length; errors such as releasing a lock
	 * that is not held are ignored.
	 */
	private void backlightOFF(Context ctx) {
		
		try {
            m_wakeLock.release();
            Thread.sleep(2000);
        } catch(java.lang.Exception rr) {
            ;
        }

    }

    /**
     * The 2 second pause gives each ON step a visible length.
     */
    private void backlightON(Context ctx) {

        try {
            m_wakeLock.acquire();
            Thread.sleep(2000);
        } catch(java.lang.Exception rr) {
            ;
        }

    }



    /**
     * Shared by the overall and answer timers; either one firing ends the test as FAIL with the
     * timeout reason.
     */
    private final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run() 
		{
			TestDone(false,true);
		}
	};

    private final Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            backLightThread.start();
        }
    };

	
	/**
	 * A Thread can be started only once, so this test can run only once per activity instance.
	 */
	private final Thread backLightThread = new Thread(new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			// Even steps turn the light on and odd steps turn it off, each taking about 2 seconds;
			// with 4 steps the question appears after about 8 seconds.
			while (!m_testCanceled && m_buttonsFlickerTime < m_maxFlickerTimes)
			{
                Log.d("mce", MessageFormatter.format("[KeypadBackLightTest] m_maxFlicker time is : " + m_maxFlickerTimes));
                if (m_buttonsFlickerTime % 2 == 0)
                {
                    backlightON(ctx);
                } else
                {
                    backlightOFF(ctx);
                }
				m_buttonsFlickerTime++;
			}

			// On cancel, the lock is released so the screen is not kept on after the test ends.
			if(!m_testCanceled)
				DisplayTestMessage(true);
			else
				backlightOFF(ctx);

		}
	});

	/**
	 * Null checks are needed because the schedulers and lock do not exist yet when onCreate ends
	 * the test early.
	 */
	private void cleanup()
	{
        if(alertTimer != null)
        {
            alertTimer.shutdownNow();
        }
        if(timer != null)
        {
            timer.shutdownNow();
        }
        if(keyPadTestTimer != null)
        {
            keyPadTestTimer.shutdownNow();
        }
        try
        {
            if(m_wakeLock != null && m_wakeLock.isHeld())
            {
                m_wakeLock.release();
            }
        }
        catch (RuntimeException e)
        {
            Log.e("mce", MessageFormatter.format("[KeypadBackLightTest] (cleanup) failed to release wake lock: " + e));
        }

	}

    /**
     * Called from onCreate before any test start, so the proxy is checked for null before
     * reporting.
     */
    private void finishHardwareIsntAvailable()
    {
        cleanup();
        if (mDiagnosticsProxy != null)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
        }
        finish();
    }
}
