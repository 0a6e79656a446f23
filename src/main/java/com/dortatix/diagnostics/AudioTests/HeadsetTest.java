/*
 * Runs an interactive headset check: the test start registers for headset plug broadcasts, and
 * plugging in starts a looping clip, schedules the end of playback and, after the play time plus
 * the question delay, schedules a pass/fail question sent through the diagnostics proxy. State is
 * shared by the plug receiver, main-thread posts and four single-thread scheduled executors,
 * through fields such as startPlay, m_bIsDisplayedMsg and the player. internalOnTestStart relies
 * on the audio manager, status view and ctx that onCreate sets. Each result path (answer, timeout,
 * cancel, skip) runs cleanup before reporting done and finishing the activity, so sound, timers,
 * receiver and audio settings are put back first.
 */
package com.dortatix.diagnostics.AudioTests;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.BroadcastReceiverHelper;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import svg.SvgResource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Headset test activity
 * Waits for a headset to be plugged in, then plays the chaser audio in a loop.
 * After the play time and the question delay the user is asked whether the sound was heard,
 * with the pass and fail captions as options.
 * If the test or the question times out without an answer, the test fails with the timeout reason.
 *
 * 1 first instruction string is shown while waiting for the headset
 * 2 second instruction string is shown while the sound is playing
 * 3 third instruction string is shown once the play time has ended
 */
public class HeadsetTest extends TestLibraryActivity implements DiagnosticsInterface
{
    /**
     * This is the instance variable for this activity test, used to run UI updates from the timer threads.
     */
    final private Activity instance = this;

    /**
     * Player for the looping clip, created on each test start. The unplug branch, the question
     * timer, speakerTest(false) and cleanup all stop or release it, so each use is null-checked or
     * wrapped in try/catch.
     */
    private MediaPlayer m_player;
    /**
     * Static flag that is true from the start of playback until the question is shown or cleanup
     * runs. The plug receiver uses it to tell an unplug during playback (ask now) from an unplug
     * before playback (show the first instruction again).
     */
    static boolean startPlay;

    private AudioManager audioManager;

    private ImageView fullImageView;

    private TextView header;
    ScrollView mScrollView;
    private TextView mTextStatus;
    private String instruction1;
    private String instruction2;
    private String instruction3;
    private Object m_testInstructions1;
    private Object m_testInstructions2;
    private Object m_testInstructions3;
    /**
     * Guards DisplayTestMessage so the question is posted at most once per test start;
     * internalOnTestStart resets it to false.
     */
    private boolean m_bIsDisplayedMsg;
    private boolean m_testDone;
    private Object m_testParam3;
    private int m_timeToPlaySound;
    private int m_time_display_question;
    private boolean volumeIncrease;
    private int maxLevel;
    /**
     * Holds a whole percentage, because the division that fills it is done on ints before
     * widening. For example, 7 of 15 gives 46.0 rather than 46.67.
     */
    private double originalPercent;
    /**
     * Music-stream volume captured at test start; cleanup writes it back whatever volume the test
     * set meanwhile.
     */
    private int originalVolume;
    private int volumeLevel;


    static boolean m_testDisplayMessage;
    /**
     * Set when mode and speakerphone are captured, so cleanup restores them only if they were
     * saved, and only once.
     */
    private boolean m_bSettingsChanged = false;
    private int m_nStartMode = AudioManager.MODE_NORMAL;
    private boolean m_bSpeakerOn = false;
    private int m_maxNumOfSpeakerTimes;
    private boolean bIsHeadsetConnected = false;
    private BroadcastReceiverHelper broadcastReceiverHelper;
    private boolean m_connectedHeadSet;

    /**
     * Static reference to this activity, set in onCreate. It is used to register and unregister
     * the plug receiver, and as the context for speakerTest, askUser and the restart broadcast.
     */
    private static Context ctx;

    /**
     * Static single-thread schedulers: timer holds the overall timeout, alertTimer the answer
     * timeout, playingTimer the end of playback and timerDisplayMessage the question; cleanup
     * shuts down all four.
     */
    private static ScheduledExecutorService timerDisplayMessage;
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService alertTimer;
    private static ScheduledExecutorService playingTimer;

