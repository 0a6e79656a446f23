/*
 * Records a fixed span of 8 kHz mono 16-bit audio from the microphone or camcorder source, then
 * opens a follow-up activity and plays the samples back. record() queues the recording loop and
 * then the done task on one single-thread executor, so the done task starts only after recordSound
 * returns. The done task posts the activity launch to the main looper and calls Play on the same
 * worker thread. Samples collect in the static m_vecRecorded, which every instance shares along
 * with the static recorder and stop executor. Play schedules stopPlayingRunnable to release
 * everything after the record time plus 1.5 s, and close runs the same release at once and cancels
 * that schedule.
 */
package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.DiagnosticsTestThrowableHandler;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

public class AudioRecorder {
    /**
     * Static, so the samples are shared across instances; recordSound creates it lazily and
     * stopPlayingRunnable nulls it, which Play reads as nothing recorded.
     */
    public static Vector<Short> m_vecRecorded;
    private static AudioRecord recorder;
    /**
     * Static but replaced by each constructor call, so the most recently built instance owns the
     * executor that close shuts down.
     */
    private static ScheduledExecutorService stopPlaying;
    private final Activity m_ctx;
    private final String m_headerSecondActivity;
    private final String m_InstructionsSecondActivity;
    private final String m_skipButtonTextSecondActivity;
    boolean m_isTestCanceled;
    // Activity started once recording is done
    private final Class<?> m_activityToStart;
    private final boolean m_bShowBottomToolbar;
    private short[] buffer;
    private final int m_micToUse;
    /**
     * Record length in milliseconds; it stays 15000 unless the constructor receives a positive
     * value.
     */
    private long m_uTimeToRecord = 15000;
    /**
     * Minimum recorder buffer in bytes for the same 8000 Hz mono 16-bit format the recorder opens
     * with; the recorder is given ten times this.
     */
    private final int minBufferSize = AudioRecord.getMinBufferSize(8000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private final ScheduledExecutorService recordThread;
    private AudioTrack track = null;
    private Runnable m_onFinishRunnable = null;
    private DiagnosticsTestThrowableHandler mThrowableHandler;   
    // The tasks below are built before the constructor sets mThrowableHandler: they reach it when they throw.
    private final DiagnosticsTestThrowableHandler lateThrowableHandler = throwable -> mThrowableHandler.handleThrowable(throwable);
    // Record loop
    private final Runnable m_recordRunnable = new MCERunnable(lateThrowableHandler) {
        @Override
        public void mce_run() {
            recordSound();
        }
    };

    private final Runnable m_sendRecordDone = new MCERunnable(lateThrowableHandler) {
        @Override
        public void mce_run() {
            // Open the second activity and play back the recording
            new Handler(
                    m_ctx.getMainLooper())
            .post(new MCERunnable(mThrowableHandler) {
                @Override
                public void mce_run() {
                    startSecondActivity(m_activityToStart);
                }
            });
            Play();
        }
    };

    // Constructor
    public AudioRecorder(long timeToRecord, boolean shouldUseMic,
            Activity ctx, Class<?> activityToStart, String header,String InstructionsSecondActivity,
            DiagnosticsTestThrowableHandler throwableHandler,
            boolean bShowBottomToolbar,String skipButtonTextSecondActivity) {
        this.mThrowableHandler = throwableHandler;
        m_InstructionsSecondActivity = InstructionsSecondActivity;
        m_skipButtonTextSecondActivity = skipButtonTextSecondActivity;
        m_headerSecondActivity = header;
        m_ctx = ctx;
        m_bIsPlaying = false;
        m_isTestCanceled = false;
        m_bShowBottomToolbar = bShowBottomToolbar;
        stopPlaying = Executors.newSingleThreadScheduledExecutor();
        m_activityToStart = activityToStart;
        recordThread = Executors.newSingleThreadScheduledExecutor();
        if (true == shouldUseMic) {
            m_micToUse = MediaRecorder.AudioSource.MIC;
        } else {
            m_micToUse = MediaRecorder.AudioSource.CAMCORDER;
        }
        // Zero or a negative value keeps the 15 s default; for example, 5000 records five seconds.
        if (timeToRecord > 0) {
            m_uTimeToRecord = timeToRecord;
        }
    }

    // Record N seconds of sound
    private void recordSound() {
        int recorderResult = 0;
        // Set the audio thread priority to high
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Without the permission the sample vector stays unset, which Play treats as nothing to
        // play.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(m_ctx, Manifest.permission.RECORD_AUDIO))
        {
        	Log.e("mce", MessageFormatter.format("[AudioRecorder] (recordSound) Missing record audio permission. ignoring"));
        	return;
        }
        
        if (m_vecRecorded == null) {
            m_vecRecorded = new Vector<>();
        }
        try {
            // Clean any left overs
            if (null != recorder) {
                recorder.release();
                recorder = null;
            }
            recorder = new AudioRecord(m_micToUse,
                    8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 10 * minBufferSize);

            long startTime = System.currentTimeMillis();
            recorder.startRecording();
            m_bIsRecording = true;

            // The loop is bounded by wall-clock time, not by sample count: with the 15000 ms
            // default it reads about 120000 samples at 8000 per second.
            while ((System.currentTimeMillis() - startTime) < m_uTimeToRecord) {
                // A read error is only seen on the next pass, because the result is checked before
                // the following read; a negative result also skips the copy loop below.
                if (recorderResult == AudioRecord.ERROR_INVALID_OPERATION
                        || recorderResult == AudioRecord.ERROR_BAD_VALUE) {
                    break;
                }

                // Each read asks for 32 samples, about 4 ms of audio, and only the count actually
                // returned is copied.
                short[] buffer = new short[32];
                recorderResult = recorder.read(buffer, 0, 32);
                for (int i = 0; i < recorderResult; i++) {
                    m_vecRecorded.add(buffer[i]);
                }
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter
                    .format("[AudioRecorder] (recordSound) Exception: " + e));
        } finally {
            // Cleared even after an exception, so isRecording does not stay true.
            m_bIsRecording = false;
        }
    }

    /**
     * Start the second activity
     * */
    private void startSecondActivity(Class<?> activityToStart) {
        Intent intent = new Intent(m_ctx, activityToStart);
        intent.putExtra("header", m_headerSecondActivity);
        intent.putExtra("instructions", m_InstructionsSecondActivity);
        intent.putExtra("showBottomToolbar", m_bShowBottomToolbar);
        // The skip-button extra is added only when text was given.
        if (null != m_skipButtonTextSecondActivity)
        {
           intent.putExtra("skipButtonText", m_skipButtonTextSecondActivity);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MicrophoneTest.bIsSecondActivityOpened = true;
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        TestLibraryActivity.m_screenLock = false;
        m_ctx.startActivity(intent);

    }

    private final Runnable stopPlayingRunnable = new MCERunnable(lateThrowableHandler) {
        @Override
        public void mce_run() {
            // Called both when the schedule fires and directly from close(). It releases the
            // recorder, samples and track, in that order; what the first call released is skipped.
            if (null != recorder) {
                if (AudioRecord.STATE_INITIALIZED == recorder.getState()) {
                    recorder.stop();
                }
                recorder.release();
                recorder = null;
            }
            if (null != m_vecRecorded) {
                m_vecRecorded.clear();
                m_vecRecorded = null;
            }
            if (m_bIsPlaying && null != track) {
                track.stop();
            }
            if (null != track) {
                track.flush();
                track.release();
                track = null;
                m_bIsPlaying = false;
            }

            // The finish callback runs on the main thread, and only when close was not called with
            // isCanceled true; a scheduled stop leaves the flag false, so the callback fires then.
            if (null != m_onFinishRunnable && m_isTestCanceled == false) {
                try {
                    new Handler(Looper.getMainLooper())
                            .post(new MCERunnable(mThrowableHandler) {
                                @Override
                                public void mce_run() {
                                    m_onFinishRunnable.run();
                                }
                            });
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join(
                            "[AudioRecorder] (stopPlayingRunnable) Exception: ", e)));
                }
            }
        }
    };

