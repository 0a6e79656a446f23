/*
 * Runs an Android touch-accuracy test that shows a bullseye image at random spots and scores how
 * close each tap lands to it. onCreate builds the views and measures the toolbar,
 * internalOnTestStart reads the test parameters, starts the timeout and shows the instruction
 * toast, and onWindowFocusChanged measures the image to set its hit areas. Each ACTION_DOWN in
 * onTouchEvent passes through add_average, which adds points and moves the image via
 * getscreenwidth_height. After the last tap the average is compared with the threshold and
 * internalTestDone reports the result and finishes. The static ctx and timer are shared across all
 * of these steps.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class TouchAccuracy extends TestLibraryActivity implements DiagnosticsInterface
{
	/**
	 * Keys into m_jsonTestParams for the vibrate flag, the tap count, the pass threshold and the
	 * background color.
	 */
	private final static String DT_TOUCH_ACCURACY_VIBRATE = "testParam02";
	private final static String DT_AMOUNT_OF_TARGETS = "testParam03";
	private final static String DT_THRESHOLD = "testParam05";
	private final static String DT_BACKGROUND_COLOR = "testParam06";					//change color for background

	/**
	 * Last tap position, screen size used for the outside-image score steps, and the running score
	 * total.
	 */
	private float touch_x,touch_y,screen_width,screen_hight,scoreSum;
	private float leftSpace=0;
	private float rightSpace=0;
	private float upSpace=0;
	private float downSpace=0 ;
	/**
	 * Hit-box bounds measured from the image's top-left (x, y), plus an inner middle box that
	 * earns full marks.
	 */
	private float up_y,left_x,down_y,right_x,x_left_middle,x_right_middle,y_up_middle,y_down_middle;
	/**
	 * targets keeps the starting tap count for the average; width and height are the image size
	 * plus placement margins and stay 0 until onWindowFocusChanged measures the image.
	 */
	private int targets,x,y,width,height,nSkipButtonDeadZone;
	private Random random;
	private ImageView iconImg;
	private Vibrator vibrator;
	private FrameLayout container;
	private RelativeLayout layoutBtns;
	private String toastParams;
	private int amount_of_targets;
	private boolean vibrate = false;
	private boolean isLast;
	private float threshold;
	private Object m_testParam3;
	private Object m_testParam5;
	private Object m_testParam6;
	private Toast toast;
	/**
	 * Runs on the timer thread when the timeout expires and reports a timed-out failure through
	 * TestDone.
	 */
	private final Runnable timeout = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run() {
			TestDone(false,true);
		}
	};
	/**
	 * Static so the vibrate, toast and layout callbacks can reach the current activity; onDestroy
	 * clears it.
	 */
	private static Context ctx;
	private static ScheduledExecutorService timer;
	private boolean isTestDone = false;
	
	private void VibratePhone(Context context)
	{
		try{
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 100 milliseconds
			vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			// The cancel after the 50 ms sleep below ends this 100 ms vibration after about 50 ms.
			vibrator.vibrate(100);	
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e("mce", MessageFormatter.format("[TouchAccuracy] (VibratePhone) failed to sleep thread"));
			}
			if(vibrator != null)
				vibrator.cancel();
		}catch(Exception e){
			Log.e("mce", MessageFormatter.format("[TouchAccuracy] (VibratePhone) failed to stop vibrate"));
		}
	}
	
	/**
	 * Idempotent teardown: marks the test done, stops vibration and the toast, and shuts down the
	 * timer so a pending timeout can no longer fire.
	 */
	private void cleanUp()
	{
		isTestDone = true;
		
		try{
			if(vibrator != null){
				vibrator.cancel();
			}
		}catch(Exception e){
			Log.e("mce", MessageFormatter.format("[TouchAccuracy] (Cleanup) failed to stop vibration"));
		}
		
		try{
			if(toast != null) toast.cancel();
		}catch(Exception e){
			Log.e("mce", MessageFormatter.format("[TouchAccuracy] (Cleanup) failed to cancel toast"));
		}
		
		try{
			if(timer != null) timer.shutdownNow();
		}catch(Exception e){
			Log.e("mce", MessageFormatter.format("[TouchAccuracy] (Cleanup) failed to shutdown timer"));
		}
	}
	
	private void finishHardwareIsntAvailable()
	{
		isTestDone = true;
		cleanUp();
		if(mDiagnosticsProxy != null){
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		}
		this.finish();
	}
	
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		
		m_testParam1 = getString(ResourceIds.string.touch_accuracy_toast);
		m_testParam2 = "true";
		m_testParam3 = 500;
		m_testParam5 = 90;
		m_testTimeout = 2000;
		m_testParam6 = "#FFFFFF";
	}
	
	@Override
	public void OverrideTestDefaultParams(JSONObject jsonTestParams)
	{
		super.OverrideTestDefaultParams(jsonTestParams);
		
		initTestKey(DT_AMOUNT_OF_TARGETS, jsonTestParams);
		initTestKey(DT_BACKGROUND_COLOR, jsonTestParams);
		initTestKey(DT_THRESHOLD, jsonTestParams);
	}
	/**
	 * Scores one tap: 100 inside the middle box, 90 elsewhere on the image, and 70 down to 0
	 * outside it, then moves the image to a new random spot.
	 */
	public void add_average()
	{
		/**check if we touch in image*/
		if((touch_x>=x+left_x && touch_x<=x+right_x) && (touch_y>=y+up_y && touch_y<=y+down_y))
		{
			//if we touch in middle image
			if(((touch_x>=(x+x_left_middle) &&touch_x<=(x+x_right_middle)) && (touch_y>=(y+y_up_middle) && touch_y<=(y+y_down_middle))))
			{
				scoreSum=scoreSum+100;
				Log.d("mce", MessageFormatter.format("middle of image"));
			}
			
			else//if we touch in image and not in middle
			{
				scoreSum=scoreSum+90;
				Log.d("mce", MessageFormatter.format("in image"));
			}
			
			//vibrate on every touch
			if(vibrate)
			{
				VibratePhone(ctx);
			}
			
			/**sign for last target*/
			isLast=true;
		}
		
		else
		{
			/**isLast = false, we update the sign for the next target*/
			isLast=false;
			
			/**calc our deadZone*/
			leftSpace = (x+left_x)/8;
			rightSpace = (screen_width-(x+right_x))/8;
			upSpace = (y+up_y)/8;
			downSpace = (screen_hight-(y+down_y))/8;
			
			// the closer the touch is to the image, the more points it scores
			for(int i=0;i<=8;i++)
			{
				// Step 0 is the image itself and can't match a miss, so the first match is step 1
				// (70 points). Example: left edge 400 and step 50 put a tap at x=320 in step 2,
				// which adds 60 points when y falls in the same box.
				if(touch_x>=x+left_x-(leftSpace*i) && touch_x<=(x+right_x+(rightSpace*i)))
					if(touch_y>=y+up_y-(upSpace*i) && touch_y<=y+down_y+(downSpace*i))
					{
						scoreSum=scoreSum+((8-i)*10);
						break;
					}
			}
			
			Log.d("mce", MessageFormatter.format("out of image"));
		}
		getscreenwidth_height();
		iconImg.setX(x);
		iconImg.setY(y);
		iconImg.setVisibility(View.VISIBLE);

	}


	/**
	 * Picks a new random top-left and keeps at least 100 px from the top and left. Before the
	 * image is measured it uses fixed bounds: a 1080-wide screen gives x in 100..814.
	 */
	public void getscreenwidth_height()
	{
		Point screenSize = Screen.getScreenSize(this);

		if (width == 0)
		{
			x=random.nextInt(Math.max(screenSize.x-365,78))+100;
			y=random.nextInt(Math.max(screenSize.y-400-nSkipButtonDeadZone,108))+100;

			screen_width=screenSize.x;
			screen_hight=screenSize.y;
		}
		else
		{
			// Keeps the image about dead zone + 65 px above the bottom edge. nextInt throws if the
			// computed bound isn't positive.
			x=random.nextInt(screenSize.x-width-84)+100;
			y=random.nextInt(screenSize.y-height-84-nSkipButtonDeadZone)+100;

			screen_width=screenSize.x;
			screen_hight=screenSize.y;
		}
	}
	
	
	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanUp();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		this.finish();
	}
	
	@Override
	public void internalOnTestSkip()
	{
		cleanUp();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		this.finish();
	}
	
	
	
	@Override
	public void internalOnTestStart(JSONObject jsonTestParams)
	{	
		// Defaults run first so the JSON override can replace them.
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		
		timer = Executors.newSingleThreadScheduledExecutor();
		touch_x = 0;
		touch_y = 0;
		scoreSum = 0;
		leftSpace = 0;
		rightSpace = 0;
		upSpace = 0;
		downSpace = 0;
		m_bIsOnPauseCalledAfterTestDone = false;
		
		try
		{
			toastParams = m_jsonTestParams.getString("testParam01");
		}
		catch (Exception e)
		{
			toastParams = getString(ResourceIds.string.touch_accuracy_toast);
		}
		
		try
		{
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// Fallback timeout of 2000 seconds when no timeout key can be read.
			timer.schedule(timeout, 2000, TimeUnit.SECONDS);
		}
		
		try
		{
			amount_of_targets = m_jsonTestParams.getInt(DT_AMOUNT_OF_TARGETS);
		}
		catch (Exception e)
		{
			amount_of_targets = 5;
		}
		
		try
		{
			vibrate = m_jsonTestParams.getBoolean(DT_TOUCH_ACCURACY_VIBRATE);
		}
		catch (Exception e)
		{
			vibrate = true;
		}
		
		try
		{
			threshold = m_jsonTestParams.getInt(DT_THRESHOLD);
		}
		catch (Exception e)
		{
			threshold = 90;
		}
		
		// Saved because onTouchEvent counts amount_of_targets down.
		targets = amount_of_targets;
		
		String sBackgroundColor = "#FFFFFF"; 
		try
		{
			sBackgroundColor = m_jsonTestParams.getString(DT_BACKGROUND_COLOR);
		} 
		catch (Exception e)
		{
		}
		
		// Shows the instruction toast once, after the next layout pass, so the toolbar's position
		// is known; the listener removes itself.
		layoutBtns.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() 
			{
				toast = Toast.makeText(ctx, toastParams, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, layoutBtns.getTop() - layoutBtns.getHeight());
				toast.show();
				layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
			}
			
		});
		
		try 
		{
			if (container == null)
			{
				container = (FrameLayout) findViewById(ResourceIds.id.container);
			}
			// Color.parseColor throws on a bad string; the catch logs it and leaves the layout's
			// own background.
			int nColor = Color.parseColor(sBackgroundColor);
			container.setBackgroundColor(nColor);
		} 
		catch (Exception e) 
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[TouchAccuracy] (internalOnTestStart) failed to get background color ", e)));
		}
		
		// Fixed image-relative bounds used until onWindowFocusChanged replaces them with measured
		// ones. They also overwrite any bounds measured earlier.
		up_y = 100 ;
		left_x = 10 ;
		down_y = 390 ;
		right_x = 265 ;
		x_left_middle = 95 ;
		x_right_middle = 185 ;
		y_up_middle = 185 ;
		y_down_middle = 275 ;
	}
	
	@Override
	public void internalTestDone(boolean bSuccess, boolean bTimedOut) 
	{
		
		if(isLast){
			if(vibrate) VibratePhone(ctx);
		}
		
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanUp();
		// Timeouts come in with bSuccess false and get the timeout reason; low scores get the
		// failure reason.
		if (bSuccess)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else
		{
			mDiagnosticsProxy.done(
					new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(bTimedOut?DiagnosticsResultBuilder.TEST_TIMEOUT_REASON: DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		finish();
	}
	
	/**
	 * True when the screen size class is large or xlarge.
	 */
	public boolean istablet(){
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	
	/**	done after back pressed */
	@Override
	public void onBackPressed() {
		cleanUp();
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			// Must come before setContentView, or requestWindowFeature throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		}catch(Exception ex){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[TouchAccuracy]  failed to request FEATURE_NO_TITLE", ex)));
		}
				
		setContentView(ResourceIds.layout.activity_touch_accuracy);
		ctx = this;
		
		layoutBtns = (RelativeLayout) findViewById(ResourceIds.id.layout_toolbar);
		layoutBtns.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() 
			{
				// The toolbar height plus 40 px is kept out of the image's vertical range. It
				// stays 0 until this first layout runs.
				nSkipButtonDeadZone = layoutBtns.getHeight() + 40;
				layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		mDiagnosticsProxy.ready();
		
		// finish() doesn't stop onCreate, so the views below are still set up.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			// no Touchscreen exists in this device
			finishHardwareIsntAvailable();
		}
		
		container  = (FrameLayout) findViewById(ResourceIds.id.container);
		random = new Random();
		
		// First position uses the unmeasured fallback bounds, since width is still 0.
		getscreenwidth_height();
		
		iconImg = (ImageView)findViewById(ResourceIds.id.bullseye);
		try {
			iconImg =(ImageView)findViewById(ResourceIds.id.bullseye);
			SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice("bullseye.svg");	
			iconImg.setImageDrawable(svg.toDrawable());
		}
		catch (Exception ex) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[TouchAccuracy] failed to get svg ", ex)));
		}
	}
	
	@Override
	public void onDestroy() {
		// Cleared only when it still points at this instance, so a newer activity's context
		// survives.
		if (ctx == this) ctx = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// Every tap but the last is scored. With 5 targets, taps 1 to 4 are scored and tap 5
			// averages scoreSum/4. With 1 target the average is 0/0 = NaN, which fails the >=
			// check.
			if(--amount_of_targets > 0){
				touch_x = event.getX();
				touch_y = event.getY();
				add_average();
			}
			else{
				float finalAverage = scoreSum/(targets - 1);
				Log.d("mce", MessageFormatter.format("average = " + finalAverage));
				// Guards against a second report if more taps arrive after the result.
				if(!isTestDone){
					isTestDone = true;
					internalTestDone(finalAverage >= threshold, false);
				}
			}
		}
	    return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Size padded by 20 and 80 px for the margins that getscreenwidth_height leaves. Runs on
		// every focus change, including focus loss.
		width = iconImg.getWidth() + 20;
		height = iconImg.getHeight() + 80;
		
		left_x = 0;
		right_x = iconImg.getWidth();
		up_y = 0;
		down_y = iconImg.getHeight();
		// The middle box is the central half in each direction: a 200x200 image gives 50..150 on
		// both axes.
		x_left_middle = right_x/4;
		x_right_middle = right_x-x_left_middle;
		y_up_middle = down_y/4;
		y_down_middle = down_y-y_up_middle;
		
		iconImg.setVisibility(View.VISIBLE);
		iconImg.setX(x);
		iconImg.setY(y);
		
		iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