    /**
     * Sets the default parameters for the headset test case
     * Test Default Params :
     * m_testTimeout =  60 // seconds
     * m_alertTimeout = 10 // seconds
     * m_testParam1 = 1
     * m_testParam2 = (int in ms) the time to play the sound // 15 seconds
     * m_testParam3 = (int in ms) the time left before we display the question // 10 seconds
     * m_volumeLevel = 100
     * m_volumeIncrease = true
     */
    @Override
    public void InitTestDefaultParams()
    {
        // Base defaults are set first so the headset-specific values below overwrite them.
        super.InitTestDefaultParams();

        m_testTitleStr = getString(ResourceIds.string.headset_test_header);
        m_testInsturcionsStr = getString(ResourceIds.string.headset_test_instructions);
        m_testInstructions1 = getString(ResourceIds.string.headset_testinstructions1);
        m_testInstructions2 = getString(ResourceIds.string.headset_testinstructions2);
        m_testInstructions3 = getString(ResourceIds.string.headset_testinstructions3);
        m_testAskTitle = getString(ResourceIds.string.headset_test_askHeader);
        m_testDescriptionStr = getString(ResourceIds.string.headset_test_description);
        m_testParam1 =  1;
        m_testParam2 = 15000; // 15 seconds
        m_testTimeout = 60; // 60 seconds
        m_alertTimeout = 10; // 10 seconds
        m_testParam3 = 10000; // 10 seconds
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    /**
     * @param paramsJSON  parameters
     * testParam03 = (int in ms) the time left before we display the question // 10 seconds
     * testInstructions01 = instruction 01
     * testInstructions02 = instruction 02
     * testInstructions03 = instruction 03
     */
    @Override
    public void OverrideTestDefaultParams(JSONObject paramsJSON)
    {
        // The base class handles the shared keys first; the four initTestKey calls add the
        // headset-specific keys, which internalOnTestStart later reads from m_jsonTestParams with
        // its own fallbacks.
        super.OverrideTestDefaultParams(paramsJSON);

        initTestKey("testInstructions01", paramsJSON);
        initTestKey("testInstructions02", paramsJSON);
        initTestKey("testInstructions03", paramsJSON);
        initTestKey("testParam03", paramsJSON);
    }

    /**
     * Sets the header from the testTitle parameter. If that key is missing or the lookup throws,
     * the header falls back to the default title set in InitTestDefaultParams.
     */
    public void OverrideTexts(){
        try{
            ((TextView)findViewById(ResourceIds.id.generic_text_header)).setText(m_jsonTestParams.getString("testTitle"));
        }
        catch (Exception e){
            header.setText(m_testTitleStr);
            Log.e("mce", MessageFormatter.format("[HeadsetTest] (OverrideTexts) Exception: " + e));
        }
    }


    /**
     * Order matters here: defaults, then parameter overrides, then texts, all before any timer or
     * receiver exists. The overall timeout counts from the test start, not from the plug-in. Each
     * parameter read falls back to its default when the key is absent or of the wrong type.
     */
    @Override
    public void internalOnTestStart(JSONObject paramsJSON)
    {
        InitTestDefaultParams();
        OverrideTestDefaultParams(paramsJSON);
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;
        startPlay = false;
        m_bIsDisplayedMsg = false;
        // A fresh executor on each start. It only ever holds the overall timeout, which
        // DisplayTestMessage cancels by shutting this executor down once the question is shown.
        timer = Executors.newSingleThreadScheduledExecutor();

        // The player is only loaded here; speakerTest starts it once a headset is reported.
        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", this.getClass().getSimpleName(), false);

        m_connectedHeadSet = false;
        m_testDisplayMessage = false;
        // Passed as the format argument of askDescription when the question is shown.
        m_maxNumOfSpeakerTimes = 1;

        try{
            instruction1 = m_jsonTestParams.getString("testInstructions01");
        }
        catch (Exception e){
            instruction1 = getString(ResourceIds.string.headset_testinstructions1);
        }

        // Shown straight away, while no headset has been reported yet.
        mTextStatus.setText(instruction1);

        try{
            instruction2 = m_jsonTestParams.getString("testInstructions02");
        }
        catch (Exception e){
            instruction2 = getString(ResourceIds.string.headset_testinstructions2);
        }
        try{
            instruction3 = m_jsonTestParams.getString("testInstructions03");
        }
        catch (Exception e){
            instruction3 = getString(ResourceIds.string.headset_testinstructions3);
        }


        try{
            // "timeout" is in seconds, unlike testParam02 and testParam03, which are milliseconds;
            // if it cannot be read, 60 seconds is used.
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch(Exception e){
            timer.schedule(this.testCancel, 60, TimeUnit.SECONDS);
        }

        try{
            m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
        }
        catch(Exception e){
            m_timeToPlaySound = 15000;
        }

        try
        {
            m_time_display_question = m_jsonTestParams.getInt("testParam03");
        }
        catch (Exception exp)
        {
            m_time_display_question = 10000;
        }

        try
        {
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        }
        catch (JSONException exp)
        {
            volumeLevel =  100;
        }

        try
        {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        }
        catch (JSONException exp)
        {
            volumeIncrease =  true;
        }

        // If audioManager is null, the mode, speakerphone and volume steps are skipped and
        // m_bSettingsChanged stays false, so cleanup leaves mode and speakerphone alone.
        if(audioManager != null) {

            // Mode and speakerphone state are saved before being forced to normal mode with
            // speakerphone off, so cleanup can put them back.
            m_nStartMode = audioManager.getMode();
            m_bSpeakerOn = audioManager.isSpeakerphoneOn();
            m_bSettingsChanged = true;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);

            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if(volumeIncrease){

                // For example, originalVolume 7 and maxLevel 15 give 700 / 15 = 46. With
                // volumeLevel 100 the target is 100 * 15 / 100 = 15, the stream maximum. Both
                // divisions drop fractions before the double assignment.
                originalPercent = (originalVolume * 100) / maxLevel;

                if(originalPercent != volumeLevel){
                    double result = (volumeLevel * maxLevel) / 100;
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            (int) result, 0);
                }
            }
        }

        // ACTION_HEADSET_PLUG is a sticky broadcast, so a headset that is already plugged in is
        // reported to the receiver right after registration.
        ctx.registerReceiver(m_headsetDetector, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void internalOnTestCancel()
    {
        // cleanup runs first so the sound, timers and receiver are stopped before the aborted
        // result is reported and the activity finishes.
        cleanup();
        mDiagnosticsProxy.done((new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg)));
        finish(); // return to caller
    }

    @Override
    public void internalOnTestSkip()
    {
        // Same sequence as cancel, reporting SKIPPED with the standard skip reason.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish(); // return to caller
    }

    @Override
    public void onBackPressed()
    {
        // With a headset connected, the back key does not cancel: it sets the flag the base class
        // checks on pause and may close system dialogs. Without a headset, it cancels with the
        // back-key reason.
        if (bIsHeadsetConnected)
        {
            try
            {
                m_bBlockOnPauseBackKeyPressed = true;
                sendCloseSystemDialogBroadcast();
            }
            catch (Exception e)
            {
                Log.e("mce", MessageFormatter.format("[HeadsetTest] (onBackPressed) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + e));
            }
        }
        else
        {
            m_cancelMsg = "Back key pressed";
            onTestCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up views, the audio manager and the static context, then tells the diagnostics
        // service the activity is ready; the test itself begins later in internalOnTestStart.
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic);

        ImageView iconView = findViewById(ResourceIds.id.generic_icon);
        fullImageView = findViewById(ResourceIds.id.generic_image_full);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mScrollView = (ScrollView)findViewById(ResourceIds.id.generic_scroll_instructions);
        mTextStatus = (TextView)findViewById(ResourceIds.id.generic_text_instructions);
        header = (TextView) findViewById(ResourceIds.id.generic_text_header);

        // If either SVG fails to load, the exception is logged and the views keep whatever image
        // the layout gave them.
        try {
            SvgResource headset_icon = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource headphones = m_ResourceLoader.GetSVGResourceFromDevice("audio_headphones.svg");

            iconView.setImageDrawable(headset_icon.getDrawable());
            fullImageView.setImageDrawable(headphones.getDrawable());

            iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[HeadsetTest] (onCreate) Exception in mediaPlayer stop / release " + e));
        }

        // Set before ready is reported, so it is in place for the receiver registration in
        // internalOnTestStart.
        ctx = this;

        // Let the service know that you are ready
        mDiagnosticsProxy.ready();
        broadcastReceiverHelper = BroadcastReceiverHelper.getInstance(ctx);
    }

    /**
     * Handles every headset plug event. "state" 1 means connected, while any other value or a null
     * intent counts as unplugged. A plug-in starts playback and the timers, an unplug during
     * playback asks the question at once, and an unplug before playback shows the first
     * instruction again.
     */
    private final BroadcastReceiver m_headsetDetector = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Set on every plug event, connected or not, before any branch runs.
            m_bBlockOnPauseBackKeyPressed = true;
            bIsHeadsetConnected = intent != null && intent.getIntExtra("state", 0) == 1;

            if (bIsHeadsetConnected)
            {
                // The volume is applied again on each plug-in, computed from the volume captured
                // at test start, so a change made while unplugged is overridden.
                if(volumeIncrease){

                    originalPercent = (originalVolume * 100) / maxLevel;

                    if(originalPercent != volumeLevel)
                    {
                        double result = (volumeLevel * maxLevel) / 100;
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                (int) result, 0);
                    }
                }

                //play timer
                mTextStatus.setText(instruction2);
                UpdateImageSVG("audio_headphones_playing.svg");

                // Starts the looping clip and schedules testTimer after m_timeToPlaySound
                // milliseconds on playingTimer. It also sets startPlay, which the unplug branches
                // below depend on.
                speakerTest(ctx, true);
                m_connectedHeadSet = true;
                // Any earlier question schedule is shut down before a new executor is created, so
                // a replug leaves only one pending question, timed from the latest plug-in.
                if (timerDisplayMessage != null)
                {
                    timerDisplayMessage.shutdownNow();
                }
                timerDisplayMessage = Executors.newSingleThreadScheduledExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                // The question is scheduled from the moment the headset is plugged in, after the
                // play time plus the question delay, in milliseconds. With the defaults,
                // 15000 + 10000 = 25 seconds.
                handler.postDelayed(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        // Ask the user once the play time and the question delay have passed
                        timerDisplayMessage.schedule(displayMessageTimer,
                                m_timeToPlaySound + m_time_display_question,
                                TimeUnit.MILLISECONDS);
                    }
                },0);
            }
            else if (!bIsHeadsetConnected && !startPlay)
            {
                // Unplugged before playback started: keep waiting with the first instruction.
                mTextStatus.setText(instruction1);
            }
            else if (!bIsHeadsetConnected && startPlay)
            {
                // Unplugged during playback. Stop and release sit in separate try blocks, so a
                // failed stop still attempts the release.
                try
                {
                    m_connectedHeadSet = false;
                    if (m_player != null)
                    {
                        m_player.stop();
                    }
                }
                catch (Exception e)
                {
                    Log.e("mce", MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) Stopping Media Player Failed"));
                }
                try
                {
                    if (m_player != null)
                    {
                        m_player.release();
                    }
                }
                catch (Exception exp)
                {
                    Log.e("mce", MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) Releasing Media Player Failed"));
                }

                // The question is asked immediately instead of waiting for the timer.
                // DisplayTestMessage also shuts down the pending question schedule.
                m_testDisplayMessage = true;
                startPlay = false;
                DisplayTestMessage(true);
            }
            else if (m_connectedHeadSet)
            {
                m_testDone = true;
                speakerTest(ctx, false);
            }
        }
    };

    /**
     * Fires on playingTimer when the play time ends. Unless m_testDone is set, it stops the player
     * without releasing it and switches the text and image through runOnUiThread, since it runs
     * off the main thread. The question itself comes later, from displayMessageTimer.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            if (!m_testDone)
            {
                try
                {
                    if (m_player != null)
                    {
                        m_player.stop();
                    }
                    instance.runOnUiThread(new MCERunnable(mThrowableHandler) {
                        @Override
                        public void mce_run() {
                            mTextStatus.setText(instruction3);
                            UpdateImageSVG("audio_headphones.svg");
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e("mce", MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) testTimer exception: " + e));
                }
                m_testDisplayMessage = true;
            }
        }
    };

    /**
     * Fires on timerDisplayMessage after the play time plus the question delay. It stops and
     * releases the player, then shows the question. Later stop or release calls on the same
     * player, in speakerTest and cleanup, sit inside try blocks that log.
     */
    private final Runnable displayMessageTimer = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            try
            {
                if (m_player != null)
                {
                    m_player.stop();
                    m_player.release();
                }
            }
            catch (Exception e)
            {
                Log.e("mce", MessageFormatter.format("[HeadsetTest] (displaymessagetimer) Exception in mediaPlayer stop / release " + e));
            }
            m_testDisplayMessage = true;
            startPlay = false;
            DisplayTestMessage(true);
        }
    };
    /**
     * Overall timeout on timer; it reports a failure with the timeout reason. Only showing the
     * question or running cleanup cancels it. With the defaults, a headset plugged in 40 s after
     * the start would get its question at 65 s, so the 60 s timeout fires first.
     */
    private final Runnable testCancel = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            if (m_player != null && m_player.isPlaying())
            {
                m_player.stop();
            }
            TestDone(false, true);//failed due to timeout
        }
    };

    /**
     * Answer timeout on alertTimer, started when the question is shown. With alertTimeout 10, a
     * question shown at 25 s that gets no answer fails with the timeout reason at 35 s.
     */
    private final Runnable testCancelAlertTimer = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            TestDone(false, true);//failed due to timeout
        }
    };

    /**
     * Posts the question to the main thread at most once per start; with fBRes false, only the
     * shutdown and the flag take effect. Before asking, it stops the sound, cancels the overall
     * timeout and starts the answer timeout, so only one timeout is pending at a time.
     */
    private void DisplayTestMessage(final boolean fBRes)
    {
        if(timerDisplayMessage != null){

            // Cancels any pending question schedule, so a question already triggered by an unplug
            // is not followed by the timer's.
            timerDisplayMessage.shutdownNow();
        }

        if (!m_bIsDisplayedMsg)
        {
            m_bIsDisplayedMsg = true;

            // The dialog is built and askUser is called on the main thread, even when the caller
            // is the timerDisplayMessage thread.
            new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
                @Override
                public void mce_run() {
                    if (fBRes)
                    {
                        try
                        {
                            //build dialog response here
                            String str = "["
                                    + "{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},"
                                    + "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}"
                                    + "]";

                            JSONArray options = new JSONArray(str);

                            ResponseCallback cb = new ResponseCallback()
                            {
                                @Override
                                public void onResponse(JSONObject resultObj)
                                {

                                    // Only id 1 passes. Id 2, any other id, or a response whose id
                                    // cannot be read (id stays 0) is reported as a failure without
                                    // the timeout reason.
                                    int id = 0;
                                    try
                                    {
                                        id = Integer.parseInt(resultObj.getString("id"));
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("mce", MessageFormatter.format("[HeadsetTest] (DisplayTestMessage) exception " + e));
                                    }

                                    boolean passed = false; // default
                                    if (id == 1)
                                    {
                                        passed = true;
                                    }
                                    TestDone(passed, false);
                                }
                            };

                            speakerTest(ctx, false);
                            timer.shutdownNow();
                            alertTimer = Executors.newSingleThreadScheduledExecutor();
                            // alertTimeout is read in seconds. If reading it or any other key here
                            // throws, the catch below reports a plain failure.
                            alertTimer.schedule(testCancelAlertTimer, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                            mDiagnosticsProxy.askUser(
                                    m_jsonTestParams.getString("askTitle"),
                                    String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes),
                                    "normal",
                                    options,
                                    cb,
                                    ctx);
                        }
                        catch (Exception e)
                        {
                            Log.e("mce", MessageFormatter.format("[HeadsetTest] (DisplayTestMessage) " + "exception2 " + e));
                            // Any missing key (passKey, failKey, alertTimeout, askTitle,
                            // askDescription) or a bad format string lands here and ends the test
                            // as failed, not timed out.
                            TestDone(false, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces only the large image; on a load failure the exception is logged and the previous
     * image stays.
     */
    private void UpdateImageSVG(String resource)
    {
        try
        {
            SvgResource headphones = m_ResourceLoader.GetSVGResourceFromDevice(resource);
            // Pass the Drawable object to the ImageView's setImageDrawable() function
            fullImageView.setImageDrawable(headphones.getDrawable());
            // Draw the SVG on a software layer
            fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(" [HeadsetTest] (m_headsetDetector) UpdateImageSVG exception: " + e));
        }
    }

    private void sendCloseSystemDialogBroadcast()
    {
        // The dialog-close broadcast is sent only when the device runs below Android 11 (R) and
        // the app targets Android 12 (S) or higher; otherwise nothing is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S)
        {
            Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            broadcastReceiverHelper.sendBroadcast(closeDialogIntent);
        }
    }

    /**
     * With playSound true, it replaces any previous playback schedule, loops the clip and
     * schedules testTimer after m_timeToPlaySound milliseconds. With false, it stops and releases
     * the player and deletes the sound file. Exceptions, including calls on a null or released
     * player, are logged and never reach the caller.
     */
    private void speakerTest(Context context, boolean playSound)
    {
        try
        {
            if(playSound){
                if (playingTimer != null)
                {
                    playingTimer.shutdownNow();
                }
                playingTimer = Executors.newSingleThreadScheduledExecutor();
                m_player.setLooping(true);
                m_player.start();

                playingTimer.schedule(
                        testTimer, m_timeToPlaySound,
                        TimeUnit.MILLISECONDS);

                // Set only after start and scheduling succeed; if either throws, startPlay stays
                // false.
                startPlay = true;
            } else {
                if (m_player != null)
                {
                    m_player.stop();
                    m_player.release();
                }

                m_ResourceLoader.DeleteSoundFile();
            }
        }
        catch (Exception exp)
        {
            Log.e("mce", MessageFormatter.format(" [HeadsetTest] (SpeakerTest) " +"testTimer exception: " + exp));
        }
    }

    /**
     * This is default cleanup function for stopping threads, unregister broadcast receivers,
     * resetting settings we changed while running this test, releasing the media player etc' ..
     */
    private void cleanup()
    {
        // Executed on timeouts as well
        m_bIsOnPauseCalledAfterTestDone = true; //indicate this activity is done running.
        startPlay = false;

        if (m_testDisplayMessage)
        {
            m_testDisplayMessage = false;
        }
        // Stops and releases the player and deletes the sound file; the release and delete steps
        // below repeat this work, each in its own try.
        speakerTest(ctx, false);

        // The flag is cleared before restoring, so a second cleanup does not restore again.
        if (m_bSettingsChanged)
        {
            m_bSettingsChanged = false;

            if(audioManager != null) {
                audioManager.setSpeakerphoneOn(m_bSpeakerOn);
                audioManager.setMode(m_nStartMode);
            }
        }

        try
        {
            if(ctx != null)
            {
                // Unregistering a receiver that is not registered throws; that case is caught and
                // logged.
                ctx.unregisterReceiver(m_headsetDetector);
            }
        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format("[HeadsetTest] (cleanup) " + "Failed to unregisterReceiver " + e));
        }

        try
        {
            m_player.release();
        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format("[HeadsetTest] (cleanup) " + "Failed to release media player, Exception: " + e));
        }

        try
        {
            m_ResourceLoader.DeleteSoundFile();
        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format("[HeadsetTest] (cleanup) " + "Failed to delete sound file, Exception: " + e));
        }

        if (alertTimer != null && !alertTimer.isShutdown())
        {
            alertTimer.shutdownNow();
        }

        if (timer != null && !timer.isShutdown())
        {
            timer.shutdownNow();
        }

        if (timerDisplayMessage != null && !timerDisplayMessage.isShutdown())
        {
            timerDisplayMessage.shutdownNow();
        }

        if (playingTimer != null && !playingTimer.isShutdown())
        {
            playingTimer.shutdownNow();
            // Only playingTimer is set to null; the other executors stay non-null but shut down,
            // which the isShutdown checks account for.
            playingTimer = null;
        }

        if(audioManager != null){
            // Music volume returns to the level captured at test start, whatever the plug-in code
            // set.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection is reported as handled and otherwise ignored.
        return true;
    }

    @Override
    public void onUserLeaveHint() {

        // User leaves the activity (e.g. Home button); treated as a cancel
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey()
    {
        // With a headset connected, it does not cancel. Instead it closes system dialogs,
        // broadcasts a local RestartMe intent naming this activity class, and tells the user the
        // test will resume. Without a headset, it cancels with the back-key reason.
        if (bIsHeadsetConnected)
        {
            try
            {
                m_bBlockOnPauseBackKeyPressed = true;
                sendCloseSystemDialogBroadcast();
                // Ask for this activity to be restarted
                Intent i = new Intent("com.dortatix.mceiotraceagent.RestartMe");
                i.putExtra("Activity", instance.getClass().getName());
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
                Toast toast = Toast.makeText(this, "Test will resume shortly", Toast.LENGTH_LONG);
                toast.show();

            }
            catch (Exception e)
            {
                Log.e("mce", MessageFormatter.format("[HeadsetTest] (onTestCancelBackKey) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + e));
            }
        }
        else
        {
            m_cancelMsg = "Back key pressed";
            onTestCancel();
        }
    }

    /**
     * This method is implementation of testDone callback for the test case
     * After we have timedout or done with the test (with or without user responses), we need to provide the caller with
     * pass/fail results.
     * @param bRes pass or fail
     * @param bTimeout true if it was caused by the test timeout.
     */
    @Override
    public void internalTestDone(boolean bRes, boolean bTimeout) {
        // Cleanup runs first, so every timer is stopped before the result is sent; bTimeout only
        // chooses the failure reason.
        cleanup();

        if (bRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTimeout ?  DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish(); // return to caller
    }
}
