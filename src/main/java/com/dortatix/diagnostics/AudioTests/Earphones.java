/*
 * Runs an interactive earphone check as a diagnostics activity: it waits for a wired headset to be
 * plugged in, records through AudioRecorder (which is handed the Earphones2 class), and then asks
 * the user whether the test passed. internalOnTestStart registers two headset-plug receivers, a
 * local cancel receiver and an overall timeout. m_headsetDetector fires once, on the first
 * plug-in, and prepares the recording stage through RecordingActivity. m_headsetRecorder runs a
 * per-second countdown and starts the recorder; unplugging before the countdown hits zero fails
 * the test, and unplugging after it opens the pass/fail question, which has its own timeout.
 * internalTestDone, internalOnTestCancel and TestDoneFromSecondActivity each run cleanUp, restore
 * the original music volume and finish the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.larvalabs.svgandroid.SVG;
import com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.logger.Logger;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Earphones extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Wall-clock millis at test start; m_headsetDetector turns the time until the first plug-in
     * into whole seconds in CurrentTime.
     */
    private long startTime;
    private AudioManager m_AudioManager;
    /**
     * Target music volume as a percent of the stream maximum, default 100; applied only while
     * volumeIncrease is true.
     */
    private int volumeLevel;
    /**
     * Music stream volume captured at test start and written back by each finishing method.
     */
    private int originalVolume;
    /**
     * Filled by integer division, so it only ever holds whole percents.
     */
    private double originalPercent;
    private boolean volumeIncrease;
    private int maxLevel;
    private ScheduledExecutorService startRecording;
    /**
     * Text and image handed to Earphones2.updateUI when the recording finishes, asking the user to
     * unplug.
     */
    private String disconnectInstructions;
    private SVG imageSvgDisconnect;
    /**
     * Recording length in milliseconds (testParam01 seconds times 1000, default 10000); it also
     * bounds the countdown loop.
     */
    private long m_timeToRecord;
    TextView instructions;
    RecordingActivity recordingActivity;
    private long CurrentTime;
    /* 2nd earphone support*/
    private boolean recordingnotendede=false;
    ImageView audiospeakericon,earphonesimage;
    TextView header;
    LocalBroadcastManager localBroadcastManager;
    private int sessionId;
    /**
     * Last headset-plug intent seen by m_headsetRecorder; the recorder's finish callback reads its
     * state to tell whether the earphones are already out.
     */
    private Intent intentPlugIn;
    /**
     * Seconds left on the countdown as last shown. -1 means no countdown has run; 0 marks a
     * finished recording, so an unplug then leads to the question instead of a failure.
     */
    private long timetonow;
    /**
     * Deadline for answering the pass/fail question, created when the question is shown.
     */
    private ScheduledExecutorService alertTimer;
    JSONObject params;
    private Activity ctx;
    TextView recordingTimerText;
    AudioRecorder m_audioRecorder = null;
    /**
     * Set once startRecording runs; both unplug branches in m_headsetRecorder require it.
     */
    public boolean startrecord=false;
    /**
     * Runs the countdown loop off the UI thread; created in testStart.
     */
    private ScheduledExecutorService timerUiThread = null;
    private boolean m_bShowBottomToolbar; // dsiplay the bottom navBar buttons
    /**
     * Static flag that cleanUp checks before closing Earphones2; RecordingActivity has its own
     * field with the same name, which is a different variable.
     */
    public static boolean bIsSecondActivityOpened;

    /**
     * Context passed to askUser for the question dialog; reset to null at each test start.
     */
    public static Context secondCtx;
    private boolean audioclosed=false;
    private Object m_testInstructions1;
    /**
     * Static overall-timeout executor. testStart replaces it with a deadline shortened by the time
     * already spent, and DisplayTestMessage shuts it down so that only the question deadline
     * applies.
     */
    private static ScheduledExecutorService timer;
    private Runnable testRunnable = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            // Overall deadline elapsed: reported as a failure flagged as a timeout.
            TestDone(false, true);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        localBroadcastManager=LocalBroadcastManager.getInstance(this);

        m_AudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        ctx = this;
        header      =   findViewById(R.id.generic_text_header);
        instructions=   findViewById(R.id.generic_text_instructions);
        audiospeakericon=   findViewById(R.id.generic_icon);
        earphonesimage=    findViewById(R.id.generic_image_full);
        recordingTimerText = findViewById(R.id.generic_recording_timer);
        recordingTimerText.setVisibility(View.INVISIBLE);
        Typeface myTypeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(myTypeface);

        // Each SVG load is wrapped on its own, so a missing asset only logs and leaves that view
        // empty; setup continues.
        try{
            SVG svg=  m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            audiospeakericon.setImageDrawable(svg.createPictureDrawable());
        }
        catch(Exception e){
            Logger.error("[Earphones] (onCreate) failed to get svg icon "+e);
        }

        try{
            SVG svg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Connect.svg");
            earphonesimage.setImageDrawable(svg.createPictureDrawable());
        }
        catch (Exception e){
            Logger.error("[Earphones] (onCreate) failed to get svg image "+e);
        }
        // setLayerType exists from API 11; SVG picture drawables are drawn with a software layer
        // because hardware acceleration does not support Picture drawing on many Android versions.
        if (Build.VERSION.SDK_INT >= 11) {
            audiospeakericon.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            earphonesimage.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        }

        recordingActivity = new RecordingActivity();
        mDiagnosticsProxy.ready();
    }
    /**
     * Reached through the local cancelSecondPage broadcast. It reports ABORTED with the back-key
     * reason, closes the second screen and finishes this activity.
     */
    public void TestDoneFromSecondActivity() {
        cleanUp(false);
        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Back key pressed"));
        if(m_audioRecorder!=null && !audioclosed) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(true);
            } catch (Exception e) {
                Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to close audio recorder "+e);
            }
            m_audioRecorder=null;
        }
        Earphones2.CloseEarphones2();
        ctx.finish();
    }
    /**
     * Releases everything the test started, and can run at any stage. Each unregister catches the
     * IllegalArgumentException thrown for a receiver that is not registered, for example
     * m_headsetDetector after it removed itself on plug-in. k goes straight to
     * AudioRecorder.close: cancel passes true, the result paths pass false.
     */
    private void cleanUp(boolean k) {
        try {
            ctx.unregisterReceiver(m_headsetRecorder);
        } catch (IllegalArgumentException e) {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister m_headsetRecorder receiver  "+e);
        }
        try{
            ctx.unregisterReceiver(m_headsetDetector);
        } catch (IllegalArgumentException e) {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister m_headsetDetector receiver  "+e);

        }
        try{
            localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
        } catch (IllegalArgumentException e) {
            Logger.error("[Earphones] (TestDoneFromSecondActivity) failed to unregister secondActivityClosedBroadcaster receiver  "+e);

        }
        // timer is static, so it is nulled here so that no later code reuses a stopped executor.
        if (timer != null) {
            timer.shutdownNow();
            timer=null;
        }
        if (alertTimer != null)
            alertTimer.shutdownNow();
        if(bIsSecondActivityOpened)
            Earphones2.CloseEarphones2();
        if (startRecording != null)
            startRecording.shutdownNow();
        if (m_audioRecorder != null) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(k);
            } catch (Exception e) {
                Logger.error("[Earphones] (cleanUp) failed to close audio recorder "+e);
            }
        }
        if(timerUiThread != null) {
            timerUiThread.shutdownNow();
            timerUiThread=null;
        }
        m_bIsOnPauseCalledAfterTestDone = true;
        m_audioRecorder = null;
    }

    @Override
    public void internalOnTestStart(JSONObject jsonArgs) {
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state. Earphones that are already connected therefore start the recording stage without
        // a new plug event.
        params=jsonArgs;
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonArgs);
        OverrideTexts();
        alertTimer = null;
        ctx.registerReceiver(m_headsetDetector, new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG));
        ctx.registerReceiver(m_headsetRecorder, new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG));

        localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter("cancelSecondPage"));
        secondCtx= null;
        startTime = System.currentTimeMillis();
        timer = Executors.newSingleThreadScheduledExecutor();
        m_bIsOnPauseCalledAfterTestDone = false;

        // Overall deadline: the timeout key in seconds, or 40 when the key is missing or not an
        // int.
        try {
            timer.schedule(testRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            timer.schedule(testRunnable, 40, TimeUnit.SECONDS);
        }
        try {
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        } catch (JSONException e) {
            volumeLevel = 100;

        }
        try {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        } catch (JSONException e) {
            volumeIncrease = true;
        }
        originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Integer math runs before widening to double. Example: volume 7 of max 15 gives 700/15 =
        // 46, and a volumeLevel of 50 then sets 50*15/100 = 7.
        if(volumeIncrease) {
            originalPercent = originalVolume * 100 / maxLevel;
            if(originalPercent != volumeLevel){
                double newVolume = volumeLevel * maxLevel/100;
                m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)newVolume, 0);
            }
        }

    }
    /**
     * If either key is missing, the defaults are used, but only for a view that is still empty; a
     * title set before the exception is kept.
     */
    public void OverrideTexts() {
        try{
            header.setText(m_jsonTestParams.getString("testTitle"));
            instructions.setText(m_jsonTestParams.getString("testInstructions01"));

        } catch (Exception e){
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if (instructions.getText().equals("")) {
                instructions.setText(m_testInsturcionsStr);
            }
        }

    }
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr          =   getString(R.string.Earphones3_test_header);
        m_testInstructions1     =   getString(R.string.Earphones3_test_instructions);
        m_testTimeout           =   40;
    }
    /**
     * showBottomToolbar defaults to false and is later passed to AudioRecorder.
     */
    @Override
    public void OverrideTestDefaultParams(JSONObject jsonArgs) {
        super.OverrideTestDefaultParams(jsonArgs);
        initTestKey("testInstructions01",                jsonArgs);
        m_bShowBottomToolbar        =   jsonArgs.optBoolean("showBottomToolbar",             false);

    }
    //region DIAGNOSTIC USER TEST METHODS

    @Override
    public void internalTestDone(boolean passed, boolean isTimeout) {
        // cleanUp runs first, so timers and receivers are stopped before the result goes out. A
        // failure is reported as Timeout only when isTimeout is set, otherwise as Test Failed.
        cleanUp(false);
        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
        if (passed){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(isTimeout ? "Timeout" : "Test Failed") );
        }
        // Puts the countdown back to its "not run" value.
        timetonow=-1;
        if(m_audioRecorder!=null && !audioclosed) {
            m_audioRecorder.stop();
            try {
                m_audioRecorder.close(true);
            } catch (Exception e) {
                Logger.error("[Earphones] (cleanUp) failed to close audio recorder "+e);
            }
            m_audioRecorder=null;
        }
        Earphones2.CloseEarphones2();
        ctx.finish();
    }

    //endregion
    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so the default back handling that finishes the activity does not
        // run here.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void internalOnTestCancel() {

        // Cancel passes true to the recorder close, unlike the result paths.
        cleanUp(true);
        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        audioclosed=false;
        ctx.finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        onPause();

        // The flag is set only after the direct onPause call returns, so that call sees the flag's
        // previous value.
        isOnUserLeaveHintCalled = true;
    }

    //region [ Methods ]


    public class RecordingActivity {
        /**
         * Holds the recording stage and reads and writes the outer activity's fields directly.
         * initActivity and testStart prepare texts and timers after the first plug-in,
         * startRecording starts AudioRecorder, and DisplayTestMessage asks the result question.
         */
        private final int m_timeToStartRecording = 0;
        private boolean m_bSecondEarphone;
        /**
         * Read from the launching intent's extras in initActivity; inside this class it hides the
         * outer CurrentTime, and testStart's deadline uses this value.
         */
        private long CurrentTime;
        public boolean performingRecord = false;

        /*2nd earphone support*/
        public boolean bIsSecondActivityOpened = false;

        /**
         * Handed to AudioRecorder.onFinish and run when the recording ends.
         */
        private Runnable testTimer;
        private int timeout;

        /**
         * Used both for the shortened overall deadline and for the question deadline; either way
         * the test fails as a timeout.
         */
        Runnable testRunnable = new MCERunnable(mThrowableHandler) {

            @Override
            public void mce_run() {
                TestDone(false, true);
            }
        };

        public RecordingActivity() {
            testTimer = new MCERunnable(mThrowableHandler) {

                @Override
                public void mce_run() {
                    // The work is posted to the main looper, so the view updates run on the UI
                    // thread whatever thread the recorder calls back on.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new MCERunnable(mThrowableHandler) {

                        @Override
                        public void mce_run() {
                            Earphones2.updateUI(disconnectInstructions, imageSvgDisconnect);
                            // If the last plug intent says the earphones are already out (state
                            // not 1, or missing), ask now. Otherwise the later unplug reaches
                            // m_headsetRecorder's timetonow==0 branch.
                            if (intentPlugIn.getIntExtra("state", 0) != 1) {
                                DisplayTestMessage(true);
                                Earphones2.bHomeButtonPressed = false;
                            }

                        }
                    });
                }

            };
        }


        /**
         * Does nothing unless fBRes is true. Shows two answers, id 1 for pass and id 2 for fail,
         * and starts the answer deadline.
         */
        private void DisplayTestMessage(final boolean fBRes) {

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new MCERunnable(mThrowableHandler) {

                @Override
                public void mce_run() {
                    if (fBRes) {
                        try {
                            // passKey and failKey are inserted into the JSON text as they are, so
                            // they must already be JSON values such as quoted strings; otherwise
                            // the constructor throws and the exception is only logged.
                            JSONArray jsonArray = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},"
                                        + "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");

                                ResponseCallback callback = new ResponseCallback() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                    int answerID;
                                    try {
                                        // An unparsable id becomes 0, which counts as a fail like
                                        // id 2.
                                        answerID = Integer.parseInt(response.getString("id"));
                                    } catch (Exception e) {
                                        Logger.error("[Earphones] (DisplayTestMessage) failed to parse result "+e);
                                        answerID = 0;
                                    }
                                    boolean fBRes = (answerID == 1);
                                    TestDone(fBRes, false);
                                }
                            };
                            timer.shutdownNow();
                            mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", jsonArray, callback, secondCtx);
                            // The question deadline is alertTimeout seconds from the test
                            // parameters.
                            alertTimer=Executors.newSingleThreadScheduledExecutor();
                            alertTimer.schedule(testRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

                        } catch (Exception e) {
                            Logger.error("[Earphones] (DisplayTestMessage) Exception: "+e);
                        }
                    }
                }
            });
        }

        /**
         * Called from m_headsetDetector on the first plug-in; it shows the countdown text,
         * switches to the recording image and continues in testStart.
         */
        private void initActivity() {
            this.CurrentTime = getIntent().getExtras().getLong("CurrentTime");
            this.m_bSecondEarphone = getIntent().getExtras().getBoolean("secondMic", false);
            recordingTimerText.setVisibility(View.VISIBLE);
            // setting icon svg for microphone example
            try{
                SVG svg=  m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
                audiospeakericon.setImageDrawable(svg.createPictureDrawable());
            }
            catch (Exception e){
                Logger.error("[Earphones] (initActivity) failed to get svg icon: "+e);
            }
            try{
                SVG svg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Record.svg");
                earphonesimage.setImageDrawable(svg.createPictureDrawable());
            }
            catch (Exception e){
                Logger.error("[Earphones] (initActivity) failed to get svg image: "+e);
            }
            testStart();
        }

        private void testStart() {
            m_testTitleStr = getString(m_bSecondEarphone ? R.string.microphone_test_header2 : R.string.Earphones_test_header);
            m_testInsturcionsStr = getString(m_bSecondEarphone ? R.string.Earphones2_test_instructions : R.string.Earphones_test_instructions);
            m_testAskTitle = getString(m_bSecondEarphone ? R.string.earphones2_test_askHeader : R.string.earphones2_test_askHeader);
            m_testDescriptionStr = getString(R.string.earphones_test_description);
            // Defaults stored in the shared test fields for the superclass.
            m_testParam1 = 10;
            m_testParam2 = true;
            m_testTimeout = 40;
            m_alertTimeout = 10;

            try {
                if (params.has("testInstructions02")) {
                    String testInstructions02 = params.getString("testInstructions02");
                    // Turns HTML line breaks into newlines for TextView display; <br/> has no
                    // regex metacharacters, so replaceAll matches it literally.
                    testInstructions02 = testInstructions02.replaceAll("<br/>", "\n");
                    m_jsonTestParams.put("testInstructions02", testInstructions02);
                } else {
                    m_jsonTestParams.put("testInstructions02", m_testInsturcionsStr);

                }
                if (params.has("testInstructions03")) {
                    String testInstructions03 = params.getString("testInstructions03");
                    testInstructions03 = testInstructions03.replaceAll("<br/>", "\n");
                    m_jsonTestParams.put("testInstructions03", testInstructions03);
                } else {
                    m_jsonTestParams.put("testInstructions03", "Playing the recorded sound.\n" +
                            "Please listen through the earphones.\n" +
                            "Note: Increase volume if needed.");
                }
            } catch (Exception e) {
                Logger.error("[Earphones] (testStart) Exception_1: "+e);
            }

            // Missing testInstructions04 falls back to the string resource.
            try {
                disconnectInstructions = m_jsonTestParams.getString("testInstructions04");
            } catch (JSONException e) {
                disconnectInstructions = getString(R.string.Earphones_test_instructions_disconnect);
            }
            try {
                imageSvgDisconnect = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Disconnect.svg");
            }catch (Exception e){
                Logger.error("[Earphones] (testStart) failed to get svg image: "+e);
            }

            try {
                header.setText(m_jsonTestParams.getString("testTitle"));
                instructions.setText(m_jsonTestParams.getString("testInstructions02"));

            } catch (Exception e) {
                Logger.error("[Earphones] (testStart) failed to testTitle \\ testInstructions02: "+e);
            }
            // Fresh executors for this stage; the old overall timer is stopped and replaced.
            timerUiThread = Executors.newSingleThreadScheduledExecutor();
            if (timer != null)
                timer.shutdownNow();
            timer = Executors.newSingleThreadScheduledExecutor();
            performingRecord = false;
            bIsSecondActivityOpened = false;
            startrecord=false;
            audioclosed=false;
            timetonow=-1;
            startRecording = Executors.newSingleThreadScheduledExecutor();


            try {
                // If either key is missing, both values fall back. Example: timeout 40 with
                // CurrentTime 12 schedules the failure after 28 seconds; a value of zero or less
                // makes the executor run it at once.
                m_timeToRecord = m_jsonTestParams.getInt("testParam01") * 1000;
                timeout=( (int) (m_jsonTestParams.getInt("timeout") - CurrentTime));
                timer.schedule(testRunnable, timeout, TimeUnit.SECONDS);
            } catch (Exception e) {
                m_timeToRecord = 10 * 1000;
                timeout=( (int) (40 - CurrentTime));
                timer.schedule(testRunnable, timeout, TimeUnit.SECONDS);
            }

        }

        /**
         * Called from m_headsetRecorder on each plug-in event with state 1; each call builds a new
         * recorder. If construction or record throws, the error is only logged, and the test can
         * then end only by timeout or cancel.
         */
        public void startRecording() {

            startrecord=true;
            recordingnotendede=false;
            try {
               m_audioRecorder = new com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder(m_jsonTestParams.getInt("testParam01") * 1000
                       , false, ctx, Earphones2.class, m_jsonTestParams.getString("testTitle")
                        , m_jsonTestParams.getString("testInstructions03"), mThrowableHandler, m_bShowBottomToolbar);
                performingRecord = true;
                m_audioRecorder.record();
                m_audioRecorder.onFinish(testTimer);

            } catch (Exception e) {
                Logger.error("[Earphones] (startRecording) Exception: "+e);
            }
        }
    }

    /**
     * Receives the local cancelSecondPage broadcast registered in internalOnTestStart.
     */
    private BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            TestDoneFromSecondActivity();
        }
    };



    /**
     * One-shot: on the first plug-in (state 1) it unregisters itself, stores the seconds spent
     * waiting and starts the recording stage.
     */
    private BroadcastReceiver m_headsetDetector = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", 0);
            if (state == 1) {

                try {
                    ctx.unregisterReceiver(m_headsetDetector);
                } catch (IllegalArgumentException e) {
                    Logger.error("[Earphones] (m_headsetDetector) failed to unregisterReceiver "+e);
                }
                // Example: plugging in 12500 ms after start gives 12 seconds.
                CurrentTime = (System.currentTimeMillis() - startTime) / 1000;
                recordingActivity.initActivity();
            }
        }
    };

    /**
     * Drives the recording stage on every plug event, and stays registered until cleanUp.
     */
    private BroadcastReceiver m_headsetRecorder = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intentPlugIn = intent;
            // Shows the full length before counting down, e.g. 10 for 10000 ms.
            recordingTimerText.setText(String.valueOf(m_timeToRecord / 1000));
            final long recordStart = System.currentTimeMillis();
            int state = intent.getIntExtra("state", 0);
            if (state == 1) {
                // The countdown loop sleeps, so it runs on timerUiThread, and each tick is posted
                // back to the UI.
                timerUiThread.schedule(new MCERunnable(mThrowableHandler) {

                    @Override
                    public void mce_run() {
                        // The target volume is applied again at each plug-in, using the same
                        // integer math as at test start.
                        if (volumeIncrease) {
                            originalPercent = (originalVolume * 100)/maxLevel;
                            if (originalPercent != volumeLevel){
                                double newVolume = volumeLevel *maxLevel/100  ;
                                m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)newVolume, 0);
                            }

                        }

                        long timePassed = System.currentTimeMillis() - recordStart;
                        // Integer division makes the shown value reach 0 on the last tick. Example
                        // with 10000 ms: the first tick at about 3 ms shows 9997/1000 = 9, and the
                        // tick at about 9003 ms shows 997/1000 = 0, setting timetonow to 0.
                        while (timePassed < m_timeToRecord && !Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Logger.error("[Earphones] (m_headsetRecorder) failed to sleep current thread "+e);
                                Thread.currentThread().interrupt();
                                break;
                            }
                            // timePassed is reassigned, so the anonymous runnable needs an
                            // unchanging copy to capture.
                            long sinalTimePassed = timePassed;
                            runOnUiThread(new MCERunnable(mThrowableHandler) {

                                @Override
                                public void mce_run() {
                                    recordingTimerText.setText(String.valueOf((m_timeToRecord - sinalTimePassed) / 1000));
                                    timetonow=(m_timeToRecord - sinalTimePassed) / 1000;
                                }
                            });
                            timePassed = System.currentTimeMillis() - recordStart;
                            recordingnotendede = true;
                        }
                    }
                }, 0, TimeUnit.SECONDS);
                // Recording starts on the main thread right after the countdown is scheduled.
                recordingActivity.startRecording();
            } else if (state != 1 && startrecord && timetonow!=0) {

                // Unplugged while the countdown was still running: a non-timeout failure.
                TestDone(false, false);
            }
            else if(state != 1 && startrecord && timetonow==0){
                // Unplugged after the countdown reached zero: the recorder is stopped and closed
                // before the question is shown.
                if(m_audioRecorder!=null) {
                    m_audioRecorder.stop();
                    try {
                        m_audioRecorder.close(true);
                    } catch (Exception e) {
                        Logger.error("[Earphones] (m_headsetRecorder) failed to close audio recorder "+e);
                    }
                }
            recordingActivity.DisplayTestMessage(true);

            }
        }
    };
//endregion
}
