/*
 * Runs a spoken pass-key check as a diagnostics activity. onCreate builds the generic layout and
 * signals readiness; internalOnTestStart then checks for a recognizer, the record permission, a
 * network and a microphone, schedules a timeout, reads the pass key and display texts from the
 * JSON parameters, and starts listening through SpeechRecognizerManager. Results are compared
 * case-insensitively with the pass key: a match reports PASS after one second, while recognizer
 * errors either cancel the test or retry listening a limited number of times. The pass, timeout,
 * cancel and skip paths share the isTestDone guard, so only the first of them reports, runs
 * cleanup and finishes the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import logging.MessageFormatter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.AudioTests.AudioUtils.SpeechRecognizerManager;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;


/* Speech recognition test: the user passes the test by saying the pass key.
 * The pass key is taken from the test parameters ("hello" by default).
 * */
public class SpeechRecognition extends TestLibraryActivity
{

    /**
     * Fallback timeout, used when the parameters have no usable integer "timeout".
     */
    private final int TEST_TIMEOUT_SECONDS = 15;
    /**
     * Static, so it is shared by all instances of this activity; it is replaced on each test start
     * and shut down by cleanup.
     */
    private static ScheduledExecutorService timer = null;

    /**
     * Set by the first of internalTestDone, internalOnTestCancel or internalOnTestSkip, which
     * turns later calls into no-ops, such as the timeout firing just after a pass.
     */
    private boolean isTestDone = false;

    private SpeechRecognizerManager mSpeechManager = null;
    /**
     * Retry budget for generic recognizer errors: it counts down from 5 to 0, and then to -1 once
     * the cancel has been issued, so later errors do nothing.
     */
    private int numberOfRetry = 5;

    private String passKey;

    /**
     * When false, internalOnTestCancel reports CANCELED instead of ABORTED, and InitTest does not
     * start listening.
     */
    private boolean isDeviceSupported = true;
    private String mNoMatchingResultStr;

    private TextView testInstructions;
    private TextView header;
    private ImageView mTestImageView;
    private ImageView mTestIconView;

    /**
     * JSON parameter key that holds the word the user must say.
     */
    private final static String passKeyWord = "passKey";


    public SpeechRecognition()
    {
    }


