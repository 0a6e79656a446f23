/*
 * Wraps the platform SpeechRecognizer to get one free-form en_US result per utterance, starting to
 * listen as soon as it is built and forwarding results and error codes to the onResultsReady
 * listener. After every result the inner listener calls listenAgain, which cancels and restarts
 * recognition, so listening goes on until destroy. startListening, listenAgain and destroy act on
 * the recognizer only on the main thread and otherwise skip that work. mIsListening guards against
 * starting twice.
 */
package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

import logging.MessageFormatter;

public class SpeechRecognizerManager {
    protected SpeechRecognizer mSpeechRecognizer;
    protected Intent mSpeechRecognizerIntent;
    /**
     * True from a started listen until destroy; listenAgain restarts only while it is set.
     */
    protected boolean mIsListening;
    /**
     * Only stored and reported back by isInMuteMode; nothing here reads it to change recognition.
     */
    private boolean mMute = true;
    private onResultsReady mListener;

    public interface onResultsReady {
        void onResults(ArrayList<String> results);

        void onError(int errno);
    }

    public SpeechRecognizerManager(Context context, onResultsReady listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            Log.e("mce",
                    MessageFormatter.format("[SpeechRecognizerManager] Exception: "
                            + e));
        }

        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
        mSpeechRecognizerIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for a single candidate per utterance.
        mSpeechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        mSpeechRecognizerIntent
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                        context.getPackageName());
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "en_US");
        mSpeechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
        mSpeechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                true);
        // Takes effect only when the constructor runs on the main thread; otherwise mIsListening
        // stays false and listenAgain never restarts.
        startListening();
    }

    private static boolean checkIsCalledFromMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void startListening() {
        if (!mIsListening) {
            // Start to listen automatically
            if (checkIsCalledFromMainThread()) {
                mIsListening = true;
                mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
            }
        }
    }

    public void destroy() {
        Log.e("mce", MessageFormatter
                .format("[SpeechRecognizerManager] (destroy) checkIsCalledFromMainThread "
                        + checkIsCalledFromMainThread()));
        // Cleared first, even off the main thread, so a later onResults does not restart
        // listening.
        mIsListening = false;
        if (mSpeechRecognizer != null) {
            if (checkIsCalledFromMainThread()) {
                mSpeechRecognizer.stopListening();
                mSpeechRecognizer.cancel();
                mSpeechRecognizer.destroy();
                // Nulled so a second destroy skips the teardown.
                mSpeechRecognizer = null;
            }
        }
    }

    public boolean isInMuteMode() {
        return mMute;
    }

    public boolean isListening() {
        return mIsListening;
    }

    public boolean isSpeechRecognizerAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void listenAgain() {
        if (mIsListening) {
            if (checkIsCalledFromMainThread()) {
                // Reset so the guard in startListening lets the restart through.
                mIsListening = false;
                mSpeechRecognizer.cancel();
                startListening();
            }
        }
    }

    public void mute(boolean isMute) {
        mMute = isMute;
    }

    public class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public synchronized void onError(int errorCode) {
            // Errors are passed on but, unlike results, do not restart listening.
            mListener.onError(errorCode);
            Log.d("mce", MessageFormatter.format("error = " + errorCode));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onResults(Bundle results) {
            // A null bundle is not forwarded, yet listening still restarts.
            if (results != null) {
                if (null != mListener) {
                    mListener.onResults(results
                            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
                }
            }
            listenAgain();

        }

        @Override
        public void onEndOfSpeech() {
        }
    }
}
