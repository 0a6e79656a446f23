package com.dortatix.framework.services.audio.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import promise.Promise;

import logging.MessageFormatter;

/**
 * Plays a sine tone of one frequency on an AudioTrack of the given stream for durationMs, then
 * ends it and resolves the promise. stop() ends it early.
 */
public class ToneHandler {
    private final Promise promise;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private AudioTrack audioTrack;

    public ToneHandler(Context context, boolean playNow, Promise promise, int frequency, int durationMs, int sampleRate, int streamType) {
        this.promise = promise;
        int samples = (int) ((long) sampleRate * durationMs / 1000);
        short[] buffer = new short[Math.max(samples, 1)];
        for (int i = 0; i < samples; i++) {
            buffer[i] = (short) (Math.sin(2 * Math.PI * i * frequency / sampleRate) * Short.MAX_VALUE);
        }
        try {
            // The track's buffer holds the whole tone, so the write does not wait for playback.
            audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2, AudioTrack.MODE_STREAM);
            if (playNow) {
                audioTrack.play();
            }
            audioTrack.write(buffer, 0, buffer.length, AudioTrack.WRITE_NON_BLOCKING);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ToneHandler] failed to play tone " + e));
        }
        timer.schedule(this::stop, durationMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        timer.shutdownNow();
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[ToneHandler] failed to stop tone " + e));
            }
            audioTrack = null;
        }
        promise.resolve(null);
    }
}
