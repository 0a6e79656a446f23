/*
 * Runs a fingerprint sensor check as an activity and reports PASS, FAIL, CANCELED, ABORTED or
 * SKIPPED to a diagnostics proxy. onCreate decides whether the device is supported.
 * internalOnTestStart reads texts and a timeout from JSON and then takes one of two paths. It
 * either starts a scan through the nested FingerprintHandler, whose callbacks lead to
 * internalTestDone or internalOnTestCancel, or, when no finger is enrolled, it shows a dialog that
 * opens a setup screen, and onActivityResult starts the scan once the user returns. A
 * single-thread scheduled executor fails the test when the timeout elapses. Each reporting method
 * runs cleanup first, then notifies the proxy and finishes.
 */
package com.dortatix.diagnostics.Sensors;

import fingerprint.PrintSupport;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import logging.MessageFormatter;

public class TouchIDTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Wraps one fingerprint scan session. The constructor builds a cancellation signal and a
     * callback that forwards results to the listener, startListening begins a scan with them, and
     * stopListening cancels it. initCallbacks is the only place that creates a new signal, so
     * after a stop the handler cannot cancel again until it is called.
     */
    public static class FingerprintHandler {
        private FingerprintManager mFingerprintManager;
        private final Context mContext;
        private CancellationSignal mCancellationSignal;
        private FingerprintManager.AuthenticationCallback mAuthenticationCallback;
        private final OnAuthenticationListener mAuthListener;

        public FingerprintHandler(Context context, FingerprintManager fp, OnAuthenticationListener listener) {
            super();
            this.mFingerprintManager = fp;
            this.mContext = context;
            this.mAuthListener = listener;
            initCallbacks();
        }

        /**
         * Below API 23 it returns before creating the signal or callback, which leaves both null.
         * When no manager was passed in, it looks one up from the context, so a null argument
         * still works on supported versions.
         */
        public void initCallbacks() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

            Log.e("mce", MessageFormatter.format("initCallbacks"));
            if (mFingerprintManager == null) {
                mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
            }

            this.mCancellationSignal = new CancellationSignal();

            this.mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    // Every error, including the one that follows a cancel, reaches the listener
                    // as onAuthError; the error code and text are only logged.
                    super.onAuthenticationError(errMsgId, errString);
                    Log.e("mce", MessageFormatter.format("onAuthenticationError " + errString + " " + errMsgId));
                    if (mAuthListener != null) {
                        mAuthListener.onAuthError();
                    }
                }

                /**
                 * Callback when a fingerprint is valid but not recognized.
                 */
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Log.e("mce", MessageFormatter.format("onAuthenticationFailed"));
                    if (mAuthListener != null) {
                        // Reported separately from success, although the listener built in
                        // enableFingerPrintListener treats both outcomes alike.
                        mAuthListener.onAuthFailed();
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                    Log.e("mce", MessageFormatter.format("onAuthenticationHelp " + helpString + " " + helpMsgId));
                    // Help hints, such as a partial read, are only shown as a toast; the scan
                    // keeps running and the test does not end.
                    Toast.makeText(mContext, helpString, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.e("mce", MessageFormatter.format("onAuthenticationSucceeded"));
                    if (mAuthListener != null) {
                        mAuthListener.onAuthSucceeded();
                    }
                }
            };
        }

        /**
         * @return true if a fingerprint manager is available and fingerprint scanning hardware is detected, false otherwise.
         */
        public boolean isFingerScannerAvailableAndSet() {
            // Only checks that the hardware is present, not that a finger is enrolled; the
            // activity checks enrollment before listening starts.
            if (mFingerprintManager == null) {
                return false;
            }
            return mFingerprintManager.isHardwareDetected();
        }

        public void startListening() {
            if (isFingerScannerAvailableAndSet()) {
                Log.e("mce", MessageFormatter.format("startListening"));
                try {
                    // Exceptions from starting the scan are logged and dropped. No callback then
                    // arrives, so the test can end only through the timeout or a user cancel.
                    PrintSupport.authenticate(mFingerprintManager, mCancellationSignal, mAuthenticationCallback);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("Exception - startListening"));
                }
            }
        }

        public void stopListening() {
            if (isFingerScannerAvailableAndSet()) {
                Log.e("mce", MessageFormatter.format("stopListening"));
                try {
                    // Canceling makes the framework deliver an error callback, which goes on to
                    // onAuthError. A second call finds the signal null, and the resulting
                    // exception is caught and logged.
                    mCancellationSignal.cancel();
                    mCancellationSignal = null;
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("Exception - startListening"));
                }
            }
        }

        public interface OnAuthenticationListener {
            void onAuthError();

            void onAuthFailed();

            void onAuthSucceeded();
        }

    }

    /**
     * Kept in a field so that cleanup can dismiss the dialog.
     */
    private AlertDialog alert;

    /**
     * onActivityResult matches this code to recognize the return from the fingerprint setup
     * screen.
     */
    private static final int REQUEST_CODE_FOR_SETUP_FINGERPRINT = 5555;

    /**
     * Posts a delayed reminder toast after the setup screen opens; cleanup removes the pending
     * runnable.
     */
    private Handler toastHandler;
    private Runnable toastRunnable;

    private TextView header;
    private TextView mTextStatus;

    /**
     * Set once in onCreate from checkFingerPrintSupport. It makes internalOnTestStart cancel at
     * once and turns an abort into CANCELED.
     */
    private boolean isDeviceNotSupported = false;
    private boolean isListening = false;
    /**
     * True while a finger still has to be enrolled. It routes internalOnTestStart to the setup
     * dialog and keeps onUserLeaveHint from canceling while the setup screen is open.
     * onActivityResult clears it after enrollment.
     */
    private boolean userWasInSettings = false;
    private boolean isCanceledByUser = false;
    private boolean addCancelButton = false;

    /**
     * Timeout in seconds, read from the "timeout" key with a default of 10. It is reused when
     * listening starts after setup.
     */
    int intParamFromJsonToTimeout = 0;
    /**
     * Static, so all instances of the activity share it; cleanup shuts it down and sets it to
     * null.
     */
    private static ScheduledExecutorService testTimer;

    /**
     * Static and set in checkFingerPrintSupport; onActivityResult reads it to check enrollment.
     */
    private static FingerprintManager mFingerprintManager;
    private FingerprintHandler mFingerprintHandler;

    private String alertTitle = "";
    private String alertMessage = "";
    private String toastMessage_01 = "";
    private String toastMessage_02 = "";

    /**
     * Filled from the optional "specialDevices" array. The first entry whose model matches this
     * device supplies the dialog instructions and the setup screen to open.
     */
    private JSONArray mSpecialDevices;
    private boolean mIsSpecialDevice = false;
    private String mSpecialDeviceModel = "";
    private String mSpecialDeviceActivityPath = "";
    private JSONObject mSpecialDeviceActivity = new JSONObject();
    /**
     * When true the path is used as an intent action; otherwise it is a "package/class" component
     * name.
     */
    private boolean mIsAndroidSystemIntent = false;

    /**
     * Builds the non-cancelable setup dialog. Its positive button opens a fingerprint setup screen
     * with REQUEST_CODE_FOR_SETUP_FINGERPRINT, and its optional negative button cancels the test.
     */
    private void alertDialog() {

        AlertDialog.Builder builder;
        // From API 26 a theme is passed by resource id; older versions use the traditional theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new AlertDialog.Builder(this, 2131755260);
        } else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
        }

        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage + "\n" + toastMessage_02);

        builder.setPositiveButton("Setup FingerPrint", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    if (mIsSpecialDevice) {

                        if (mIsAndroidSystemIntent) {
                            Intent in = new Intent(mSpecialDeviceActivityPath);
                            startActivityForResult(in, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                        } else {
                            // If the component path cannot be opened, the special flag is cleared
                            // and onClick runs again. This click then falls through to the generic
                            // settings screens below, and later clicks keep taking that route.
                            if (!startActivityWithGenericPath(mSpecialDeviceActivityPath)) {
                                mIsSpecialDevice = false;
                                onClick(dialog, which);
                                return;
                            }
                        }

                    } else {

                        // OPPO brands on API 30 and above get the direct enrollment action. Older
                        // OPPO versions get the general settings screen, and all other devices get
                        // the security settings screen.
                        if (isProblematicDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            startActivityForResult(new Intent("android.settings.FINGERPRINT_ENROLL"), REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                        } else {
                            startActivityForResult(new Intent(!isProblematicDevice() ? android.provider.Settings.ACTION_SECURITY_SETTINGS : android.provider.Settings.ACTION_SETTINGS), REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                        }

                    }

                    toastRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), toastMessage_02, Toast.LENGTH_LONG).show();
                        }
                    };

                    // The reminder with toastMessage_02 is posted on the main looper 15 seconds
                    // after the setup screen opens; cleanup removes it if the test ends first.
                    toastHandler = new Handler(Looper.getMainLooper());
                    toastHandler.postDelayed(toastRunnable, 15000);

                } catch (Exception e) {
                    dialog.dismiss();
                    Log.e("mce", MessageFormatter.format("[TouchIDTest] (alertDialog) Exception_1: " + e));
                    // No setup screen opened, so nothing can be enrolled and no timeout is running.
                    internalTestDone(false, false);
                }
            }
        });

        if (addCancelButton) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Marking the cancel as the user's makes internalOnTestCancel report
                        // CANCELED rather than ABORTED.
                        m_cancelMsg = "userCancel";
                        isCanceledByUser = true;
                        internalOnTestCancel();
                    } catch (Exception e) {
                        dialog.dismiss();
                        Log.e("mce", MessageFormatter.format("[TouchIDTest] (alertDialog) Exception_2: " + e));
                    }
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    m_cancelMsg = "userCancel";
                    isCanceledByUser = true;
                    internalOnTestCancel();
                }
            });
        }

        alert = builder.create();
        // Together with setCancelable(false), back presses and outside touches cannot close the
        // dialog, so the user has to pick a button.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);

        try {
            alert.show();
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (alertDialog) Alert Exception ", e)));
        }

    }

    /**
     * Stops all pending work so nothing can report after the result. shutdownNow cancels the
     * scheduled timeout, the dialog is dismissed, the scan is canceled and the reminder toast is
     * removed.
     */
    private void cleanup() {

        if (testTimer != null) {
            testTimer.shutdownNow();
            testTimer = null;
        }

        if (alert != null) {
            alert.dismiss();
        }

        // isListening guards mFingerprintHandler, which is only created once listening starts,
        // and is cleared once listening stops.
        if (isListening) {
            // The flag is cleared before the scan stops, so the cancel error raised by
            // stopListening finds it already false.
            isListening = false;
            mFingerprintHandler.stopListening();
        }

        try {
            if (toastHandler != null) {
                toastHandler.removeCallbacks(toastRunnable);
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (cleanup) failed to removeCallbacks from handler ", e)));
        }
    }

    /**
     * resolveActivity returns null when no installed activity matches, so this tells whether
     * startActivityForResult would find a target.
     */
    private boolean isIntentWorks(Intent i) {
        return i != null && getPackageManager().resolveActivity(i, 0) != null;
    }

    /**
     * Matches any brand name that contains "oppo", ignoring case.
     */
    private boolean isProblematicDevice() {
        return Build.BRAND.toLowerCase().contains("oppo");
    }

    private Intent openFingerPrintSettingsZTE() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.zte.fingerprints", "com.zte.fingerprint.main.FingerSettingActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Splits a "package/class" path and starts that component for a result, returning false
     * instead of throwing on any failure. "com.a/com.a.Setup" opens class com.a.Setup in package
     * com.a. "com.a" has no second part, so the index throws and it returns false. "/com.a.Setup"
     * yields an empty package and returns false. A null path throws inside the try and also
     * returns false, and parts after the second are ignored.
     */
    private boolean startActivityWithGenericPath(String unsplittedPath) {

        String componentPackage;
        String componentClass;

        try {
            String[] splittedPath = unsplittedPath.split("/");
            componentPackage = splittedPath[0];
            componentClass = splittedPath[1];
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (startActivityWithGenericPath) cant split path by / ", e)));
            return false;
        }

        if (componentPackage.equals("") || componentClass.equals("")) {
            return false;
        }

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(componentPackage, componentClass));

        try {

            // Checking resolution first returns false for components that are not installed; any
            // other launch failure is caught and also returns false.
            if (isIntentWorks(i)) {
                startActivityForResult(i, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                return true;
            } else {
                Log.d("mce", MessageFormatter.format("[TouchIDTest] (startActivityWithGenericPath) cant open new intent - intent equals null"));
                return false;
            }

        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (startActivityWithGenericPath) Exception starting activity (redirectToNotGenericIntentScreens): ", e)));
            return false;
        }
    }

    /**
     * Returns whether the test can run. On each false path it sets m_cancelMsg to the reason later
     * sent to the proxy: "lowerVersion" below API 23, "missingPermission" without USE_FINGERPRINT,
     * and "notSupported" otherwise.
     */
    public boolean checkFingerPrintSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            m_cancelMsg = "lowerVersion";
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            m_cancelMsg = "missingPermission";
            return false;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        mFingerprintManager = fingerprintManager;

        // ZTE B2017G is accepted by model name. Every way in needs the fingerprint manager.
        if (fingerprintManager != null && (fingerprintManager.isHardwareDetected()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || Build.MODEL.compareToIgnoreCase("ZTE B2017G") == 0)) {
            // A supported device with nothing enrolled sets userWasInSettings, so
            // internalOnTestStart shows the setup dialog instead of listening. The guard makes
            // this happen only once, and m_bBlockOnPauseBackKeyPressed is raised at the same time.
            if (!userWasInSettings && !mFingerprintManager.hasEnrolledFingerprints()) {
                userWasInSettings = true;
                m_bBlockOnPauseBackKeyPressed = true;
            }
            return true;
        }

        m_cancelMsg = "notSupported";
        return false;
    }

    /**
     * Creates a fresh FingerprintHandler on each call and starts a scan. isListening is set only
     * after startListening returns, which tells cleanup there is a handler to stop.
     */
    public void enableFingerPrintListener() {

        FingerprintHandler.OnAuthenticationListener authListener = new FingerprintHandler.OnAuthenticationListener() {
            @Override
            public void onAuthError() {
                // Stopping the listening when the test ends brings a cancel error, which must not
                // report the test a second time.
                if (isListening) {
                    internalOnTestCancel();
                }
            }

            @Override
            public void onAuthSucceeded() {
                internalTestDone(true, false);
            }

            // A finger that is read but not matched also reports a pass, so any finger the sensor
            // reads passes the test.
            @Override
            public void onAuthFailed() {
                internalTestDone(true, false);
            }
        };

        mFingerprintHandler = new FingerprintHandler(this, mFingerprintManager, authListener);
        mFingerprintHandler.startListening();

        isListening = true;
    }

    /**
     * Reads each display text from the test parameters, falling back to string resources when a
     * key is missing. "testInstructions" has no fallback, so the layout's own text stays, and
     * "addCancelButton" defaults to true. setLayout must have bound header and mTextStatus before
     * this runs.
     */
    public void getTextsFromJson(JSONObject jsonParams) {

        try {
            String jsonParamFromHeader = jsonParams.getString("testTitle");
            header.setText(jsonParamFromHeader);
        } catch (JSONException e) {
            header.setText(getString(ResourceIds.string.touch_id_header));
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get testTitle text"));
        }

        try {
            String jsonParamFromTestInstructionsLabel = jsonParams.getString("testInstructions");
            mTextStatus.setText(jsonParamFromTestInstructionsLabel);
        } catch (JSONException e) {
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get testInstructions text"));
        }

        try {
            alertTitle = jsonParams.getString("alertTitle");
        } catch (JSONException e) {
            alertTitle = getString(ResourceIds.string.touch_id_alert_header);
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get alertTitle text"));
        }

        try {
            alertMessage = jsonParams.getString("alertMessage");
        } catch (JSONException e) {
            alertMessage = getString(ResourceIds.string.touch_id_alert_message);
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get alertMessage text"));
        }

        try {
            toastMessage_01 = jsonParams.getString("toastMessage_01");
        } catch (JSONException e) {
            toastMessage_01 = getString(ResourceIds.string.touch_id_toast_message);
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_01 text"));
        }

        try {
            toastMessage_02 = jsonParams.getString("toastMessage_02");
        } catch (JSONException e) {
            toastMessage_02 = getString(ResourceIds.string.touch_id_toast_message2);
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_02 text"));
        }

        try {
            addCancelButton = jsonParams.getBoolean("addCancelButton");
        } catch (JSONException e) {
            addCancelButton = true;
            Log.d("mce", MessageFormatter.format("[TouchIDTest] (getTextsFromJson) Failed to get addCancelButton value"));
        }

        try {
            // optJSONArray yields null when the key is absent or is not an array, which skips the
            // loop. Matching is a lowercase substring test, so the model "abc1" matches a device
            // model "ABC12", and an empty model matches every device.
            mSpecialDevices = jsonParams.optJSONArray("specialDevices");
            for (int i = 0; mSpecialDevices != null && i < mSpecialDevices.length(); i++) {

                // Stops at the first matching entry; mSpecialDeviceModel still ends up holding the
                // last model checked.
                if (mIsSpecialDevice) {
                    break;
                }

                JSONObject specialDevice = mSpecialDevices.getJSONObject(i);
                mSpecialDeviceModel = specialDevice.getString("model").toLowerCase();

                if (Build.MODEL.toLowerCase().contains(mSpecialDeviceModel)) {

                    mIsSpecialDevice = true;
                    alertMessage = specialDevice.getString("instructions");
                    mSpecialDeviceActivity = specialDevice.getJSONObject("activity");
                    mIsAndroidSystemIntent = mSpecialDeviceActivity.getBoolean("isAndroidSystemIntent");
                    mSpecialDeviceActivityPath = mSpecialDeviceActivity.getString("path");

                }
            }
        } catch (JSONException e) {
            // A malformed entry, such as one missing "instructions" or "activity", clears the flag
            // so the generic screens are used. Fields assigned before the failing key keep their
            // new values.
            mIsSpecialDevice = false;
            Log.e("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (getTextsFromJSON) Failed to get restrictedDevices ", e)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isDeviceNotSupported = !checkFingerPrintSupport();
        setContentView(ResourceIds.layout.activity_diagnostics_generic);
        setLayout();

        mDiagnosticsProxy.ready();

    }

    /**
     * Reports the test as aborted, or as canceled when the device is not supported or the user canceled it.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();
        // An error during a running scan on a supported device, which comes through onAuthError,
        // takes the ABORTED branch with whatever m_cancelMsg holds.
        if (!isDeviceNotSupported && !isCanceledByUser) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
        }
        finish();
    }

    /**
     * Called at the beginning of test execution
     *
     * @param aOverrides the Params that came from the caller
     */
    @Override
    public void internalOnTestStart(JSONObject aOverrides) {
        // Unsupported devices report CANCELED with the reason set in checkFingerPrintSupport,
        // without reading any parameters.
        if (isDeviceNotSupported) {
            internalOnTestCancel();
            return;
        }

        getTextsFromJson(aOverrides);
        // Created before the branch so that onActivityResult can schedule on it after setup. For
        // {"timeout": 30} the test fails after 30 seconds; a missing or unreadable value gives 10.
        testTimer = Executors.newSingleThreadScheduledExecutor();

        try {
            intParamFromJsonToTimeout = aOverrides.getInt("timeout");
        } catch (JSONException e) {
            intParamFromJsonToTimeout = 10;
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (internalOnTestStart) Failed to get timeout value ", e)));
        }

        // When enrollment is needed, only the dialog is shown; the scan and the timeout wait until
        // the user returns from setup.
        if (userWasInSettings) {
            alertDialog();
            return;
        }

        enableFingerPrintListener();

        testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
    }

    /**
     * Called when the execution was SKIPPED in diagnostics mode
     */
    @Override
    public void internalOnTestSkip() {
        // Skipping also runs cleanup, so a timer or scan started earlier cannot report after the
        // SKIPPED result.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Called when the execution of the test is done
     *
     * @param aResult the result of the test, pass or failed.
     */
    @Override
    public void internalTestDone(boolean aResult, boolean isTimeout) {
        cleanup();
        if (aResult) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            // isTimeout is true only for the timeout path and the return from setup with nothing
            // enrolled, so those report the timeout reason.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL).reason((isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mce", MessageFormatter.format(StringJoins.join(requestCode, resultCode, "[TouchIDTest] (onActivityResult) requestCode: ", " resultCode: ")));

        if (requestCode == REQUEST_CODE_FOR_SETUP_FINGERPRINT) {
            // On return from setup with a finger enrolled, listening and the timeout start now.
            // The userWasInSettings check lets this happen only once. With nothing enrolled, the
            // test fails at once with the timeout reason.
            if (mFingerprintManager.hasEnrolledFingerprints()) {
                if (userWasInSettings) {
                    userWasInSettings = false;
                    enableFingerPrintListener();

                    testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
                }
            } else
                internalTestDone(false, true);

        }
    }

    /**
     * Consumes every key press without calling super, so the activity's default key handling does
     * not run during the test.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("mce", MessageFormatter.format(StringJoins.join(keyCode, "[TouchIDTest] (onKeyDown) onKeyDown keyCode: ")));

        return true;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app, for example with Home, cancels the test as the user's choice. This is
        // skipped while userWasInSettings is set, because leaving is then expected as the setup
        // screen opens.
        if (!userWasInSettings) {
            m_cancelMsg = "userCancel";
            isCanceledByUser = true;
            internalOnTestCancel();
        }
    }

    /**
     * Scheduled on testTimer, so it runs on that executor's thread and reports a failure with the
     * timeout reason; MCERunnable is given mThrowableHandler.
     */
    protected Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            internalTestDone(false, true);
        }
    };

    /**
     * Binds the header and instruction views that getTextsFromJson writes to, then loads the two
     * SVG images from the resource loader. A failed load is only logged and leaves that view
     * without a drawable.
     */
    public void setLayout() {

        header = (TextView) findViewById(ResourceIds.id.generic_text_header);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);

        ImageView imageSmall = (ImageView) findViewById(ResourceIds.id.generic_icon);
        try {
            imageSmall.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            // Uses a software layer because hardware-accelerated canvases before API 23 do not
            // draw Picture content.
            imageSmall.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (setLayout) Error parsing SVG: ", e)));
        }

        ImageView imageFull = (ImageView) findViewById(ResourceIds.id.generic_image_full);
        try {
            imageFull.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("fingerprint.svg").createPictureDrawable());
            imageFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[TouchIDTest] (setLayout) Error parsing SVG: ", e)));
        }

    }

}