    /**
     * Runs on the executor thread, so it moves to the UI thread before it reports a failure with
     * the timeout reason.
     */
    private final Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    internalTestDone(false, true);
                }
            });
        }
    };


    /**
     * Check if device is supported.
     *
     * @return true if supported.
     */
    private boolean checkDeviceSupport()
    {
        // Checks run in order, and the first one that fails sets m_cancelMsg and returns false, so
        // the message names the earliest problem found.
        PackageManager pm = getPackageManager();
        // If no activity handles ACTION_RECOGNIZE_SPEECH, the device counts as not supported.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0)
        {
            m_cancelMsg = "Not Supported";
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission. RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            m_cancelMsg = "Missing Permission";
            return false;
        }


        if (!isNetworkAvailable())
        {
            m_cancelMsg = "No Internet Connection";
            return false;
        }

        // A missing microphone feature and an unavailable recognition service both give the same
        // message.
        if (!getMicrophoneExists(this) || !SpeechRecognizer.isRecognitionAvailable(SpeechRecognition.this))
        {
            m_cancelMsg = "No Microphone Detected";
            return false;
        }

        return true;
    }


    /**
     * Check internet connection status.
     *
     * @return true if connected.
     */
    private boolean isNetworkAvailable()
    {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, which counts as
            // offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception e)
        {
            // Any exception while reading connectivity is treated as no connection.
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SpeechRecognition] (isNetworkAvailable) Failed to get Network Connection status ", e)));
            return false;
        }
    }

    private String capitalizeFirstChar(String str)
    {
        // Null or empty input is returned unchanged; otherwise only the first character is
        // upper-cased, so "hello" becomes "Hello".
        if(str != null && str.length() > 0)
        {
            return str.substring(0,1).toUpperCase()+str.substring(1);
        }
        return str;
    }

    /**
     * Set test instructions words.
     *
     * @param instructions text to display.
     * @param textSize     size of instructions.
     */
    private void setInstructionsTextAndSize(final String instructions, final int textSize)
    {
        // The null check keeps calls made before onCreate has found the view from throwing.
        if (null != this.testInstructions)
        {
            testInstructions.setTextSize(textSize);
            testInstructions.setText(capitalizeFirstChar(instructions));
        }
    }

    /**
     * isTimeout only chooses the failure reason and is ignored on success.
     */
    @Override
    public void internalTestDone(boolean success, boolean isTimeout)
    {
        if (!this.isTestDone)
        {
            this.isTestDone = true;
            // Resources are released before the result is reported, and the activity finishes only
            // after reporting.
            cleanup();

            if (success)
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.PASS)
                        .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
            }
            else
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.FAIL)
                        .reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
            }

            finish();
        }
    }

    @Override
    public void internalOnTestCancel()
    {
        if (!this.isTestDone)
        {
            this.isTestDone = true;
            cleanup();
            // Unsupported devices report CANCELED; otherwise the test reports ABORTED, for example
            // on pause or when retries run out. Both use the current m_cancelMsg.
            if (!isDeviceSupported)
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.CANCELED)
                        .reason(m_cancelMsg));
            }
            else
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason(m_cancelMsg));
            }
            finish();
        }
    }

    @Override
    public void internalOnTestSkip()
    {
        if (!this.isTestDone)
        {
            this.isTestDone = true;
            cleanup();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.SKIPPED)
                    .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
            finish();
        }
    }

    /**
     * Clean up resources.
     */
    private void cleanup()
    {
        if (timer != null)
        {
            // shutdownNow drops the pending timeout task so it cannot report after this result.
            timer.shutdownNow();
        }
        // The recognizer is torn down on the UI thread: runOnUiThread runs the block at once when
        // already on it and posts it otherwise.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(mSpeechManager != null)
                {
                    mSpeechManager.destroy();
                    mSpeechManager = null;
                }
            }
        });

    }

    @Override
    public void internalOnTestStart(JSONObject testParams)
    {
        m_bIsOnPauseCalledAfterTestDone = false;
        // Defaults are set first so that the test parameters applied next can override them.
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);

        // Support is checked before the timer is created, so an unsupported device ends at once
        // and never schedules a timeout.
        if (!checkDeviceSupport())
        {
            isDeviceSupported = false;
            internalOnTestCancel();
            return;
        }

        timer = Executors.newSingleThreadScheduledExecutor();
        try
        {
            // getInt throws when "timeout" is missing or not numeric; the catch then schedules the
            // 15-second fallback on the same executor.
            timer.schedule(testTimer, testParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            timer.schedule(testTimer, TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SpeechRecognition] (internalOnTestStart) Failed to schedule timer ", e)));
        }

        try
        {
            // A missing "passKey" falls back to "hello".
            passKey = testParams.getString(passKeyWord);
        }
        catch (Exception e)
        {
            passKey = "hello";
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SpeechRecognition] (internalOnTestStart) Failed to get passKey ", e)));
        }

        String instructions;
        try
        {
            instructions = testParams.getString("userInstructions");
        }
        catch (Exception e)
        {
            instructions = getString(R.string.speech_recognition_user_instructions);
        }
        // The case-insensitive check adds the key only when the instructions don't already mention
        // it. The builder holds the instructions followed by a quote, and MessageFormatter.concat
        // combines it with the capitalized key and a closing quote.
        if(!instructions.toLowerCase().contains(passKey.toLowerCase()))
        {
            StringBuilder builder = new StringBuilder().append(instructions).append("\"");
            instructions = MessageFormatter.concat(capitalizeFirstChar(passKey), "\"", builder);
        }
        // Set directly rather than through setInstructionsTextAndSize, so the text is not
        // capitalized and keeps the size of 40 set in onCreate.
        testInstructions.setText(instructions);

        try
        {
            this.mNoMatchingResultStr = testParams.getString("noMatchingResultStr");
        }
        catch(Exception e)
        {
            this.mNoMatchingResultStr = getString(R.string.speech_recognition_no_matching_result);
        }

        try
        {
            header.setText(testParams.getString("testTitle"));
        }
        catch(Exception e)
        {
            header.setText(getString(R.string.speech_recognition_test_title));
        }

        // optString returns an empty string when the key is missing, so the local images set in
        // onCreate stay in place.
        String imageUrl = testParams.optString("testImage");
        if(!imageUrl.isEmpty())
        {
            setSvgAsImage(this.mTestImageView,imageUrl,false);
        }

        String iconUrl = testParams.optString("testIcon");
        if(!iconUrl.isEmpty())
        {
            setSvgAsImage(this.mTestIconView,iconUrl,false);
        }

        InitTest(instructions);
    }

    public void InitTest(String instructions)
    {
        // Shows the instructions as a toast. It creates a manager if there is none, or destroys
        // and recreates one that is not listening; a manager that is already listening is kept.
        if (isDeviceSupported)
        {
            Toast.makeText(getApplicationContext(), instructions, Toast.LENGTH_LONG).show();
            if (mSpeechManager == null)
            {
                SetSpeechListener();
            }
            else if (!mSpeechManager.isListening())
            {
                mSpeechManager.destroy();
                SetSpeechListener();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        testInstructions = ((TextView) findViewById(R.id.generic_text_instructions));
        // The same size of 40 is used later to show a matched word.
        testInstructions.setTextSize(40f);

        header = ((TextView) findViewById(R.id.generic_text_header));
        mTestIconView = (ImageView) findViewById(R.id.generic_icon);
        mTestImageView = (ImageView) findViewById(R.id.generic_image_full);

        try
        {
            mTestIconView = (ImageView)findViewById(R.id.generic_icon);
            mTestImageView = (ImageView)findViewById(R.id.generic_image_full);
            // The true flag marks these as local SVG assets, used until parameters supply other
            // images.
            setSvgAsImage(mTestIconView,"icon_reacord_sound.svg",true);
            setSvgAsImage(mTestImageView,"icon_reacord_sound.svg",true);
            //Software rendering for the SVG images.
            mTestIconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mTestImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception ex)
        {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[SpeechRecognition] (onCreate) Exception while try to initial layout views ", ex)));
        }

        // Reported only after the views have been looked up, since the test start writes to them.
        mDiagnosticsProxy.ready();
    }

    @Override
    public void internalOnPause()
    {
        // Pausing while a recognizer exists tears it down and cancels the test. Once a match or
        // cleanup has nulled the manager, pausing cancels nothing.
        if(null != mSpeechManager)
        {
            mSpeechManager.destroy();
            mSpeechManager = null;
            internalOnTestCancel();
        }
    }

    private void SetSpeechListener()
    {
        mSpeechManager = new SpeechRecognizerManager(this, new SpeechRecognizerManager.onResultsReady()
        {
            @Override
            public void onResults(ArrayList<String> results)
            {
                // A null or empty list shows the no-match message at the smaller size of 25.
                if (results != null && results.size() > 0)
                {
                    // With a single result, it is always shown at size 40 before the comparison,
                    // and the no-match text replaces it only when it does not match.
                    if (results.size() == 1)
                    {
                        setInstructionsTextAndSize(results.get(0), 40);
                        if (passKey.equalsIgnoreCase(results.get(0)))
                        {
                            // Destroying the manager at once stops further callbacks and keeps
                            // internalOnPause from cancelling. The one-second delay leaves the
                            // matched word on screen before PASS is reported.
                            mSpeechManager.destroy();
                            mSpeechManager = null;
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    internalTestDone(true, false);
                                }
                            }, 1000);
                        }
                        else
                        {
                            setInstructionsTextAndSize(mNoMatchingResultStr, 25);
                        }
                    }
                    else
                    {
                        // With several candidates, any one equal to the key passes, and
                        // non-matching ones leave the display unchanged. Several matches post
                        // several delayed done calls, but isTestDone lets only the first report.
                        for (String result : results)
                        {
                            if (passKey.equalsIgnoreCase(result))
                            {
                                setInstructionsTextAndSize(result, 40);
                                if (mSpeechManager != null)
                                {
                                    mSpeechManager.destroy();
                                    mSpeechManager = null;
                                }

                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        internalTestDone(true, false);
                                    }
                                }, 1000);
                            }

                        }
                    }
                }
                else
                {
                    setInstructionsTextAndSize(mNoMatchingResultStr, 25);
                }
            }

            @Override
            public void onError(int errorCode)
            {
                switch (errorCode)
                {
                    // These four errors set "Not Supported" and then fall through into the
                    // permission case, which cancels the test.
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_AUDIO:
                    case SpeechRecognizer.ERROR_SERVER:
                    case SpeechRecognizer.ERROR_CLIENT:
                        m_cancelMsg = "Not Supported";
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        Log.e("mce", MessageFormatter.format("[SpeechRecognition] (onError) missing permission"));
                        // Only the permission error replaces the message; the fall-through errors
                        // keep "Not Supported".
                        if(errorCode==SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                        {
                            m_cancelMsg = "Missing Permission";
                        }
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;
                    // A network timeout cancels at once with its own message.
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        m_cancelMsg ="No Internet Connection";
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;
                    // Any other error retries after 100 ms. With the budget of 5, listenAgain runs
                    // at counts 5 through 1; the next error finds 0, sets -1 and cancels, and any
                    // later error does nothing. With retries left but no manager, nothing happens.
                    default:
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(numberOfRetry > 0 && mSpeechManager != null)
                                {
                                    mSpeechManager.listenAgain();
                                    numberOfRetry --;
                                }
                                else if(numberOfRetry == 0)
                                {
                                    numberOfRetry --;
                                    internalOnTestCancel();
                                }
                            }
                        },100);
                }
            }
        });
    }

    public boolean getMicrophoneExists(Context context)
    {
        PackageManager pm = context.getPackageManager();

        // Checks only that the device declares the microphone system feature.
        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public ImageView setSvgAsImage(ImageView imageView,String imageURL,boolean isLocalImage)
    {
        // Forwards to the parent implementation with the same arguments.
        return super.setSvgAsImage(imageView,imageURL,isLocalImage);
    }

}
