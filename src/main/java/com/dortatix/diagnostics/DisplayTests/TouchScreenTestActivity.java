/*
 * Runs a touch-screen coverage test. After a start request it checks for touchscreen hardware,
 * arms a timeout and parses the brush colour. It also computes the brush size and screen area, and
 * stores those values and the latest touch point in public static fields, read through getX and
 * getY. A pass arrives as a local broadcast named touchScreenTestResults whose Done extra is true,
 * while testTimer reports a timed-out failure. internalOnTestStart relies on onCreate having
 * created the broadcast manager, and every result-reporting method here, as well as pause, goes
 * through cleanUp.
 */
package com.dortatix.diagnostics.DisplayTests;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

public class TouchScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
    public static boolean bUserTouched;
    public static int m_colorOfBrush;
    public static int[] m_colorOfBrushRGB;
    public static int m_brushSize;
    public static TextView uncoverd_area;
    public static View background;
    static int height;
    static int width;
    public static Context ctx;
    /**
     * Brush size setting turned into a divisor in internalOnTestStart; the default of 10 gives a
     * divisor of 275.
     */
    public static int brush_percentages; //10%
    public static double circle_area;
    /**
     * Screen area divided by one brush circle's area, truncated: how many non-overlapping brush
     * circles would fill the screen.
     */
    public static int numOfMinToutch;
    public static int counter;
    static float x,y;
    public static double area;
    public static double filled_area;

    public Object m_testParam3;
    public Object m_testParam4;
    public Activity instance = this;

    private RelativeLayout layoutTitle;
    private LocalBroadcastManager localBroadcastManager;
    private int screenHeight, screenWidth;
    /**
     * Passes only when the Done extra is true; a false or absent Done is ignored and the timer
     * keeps running, and exceptions from TestDone are swallowed.
     */
    private final BroadcastReceiver panelColoringDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean isDone = bundle.getBoolean("Done");
            if(isDone)
            {
                try {
                    TestDone(true, false);
                }catch (Exception ignored){

                }
            }
        }
    };
    /**
     * Fires once after the configured timeout, cancels its own future, then reports a failure
     * flagged as timed out.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            timerHandler.cancel(true);
            TestDone(false, true);
        }
    };
    /**
     * Created fresh on each start and stopped by cleanUp; both stay null until the first start,
     * which is why cleanUp null-checks them.
     */
    private static ScheduledExecutorService timer;
    private static ScheduledFuture<?> timerHandler;

    /**
     * Used when the device lacks the touchscreen feature: the run ends as CANCELED with a fixed
     * reason instead of being tested.
     */
    private void finishHardwareIsntAvailable()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        if(mDiagnosticsProxy != null){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
        }
        finish();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.touch_screen_header);
        m_testInsturcionsStr = getString(R.string.touch_screen_instructions);
        m_testParam1 = "#00c100";
        //Selected brush color
        m_testParam2 = "#33cccc";
        //brush percentages
        m_testParam3 = 10;
        m_testParam4 = "true";

        m_testAskTitle = getString(R.string.touch_screen_header);
        // Default timeout, in the seconds unit testTimer is scheduled with.
        m_testTimeout = 10;
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject testParams) {
        super.OverrideTestDefaultParams(testParams);
        //Brush percentages
        initTestKey("testParam03", testParams);
        initTestKey("testParam04", testParams);
    }

    public void OverrideTexts() {
        try {
            // Both texts share one try, so a missing testTitle key makes getString throw and also
            // leaves the instructions at their layout text.
            TextView textView = findViewById(R.id.touch_screen_header);
            // Set the header from the jsonParams if available, or leaves the original text if not
            String str = m_jsonTestParams.getString("testTitle");
            textView.setText(str);

            //Set the instructions from the jsonParams if available
            textView = findViewById(R.id.touch_screen_instructions);
            str = m_jsonTestParams.getString("testInstructions");
            textView.setText(str);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void internalOnPause() {
        cleanUp();
    }

    @Override
    public void internalOnTestCancel() {
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        try {
            InitTestDefaultParams();
            bUserTouched = false;
            m_bIsOnPauseCalledAfterTestDone = false;
            OverrideTestDefaultParams(params);
            OverrideTexts();
            // Without a touchscreen, none of the timer, colour or receiver setup below runs.
            if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)){
                finishHardwareIsntAvailable();
                return;
            }
            else{
                timer = Executors.newSingleThreadScheduledExecutor();
                // The timer is armed before the colour is parsed. A malformed colour still leaves
                // the timeout running, but the exception skips the receiver registration, so such
                // a run can only end by timeout, cancel, skip or pause.
                timerHandler = timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
                m_colorOfBrushRGB = hex2Rgb(m_jsonTestParams.getString("testParam02"));
                m_colorOfBrush = Color.parseColor(m_jsonTestParams.getString("testParam02"));
                localBroadcastManager.registerReceiver(panelColoringDone, new IntentFilter("touchScreenTestResults"));
                area = 0.0;
                filled_area = 0.0;
            }
        }catch (Exception ignored){

        }
        // Falls back to 10 when testParam03 is missing or not an integer.
        try {
            brush_percentages = m_jsonTestParams.getInt("testParam03");
        } catch (Exception e) {
            brush_percentages = 10;
        }
        // With the default 10: 400 - 2500/100 - 100 = 275. Larger percentages shrink the divisor
        // and enlarge the brush. At 120 it reaches 0, the division below throws, and the catch
        // leaves the brush values unchanged.
        int denomination = 400 - brush_percentages*250/100 - 100;
        try {
            getScreenDimensions(this);
            // For a 1080 x 1920 screen: (10800 + 19200) / 275 = 109 after integer division, used
            // as a radius. The circle area is 109 * 109 * pi ≈ 37326, and 2073600 / 37326
            // truncates to 55 minimum touches.
            m_brushSize = (10 * screenHeight + 10 * screenWidth) / denomination;
            double brush_area = m_brushSize * m_brushSize * Math.PI;
            circle_area = brush_area;
            numOfMinToutch = (int) (area / brush_area);
        } catch (Exception ignored) {

        }

    }

    @Override
    public void internalTestDone(boolean success, boolean timedOut) {
        m_bIsOnPauseCalledAfterTestDone = true;
        // The timer is stopped before the result is reported, so testTimer no longer fires after
        // this result.
        cleanUp();
        if(success)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.touch_screen);
        // Must exist before internalOnTestStart and cleanUp, which both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        TextView textView = findViewById(R.id.touch_screen_header);
        uncoverd_area = findViewById(R.id.uncoverd_area);
        uncoverd_area.setTextColor(Color.BLACK);

        instance = this;

        background = findViewById(android.R.id.content);
        layoutTitle = (RelativeLayout) findViewById(R.id.title_layout);
        Point size = new Point();
        width = size.x;
        height = size.y;

        try {
            // Forces this ViewConfiguration to report no permanent menu key by writing its private
            // field; any reflection failure is ignored and leaves the device value.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }

        ctx = getApplicationContext();
        //Notify library that we are ready
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onDestroy() {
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
    public boolean onTouchEvent(MotionEvent motionEvent){
        x = motionEvent.getX();
        // The y coordinate is shifted 10 px upward from the raw touch point before getY hands it
        // out.
        y = motionEvent.getY() - 10;
        // Only the first touch after a start swaps the title background, since internalOnTestStart
        // resets bUserTouched to false.
        if(!bUserTouched) {
            layoutTitle.setBackground(getResources().getDrawable(R.drawable.border_transparent));
        }
        bUserTouched = true;
        // Returning true consumes every touch event.
        return true;
    }

    public static float getX() {
        return x;
    }

    public static float getY() {
        return y;
    }

    /**
     * Expects exactly the #RRGGBB form: "#33cccc" gives {51, 204, 204}. Shorter strings throw
     * StringIndexOutOfBoundsException, and an #AARRGGBB string would read the alpha pair as red.
     */
    public static int[] hex2Rgb(String colorStr) {
        return new int[]{
                Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
                Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
                Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) };
    }

    private void getScreenDimensions(Context context) {
        Point size = Screen.getScreenSize(context);
        screenWidth = size.x;
        screenHeight = size.y;
        // Pixel count of the screen, multiplied as int and then stored as a double.
        area = screenHeight*screenWidth;
    }

    /**
     * Tolerates repeated calls: the null checks cover a run whose timer was never created, and a
     * failed unregistration is ignored.
     */
    private void cleanUp()
    {
        try {
            if (timerHandler != null)
                timerHandler.cancel(true);
        }catch (Exception e){
            Log.e("mce", MessageFormatter.format("[TouchScreenTestActivity] (onTouchEvent) Exception: " + e));
        }
        // Broadcasts cancelThread on every cleanup, whether or not anything is listening.
        localBroadcastManager.sendBroadcast(new Intent("cancelThread"));
        try{
            localBroadcastManager.unregisterReceiver(panelColoringDone);
        }catch (Exception ignored){

        }
        if(timer != null)
            timer.shutdownNow();
    }

    /**
     * Callable from any thread because the update is posted to the main looper with zero delay; a
     * percent sign is appended, so "42" shows as 42%.
     */
    public void update_text(final String txt){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                uncoverd_area.setText(txt + "%");
            }
        }, 0);
    }
}
