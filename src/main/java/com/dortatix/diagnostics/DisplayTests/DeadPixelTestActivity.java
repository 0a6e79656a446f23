/*
 * Runs a dead-pixel screen check: the whole window is filled with one solid color after another so
 * the user can look for pixels that don't light, then the user is asked to pass or fail the
 * screen. internalOnTestStart reads the parameters and parses the color list. It schedules an
 * overall timeout on a single-thread executor and starts a CountDownTimer whose ticks step through
 * the colors. When the countdown ends, DisplayMessage puts up a yes/no prompt through the
 * diagnostics proxy and swaps the overall timeout for a shorter alert timeout. The answer, a
 * timeout, a cancel and a skip each report one result to the proxy and then finish the activity.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class DeadPixelTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Starts at -1 so the first onTick raises it to 0 and shows panelColors[0] first.
     */
    private int counter = -1;
    private static boolean testStarted;
    private RelativeLayout Relative_layout;
    private TextView header, instructions;
    private CountDownTimer countDown;
    /**
     * Milliseconds each color stays on screen; like the other static fields it is shared by every
     * instance of this activity.
     */
    private static long m_cycleTime;
    private static int[] panelColors;
    private static int scenario;
    private long calculatedTime;
    private int length;
    private long m_testParam4;
    private static int m_cycleNumber;
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService alertTimer;
    /**
     * Shared by the overall timer and the alert timer, and run on their executor thread; if either
     * fires, the test is reported as a failure with the timeout reason.
     */
    private final Runnable testTimer = new MCERunnable (mThrowableHandler) {
        @Override
        public void mce_run() {
            DeadPixelTestActivity.this.internalTestDone(false, true);
        }
    };
    /**
     * Set in onCreate and passed to askUser as the context for the prompt.
     */
    private static Context ctx;

    /**
     * The white check uses the index as passed, before the modulo below; on a white panel the text
     * takes m_testParam3 (default "#000000") so it stays readable, and on any other color it is
     * white.
     */
    private void changeBackGroundColor(int value) {
        if (panelColors[value] == Color.WHITE) {
            header.setTextColor(Color.parseColor(m_testParam3.toString()));
            instructions.setTextColor(Color.parseColor(m_testParam3.toString()));
        } else {
            header.setTextColor(Color.parseColor("#FFFFFF"));
            instructions.setTextColor(Color.parseColor("#FFFFFF"));
        }
        // Keeps the index inside the array; callers already pass counter % length, so here it
        // changes nothing.
        value = value % length;
        Relative_layout.setBackgroundColor(panelColors[value]);
        try {
            // Coloring the decor view fills the whole window, not just the layout; if this throws,
            // the error is logged and only the layout keeps the new color.
            getWindow().getDecorView().setBackgroundColor(panelColors[value]);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                    "(changeBackGroundColor) failed to set background color to root view exception: ", e)));
        }
    }

    /**
     * shutdownNow drops a pending testTimer, so a timer cannot report a second result after the
     * test has ended.
     */
    private void cleanup() {
        if (countDown != null) {
            countDown.cancel();
        }
        if (timer != null) {
            timer.shutdownNow();
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }
    }

    /**
     * Does nothing unless fromTimeout is true; the prompt offers two buttons, id "1" captioned
     * with passKey and id "2" with failKey.
     */
    public void DisplayMessage(boolean fromTimeout) {
        if(fromTimeout) {
            try {
                JSONArray jsonArray = new JSONArray("[{\"caption\" : "+ m_jsonTestParams.getString("passKey")+", \"id\" : \"1\"},{\"caption\" :"+ m_jsonTestParams.getString("failKey")+", \"id\" : \"2\"}]");
                ResponseCallback callback = new ResponseCallback() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stays 0 if the response has no numeric id, and any id other than 1
                        // counts as a fail.
                        int id = 0;
                        try {
                            id = Integer.parseInt(response.getString("id"));

                        } catch (Exception e) {
                            Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                                    "(DisplayMessage) exception: ", e)));
                        }
                        internalTestDone(id == 1, false);
                    }
                };
                mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                        m_jsonTestParams.getString("askDescription"),
                        "normal",
                        jsonArray,
                        callback,
                        ctx);
                // The overall timeout is stopped here so it cannot fire while the prompt is open;
                // from now on only the alert timer limits how long the user has to answer.
                timer.shutdownNow();

                alertTimer = Executors.newSingleThreadScheduledExecutor();
                try {
                    // Waits alertTimeout seconds, or 10 seconds if that key is missing, and then
                    // reports a timeout failure through testTimer.
                    alertTimer.schedule(testTimer, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                } catch (Exception e){
                    alertTimer.schedule(testTimer, 10, TimeUnit.SECONDS);
                    Log.e("mce", MessageFormatter.format("[DeadPixelTestActivity] " +
                            "(DisplayMessage) failed to schedule alert timer exception: " + e));
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                        "(DisplayMessage) failed display message exception: ", e)));
            }
        }
    }

    /**
     * m_testParam1 holds the same five colors that internalOnTestStart falls back to when the
     * color list cannot be parsed.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = "";
        m_testInsturcionsStr = "";
        m_testParam1 = "#FFFF0000:#FF00FF00:#FF0000FF:#FF000000:#FFFFFFFF";
        m_testParam2 = 1;
        m_testAskTitle = getString(ResourceIds.string.dead_test_AskHeader);
        m_testPassKeyStr = "Yes";
        m_testFailKeyStr = "No";
        m_testDescriptionStr = getString(ResourceIds.string.dead_pixel_conclustion_msg);
        m_testTimeout = 20;
        m_alertTimeout = 10;

    }

    /**
     * If a key is missing, the error is logged and the remaining views are left as they are;
     * internalOnTestStart then sets header and instructions again from its own fields.
     */
    public void OverrideTexts() {
        try {
            TextView headerView = (TextView) findViewById(ResourceIds.id.DeadPixelHeader);
            headerView.setText(m_jsonTestParams.getString("testTitle"));
            TextView instructionsView = (TextView) findViewById(ResourceIds.id.dead_pixelInstructions);
            instructionsView.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                    "(OverrideTexts) exception: ", e)));
        }
    }

    /**
     * Stops everything that could still fire, then reports ABORTED with whatever m_cancelMsg holds
     * at that moment.
     */
    @Override
    public void internalOnTestCancel() {
        if (countDown != null)
            countDown.cancel();
        if (timer != null) {
            timer.shutdownNow();
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        testStarted = false;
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
    public void internalOnTestStart(JSONObject message) {
        // Defaults are loaded first and then overridden from the message; after that each
        // parameter below is read with its own fallback.
        InitTestDefaultParams();
        OverrideTestDefaultParams(message);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        alertTimer = null;
        // Each start gets a fresh executor, and alertTimer is cleared so cleanup only touches
        // timers that belong to this run.
        timer = Executors.newSingleThreadScheduledExecutor();
        try {
            // Number of passes through the color list; it falls back to 2, even though
            // InitTestDefaultParams sets m_testParam2 to 1.
            m_cycleNumber = message.getInt("testParam02");
        } catch (Exception e) {
            m_cycleNumber = 2;
        }
        try {
            m_testParam3 = message.getString("testParam03");
        } catch (JSONException e) {
            m_testParam3 = "#000000";
        }

        try {
            // Display time per color in milliseconds, 1000 if the key is absent.
            m_testParam4 = message.getLong("testParam04");
        } catch (Exception e) {
            m_testParam4 = 1000;
        }
        m_cycleTime = m_testParam4;

        try {
            m_testTitleStr = message.getString("testTitle");
        } catch (Exception e) {
            m_testTitleStr = "Dead Pixels";
        }

        try {
            // Unlike the title, the instructions are read from m_jsonTestParams rather than from
            // the message.
            m_testInsturcionsStr = m_jsonTestParams.getString("testInstructions");
        } catch (Exception e) {
            m_testInsturcionsStr = "Inspect the device screen to identify missing / dead pixels.";
        }

        try {
            // Colors are separated by colons; if any single entry fails to parse, the whole list
            // is dropped and the five defaults below are used.
            String[] colorsString = message.getString("testParam01").split(":");
            int []colors = new int [colorsString.length];
            int i = 0;

            for(i=0; i< colorsString.length; i++)
                colors[i] = Color.parseColor(colorsString[i]);

            panelColors = colors;
        } catch (Exception e) {
            int []colors = new int [5];
            colors[0] = Color.parseColor("#FFFF0000");
            colors[1] = Color.parseColor("#FF00FF00");
            colors[2] = Color.parseColor("#FF0000FF");
            colors[3] = Color.parseColor("#FF000000");
            colors[4] = Color.parseColor("#FFFFFFFF");
            panelColors = colors;
            Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                    "(internalOnTestStart) panelColors Exception: ", e)));
        }

        length = panelColors.length;

        try {
            // Overall limit in seconds for the test, 300 if the "timeout" key is missing.
            timer.schedule(testTimer, message.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e){
            timer.schedule(testTimer, 300, TimeUnit.SECONDS);

            Log.e("mce", MessageFormatter.format(StringJoins.join("[DeadPixelTestActivity] " +
                    "(internalOnTestStart) failed to get timeout Exception: ", e)));

        }
        header.setText(m_testTitleStr);
        instructions.setText(m_testInsturcionsStr);
        header.setTextColor(Color.parseColor("#FFFFFF"));
        instructions.setTextColor(Color.parseColor("#FFFFFF"));
        // Total run time; with the defaults it is 2 cycles × 1000 ms × 5 colors + 200 = 10200 ms,
        // so each color is meant to come up m_cycleNumber times, with 200 ms of slack added.
        calculatedTime = (m_cycleNumber * m_cycleTime * length) + 200;
        countDown = new CountDownTimer(calculatedTime, m_cycleTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 5 colors, counter % length walks through 0,1,2,3,4,0,1,… and wraps back to
                // the first color.
                counter++;
                changeBackGroundColor(counter % length);
            }

            @Override
            public void onFinish() {

                // When the color sequence is done, the user is asked for a verdict.
                DisplayMessage(true);
            }
        }.start();
    }

    @Override
    public void internalTestDone(boolean passed, boolean fromTimeout) {
        // The result is reported exactly once per path here; PASS only for passed, otherwise FAIL with
        // a timeout or failure reason.
        m_bIsOnPauseCalledAfterTestDone = true;
        if(passed){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));

        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(fromTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
                            : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        }
        // Stopping the timers after the report keeps testTimer from sending a second result on the
        // other path.
        cleanup();
        testStarted = false;
        finish();

    }

    @Override
    public void onBackPressed() {
        // Sets the reason that internalOnTestCancel reports as ABORTED.
        TestLibraryActivity.m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        testStarted = false;
        setContentView(ResourceIds.layout.dead_pixel);
        scenario = 0;
        // header and instructions are bound here because internalOnTestStart writes to them
        // without null checks.
        Relative_layout = (RelativeLayout) findViewById(ResourceIds.id.dead_pixel_screen);
        header = (TextView) findViewById(ResourceIds.id.DeadPixelHeader);
        instructions = (TextView) findViewById(ResourceIds.id.dead_pixelInstructions);
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onDestroy() {
        // ctx is cleared only while it still points to this instance, so a newer instance's
        // context is left in place.
        if (ctx == this) {
            ctx = null;
        }
        super.onDestroy();
    }


    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


}