    public void Play() {
        // Without the record permission nothing was recorded: there is nothing to play, but the
        // stop still runs on schedule, so the test goes on to ask for the result.
        if (m_vecRecorded == null) {
            stopPlaying.schedule(stopPlayingRunnable, m_uTimeToRecord + 1500, TimeUnit.MILLISECONDS);
            return;
        }
        if (track == null) {
            // The buffer size is in bytes, two per 16-bit sample: 120000 samples give 240000
            // bytes, enough for the whole recording.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    m_vecRecorded.size() * 2, AudioTrack.MODE_STREAM);
        }
        if (buffer != null) {
            buffer = null;
        }
        // AudioTrack.write takes a primitive array, so the boxed samples are copied out one by
        // one.
        buffer = new short[m_vecRecorded.size()];

        for (int i = 0; i < m_vecRecorded.size(); i++) {
            buffer[i] = m_vecRecorded.get(i);
        }
        m_bIsPlaying = true;
        track.play();
        // The stop is scheduled before write, which blocks in stream mode until the data is
        // queued, so the delay counts from the start of playback; with 15000 ms it fires 16500 ms
        // later.
        stopPlaying.schedule(stopPlayingRunnable,
                m_uTimeToRecord + 1500, TimeUnit.MILLISECONDS);
        track.write(buffer, 0, buffer.length);
    }
    /**
     * Stop playback and release the recorder
     */
    public void close(boolean isCanceled) {
        // shutdownNow first drops the pending scheduled stop; isCanceled must be stored before the
        // direct run, because the run reads it.
        stopPlaying.shutdownNow();
        m_isTestCanceled = isCanceled;
        stopPlayingRunnable.run();
    }

    boolean m_bIsPlaying;
    boolean m_bIsRecording;

    public boolean isPlaying() {
        return m_bIsPlaying;
    }

    public boolean isRecording() {
        return m_bIsRecording;
    }

    /**
     * Stores the callback that stopPlayingRunnable posts to the main thread when the test was not
     * canceled.
     */
    public void onFinish(Runnable runnable) {
        m_onFinishRunnable = runnable;
    }

    public void record() {
        // Both tasks sit on the same single thread with zero delay, so the done task waits for
        // recordSound to finish.
        recordThread.schedule(m_recordRunnable, 0, TimeUnit.SECONDS);
        recordThread.schedule(m_sendRecordDone, 0, TimeUnit.SECONDS);
    }

    public void stop() {
        // shutdownNow drops a queued task and interrupts the running one; the executor then
        // rejects new tasks, so record cannot be used again on this instance.
        recordThread.shutdownNow();
    }
}
