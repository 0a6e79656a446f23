package com.dortatix.framework.services.device.helpers.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;

import com.dortatix.logger.Logger;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class used for recording and play audio
 * It uses AudioRecord and AudioTrack for recording and playing
 */
public class AudioRecorder {

private boolean stopped = false;
/*
 * The number of milliseconds to record
 */
long m_uTimeToRecord = 15000;
/**
 * Minimum buffer in bytes for 8 kHz mono 16-bit PCM; both recorder and track are built with ten
 * times this.
 */
int N = AudioRecord.getMinBufferSize(8000 ,AudioFormat.CHANNEL_IN_MONO,
		AudioFormat.ENCODING_PCM_16BIT); //Minimum buffer size for recording
AudioRecord recorder = null;
AudioTrack track = null;
Vector<Short> m_vecRecorded;

Runnable m_onFinishRunnable =null;

/**
 * Static, so one scheduler thread is shared by every instance and runs their stop tasks one at a
 * time.
 */
private static ScheduledExecutorService stopPlaying = Executors.newSingleThreadScheduledExecutor();
private Runnable stopPlayingRunnable = new Runnable() {

		public void run() {
			
			recorder.stop();
			recorder.release();
			
			track.stop();
			track.release();
			
			// Runs only after recorder and track are released; exceptions from the callback are
			// logged, not rethrown.
			if (m_onFinishRunnable != null) {
				try {

					m_onFinishRunnable.run();
				}catch (Exception e) {
					Logger.error("[AudioRecorder] (stopPlayingRunnable) Exception: "+e);
				}
			}
		}
	};

	/**
	 * Constructor of AudioRecorder
	 * @param a_uTimetoRecord Time to record in milliseconds
	 * 
	 * AudioRecorder can be used to record and play audio
	 * 
	 * The constructor will set a_uTimetoRecord to (m_uTimeToRecord) if positive
	 * Set the priority of thread to AUDIO
	 *  
	 */
	public AudioRecorder(long a_uTimetoRecord) {
	   
	        // Zero or negative keeps the 15000 ms default.
	        if (a_uTimetoRecord > 0) {

			m_uTimeToRecord = a_uTimetoRecord;
		}
	}

       
	/**
	 * Set the method that will run after finish recording 
	 * @param a_onFinishRunnable method to run on finish recording 
	 * 
	 */
	public void onFinish(Runnable a_onFinishRunnable) {
		m_onFinishRunnable = a_onFinishRunnable;
	}

/*
 * This function uses the audio hardware to record on the calling thread,
 * Storing the record to vector as short numbers
 * This function records for limited time, and then 
 * starts playing the chunk recorded 
 * After playing finishes, the resources will be released
 * 
 */
public void record(){
		synchronized (Thread.currentThread()) {
		// Raises the priority of the thread that records.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	
	int i = 0;
	  m_vecRecorded = new Vector<Short>();
	        int[] it = new int[2];
			it[0] = 256;
			it[1] = 160;
	// 256 buffers of 160 shorts; 160 samples at 8000 Hz is 20 ms per read. Buffers are reused in
	// rotation, which is harmless because each one is copied into the vector right after the read.
	short [][] buffers = new short[it[0]][it[1]];
		
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, N * 10);
			
			recorder.startRecording();	
			
		//Stores the time of system
	    long l1 = System.currentTimeMillis();  
			
	
			/*
			 * Records for m_uTimeToRecord (milliseconds)
			 */
			
			while ((System.currentTimeMillis()-l1) < m_uTimeToRecord) {

				short[] buffer = buffers[i++ % buffers.length];

				int read = recorder.read(buffer, 0, buffer.length);

				/*
				 * Store as short values in vector
				 */
				for (int k = 0; k < read; k++) {

					m_vecRecorded.add(buffer[k]);
				}
		
			}
		
			
			/*
			 * Prepare the audioTrack according to the audioRecorder
			 */
			track= new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, N * 10,
					AudioTrack.MODE_STREAM);
			/*
			 * Using array to play the vector
			 */
			
			short play[];
			// The whole take is held in memory: 15 s at 8000 Hz is about 120000 samples.
			play = new short[m_vecRecorded.size()];

			for (i = 0; i < m_vecRecorded.size(); ++i)
				play[i] = m_vecRecorded.get(i);

			// stop playing and release resources after 3 secs
		
			track.play();
			track.write(play, 0, play.length);
			
			// Stop and release happen 3 s after write returns; until then the recorder and track
			// stay open.
			stopPlaying
			.schedule(stopPlayingRunnable, 3000, TimeUnit.MILLISECONDS);

			
		}

		catch (Exception e) {
			Logger.log("[AudioRecorder] (record) Error reading voice audio", e);
			if (recorder != null) {
				recorder.release();
			}
			if (track != null) {
				track.release();
			}
		}
		
	}
}

/*
 * Function to play the record
 * Not in use
 */
public void Play() {

}

/**
 * Close the recorder
 */
public void close() {

	stopped = true;

}

}
