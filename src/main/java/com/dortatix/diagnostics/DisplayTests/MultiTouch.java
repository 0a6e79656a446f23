/*
 * Runs a multi-touch screen test: each touch is drawn as a colored ring on an off-screen bitmap,
 * and that bitmap is shown as the layout background. The test passes once the number of fingers
 * down at once reaches the maximum from testParam01, and fails when the timeout runs out. onCreate
 * must run first, since it records the screen size newCanvas uses, stores the static context
 * internalTestDone finishes through, and finds the text views. internalOnTestStart then reads
 * parameters and builds the canvas, color table, timeout task and on-screen countdown.
 * onTouchEvent clears the canvas on each event, gives each new pointer id a color slot, and tracks
 * the peak pointer count that drawCircle and the pointer-up case compare with the maximum.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class MultiTouch extends TestLibraryActivity implements DiagnosticsInterface {
	/**
	 * Static, so shared by all instances; created in internalOnTestStart and stopped in cleanup
	 * and internalTestDone.
	 */
	private static ScheduledExecutorService	timer;
	/**
	 * Set in onCreate; internalTestDone casts it back to MultiTouch to finish the activity.
	 */
	private static Context ctx;
	private RelativeLayout Relative_layout;
	private Canvas canvas;
	private Paint paint;
	/**
	 * Pointer id to position in colors, filled on down events and never cleared, so an id seen
	 * again keeps its earlier slot.
	 */
	private final HashMap<Integer, Integer> colorsMap = new HashMap<Integer, Integer>();
	private Bitmap bg;
	private String[] string_colors;
    private int[] colors;
	/**
	 * peakPointerCount is the most pointers seen in the current gesture and goes back to 0 on
	 * ACTION_UP; amount_of_fingers counts re-presses at that peak, and drawing stops once it
	 * exceeds max_amount_of_fingers.
	 */
	private int index, width, height,peakPointerCount,amount_of_fingers,count_timer,max_amount_of_fingers;
	private PointF currentPoint,oneTouchPoint = null;
	private SparseArray<PointF> mActivePointers;
	private TextView test_countdown_Timer,fingers_num;
	private CountDownTimer countDownTimer;
	/**
	 * Record whether a pointer-up or a full release happened since the test started; onTouchEvent
	 * reads them to spot a finger lifted and put back.
	 */
	private boolean ACTION_POINTER_UP, ACTION_UP;
	
	private String BackgroundColor;
	
	private Object m_testParam3;
	
	private Object m_testParam4;
	
	private Object m_testParam5;

	/**
	 * The null checks let this run before internalOnTestStart has created the executor or the
	 * countdown.
	 */
	private void cleanup() {
		if (timer != null) {
			timer.shutdownNow();
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
	/**
	 * Records the point, draws a ring of radius 100 on the shared bitmap, then swaps in a new
	 * drawable so the layout shows the updated pixels.
	 */
	private void drawCircle(int pointerId, PointF point) {
		mActivePointers.put(pointerId, point);
		// White is used when the pointer has no color slot, or when
		// its slot is past the end of colors.
		int color = Color.WHITE;
		try {
			if (colorsMap.containsKey(pointerId)) {
				Integer index = colorsMap.get(pointerId);
				color = colors[index];
			}
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[MultiTouch] (drawCircle) failed to change color " + e));
		}
		// Drawing stops once the re-press count passes the maximum; the pass check below runs
		// either way.
		if (amount_of_fingers <= max_amount_of_fingers) {
			if (point != null) {
				float x = point.x;
				float y = point.y;
				paint.setColor(color);
				float radius = 100f;
				canvas.drawCircle(x, y, radius, paint);
				Relative_layout.setBackground(new BitmapDrawable(ctx.getResources(), bg));

			}
		}
		// With the default maximum of 2, the second finger's own pointer-down sees the old peak,
		// but the next move event finds the peak at 2 and passes the test.
		if (peakPointerCount >= max_amount_of_fingers)
			TestDone(true, false);

	}
	/**
	 * Reports CANCELED rather than FAIL when the device lacks a touchscreen.
	 */
	private void finishHardwareIsntAvailable() {
		cleanup();

		if (mDiagnosticsProxy != null)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
		}
		finish();
	}
	@Override
	public void InitTestDefaultParams() {

		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.multi_touch_header);
		m_testInsturcionsStr = getString(R.string.multi_touch_instructions);
		m_testTimeout = 10;
		m_testParam1 = 2; // max amount of fingers default value
		// Colon-separated colors, split into colors by internalOnTestStart.
		m_testParam2 = "#FF0000:#FF00FF:#9900FF:#0000FF:#00F0FF:#33CCCC:#00FF00:#FF9000:#FFFF00:#FFFFFF";
		m_testParam3 = 10;
		m_testParam4 = "#000000"; // background color default value
		m_testParam5 = "true"; // display finger num

	}
	@Override
	public void OverrideTestDefaultParams(org.json.JSONObject json) {
		super.OverrideTestDefaultParams(json);

		initTestKey("testParam03", json);
		initTestKey("testParam04", json);
		initTestKey("testParam05", json);
	}
	public void OverrideTexts() {

		try {
            TextView headerView = (TextView) findViewById(R.id.multi_touch_header);
            headerView.setText(m_jsonTestParams.getString("testTitle"));

			TextView instructionsView = (TextView) findViewById(R.id.multi_touch_instructions);
			instructionsView.setText(m_jsonTestParams.getString("testInstructions"));

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[MultiTouch] (OverrideTexts) failed to get param from Json Exception: " + e));
		}
	}
	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}
	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}
	@Override
	public void internalOnTestStart(JSONObject testParams) {

		// Defaults first, so any key missing from testParams keeps its default value.
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();
		m_cancelMsg = "";
		mActivePointers = new SparseArray<PointF>();
		timer = Executors.newSingleThreadScheduledExecutor();
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6f);
		index = 0;
		peakPointerCount = 0;
		amount_of_fingers = 0;
		fingers_num.setText("0");
		ACTION_POINTER_UP = false;
		ACTION_UP = false;
		try {
			// The delay is read in seconds from "timeout"; when the task fires on the executor
			// thread, it fails the test as timed out.
			timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to schedule timet Exception: " + e));
		}
		try {
			// If the read fails, the hard-coded defaults below are used.
			max_amount_of_fingers = m_jsonTestParams.getInt("testParam01"); 
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to set max_amount_of_fingers Exception: " + e));
			max_amount_of_fingers = 2; 
		}
		try {
			count_timer = m_jsonTestParams.getInt("timeout");
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to set count_timer Exception: " + e));
			count_timer = 10;
		}
		try {
			BackgroundColor = m_jsonTestParams.getString("testParam04"); 
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to change color Exception: " + e)); 
			BackgroundColor = "#000000";
		}
		// Must follow the BackgroundColor read, because newCanvas paints the bitmap with that
		// color.
		newCanvas();
		try {
			if (Relative_layout == null)
				Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
			// parseColor throws on a malformed string; the catch leaves the layout color
			// unchanged.
			final int color = Color.parseColor(BackgroundColor);
			Relative_layout.setBackgroundColor(color);
			getWindow().getDecorView().setBackgroundColor(color);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to change background color " + e));
		}
		boolean display_finger_number = true;
		try {
			display_finger_number = m_jsonTestParams.getBoolean("testParam05"); 
		} catch (Exception e) {
			Log.e("mce",MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to get display_fingers_num from Json Exception: " + e));
			display_finger_number = true;
		}
		// Only makes the count visible; a false value leaves the view as it is.
		if (display_finger_number)
			fingers_num.setVisibility(View.VISIBLE);
		try {
			string_colors = m_jsonTestParams.getString("testParam02").split(":");
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[MultiTouch] (internalOnTestStart) failed to change background color " + e));
		}
		colors = new int[string_colors.length];
		for (int i=0; i < string_colors.length; i++)
			colors[i] = Color.parseColor(string_colors[i]);	    


		if (countDownTimer != null)
			countDownTimer.cancel();
		// With a timeout of 10 this runs 10000 ms and ticks each second, showing 9999 / 1000 = 9
		// on the first tick and so on, with 0 set at the end.
		countDownTimer = new CountDownTimer(count_timer * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				test_countdown_Timer.setText(String.valueOf(millisUntilFinished / 1000));
			}

			public void onFinish() {
				test_countdown_Timer.setText("0");
			}
		}.start();

	}
	/**
	 * Wraps the task in MCERunnable with the activity's throwable handler.
	 */
	private final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};
	@Override
	public void internalTestDone(boolean bSuccess, boolean bTimeOut) {
		m_bIsOnPauseCalledAfterTestDone = true;
		// cleanup below also shuts the executor down; that second call does nothing more.
		timer.shutdownNow();
		cleanup();
		if (bSuccess)		
		{			
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.FAIL).reason(bTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		((MultiTouch) ctx).finish();

	}
	/**
	 * width and height come from onCreate, so this can only run after it.
	 */
	public void newCanvas() {
		bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bg);
		canvas.drawColor(Color.parseColor(BackgroundColor));
	}
	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_touch);
		Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
		final Point size = Screen.getScreenSize(this);
		height = size.y;
		width = size.x;
		Relative_layout.setMinimumWidth(width);
		Relative_layout.setMinimumHeight(height);
		test_countdown_Timer = (TextView) findViewById(R.id.test_countdown_Timer);
		fingers_num = (TextView) findViewById(R.id.fingers_num);
		fingers_num.setTextColor(Color.WHITE);
		test_countdown_Timer.setTextColor(Color.WHITE);
		ctx=this;

		// Signals readiness before the touchscreen check, so a device without one reports ready
		// and then cancels.
		mDiagnosticsProxy.ready();

		TextView t = (TextView) findViewById(R.id.multi_touch_header);
		PackageManager manager = this.getPackageManager();
		if (!manager.hasSystemFeature("android.hardware.touchscreen"))
			finishHardwareIsntAvailable();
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
		// pointerIndex and id refer to the pointer that changed, which matters only for down and
		// up events.
		final int pointerIndex = event.getActionIndex();
		final int id = event.getPointerId(pointerIndex);
		final int maskedAction = event.getActionMasked();
		// Each event wipes the bitmap to the background, so only rings drawn in this event remain
		// visible.
		int color = Color.parseColor(BackgroundColor);
		canvas.drawColor(color);
		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:								

			// Slots cycle through 0 to 8: after slot 8 is given, index becomes 9 and the next new
			// id resets it to 0.
			if (!colorsMap.containsKey(id)) {
				if (index >= 9) index =0;
				colorsMap.put(id, index);
				index++;
			}
			currentPoint = new PointF();
			currentPoint.x = event.getX(pointerIndex);
			currentPoint.y = event.getY(pointerIndex);
			// Keeps the first finger's point so the next pointer-down can redraw it after the
			// canvas is cleared.
			oneTouchPoint = currentPoint; 
			// The first finger is stored and drawn under key 0, not its pointer id.
			drawCircle(0, currentPoint);
			break;

		// Falls through to ACTION_UP, so a cancelled gesture is handled like a full release.
		case MotionEvent.ACTION_CANCEL:
			fingers_num.setText("0");
		case MotionEvent.ACTION_UP:
			fingers_num.setText("0");
			ACTION_UP = true;
			color = Color.parseColor(BackgroundColor);
			canvas.drawColor(color);
			// Resetting the peak means a later gesture must reach the maximum again on its own.
			peakPointerCount = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerCount = event.getPointerCount();
			fingers_num.setText(String.valueOf(event.getPointerCount()));
			// The same currentPoint object is updated for each position, and the loop position i
			// is used as the key for color and storage.
			for (int i = 0; i < pointerCount; ++i) {
				currentPoint.x = event.getX(i);
				currentPoint.y = event.getY(i);
				drawCircle(i, currentPoint);
			}
			break;
		// getPointerCount still includes the lifting finger here.
		case MotionEvent.ACTION_POINTER_UP:
			ACTION_POINTER_UP = true;
			color = Color.parseColor(BackgroundColor);
			canvas.drawColor(color);
			fingers_num.setText(String.valueOf(event.getPointerCount() - 1));
			// The peak set at the last pointer-down is checked here too, as drawCircle did on the lift.
			if (peakPointerCount >= max_amount_of_fingers)
				TestDone(true, false);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			fingers_num.setText(String.valueOf(event.getPointerCount()));
			if (!colorsMap.containsKey(id)) {
				if (index >= 9) index =0;
				colorsMap.put(id, index);
				index++;
			}
			// Redraws the first finger once, because the clear at the top of this event erased its
			// ring.
			if (oneTouchPoint != null) {
				drawCircle(0,oneTouchPoint);
				oneTouchPoint = null;
			}
			currentPoint = new PointF();
			currentPoint.x = event.getX(pointerIndex);
			currentPoint.y = event.getY(pointerIndex);
			drawCircle(id, currentPoint);
			// new pointer down
			if (event.getPointerCount() > peakPointerCount)
				peakPointerCount = event.getPointerCount();
			// the pointer up and again pointer down
			else if ((event.getPointerCount() == peakPointerCount) &&
					ACTION_POINTER_UP && !ACTION_UP) {
				amount_of_fingers++;
				ACTION_POINTER_UP = false;
			}
			break;
		default:
			break;
		}
		// Returning true for each event keeps the whole gesture, including later pointer events,
		// coming to this activity.
		return true;
	}

}
