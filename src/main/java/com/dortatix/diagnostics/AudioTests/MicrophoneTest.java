/*
 * Runs one microphone diagnostic as an activity and reports pass, fail, skip or abort to the
 * diagnostics proxy. internalOnTestStart merges default and input parameters into
 * m_jsonTestParams, raises the music volume if asked and registers a cancel broadcast. It then
 * starts three executors: a test timeout, the AudioRecorder start, and a once-per-second
 * countdown. When recording finishes, testTimer leads to DisplayTestMessage, which asks the user
 * for a verdict and swaps the test timeout for an answer timeout. Every exit path runs cleanUp
 * first, which stops the executors, restores the volume and releases the recorder before the
 * activity finishes.
 */
package com.dortatix.diagnostics.AudioTests;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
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

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

public class MicrophoneTest extends TestLibraryActivity implements DiagnosticsInterface
{
	private AudioManager audioManager;
	/**
	 * Set to this activity in onCreate and used to finish it on each exit path.
	 */
	private Activity ctx;
	/**
	 * Read from the "secondMic" intent extra; it selects alternate header strings and is passed
	 * inverted to AudioRecorder.
	 */
	private boolean m_bSecondMic;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Recording length in milliseconds, used only to drive the on-screen countdown; e.g.
	 * testParam01 of 10 gives 10000.
	 */
	private long m_timeToRecord;
	/**
	 * Music stream volume captured before any change; cleanUp restores it only when
	 * isVolumeChanged is set.
	 */
	private int originalVolume;
	private boolean m_bShowBottomToolbar;

	private ScheduledExecutorService startRecording;
	/**
	 * Static, so all instances share this test-timeout executor; cleanUp shuts it down and nulls
	 * it, and DisplayTestMessage shuts it down once the question is shown.
	 */
	private static ScheduledExecutorService timer;
	private ScheduledExecutorService timerUiThread;
	/**
	 * Static answer-timeout executor created by DisplayTestMessage; it runs testRunnable, so an
	 * unanswered question fails with the timeout reason.
	 */
	private static ScheduledExecutorService alertTimer;
	private AudioRecorder m_audioRecorder = null;
	private TextView header;
	private TextView mTextStatus;
	private boolean isVolumeChanged=false;

