/*
 * Runs a loudspeaker check as a diagnostics activity. It routes audio to the speakerphone, plays a
 * looping sound for a set time, then asks the operator whether it was heard and reports pass,
 * fail, timeout, skip or abort to mDiagnosticsProxy. onCreate builds the UI and signals ready.
 * internalOnTestStart reads parameters, switches audio mode and volume, starts the sound at once
 * and arms a timeout; after the play time displayMsgRunnable stops the sound and posts the
 * question to the main thread, swapping the overall timeout for the alertTimeout one. The cancel,
 * skip and done paths each run cleanup to stop the executors and restore the music volume.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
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
 * **********************************************************
 * LoudSpeakerTest class
 * **********************************************************
 */
public class LoudSpeakerTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Set once internalOnTestStart has changed the audio mode and speakerphone, so speakerTest
     * knows to put back m_nStartMode and m_bSpeakerOn, the values saved before the change.
     */
    private boolean m_bSettingsChanged = false;
    private int m_nStartMode = AudioManager.MODE_NORMAL;
    private boolean m_bSpeakerOn = false;

    /**
     * Delay in seconds before the sound starts; zero starts it as soon as the test starts.
     */
    private final int m_timeToSpeakerTesting = (0);
    private int m_maxNumOfSpeakerTimes;
    /**
     * These executors are static, so all instances share them; timer and stopSoundAndDisplayMsg
     * are made anew in each internalOnTestStart, alertTimer only when the question is shown.
     */
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService alertTimer;
    private static ScheduledExecutorService stopSoundAndDisplayMsg;
    /**
     * Created once for the class, and cleanup does not shut it down, so it stays usable for later
     * runs.
     */
    private static final ScheduledExecutorService startSound = Executors.newSingleThreadScheduledExecutor();
    private Context ctx;
    private TextView header;
    ScrollView mScrollView;
    private TextView mTextStatus;
    private AudioManager audioManager;
    /**
     * Loaded on each test start; speakerTest(false) stops and releases it, so it must be loaded
     * again before it can play.
     */
    private MediaPlayer m_player;
    /**
     * Play time in milliseconds, from testParam02 or 15000.
     */
    private int m_timeToPlaySound;
    private int originalVolume;
    private int volumeLevel;
    private boolean volumeIncrease;
    private int maxLevel;
    /**
     * Holds the start volume as a whole percentage of maxLevel, because the division is done on
     * ints before the result is widened.
     */
    private double originalPercent;

    /**
     * Runs its work on the main looper because askUser drives UI; with fBRes false the posted
     * runnable does nothing.
     */
    private void DisplayTestMessage(final boolean fBRes) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (fBRes) {
                    try {

                        // Two answers: id "1" captioned by passKey and id "2" by failKey; the
                        // caption values are inserted into the JSON text as they are, without
                        // quoting here.
                        String answers = "[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]";
                        JSONArray jsArr = new JSONArray(answers);

                        // Create diagnostic ask callback
                        ResponseCallback rspCbk = new ResponseCallback() {
                            //this method is called to handle operator's response
                            @Override
                            public void onResponse(JSONObject jsonResponse) {
                                // Stays 0 when the id is missing or not a number, which counts as
                                // a fail; only id 1 passes.
                                int responseId = 0;
                                try {
                                    responseId = Integer.parseInt(jsonResponse.getString("id"));
                                } catch (Exception e) {
                                }
                                TestDone(responseId == 1, false);
                            }
                        };

                        // The overall timeout stops once the question is up; from here alertTimer
                        // gives the operator alertTimeout seconds before testCancel reports a
                        // timeout failure.
                        timer.shutdownNow();

                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        // The askDescription text is then used as a format string with
                        // m_maxNumOfSpeakerTimes, which internalOnTestStart sets to 1.
                        alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

                        //display a popup with the given answers
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes),
                                "normal", jsArr, rspCbk, ctx);

                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[LoudSpeakerTest] (DisplayTestMessage) Exception: ", e)));
                        // Any failure reading parameters or building the answers ends the test as
                        // a plain failure, not a timeout.
                        TestDone(false, false);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Shared teardown for the done, skip and cancel paths: stops the sound, shuts down each
     * per-run executor still running (alertTimer may be null if the question never appeared) and
     * sets the music volume back to originalVolume.
     */
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        speakerTest(ctx, false);
        if (alertTimer != null && alertTimer.isShutdown() == false)
            alertTimer.shutdownNow();
        if (timer != null && timer.isShutdown() == false)
            timer.shutdownNow();
        if (stopSoundAndDisplayMsg != null && stopSoundAndDisplayMsg.isShutdown() == false)
            stopSoundAndDisplayMsg.shutdownNow();
        if (audioManager != null)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    /**
     * With fSpeakerLoud true, starts the player looping so it plays until stopped; with false,
     * stops and releases it, restores the saved mode and speakerphone state if they were changed,
     * and deletes the sound file. Exceptions are logged and not rethrown, so callers go on.
     */
    private void speakerTest(Context ctx, boolean fSpeakerLoud) {
        try {
            if (fSpeakerLoud) {
                m_player.setLooping(true);
                m_player.start();
            } else {
                m_player.stop();
                m_player.release();
                if (m_bSettingsChanged) {
                    if (audioManager != null) {
                        this.audioManager.setSpeakerphoneOn(m_bSpeakerOn);
                        this.audioManager.setMode(m_nStartMode);
                    }
                }
				m_ResourceLoader.DeleteSoundFile();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[LoudSpeakerTest] (SpeakerTest) Exception: ", e)));
        }
    }

    /**
     * Built-in defaults, including full volume with increase on; m_testParam2 matches the 15000 ms
     * fallback used for testParam02.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(com.dortatix.diagnostics.ResourceIds.string.loud_speaker_test_header);
        m_testInsturcionsStr = getString(com.dortatix.diagnostics.ResourceIds.string.loud_speaker_test_instructions);
        m_testAskTitle = getString(com.dortatix.diagnostics.ResourceIds.string.loud_speaker_test_askHeader);
        m_testDescriptionStr = getString(com.dortatix.diagnostics.ResourceIds.string.loud_speaker_test_description);
        m_testParam1 = 1;
        m_testParam2 = 15000;
        m_testTimeout = 20;
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    /**
     * Takes title and instructions from the JSON parameters; when a key is missing getString
     * throws, and each field that is still empty gets its string-resource default, so a title
     * already set from JSON is kept.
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
            Log.e("mce", MessageFormatter.format(StringJoins.join("[LoudSpeakerTest] (OverrideTexts) Exception: ", e)));
        }
    }

    /**
     * Applies specific activity UI when a test is cancelled
     */
    @Override
    public void internalOnTestCancel() {
        // Cleanup runs before reporting, so the sound and audio routing are back to normal before
        // the activity finishes.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(TestLibraryActivity.m_cancelMsg));
        finish();
    }

    /**
     * Applies specific activity UI when a test skipped
     */
    @Override
    public void internalOnTestSkip() {
        // Same teardown as cancel, but reported as skipped with the fixed skipped reason.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Applies specific activity UI when a test starts
     *
     * @param jsonTestParams contains all the given params supported by the test
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        //initialize test parameters
        InitTestDefaultParams();
        // Defaults are set first so the given parameters can replace them.
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();

        // Cleared for the new run; cleanup sets it back to true.
        m_bIsOnPauseCalledAfterTestDone = false;

        // Must be loaded before startSoundRunnable runs, since speakerTest plays it directly.
        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3",
				this.getClass().getSimpleName(), Boolean.TRUE);
        // Fresh executors per run, since cleanup calls shutdownNow and a shut-down executor
        // accepts no new tasks.
        timer = Executors.newSingleThreadScheduledExecutor();
        stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
        alertTimer = null;

        m_maxNumOfSpeakerTimes = 1;

        // Missing or non-integer values fall back to full volume and raising it.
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
        try {
            m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
        } catch (Exception e) {
            m_timeToPlaySound = 15000;
        }

        // Mode and speakerphone state are saved before switching to in-call mode with the
        // speakerphone on, so speakerTest can restore them.
        if (audioManager != null) {
            m_nStartMode = audioManager.getMode();
            m_bSpeakerOn = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
            m_bSettingsChanged = true;

            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: originalVolume 7 and maxLevel 15 give 700 / 15 = 46 percent; with
            // volumeLevel 50 the target is 15 * 50 / 100 = 7.5, cast down to 7. When the
            // percentages already match, the volume is left alone.
            if (volumeIncrease) {
                originalPercent = (originalVolume * 100) / maxLevel;

                if (originalPercent != volumeLevel) {
                    double levelPrecentage = maxLevel * volumeLevel;
                    levelPrecentage /= 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) levelPrecentage, 0);
                }
            }
        }

        // The sound is scheduled before the timeout, so if reading "timeout" throws, the sound
        // still plays and only the error is logged; otherwise timer reports a timeout failure
        // unless DisplayTestMessage shuts it down first.
        try {
            startSound.schedule(startSoundRunnable, m_timeToSpeakerTesting, TimeUnit.SECONDS);
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[LoudSpeakerTest] (onCreate) failed to schedule timer Exception: ", e)));
        }
    }

    /**
     * Interface internalTestDone function.
     * <p/>
     * Reports the test result to the diagnostics proxy and closes the activity
     *
     * @param fRes         - test results (test passed = true, test failed = false)
     * @param isTimeout    - is the fail caused by a time-out
     */
    @Override
    public void internalTestDone(boolean fRes, boolean isTimeout) {
        // A pass uses the passed reason; a fail uses the timeout reason when isTimeout is set,
        // otherwise the failed reason.
        cleanup();
        if (fRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(isTimeout?DiagnosticsResultBuilder.TEST_TIMEOUT_REASON:
                            DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // This text becomes the reason internalOnTestCancel reports.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dortatix.diagnostics.ResourceIds.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_text_header);
        // Fetched here for internalOnTestStart; if it is null, the mode and volume changes are
        // skipped.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.mScrollView = (ScrollView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_scroll_instructions);
        this.mTextStatus = (TextView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_text_instructions);
        // Failing to load or show the images is only logged; the activity still comes up.
        try {
            ImageView productTrgtIcon = (ImageView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_icon);
            ImageView productTrgtImg = (ImageView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_image_full);

            SvgResource iconSvg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource imageSvg = m_ResourceLoader.GetSVGResourceFromDevice("audioloudSpeaker.svg");

            productTrgtIcon.setImageDrawable(iconSvg.toDrawable());
            productTrgtImg.setImageDrawable(imageSvg.toDrawable());

            productTrgtIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            productTrgtImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[LoudSpeakerTest] (onCreate) Exception: ", e)));
        }

        // Set before signalling ready so the runnables and askUser have a context.
        ctx = this;

        //on create is done, signal that the activity is ready
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection is consumed with no action.
        return true;
    }

    /**
     * Runs on the startSound thread: starts the looping sound, then hands off to
     * displayMsgRunnable after the play time.
     */
    private final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            speakerTest(ctx, true);
            // The play time is in milliseconds and is scheduled in milliseconds.
            stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Runs on the stopSoundAndDisplayMsg thread; playback stops before the question, so the
     * operator answers after the sound ends.
     */
    private final Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            speakerTest(ctx, false);
            DisplayTestMessage(true);
        }
    };

    /**
     * Scheduled by both timer and alertTimer; when it fires the test fails flagged as a timeout.
     */
    private final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true /* is timeout */);
        }
    };
}
