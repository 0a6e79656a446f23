package com.dortatix.framework.services.device.helpers.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONObject;

// helper that reads and sets the device audio volumes
public class AudioInfo {
	/**
	 * Each constant is a key of the object GetVolume returns.
	 */
	public final static String MUSIC = "Music";
	public final static String ALARM = "Alarm";
	public final static String RING = "Ring";
	public final static String VOICE_CALL = "VoiceCall";
	public final static String DTMF = "DTMF";
	public final static String NOTIFICATION = "Notification";
	public final static String SYSTEM = "System";
	Context m_ctxContext;
	AudioManager m_amAudioMgr = null;


	// constructor
	public AudioInfo(Context context) {
		m_ctxContext = context;
		// Looked up once; every later call uses this manager.
		m_amAudioMgr = (AudioManager) m_ctxContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/*
	 * get volume info
	 * object {'<category name>':<level> ...}, <level> is percentage (0-100)%, -1 for a stream that failed
	 */
	public JSONObject GetVolume() {
		JSONObject device = new JSONObject();

		// If a put throws, the keys stored so far are kept and the partial object is still
		// returned.
		try {
			// store each volume into json object
			device.put(ALARM, this.GetVolumeForStream(AudioManager.STREAM_ALARM));

			// On API levels below 5 the DTMF key is left out entirely.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
				device.put(DTMF, this.GetVolumeForStream(AudioManager.STREAM_DTMF));

			device.put(MUSIC, this.GetVolumeForStream(AudioManager.STREAM_MUSIC));

			device.put(NOTIFICATION, this.GetVolumeForStream(AudioManager.STREAM_NOTIFICATION));

			device.put(RING, this.GetVolumeForStream(AudioManager.STREAM_RING));

			device.put(SYSTEM, this.GetVolumeForStream(AudioManager.STREAM_SYSTEM));

			device.put(VOICE_CALL, this.GetVolumeForStream(AudioManager.STREAM_VOICE_CALL));
		} catch (Exception e) {
		}

		return device;
	}


	private int GetVolumeForStream(int iStream) {
		int iValue = -1;
		try {
			// Integer division truncates: volume 7 of max 15 gives 700 / 15 = 46. A max of 0
			// throws ArithmeticException, which is caught, so that stream reports -1.
			iValue = m_amAudioMgr.getStreamVolume(iStream) * 100 / m_amAudioMgr.getStreamMaxVolume(iStream);
		} catch (Exception e) {
		}
		return iValue;
	}


	/*
	 * set volume info
	 * param: typeToSet: the audio stream that should be set, iNewPercent: level value in percent
	 * returns true
	 */
	public boolean SetVolume(int typeToSet, int iNewPercent) {
		// normalize percent value
		if (iNewPercent > 100)
			iNewPercent = 100;
		else if (iNewPercent < 0)
			iNewPercent = 0;

		// Percent is clamped to 0..100, then scaled down to stream steps with truncation: 50% of
		// max 15 gives 750 / 100 = 7. Flags 0 shows no volume UI.
		int value = iNewPercent * m_amAudioMgr.getStreamMaxVolume(typeToSet) / 100;

		// perform set
		m_amAudioMgr.setStreamVolume(typeToSet, value, 0);
		// Returns true whenever setStreamVolume returns; exceptions from the manager propagate to
		// the caller.
		return true;
	}

}
