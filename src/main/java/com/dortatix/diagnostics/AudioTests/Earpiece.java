/*
 * Runs an earpiece audio check as a diagnostics activity: once a built-in earpiece is confirmed,
 * it saves the audio mode, speakerphone state and music volume, routes output to the earpiece in
 * communication mode and plays a bundled clip. One executor starts playback at once and schedules
 * the stop after the play time, while another holds an overall timeout that reports a failure.
 * When playback stops, the overall timer is shut down and a pass/fail question is posted to the
 * main thread, guarded by its own answer timeout. The cancel, skip and done handlers each call
 * cleanup, which shuts down the executors, releases the player and restores the saved audio
 * settings before reporting a result and finishing.
 */
package com.dortatix.diagnostics.AudioTests;

import compat.PrintSupport;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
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
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import svg.SvgResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Earpiece extends TestLibraryActivity implements DiagnosticsInterface
{
    private Context				ctx;
    private TextView					header;
    private TextView 					mTextStatus;

    private AudioManager 				m_AudioManager;
    private MediaPlayer 				m_player;
    /**
     * Playback length in milliseconds, read from testParam02 or 8000 when that key is missing or
     * not an integer.
     */
    private int 						m_timeToPlaySound;
    private final int 					m_timeToSpeakerTesting = 0;
    /**
     * Argument for the askDescription format string; set to 1 on each start.
     */
    private int 						m_maxNumOfSpeakerTimes;
    /**
     * Becomes true only after the original mode and speakerphone state are saved, so restoring
     * them, and the volume in cleanup, happens only after a real start.
     */
    private boolean 					m_bSettingsChanged = false;
    /**
     * Mode and speakerphone state captured before routing is changed, put back by
     * earpieceTest(false).
     */
    private int 						m_nStartMode = AudioManager.MODE_NORMAL;
    private boolean 					m_bSpeakerOn = false;
    /**
     * Set only when no earpiece is found; it makes internalOnTestCancel report CANCELED rather
     * than ABORTED.
     */
    private boolean						bIsTestCanceled = false;

    /**
     * Static, so shared by all instances and replaced on each start: timer holds the overall
     * timeout, alertTimer the answer timeout, stopSoundAndDisplayMsg the end of playback and
     * startsound the start of playback.
     */
    private static ScheduledExecutorService timer;
    private static ScheduledExecutorService alertTimer;
    private static ScheduledExecutorService stopSoundAndDisplayMsg;
    private static ScheduledExecutorService startsound;
    /**
     * volumeLevel is a target percentage of the music stream maximum; originalVolume is the index
     * restored in cleanup.
     */
    private int volumeLevel;
    private boolean volumeIncrease;
    private int originalVolume;
    private int maxLevel;
    private double originalPercent;

    /**
     * Starts playback on the startsound thread, then hands the stop step to a different executor
     * so it runs after the play time.
     */
    private final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            earpieceTest(true);
            // The play time is in milliseconds and is scheduled in milliseconds.
            stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Timeout path for both the overall timer and the answer timer; it passes success false and
     * timeout true to TestDone.
     */
    private final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            TestDone(false, true);
        }
    };

    /**
     * Runs when the play time ends: stops and releases audio, then shuts down timer so the overall
     * timeout cannot fire while the user is answering.
     */
    private final Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            earpieceTest(false);
            timer.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    /**
     * Posts to the main looper because it is reached from an executor thread. Nothing is shown
     * when fBRes is false.
     */
    private void DisplayTestMessage(boolean fBRes)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run()
            {
                if (fBRes) {
                    try {
                        // Captions are spliced in without quotes, so passKey and failKey must each
                        // hold a JSON value such as a quoted string, or the parse throws and the
                        // test fails. Id 1 is the pass choice and id 2 the fail choice.
                        final JSONArray fields = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") +
                                ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");

                        ResponseCallback cb = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject data) {
                                // A missing or non-numeric id leaves answerId at 0, which counts
                                // as a fail just as choosing id 2 does.
                                int answerId = 0;
                                try {
                                    answerId = Integer.parseInt(data.getString("id"));
                                } catch (Exception e) {

                                }
                                boolean res = answerId == 1;
                                TestDone(res, false);
                            }
                        };
                        // A new answer timer is made for each question; if no answer comes within
                        // alertTimeout seconds, testCancel reports a timeout.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                        // askDescription is used as a format string with m_maxNumOfSpeakerTimes as
                        // its one argument, so it may hold a single integer placeholder.
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes), "normal",
                                fields, cb, ctx);
                    }
                    catch (Exception e) {
                        Log.e("mce", "[Earpiece] (DisplayTestMessage) Exception: " + e.toString());
                        // Any JSON or dialog failure ends the test as a fail that is not marked as
                        // a timeout.
                        TestDone(false, false);
                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // Back is sent down the cancel path with this reason instead of closing the activity
        // directly.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic);
        header = findViewById(R.id.generic_text_header);
        mTextStatus = findViewById(R.id.generic_text_instructions);

        m_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Image loading failures are only logged; the activity goes on without the icons.
        try {
            ImageView textImage = findViewById(R.id.generic_icon);
            ImageView image = findViewById(R.id.generic_image_full);
            SvgResource textSvg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice("audiospeaker.svg");

            textImage.setImageDrawable(textSvg.toDrawable());
            image.setImageDrawable(svg.toDrawable());

            textImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception e)
        {
            Log.e("mce", "[Earpiece-onCreate] " + "Exeption: " + e.toString());
        }

        // Stored for isTablet and for the dialog posted from another thread.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    /**
     * Before API 23 AudioManager cannot list devices, so an earpiece is assumed. From API 23 on,
     * this returns true only if some listed device has type TYPE_BUILTIN_EARPIECE; a null list
     * counts as none.
     */
    public boolean hasEarpiece() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo devices[] = PrintSupport.getDevices((AudioManager) getSystemService(Context.AUDIO_SERVICE));

            if (devices != null) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        return true;
                    }
                }
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * With true it only starts the player, so m_player must already be loaded. With false it stops
     * and releases the player if present, deletes the sound file and restores the saved mode and
     * speakerphone state. Exceptions are logged, not rethrown, so a later false call on a released
     * player only logs.
     */
    private void earpieceTest(boolean bStart)
    {
        try {
            if (bStart)
            {
                m_player.start();
            }
            else {
                if (m_player != null)
                {
                    m_player.stop();
                    m_player.release();
                }

                m_ResourceLoader.DeleteSoundFile();

                if (m_bSettingsChanged && m_AudioManager != null)
                {
                    m_AudioManager.setSpeakerphoneOn(m_bSpeakerOn);
                    m_AudioManager.setMode(m_nStartMode);
                }
            }
        }
        catch(Exception e)
        {
            Log.e("mce", "[Earpiece] " + "(EarpieceTest) Exception: " + e.toString());
        }
    }

    /**
     * The size values are ordered once masked out of screenLayout, so LARGE and XLARGE screens
     * both return true.
     */
    public boolean isTablet() {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void internalOnTestStart(JSONObject params) {
        // Without an earpiece the test ends at once as CANCELED with a hardware reason; the player
        // is still null and no audio settings have been changed yet.
        if (!hasEarpiece())
        {
            m_cancelMsg = "hardware Isn't Available";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        m_cancelMsg = "";

        // Executors are created anew on each start, since cleanup shuts the previous ones down.
        stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        startsound = Executors.newSingleThreadScheduledExecutor();
        m_bIsOnPauseCalledAfterTestDone = false;

        isTablet();
        m_maxNumOfSpeakerTimes = 1;

        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", getClass().getSimpleName(), false);

        // Before API 26 the stream type is set directly on the player; a failure is logged and the
        // test goes on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                Log.e("mce", "[Earpiece-internalOnTestStart] Exception: " + e.toString());
            }
        }

        // Saves the current mode and speakerphone state first, then sends output to the earpiece
        // by entering communication mode with speakerphone off.
        m_nStartMode = m_AudioManager.getMode();
        m_bSpeakerOn = m_AudioManager.isSpeakerphoneOn();
        m_bSettingsChanged = true;
        m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        m_AudioManager.setSpeakerphoneOn(false);

        // Missing or mistyped values fall back to 8000 ms of play, 100 percent volume and volume
        // increase turned on.
        try {
            m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
        } catch (Exception e) {
            m_timeToPlaySound = 8 * 1000;
        }
        try {
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        } catch (JSONException ex) {
            volumeLevel = 100;
        }
        try {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        } catch (JSONException ex) {
            volumeIncrease = true;
        }

        // If timeout is missing, the fallback schedules a 20-second timeout instead; playback
        // start is scheduled with no delay in both branches.
        try {
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);

        } catch (Exception e) {
            timer.schedule(testCancel,20, TimeUnit.SECONDS);
            startsound.schedule(startSoundRunnable,0, TimeUnit.SECONDS);
        }
        if (m_AudioManager != null){
            originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volumeIncrease) {
                // Integer division gives a whole percentage: with maxLevel 15 and originalVolume
                // 7, 700 / 15 = 46. For volumeLevel 50 the new index is 50 * 15 / 100 = 7.5, cast
                // to 7. The volume changes only when volumeIncrease is true and the percentages
                // differ.
                originalPercent = originalVolume * 100 / maxLevel;
                if (originalPercent != volumeLevel) {
                    double percent = (double) volumeLevel;
                    m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (percent * maxLevel / 100), 0);
                }
            }
        }
    }

    /**
     * Defaults for the base-class fields; internalOnTestStart reads its timings from
     * m_jsonTestParams with its own fallbacks, for example 8000 ms of play rather than
     * m_testParam2.
     */
    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.earpiece_test_header);
        m_testInsturcionsStr = getString(R.string.earpiece_test_instructions);
        m_testAskTitle = getString(R.string.earpiece_test_ask_title);
        m_testDescriptionStr = getString(R.string.earpiece_test_ask_instruction);
        m_testTimeout = 20;
        m_alertTimeout = 10;
        m_testParam2 = 15000;
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    /**
     * Uses testTitle and testInstructions from the params. If either key is missing, any field
     * still empty gets its default string, and a title already set from the params is kept.
     */
    public void OverrideTexts()
    {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        }
        catch(Exception ex) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /**
     * CANCELED only when the earpiece check failed, ABORTED for any other cancel; m_cancelMsg
     * becomes the reason.
     */
    @Override
    public void internalOnTestCancel()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * A fail is marked as a timeout only when isTimeout is true, which the testCancel path sets.
     */
    @Override
    public void internalTestDone(boolean isSuccess, boolean isTimeout)
    {
        cleanup();
        if (isSuccess)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();
    }

    /**
     * Sets m_bIsOnPauseCalledAfterTestDone, then shuts down all four executors so no pending
     * start, stop or timeout runnable fires later, releases the audio and restores the mode,
     * speakerphone and volume.
     */
    @SuppressWarnings("deprecation")
    private void cleanup()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timer != null)
            timer.shutdownNow();
        if (alertTimer != null)
            alertTimer.shutdownNow();
        if (stopSoundAndDisplayMsg != null)
            stopSoundAndDisplayMsg.shutdownNow();
        if (startsound != null)
            startsound.shutdownNow();
        earpieceTest(false);
        // The original volume is only known once the test has started
        if (m_bSettingsChanged)
            m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    /**
     * Returns true without adding items, so the menu is empty, and any selection is reported as
     * handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
