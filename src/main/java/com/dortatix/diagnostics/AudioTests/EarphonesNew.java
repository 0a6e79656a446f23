/*
 * Runs an earphone diagnostic. Once a headset with a microphone is plugged in, it records about
 * m_timeToRecord milliseconds of mono 8 kHz audio and plays it back through the music stream.
 * After the user unplugs the headset, a dialog asks whether the playback was heard. The
 * headset-plug receiver drives the flow by starting two things: a countdown loop on a scheduled
 * executor, and a worker thread that records and then plays. internalOnTestStart must run first,
 * because it loads the config, creates the executors and registers the receiver. Every exit path
 * goes through cleanUp, which stops the timers, audio and threads and restores the volume before
 * the result is reported and the activity finishes.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import svg.SvgResource;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

public class EarphonesNew extends TestLibraryActivity
{
	private TextView                         header;
	private TextView                         instructions;
	private TextView                         recordingTimerText;
	private ImageView                        earphonesImage;
	/**
	 * Set once by the receiver, so a repeated plug broadcast does not start a second recording.
	 */
	private boolean                          isRecordingStarted      = false;
	/**
	 * Runs the one-second countdown loop; it is created in internalOnTestStart, and cleanUp shuts
	 * it down, which interrupts the loop.
	 */
	private ScheduledExecutorService         timerUiThread           = null;

	/**
	 * Playback track shared by the worker thread, the receiver and cleanUp; each release sets it
	 * to null so the others skip it.
	 */
	private AudioTrack track = null;
	private AlertDialog shownAlert = null;
	/**
	 * Volatile, and set under the activity lock in cleanUp. playSound tests it under the same
	 * lock, so it builds no track once cleanup has begun. The countdown loop reads it to tell a
	 * cleanup interrupt from any other.
	 */
	private volatile boolean bIsCleanedUp = false;

	/**
	 * Both flags are rewritten from every headset-plug broadcast; recording needs both to be true.
	 */
	boolean bIsHeadsetPlugged = false;
	boolean bIsHeadsetSupportsMic = false;

	/**
	 * Holds seconds from the config until internalOnTestStart multiplies it by 1000; for example,
	 * 10 becomes 10000 milliseconds.
	 */
	private int m_timeToRecord        = 10;
	/**
	 * Next index into testInstructions; initTestTexts uses index 0, and each
	 * changeSVGAndInstructions call advances it by one.
	 */
	private int                              instructionsIterator    = 0;
	/**
	 * Music-stream level saved before the volume is changed; cleanUp restores it when
	 * volumeIncrease is set.
	 */
	private int                              originalVolume;
	private int volumeLevel = 100;
	private boolean volumeIncrease;

	/**
	 * These make the playing-phase and final image changes happen once, even though the countdown
	 * loop reaches those branches every second.
	 */
	private boolean bIgnoreMultipleCalls = false;
	private boolean bIgnoreMultipleCalls2 = false;
	/**
	 * Selects CANCELED instead of ABORTED in internalOnTestCancel; it is set before an internal
	 * failure cancels the test.
	 */
	private boolean bIsTestCanceled = false;
	/**
	 * Set when the headset is pulled after recording started; it hides the countdown and makes
	 * playSound skip playback.
	 */
	private boolean bIsUserRemovedTheHeadphones = false;
	private boolean bIsConnected = false;
	/**
	 * USB or AC charger state taken in onCreate, compared with the state read again after
	 * unplugging.
	 */
	private boolean bIsConnectedOnStart = false;


	// Alert Params
	private int                              alertTimeout;
	private String                           alertDescription;
	private String                           alertTitle;
	/**
	 * Static, like testMainTimeout, so both timers are shared by every instance of this activity.
	 */
	private static ScheduledExecutorService  alertTimer;
	private String                           alertPassKey;
	private String                           alertFailKey;
	/**
	 * Worker that records and then plays; it is interrupted on unplug and in cleanUp.
	 */
	private Thread                           testThread;
	private static ScheduledExecutorService  testMainTimeout;
	/**
	 * Up to five instructions, read from the config keys testInstructions01 to testInstructions05.
	 */
	private ArrayList<String>                testInstructions;

	/**
	 * Builds the view, loads the icons and records the charger state, then reports ready; the test
	 * itself waits for internalOnTestStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostics_generic);

		// Creating View Elements
		header             = findViewById(R.id.generic_text_header);
		instructions       = findViewById(R.id.generic_text_instructions);
		ImageView icon     = findViewById(R.id.generic_icon);
		earphonesImage     = findViewById(R.id.generic_image_full);

		recordingTimerText = findViewById(R.id.generic_countdown_timer);
		recordingTimerText.setPadding(0, 0, 0, 70);
		recordingTimerText.setTextColor(Color.BLACK);
		recordingTimerText.setVisibility(View.VISIBLE);

		// Setting original icons

		bIsConnectedOnStart = isConnected(this);
		Log.e("mce", MessageFormatter.format("[EarphonesNew]  bIsConnected + " + bIsConnected));

		// A missing or unreadable SVG is only logged, and the view keeps whatever the layout gave
		// it.
		try {
			SvgResource vectorDrawable = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			icon.setImageDrawable(vectorDrawable.getDrawable());
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[EarphonesNew] (onCreate) Exception try to get icon audio " + e));
		}

		try {
			SvgResource vectorDrawable = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Connect.svg");
			earphonesImage.setImageDrawable(vectorDrawable.getDrawable());
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[EarphonesNew] (onCreate) Exception try to get earphone image " + e));
		}

		icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		earphonesImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Informing that the wrapper we are ready to start the test
		mDiagnosticsProxy.ready();
	}


	/**
	 * Plugging in a headset with a microphone starts recording once. A headset without a
	 * microphone only logs the intent extras. Unplugging after recording began stops the audio and
	 * shows the verdict dialog; unplugging before that does nothing.
	 */
	BroadcastReceiver m_HeadsetDetector = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            /*
             " A broadcast of the form ACTION_HEADSET_PLUG. Has an extra field called "state" containing
			   the plug state, and an extra field called "name" containing the human readable device name "
			*/

            try
            {
                // A missing extra reads as 0 and is treated as unplugged.
                if (intent.getIntExtra("state", 0) == 1)
                {
                    bIsHeadsetPlugged = true;
                }
                else
                {
                    bIsHeadsetPlugged = false;
                }
            }
            catch (Exception e)
            {
                Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset state: " + e));
            }

            try
            {
                if (intent.getIntExtra("microphone", 0) == 1)
                {
                    bIsHeadsetSupportsMic = true;
                }
                else
                {
                    bIsHeadsetSupportsMic = false;
                }
            }
            catch (Exception e)
            {
                Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset microphone support: " + e));
            }

            /*
            "Headset need to be plugged and need to support microphone"
             */

            if (bIsHeadsetPlugged && bIsHeadsetSupportsMic)
            {
            	if(!isRecordingStarted)
				{
					isRecordingStarted = true;

					changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Record" + ".svg");

					// The volume is applied again when recording begins, not only at test start.
					if (volumeIncrease)
						setDeviceVolumeByPercent(context,volumeLevel);

					final long recordStart = System.currentTimeMillis();

					// Scheduled with no delay; it posts a UI update once per second while the
					// worker thread handles the audio.
					timerUiThread.schedule(new Runnable()
					{
						@Override
						public void run()
						{
							Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

							long timePassed = System.currentTimeMillis() - recordStart;

							// Runs until twice the recording time plus one second; with 10000 ms
							// the loop ends after 21000 ms, which covers recording, playback and
							// the final disconnect prompt.
							while (timePassed < ((m_timeToRecord * 2) + 1000))
							{
								if (Thread.currentThread().isInterrupted())
									break;
								// Sleep 1 second before update the time
								try
								{
									// Because the sleep comes first, each update shows the elapsed
									// time measured before the sleep, about one second old.
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) UiThread Exception: " + e));
									// cleanUp sets bIsCleanedUp before shutting this executor
									// down, so an interrupt caused by cleanup just ends the loop;
									// any other interrupt cancels the test.
									if (!bIsCleanedUp)
									{
										bIsTestCanceled = true;
										internalOnTestCancel();
									}
									// Restores the interrupt flag that sleep cleared.
									Thread.currentThread().interrupt();
									break;
								}

								final long finalTimePassed = timePassed;

								runOnUiThread(new MCERunnable(mThrowableHandler)
								{
									@Override
									public void mce_run()
									{
										// Once the headset is pulled, the countdown stays hidden
										// and the remaining posts do nothing.
										if (bIsUserRemovedTheHeadphones)
										{
											recordingTimerText.setVisibility(View.GONE);
											return;
										}

										// Phases by elapsed milliseconds, with T = m_timeToRecord.
										// Below T it shows the remaining recording seconds; for
										// example, T = 10000 and 3000 elapsed shows 7.
										if (finalTimePassed < m_timeToRecord)
										{
											recordingTimerText.setText("Recording: " + ((m_timeToRecord - finalTimePassed) / 1000));
										}
										else if (finalTimePassed < 2 * m_timeToRecord)
										{
											// Counts playback seconds; at 12500 ms with T = 10000,
											// -2500 / -1000 truncates to 2, and adding 1 shows 3.
											recordingTimerText.setText("Playing: " + (((m_timeToRecord - finalTimePassed) / -1000) + 1));
											if (!bIgnoreMultipleCalls)
											{
												bIgnoreMultipleCalls = true;
												changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Play" + ".svg");
											}
										}
										else
										{
											// Past 2T the countdown is hidden and the disconnect
											// image and instruction are shown once.
											if (!bIgnoreMultipleCalls2)
											{
												bIgnoreMultipleCalls2 = true;
												recordingTimerText.setVisibility(View.GONE);
												changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Disconnect" + ".svg");
											}
										}
									}
								});

								timePassed = System.currentTimeMillis() - recordStart;
							}
						}
					}, 0, TimeUnit.SECONDS);

					// Audio runs on its own thread, so onReceive returns without waiting for the
					// recording.
					handleSoundRecordAndPlay();
				}
            }
            else if (bIsHeadsetPlugged && !bIsHeadsetSupportsMic)
            {
                Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) This accessory doesn't supports microphone! Intent info:"));

                // The flags were set from this intent, but nothing else changes; the test waits
                // for another plug broadcast.
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    for (String key : extras.keySet())
                    {
                        Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) " + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL")));
                    }
                }
            }
            else
            {
				if (isRecordingStarted)
				{
					// Read by the countdown UI and by playSound, which then plays nothing.
					bIsUserRemovedTheHeadphones = true;
					try
					{
						// recordSound's loop checks only time and read results, so recording runs
						// to its end time; playSound then sees the removal flag.
						if (testThread != null && testThread.isAlive())
						{
							testThread.interrupt();
						}
						if (track != null)
						{
							track.stop();
							track.release();
							track = null;

							// The charger check only runs when a track existed; if charging
							// stopped since onCreate, the charger image and next instruction are
							// shown.
							bIsConnected = isConnected(context);

							if (bIsConnectedOnStart && !bIsConnected)
								changeSVGAndInstructions(earphonesImage, "batteryconnectac02" + ".svg");
						}
						// Unregistered and nulled so that cleanUp skips unregistering it again and
						// later broadcasts are not handled.
						unregisterReceiver(m_HeadsetDetector);
						m_HeadsetDetector = null;
					} catch (Exception e)
					{
						Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) Exception while try to unregister receiver " + e));
					}

					if (bIsConnectedOnStart && !bIsConnected)
						Log.d("mce", MessageFormatter.format("[EarphonesNew] (m_HeadsetDetector) waiting for device to be connected" ));
					// The verdict dialog is shown regardless of the charger check.
					alertDialog();
				}
            }
        }
    };

	/**
	 * Replaces the main timeout with an alertTimeout-second timer and asks the user for a verdict.
	 * Yes passes, No fails, and the timer fails with the timeout reason. An error while building
	 * or showing the dialog cancels the test.
	 */
	private void alertDialog()
	{
		// Shutdown Test Main Timeout
		if (testMainTimeout != null)
		{
			testMainTimeout.shutdownNow();
			testMainTimeout = null;
		}
		
		AlertDialog.Builder builder;
		// Below Android P the app's dialog style is applied; from P on, the default theme is used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)  
			builder = new AlertDialog.Builder(this,R.style.AlertDialogStyle);
		else
			builder = new AlertDialog.Builder(this);
		builder.setTitle(alertTitle);
		builder.setMessage(alertDescription);
		builder.setPositiveButton(alertPassKey, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// internalTestDone runs cleanUp, which also dismisses this dialog through
					// shownAlert; an exception here turns the result into a cancel.
					internalTestDone(true, false);
				}
				catch (Exception e)
				{
					Log.e("mce", MessageFormatter.format("[EarphonesNew] Alert Yes button clicked Exception: " + e));
					dialog.dismiss();
					bIsTestCanceled = true;
					internalOnTestCancel();
				}
				dialog.dismiss();
			}
		}).setNegativeButton(alertFailKey, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					internalTestDone(false, false);
				}
				catch (Exception e)
				{
					Log.e("mce", MessageFormatter.format("[EarphonesNew] Alert No button clicked Exception: " + e));
					bIsTestCanceled = true;
					dialog.dismiss();
					internalOnTestCancel();
				}
				dialog.dismiss();
			}
		});

		try
		{
			final AlertDialog alert = builder.create();
			// Not cancelable, so only a button or the alert timer ends the dialog.
			alert.setCancelable(false);
			alert.show();
			// Kept so cleanUp can dismiss it from whichever thread it runs on.
			shownAlert = alert;

			alertTimer = Executors.newSingleThreadScheduledExecutor();
			alertTimer.schedule(testTimeoutRunnable, alertTimeout, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[EarphonesNew] Alert show Exception: " + e));
			bIsTestCanceled = true;
			internalOnTestCancel();
		}
	}

	// Called when the test or the alert times out
	private final Runnable testTimeoutRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			internalTestDone(false, true);
		}
	};

	/**
	 * Releases everything the test started, and can run on the UI thread, a timer thread or the
	 * worker thread. Each resource is checked for null, or nulled after release, so a second call
	 * skips what is already gone.
	 */
	private void cleanUp()
	{

		m_bIsOnPauseCalledAfterTestDone = true;

		// Set under the lock first, so playSound cannot create a new track after this point and
		// the countdown loop treats the coming interrupt as cleanup.
		synchronized (this)
		{
			bIsCleanedUp = true;
		}

		// Shutdown Test Main Timeout
		if (testMainTimeout != null)
		{
			testMainTimeout.shutdownNow();
			testMainTimeout = null;
		}

		// Shutting down Alert Timer
		if (alertTimer != null)
		{
			alertTimer.shutdownNow();
			alertTimer = null;
		}

		if (shownAlert != null)
		{
			final AlertDialog alert = shownAlert;
			shownAlert = null;
			// The dismissal is posted to the UI thread because this method can run on a timer
			// thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (alert.isShowing())
						alert.dismiss();
				}
			});
		}
		
		if (timerUiThread != null)
		{
			// shutdownNow interrupts the countdown loop during its sleep.
			timerUiThread.shutdownNow();
			timerUiThread = null;
		}

		if (track != null)
		{
			try
			{
				track.stop();
				track.flush();
				track.release();
				track = null;
			}
			catch (Exception e)
			{
				Log.d("mce", MessageFormatter.format("[EarphonesNew] Exception when trying to release track " + e));
			}
		}

		/*
		Resetting the device volume
		 */
		if (volumeIncrease)
		{
			// Matches internalOnTestStart, which saves originalVolume only when volumeIncrease is
			// set.
			try
			{
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
			catch (Exception e)
			{
				Log.d("mce", MessageFormatter.format("[EarphonesNew] Exception when trying to change volume to the default " + e));
			}
		}

		try
		{
			// Throws IllegalArgumentException if the receiver was never registered, for example
			// when the permission check returned before registerReceiver; the exception is caught
			// and logged.
			if(m_HeadsetDetector != null)
				unregisterReceiver(m_HeadsetDetector);
		}
		catch (IllegalArgumentException e)
		{
			Log.d("mce", MessageFormatter.format("[EarphonesNew] Exception when trying to unregister receiver " + e));
		}

		if (testThread != null && testThread.isAlive())
		{
			try
			{
				testThread.interrupt();
				testThread = null;
			}
			catch (Exception e)
			{
				Log.d("mce", MessageFormatter.format("[EarphonesNew] Exception when trying to interrupt thread " + e));
			}

		}
	}

	/**
	 * Posts to the UI thread, shows the next instruction and then loads the named SVG. Each call
	 * consumes one instruction in call order. The text is set before the image, so an index past
	 * the loaded list throws before the image changes; the exception is only logged.
	 */
	private void changeSVGAndInstructions(final ImageView imageView, final String fileName)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.d("mce", MessageFormatter.format("[EarphonesNew] (changeSVGAndInstructions) fileName + "+fileName + " imageView + " + imageView));

					instructions.setText(testInstructions.get(instructionsIterator++));

					SvgResource vectorDrawable = m_ResourceLoader.GetSVGResourceFromDevice(fileName);
					imageView.setImageDrawable(vectorDrawable.getDrawable());
				}
				catch (Exception e)
				{
					Log.d("mce", MessageFormatter.format("[EarphonesNew] (changeSVGAndInstructions) changeSVGImage and Instructions Exception " + e));
				}
			}
		});
	}

	/**
	 * Starts the worker that records for m_timeToRecord milliseconds and then plays the result;
	 * the UI countdown runs separately on its own clock.
	 */
	private void handleSoundRecordAndPlay()
	{
		 testThread = new Thread(new Runnable(){
			@Override
			public void run(){
				// Raises this worker's own scheduling priority for audio, in addition to the Java
				// priority set before start.
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				final Vector<Short> recordData = recordSound(m_timeToRecord);	// we always record mono!

				playSound(recordData);
			}
		});

		// Set the thread to have top priority
		testThread.setPriority(Thread.MAX_PRIORITY);
		testThread.start();
	}

	/**
	 * Reads the sticky battery broadcast without registering a real receiver; only USB or AC power
	 * counts as connected, so wireless charging or no charger returns false.
	 */
	public boolean isConnected(Context context)
	{
		// Create intent filter for battery changed event
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Get sticky broadcast intent with the filter
		Intent batteryStatus = context.registerReceiver(null, filter);
		// Retrieve plugged state from batteryStatus intent
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Check BATTERY_PLUGGED_USB and BATTERY_PLUGGED_AC and return a boolean value
		return plugged == BatteryManager.BATTERY_PLUGGED_USB ||
				plugged == BatteryManager.BATTERY_PLUGGED_AC;
	}

	/**
	 * Sets the music stream to a percentage of its maximum, rounding down; with a maximum of 15,
	 * 50 percent gives 7.5 and sets 7. Nothing is set when the current level already equals that
	 * percentage, such as 15 of 15 for 100. The previous level is not returned, so callers save it
	 * first.
	 */
	public static void setDeviceVolumeByPercent(Context context , int percent) {

		AudioManager audioManager = (AudioManager)context.getSystemService(
				Context.AUDIO_SERVICE);
		if (audioManager == null)
			return;



		int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		double originalPercent = originalVolume * 100.0 / maxLevel;

		double mNewLevel = 0;
		if (originalPercent != percent) {
			mNewLevel = maxLevel * percent / 100.0;

			audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, (int) mNewLevel, 0);
		}

		Log.d("mce", MessageFormatter.format("[EarphonesNew] originalVolume: " + originalVolume + " originalPercent: " + originalPercent + " maxLevel: " + maxLevel + " mNewLevel: " + (originalPercent != percent ? String.valueOf((int) mNewLevel) : "Not Set")));
	}



	/**
	 * Records mono 16-bit PCM at 8000 Hz from the camcorder source for recordTime milliseconds, 32
	 * samples per read; 10000 ms gives roughly 80000 samples. An exception cancels the test and
	 * returns whatever was collected.
	 */
	public Vector<Short> recordSound(int recordTime)
	{
		Log.d("mce", MessageFormatter.format("[EarphonesNew] recordSound"));

		final int sampleRate = 8000;
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		Vector<Short> mBuffer = new Vector<Short>();
		AudioRecord audioRecord = null;

		try
		{
			int minSize = AudioRecord.getMinBufferSize( sampleRate, channelConfiguration, audioEncoding);

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelConfiguration, audioEncoding, 10 * minSize);


			long recordStart = System.currentTimeMillis();
			audioRecord.startRecording();
			int bufferReadResult = 0;
			final int bufferSize = 32;

			// Stops when time runs out or read returns either error code; other negative results
			// add no samples and the loop goes on.
			while(System.currentTimeMillis() - recordStart < recordTime && bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION && bufferReadResult != AudioRecord.ERROR_BAD_VALUE)
			{
				short[] tempBuffer = new short[bufferSize];
				bufferReadResult = audioRecord.read(tempBuffer,0,bufferSize);

				for (int i = 0 ; i < bufferReadResult ; i++)
				{
					mBuffer.add(Short.valueOf(tempBuffer[i]));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("mce", MessageFormatter.format("[EarphonesNew] (recordSound) Exception: " + e));
			bIsTestCanceled = true;
			internalOnTestCancel();
		}
		finally
		{
			// stop is called only on an initialized recorder, while release always runs.
			if (audioRecord != null)
			{
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					audioRecord.stop();
				audioRecord.release();
			}
		}

		return mBuffer;
	}

	/**
	 * Plays the recording once through the music stream at 8000 Hz mono, unless the headset was
	 * already pulled. The track is built under the activity lock after checking bIsCleanedUp.
	 */
	public void playSound(final Vector<Short> data)
	{

		boolean shouldPlaySound = (bIsUserRemovedTheHeadphones) ? false : true;

		Log.d("mce", MessageFormatter.format("[EarphonesNew] (playSound) playSound shouldPlaySound: " + shouldPlaySound));

		if (shouldPlaySound)
		{
			try
			{
				// Buffer size in bytes, two bytes per 16 bit sample
				int bufferSize = data.size() * 2;

				synchronized (this)
				{
				if (bIsCleanedUp)
					return;

				// A leftover track is released before a new one is made.
				if(track != null)
				{
					track.flush();
					track.release();
					track = null;
				}

				track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

				short[] shortBuffer = new short[data.size()];
				// If the headset is pulled during the copy, the rest of the buffer stays zero.
				for (int i = 0; i < data.size() && !bIsUserRemovedTheHeadphones; i++)
				{
					shortBuffer[i] = data.get(i).shortValue();
				}

				// In stream mode, play starts first and write then feeds the whole recording.
				track.play();

				track.write(shortBuffer, 0, shortBuffer.length);
				}
			}
			catch (Exception e)
			{
				Log.d("mce", MessageFormatter.format("[EarphonesNew] playSound Exception: " + e));
				bIsTestCanceled = true;
				internalOnTestCancel();
			}
		}
	}

	private boolean hasMicrophonePermission()
	{
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Releases everything, then reports SKIPPED and closes.
	 */
	@Override
	public void internalOnTestSkip()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		cleanUp();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
							result(DiagnosticsResultBuilder.Results.SKIPPED).
							reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

		finish();

	}

	/**
	 * Reads the config, using a default for each missing key, then sets the volume, creates the
	 * countdown executor and registers the headset receiver; recording waits for the plug
	 * broadcast. The main timeout is armed before the permission check, and cleanUp cancels it if
	 * that check fails.
	 */
	@Override
	public void internalOnTestStart(JSONObject config) {
		InitTestDefaultParams();

		OverrideTestDefaultParams(config);

		// Initializing Test Main Thread Timeout
		testMainTimeout = Executors.newSingleThreadScheduledExecutor();
		try
		{
			// A missing or non-numeric timeout falls back to 45 seconds.
			testMainTimeout.schedule(testTimeoutRunnable, config.getInt("timeout"), TimeUnit.SECONDS);
		}
		catch (Exception e)
		{

			testMainTimeout.schedule(testTimeoutRunnable, 45, TimeUnit.SECONDS);
		}


		// Without RECORD_AUDIO the result is ABORTED with the reason Missing Permission, since
		// bIsTestCanceled is still false.
		if (!hasMicrophonePermission())
		{
			m_cancelMsg = "Missing Permission";
			internalOnTestCancel();
			return;
		}

		try
		{
			volumeLevel = config.getInt("volumeLevel");
		}
		catch (JSONException e)
		{
			volumeLevel = 100;
		}

		try
		{
			volumeIncrease = config.getBoolean("volumeIncrease");
		}
		catch (JSONException e)
		{
			volumeIncrease = true;
		}

		try
		{
			m_timeToRecord = config.getInt("testParam01");
		}
		catch (JSONException e)
		{
			m_timeToRecord = 10;
		}
		// The config gives seconds, but the rest of the class works in milliseconds.
		m_timeToRecord *= 1000;

		try
		{
			alertTimeout = config.getInt("alertTimeout");
		}
		catch (JSONException e)
		{
			alertTimeout = 15;
		}

		try
		{
			alertPassKey = config.getString("passKey");
		}
		catch (JSONException e)
		{
			alertPassKey = "Yes";
		}

		try
		{
			alertFailKey = config.getString("failKey");
		}
		catch (JSONException e)
		{
			alertFailKey = "No";
		}

		try
		{
			alertTitle = config.getString("askTitle");
		}
		catch (JSONException e)
		{
			alertTitle = getString(R.string.earphones2_test_askHeader);
		}

		try
		{
			alertDescription = config.getString("askDescription");
		}
		catch (JSONException e)
		{
			alertDescription = getString(R.string.earphones_test_description);
		}

		testInstructions = new ArrayList<>();
		// i runs from 1 to 5, reading testInstructions01 to testInstructions05 and turning <br/>
		// into newlines; the first missing key ends the list, so any later keys are ignored.
		for(int i = 0 ; ++i < 6;)
		{
			String instructions;
			try
			{
				instructions = (config.getString("testInstructions0"+i).replaceAll("<br/>", "\n"));
			}
			catch (JSONException e)
			{
				Log.d("mce", MessageFormatter.format("[EarphonesNew] failed to get test instructions index: "+i+ " Exception: " + e));
				break;
			}
			testInstructions.add(instructions);
		}

		// Init instructions and header with default values
		initTestTexts(config);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The original level is saved before it is changed, so cleanUp can restore it.
		if(audioManager != null && volumeIncrease)
		{
			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			setDeviceVolumeByPercent(this,volumeLevel);
		}

		// Must exist before the receiver is registered, because the receiver schedules the
		// countdown on it.
		timerUiThread = Executors.newSingleThreadScheduledExecutor();

		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver can fire right away with the
		// current state and start recording if a headset is already plugged in.
		registerReceiver(m_HeadsetDetector, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		m_bBlockOnPauseBackKeyPressed = true;
	}

	/**
	 * Sets the header from testTitle and shows the first instruction, using index 0; each falls
	 * back to a string resource.
	 */
	private void initTestTexts(JSONObject config)
	{
		try
		{
			header.setText(config.getString("testTitle"));
		}
		catch (Exception e)
		{
			Log.d("mce", MessageFormatter.format("[EarphonesNew] failed to get testTitle setting default " + e));
			header.setText(getString(R.string.Earphones3_test_header));
		}

		try
		{
			instructions.setText(testInstructions.get(instructionsIterator++));
		}
		catch (Exception e)
		{
			Log.d("mce", MessageFormatter.format("[EarphonesNew] failed to get testInstructions setting default " + e));
			instructions.setText(getString(R.string.Earphones3_test_instructions));
		}
	}

	/**
	 * Reports CANCELED when an internal failure set bIsTestCanceled, otherwise ABORTED; the reason
	 * is m_cancelMsg when it is not empty.
	 */
	@Override
	public void internalOnTestCancel()
	{
		cleanUp();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
				result((bIsTestCanceled) ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).
				reason(m_cancelMsg.isEmpty() ? DiagnosticsResultBuilder.TEST_CANCELED_REASON : m_cancelMsg));
		finish();
	}

	/**
	 * Reports PASS, or FAIL with the timeout reason when timeout is true, else m_cancelMsg if set,
	 * else the generic failure reason. cleanUp runs first, so pending timers are dropped before
	 * the result is sent.
	 */
	@Override
	public void internalTestDone(boolean success, boolean timeout){

		cleanUp();

		if (success)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
					result(DiagnosticsResultBuilder.Results.PASS).
					reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
					result(DiagnosticsResultBuilder.Results.FAIL).
					reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : (m_cancelMsg.isEmpty() ?
							DiagnosticsResultBuilder.TEST_FAILED_REASON : m_cancelMsg)));
		}


		finish();

	}

}