	/**
	 * Context passed to askUser so the question is shown against it; cleared at each test start.
	 */
	public static Context secondCtx;
	/**
	 * When true, cleanUp also closes Mic2; reset to false at each test start.
	 */
	public static boolean bIsSecondActivityOpened;
	/**************************************************************************************************************
	 * *************************************************************************************************************
	 * ******************    runs when the recording finishes and asks the user for the result. ********************
	 * *************************************************************************************************************
	 * *************************************************************************************************************
	 */
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		public void mce_run() {
			// Posts to the main looper so the flag reset and the question run on the UI thread,
			// whatever thread the recorder calls back on.
			new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {

				@Override
				public void mce_run() {
					Mic2.bHomeButtonPressed = false;
					DisplayTestMessage(true);

				}
			});
		}
	};

	/**************************************************************************************************************
	 * *************************************************************************************************************
	 * ******************    time out runnable to timeout pop up alert.             ****************************
	 * *************************************************************************************************************
	 * *************************************************************************************************************
	 */
	private final Runnable testRunnable = new MCERunnable(mThrowableHandler) {
		public void mce_run() {
			// Shared by the overall test timeout and the answer timeout; either way the result is
			// FAIL with the timeout reason.
			internalTestDone(false, true);
		}
	};

	/**************************************************************************************************************
	 * *************************************************************************************************************
	 * **********         cancel the test when the second screen is closed.                         ****************
	 * *************************************************************************************************************
	 * *************************************************************************************************************
	 */
	private final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Fires on the "cancelSecondPage" local broadcast, which internalOnTestStart registers
			// and cleanUp unregisters.
			internalOnTestCancel();
		}
	};

	private final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			try {
				// Duration is testParam01 seconds in milliseconds, e.g. 10 becomes 10000, and the
				// second argument is true for the first microphone. A missing testTitle or
				// testInstructions02 throws here, so recording never starts and only the test
				// timeout ends the test.
				m_audioRecorder = new AudioRecorder(m_jsonTestParams.optInt("testParam01",10)*1000L, m_bSecondMic==false, ctx, Mic2.class,  m_jsonTestParams.getString("testTitle"), m_jsonTestParams.getString("testInstructions02"), mThrowableHandler, m_bShowBottomToolbar, m_skipButtonText);
				m_audioRecorder.record();
				// testTimer runs once recording is done, which leads to the pass/fail question.
				m_audioRecorder.onFinish(testTimer);
			} catch (Exception e) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (startSoundRunnable) Exception: ", e)));
			}
		}
	};

	private void DisplayTestMessage(final boolean fBRes)
	{
		new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {

			@Override
			public void mce_run() {
				try {
					if(fBRes) {
						// Builds two choices from passKey and failKey with ids "1" and "2"; the
						// callback maps id 1 to pass and anything else to fail.
						JSONArray options = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");

						ResponseCallback cb = new ResponseCallback() {
							@Override
							public void onResponse(JSONObject response) {
								// Stays 0 if the response has no parsable id, so a malformed
								// answer counts as a fail.
								int userVerdict = 0;
								try {
									userVerdict = Integer.parseInt(response.getString("id"));
								}
								catch (Exception e) {
									Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (DisplayTestMessage) failed to parse user result: ",e)));
								}
								internalTestDone(userVerdict == 1, false);
							}
						};

						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", options, cb, secondCtx);
						// Replaces the overall timeout with the answer timeout; e.g. an
						// alertTimeout of 10 fails the test 10 seconds after the question if no
						// answer arrives.
						timer.shutdownNow();
						alertTimer = Executors.newSingleThreadScheduledExecutor();
						alertTimer.schedule(testRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS); // fail with timeout if the user does not answer within alertTimeout seconds.
					}
				}
				catch (Exception e) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (DisplayTestMessage) Exception: ",e)));
				}
			}
		});

	}
	private void cleanUp(boolean abort) {
		try {
			// Throws IllegalArgumentException when the receiver is not registered, e.g. when the
			// permission check cancels before registration; that is logged and ignored.
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (IllegalArgumentException e) {
			Log.e("mce", MessageFormatter.format("[MicrophoneTest] (cleanUp) failed to close audioRecorder: " + e));
		}

		if (audioManager != null && isVolumeChanged) {
			// Restores the pre-test music volume only if internalOnTestStart changed it.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		if (alertTimer != null) {
			alertTimer.shutdownNow();
		}
		if (bIsSecondActivityOpened) {
			com.dortatix.diagnostics.AudioTests.Mic2.CloseMic2();
		}

		if (startRecording != null) {
			startRecording.shutdownNow();
		}
		// The abort flag reaches close as true for cancel and skip, and false for the done paths.
		if (m_audioRecorder != null) {
			m_audioRecorder.stop();
			try {
				m_audioRecorder.close(abort);
			} catch (Exception e) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (cleanUp) failed to close audioRecorder: ",e)));
			}
		}
		if (timerUiThread != null) {
			timerUiThread.shutdownNow();
			timerUiThread = null;
		}
		// Set here so every exit path flags the test as done; internalOnTestStart resets it to
		// false.
		m_bIsOnPauseCalledAfterTestDone = true;
		m_audioRecorder = null;
	}
	private boolean hasMicrophonePermission() {
		// RECORD_AUDIO is a runtime permission; without it the test is cancelled with "Missing
		// Permission" before any audio setup.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();

		// The second microphone uses its own header and ask-title strings; the instructions and
		// description are shared.
		m_testTitleStr = getString(m_bSecondMic ? ResourceIds.string.microphone_test_header2 : ResourceIds.string.microphone_test_header);
		m_testInsturcionsStr = getString(ResourceIds.string.microphone_test_instructions);
		m_testAskTitle = getString(m_bSecondMic ? ResourceIds.string.microphone2_test_askHeader : ResourceIds.string.microphone_test_askHeader);
		m_testDescriptionStr = getString(ResourceIds.string.microphone_test_description);
		m_testParam1 = 10; // string --> int (num of second to record)
		m_testParam2 = true;
		m_testTimeout = 40;
		m_alertTimeout = 10;
		m_volumeLevel = 100;
		m_volumeIncrease = true;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonInputParams)
	{
		super.OverrideTestDefaultParams(jsonInputParams);
		try {
			if (jsonInputParams.has("testInstructions01")) {
				String str = jsonInputParams.getString("testInstructions01");
				// Back-end text marks line breaks with <br/>, which become newlines for TextView
				// display.
				str = str.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions01", str);
			} else {
				m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
			}
			if(jsonInputParams.has("testInstructions02")){
				String str = jsonInputParams.getString("testInstructions02");
				str = str.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions02",str);
			}
			else {
				m_jsonTestParams.put("testInstructions02","Playing the recorded sound.\nPlease listen to the device earpiece / loudspeaker.\nNote: Increase volume if needed.");
			}
			if (jsonInputParams.has("showBottomToolbar")){
				// An absent value and an unparsable value both give false.
				m_bShowBottomToolbar = jsonInputParams.optBoolean("showBottomToolbar",false);
			}
			else
				m_bShowBottomToolbar = false;
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (OverrideTestDefaultParams) Exception: ",e)));
		}

	}

	public void OverrideTexts()
	{
		//override the headers and texts if there are changes from back-end.
		try{
			// A missing testTitle also skips the instructions line; the catch fills each view that
			// is still empty from the defaults.
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
		}
		catch (Exception e){
			if(header.getText().equals(""))
				header.setText(m_testTitleStr);
			if(mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
		}
	}


	public void TestDoneFromSecondActivity() {
		// Ends as ABORTED but closes the recorder with abort false, unlike internalOnTestCancel.
		cleanUp(false);
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason("Back key pressed"));
		Mic2.CloseMic2();
		ctx.finish();
	}

	@Override
	public void internalOnTestCancel() {
		cleanUp(true);
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		ctx.finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanUp(true);
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		ctx.finish();
	}

	@Override
	public void internalOnTestStart(JSONObject jsonInputParams) {
		this.InitTestDefaultParams();
		this.OverrideTestDefaultParams(jsonInputParams);

		OverrideTexts();

		// Checked before the volume change and receiver registration, so cancelling here leaves
		// the volume untouched.
		if (!hasMicrophonePermission()) {
			m_cancelMsg = "Missing Permission";
			internalOnTestCancel();
			return;
		}

		// Falls back to 100 and true when the keys are missing or hold the wrong type.
		int volumeLevel = 100;
		try {
			volumeLevel = m_jsonTestParams.getInt("volumeLevel");
		}
		catch (JSONException e) {}

		boolean volumeIncrease = true;
		try {
			volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
		}
		catch (JSONException e) {}

		if (audioManager != null) {
			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if(volumeIncrease) {
				// Compares the current level as a whole percentage of the maximum. For example,
				// with max 15 and current 7, 700/15 gives 46, so a target of 100 sets the volume
				// to 15*100/100 = 15. A target of 50 sets 750/100 = 7, which still marks the
				// volume as changed.
				if (((originalVolume * 100) / maxVolume ) != volumeLevel) {
					int currVolume = (maxVolume * volumeLevel) / 100;
					isVolumeChanged=true;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
				}
			}
		}
		// Clears the static m_vecRecorded left on AudioRecorder by any earlier run.
		AudioRecorder.m_vecRecorded = null;
		m_cancelMsg = "";
		m_bIsOnPauseCalledAfterTestDone = false;
		// These statics may still hold values from an earlier test, so they are reset before this
		// run starts.
		alertTimer = null;
		secondCtx = null;
		bIsSecondActivityOpened = false;


		// Registered per run and removed by cleanUp, so the test listens for cancelSecondPage only
		// while it is active.
		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter("cancelSecondPage"));

		timer = Executors.newSingleThreadScheduledExecutor();
		startRecording = Executors.newSingleThreadScheduledExecutor();
		try {
			m_timeToRecord = m_jsonTestParams.optInt("testParam01", 10) * 1000L; // in ms
			// This timeout covers recording plus the wait before the question; DisplayTestMessage
			// cancels it.
			timer.schedule(testRunnable, m_jsonTestParams.optInt("timeout", 40), TimeUnit.SECONDS); // test timeout, 40 seconds by default.
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Reached if reading parameters or scheduling throws; it falls back to a 10-second
			// countdown and a 40-second timeout.
			m_timeToRecord = 10 * 1000; // in ms
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS); // 0 seconds delay to start the recording.
			timer.schedule(testRunnable, 40, TimeUnit.SECONDS); // timeout for recording after 40 seconds.
		}

		// handle the recording seconds updates ....
		final TextView recordingTimerText = (TextView) this.findViewById(ResourceIds.id.generic_recording_timer);
		recordingTimerText.setTextColor(Color.BLACK);
		recordingTimerText.setText(String.valueOf(m_timeToRecord / 1000));

		// The countdown uses wall-clock time from this point, not the recorder's own timing.
		final long recordStart = System.currentTimeMillis();
		timerUiThread = Executors.newSingleThreadScheduledExecutor();
		timerUiThread.schedule(new MCERunnable(mThrowableHandler) {
			@Override
			public void mce_run() {
				long end = System.currentTimeMillis();
				long timePassed = end - recordStart;
				// Ticks about once per second; e.g. with 10000 ms, after 1000 ms the label shows
				// (10000-1000)/1000 = 9, and the loop ends once 10000 ms have passed. The
				// shutdownNow in cleanUp interrupts it early.
				while (timePassed < m_timeToRecord) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						Log.e("mce", MessageFormatter.format("[MicrophoneTest] (internalOnTestStart) failed to sleep current thread: " + e));
						// Restores the interrupt flag that catching InterruptedException cleared,
						// so the thread still reports the interruption.
						Thread.currentThread().interrupt();
						break;
					}


					// The UI runnable needs a final copy of the elapsed time read after this
					// sleep.
					final long sinalTimePassed = System.currentTimeMillis() - recordStart;
					runOnUiThread(new MCERunnable(mThrowableHandler) {
						@Override
						public void mce_run() {
							recordingTimerText.setText(String.valueOf((m_timeToRecord - sinalTimePassed) / 1000));
						}
					});

					end = System.currentTimeMillis();
					timePassed = end - recordStart;
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	@Override
	public void internalTestDone(boolean bPassed, boolean bTimeout) {
		// Runs before reporting, so the recorder, timers and volume are released whatever the
		// verdict.
		cleanUp(false);

		if(bPassed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON: DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		com.dortatix.diagnostics.AudioTests.Mic2.CloseMic2();
		ctx.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.layout.activity_diagnostics_generic);

		header = (TextView)this.findViewById(ResourceIds.id.generic_text_header);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		mTextStatus = (TextView)this.findViewById(ResourceIds.id.generic_text_instructions);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		// For example, a 1080-pixel-wide screen gives a 648-pixel square for the full image.
		float iconSize = (float)(Screen.getScreenWidth(this) * 0.6);

		try {
			ImageView ivIcon = (ImageView) this.findViewById(ResourceIds.id.generic_icon);
			ImageView ivImageFull = (ImageView) this.findViewById(ResourceIds.id.generic_image_full);

			ViewGroup.LayoutParams layoutParams = ivImageFull.getLayoutParams();
			layoutParams.width = layoutParams.height = (int) (iconSize);
			ivImageFull.setLayoutParams(layoutParams);

			SvgResource myIcon = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			SvgResource fullImage = m_ResourceLoader.GetSVGResourceFromDevice("audiorecord.svg");

			ivIcon.setImageDrawable(myIcon.getDrawable());
			ivImageFull.setImageDrawable(fullImage.getDrawable());
			ivIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			ivImageFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e) {
			Log.e("mce", MessageFormatter.format(StringJoins.join("[MicrophoneTest] (onCreate) Exception: ",e)));
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Must be read before InitTestDefaultParams, which picks strings from it; that method is
		// called only at test start.
		m_bSecondMic = extras.getBoolean("secondMic", false);
		ctx = this;

        //notify to Agent that view is ready to receive input
        mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, and onOptionsItemSelected consumes every selection
		// without acting.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}
}
