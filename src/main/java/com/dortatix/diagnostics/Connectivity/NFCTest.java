/*
 * Runs an interactive NFC test that passes when a tag is read while this activity is in the
 * foreground. onCreate builds the layout, checks the NFC permission, records whether an adapter
 * exists and signals ready. internalOnTestStart cancels when there is no hardware, then reads
 * texts and a timeout from JSON. If NFC is off, it first tries to switch it on by reflection; when
 * that fails it shows a dialog that opens NFC settings, and onActivityResult checks the state
 * again. Once NFC is on, a single-thread timer starts. Foreground dispatch, set up in onResume,
 * delivers tag intents to onNewIntent, which passes; the timer fails the test with a timeout.
 * cleanup stops the timer, dismisses the dialog and switches NFC back off if the reflection call
 * had switched it on.
 */
package com.dortatix.diagnostics.Connectivity;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;



import logging.MessageFormatter;

public class NFCTest extends TestLibraryActivity{

    /**
     * onResume enables foreground dispatch only when this is non-null, and onPause disables it
     * under the same check.
     */
    private NfcAdapter mNfcAdapter;
    private NfcManager mNfcManager;
    private AlertDialog alert;
    /**
     * internalOnTestCancel reads these three flags to choose between ABORTED and CANCELED.
     */
    private boolean isHardwareAvailable = false, isCanceledByUser = false, permissionNotGranted = false;
    /**
     * Static and replaced on each initTestTimer call; cleanup shuts down whichever executor is
     * stored.
     */
    private static ScheduledExecutorService testTimer;
    private String alertTitle = "", alertMessage = "";
    /**
     * onActivityResult matches this code to recognise the return from the NFC settings screen.
     */
    private static final int REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE = 1234;
    /**
     * True only when changeNFCStatus switched NFC on by reflection; cleanup then switches it back
     * off. Enabling NFC through the settings screen leaves it false.
     */
    private boolean isNFCTurnedOnDuringTest = false;

    //UI Components
    private TextView header, mTextStatus;
    private PendingIntent pendingIntent;
    private IntentFilter[] nfcIntentFilter;
    private int JSONTimeoutValue;

    //Timer for waiting for a response
    protected Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Runs on the timer thread and goes straight to internalTestDone, giving FAIL with the
            // timeout reason.
            internalTestDone(false, true);
        }
    };

    private void alertDialog(){
        m_bBlockOnPauseBackKeyPressed = true;
        AlertDialog.Builder dlgAlert;
        // Below P the builder gets an explicit theme, picked by whether the SDK is at least O;
        // from P on, the default theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // 2131755260 is the app's dialog theme resource
            dlgAlert = new AlertDialog.Builder(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2131755260 : AlertDialog.THEME_TRADITIONAL);
        }else{
            dlgAlert = new AlertDialog.Builder(this);
        }
        dlgAlert.setTitle(alertTitle);
        dlgAlert.setMessage(alertMessage);

        dlgAlert.setPositiveButton("Enable NFC",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            // Opens the NFC settings screen for a result, so onActivityResult can
                            // check the state again. If the launch throws, the error is logged and
                            // the dialog is dismissed.
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivityForResult(intent, REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE);
                        }catch (Exception e){
                            Log.e("mce", MessageFormatter.format("[NFCTest] (alertDialog) Exception_1: " + e));
                            dialog.dismiss();
                        }
                    }
                });

        dlgAlert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            m_cancelMsg = "Test canceled by user";
                            // isCanceledByUser makes internalOnTestCancel report CANCELED instead
                            // of ABORTED.
                            isCanceledByUser = true;
                            internalOnTestCancel();
                        }catch (Exception e){
                            Log.e("mce", MessageFormatter.format("[NFCTest] (alertDialog) Exception_2: " + e));
                            dialog.dismiss();
                        }
                        dialog.dismiss();
                    }
                });

        // Back-key cancellation of the dialog ends the test the same way as the Cancel button.
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_cancelMsg = "Test canceled by user";
                isCanceledByUser = true;
                internalOnTestCancel();
            }
        });

        alert = dlgAlert.create();
        // Touches outside the dialog don't close it, so it ends only through its buttons or a
        // cancel.
        alert.setCanceledOnTouchOutside(false);
        try {
            alert.show();
        } catch (Exception e){
            Log.e("mce", MessageFormatter.format("[NFCTest] (alertDialog) Alert Exception " + e));
        }
    }

    //turn NFC on or off
    private boolean changeNFCStatus(Context ctx, boolean status) {//Change NFC status enable/Disable NFC enable status is true
        // The adapter used below comes from NfcAdapter.getDefaultAdapter(ctx), which replaces any
        // adapter found through the manager.
        mNfcManager = ((NfcManager) getSystemService(Context.NFC_SERVICE));
        mNfcAdapter = null;

        if (mNfcManager != null) {
            mNfcAdapter = mNfcManager.getDefaultAdapter();
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(ctx);

        // With no adapter, the method returns false without showing a dialog, and
        // internalOnTestStart then returns without starting a timer.
        if (mNfcAdapter == null) {
            return false;
        } else {

            Log.e("mce", MessageFormatter.format("[NFCTest] (changeNFCStatus) Setting NFC enabled state to: " + status));

            boolean
                    result = false;
            // Without WRITE_SECURE_SETTINGS, which is normally held only by privileged apps or
            // granted over adb, result stays false and the dialog path runs.
            if (hasWriteSecureSettingsPermission()) {
                try {
                    // Looks up a no-argument method named "enable" or "disable" declared on the
                    // adapter's runtime class, makes it accessible and casts its return value to
                    // Boolean. Any of the caught exceptions is logged and leaves result false.
                    Method method = Class.forName(mNfcAdapter.getClass().getName())
                            .getDeclaredMethod(status ? "enable" : "disable");
                    method.setAccessible(true);
                    result = (Boolean) method.invoke(mNfcAdapter);
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    Log.e("mce", MessageFormatter.format("[NFCTest] (changeNFCStatus) Failed to enable / disable NFC toggle " + e));
                }
            }

            if (result) {
                Log.e("mce", MessageFormatter.format("[NFCTest] (changeNFCStatus) Successfully changed NFC enabled state to " + status));
                return true;
            } else {
                // The dialog is shown on failure whichever state was requested, including the
                // switch-off that cleanup asks for.
                Log.e("mce", MessageFormatter.format("[NFCTest] (changeNFCStatus) Error setting NFC enabled state to " + status));
                alertDialog();
                return false;
            }
        }
    }

    //check if WRITE_SECURE_SETTINGS permission is granted
    private boolean hasWriteSecureSettingsPermission() {
        return (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkNFCEnabled() {// Check if NFC enabled on device
        // Returns false both when there is no adapter and when the lookup throws.
        mNfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
        boolean isEnabled = false;//By default it's false
        try {
            NfcAdapter nfcAdapter = mNfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                isEnabled = nfcAdapter.isEnabled();
            }
        } catch (Exception ignored) {}

        return isEnabled;
    }

    private boolean checkNFCFunctionality() {// NFC hardware availability check
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        return nfcAdapter != null;
    }

    //check NFC permission; if not granted send cancel, else check hardware availability
    private void checkNFCPermission() {
        // ready() is called in both branches, so in the missing-permission case the cancel result
        // follows the ready signal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
            permissionNotGranted = true;
            m_cancelMsg = "Missing Permission";
            mDiagnosticsProxy.ready();
            internalOnTestCancel();
        }else {
            // isHardwareAvailable is set here and read later by internalOnTestStart and
            // internalOnTestCancel.
            isHardwareAvailable = checkNFCFunctionality();
            mDiagnosticsProxy.ready();
        }
    }

    @Override
    public void internalOnTestCancel() {

        // cleanup runs first, so the timer and dialog are stopped before the result is sent.
        cleanup();

        // For example, "Hardware isn't available" has isHardwareAvailable false, so it reports
        // CANCELED; a dialog cancel sets isCanceledByUser, which also gives CANCELED.
        if (isHardwareAvailable && !isCanceledByUser && !permissionNotGranted) {//Pass result when hardware available, user didn't press on cancel and user didn't refuse to give permission
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.ABORTED).
                    reason(m_cancelMsg));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.CANCELED).
                    reason(m_cancelMsg));
        }

        finish();
    }

    @Override
    public void internalOnTestSkip() {//Need to be done by the test in order to return the test results
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                result(DiagnosticsResultBuilder.Results.SKIPPED).
                reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Each key falls back on its own, so a missing testTitle gives "NFC Test" while the other
     * texts can still come from JSON.
     */
    private void getTextsFromJSON(JSONObject jsonTestParams) {
        // Header Text
        try {
            header.setText(jsonTestParams.getString("testTitle"));
        } catch (JSONException e) {
            header.setText("NFC Test");
            Log.e("mce", MessageFormatter.format("[NFCTest] (internalOnTestStart) Failed to get testTitle text " + e));
        }
        // Test Instructions Text
        try {
            mTextStatus.setText(jsonTestParams.getString("testInstructions"));
        } catch (JSONException e) {
            mTextStatus.setText(getString(ResourceIds.string.nfc_interactive_test_instructions));
            Log.e("mce", MessageFormatter.format("[NFCTest] (internalOnTestStart) Failed to get testInstructions text " + e));
        }

        // Alert Dialog Title Text
        try {
            alertTitle = jsonTestParams.getString("alertTitle");
        } catch (JSONException e) {
            alertTitle = getString(ResourceIds.string.nfc_alert_title);
            Log.e("mce", MessageFormatter.format("[NFCTest] (internalOnTestStart) Failed to get alertTitle text " + e));
        }
        // Alert Dialog Message Text
        try {
            alertMessage = jsonTestParams.getString("alertMessage");
        } catch (JSONException e) {
            alertMessage = getString(ResourceIds.string.nfc_alert_message);
            Log.e("mce", MessageFormatter.format("[NFCTest] (internalOnTestStart) Failed to get alertMessage text " + e));
        }
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {

        // isHardwareAvailable was set by checkNFCPermission in onCreate; it stays false when the
        // permission was missing, and that path has already cancelled.
        if (!isHardwareAvailable) {//No NFC hardware found
            m_cancelMsg = "Hardware isn't available";
            internalOnTestCancel();
            return;
        }
        getTextsFromJSON(jsonTestParams);

        //Timeout handling
        try {
            JSONTimeoutValue = jsonTestParams.getInt("timeout");
        } catch (JSONException e) {
            // A missing "timeout" key gives a 15-second timer.
            JSONTimeoutValue = 15;
            Log.e("mce", MessageFormatter.format("[NFCTest] (internalOnTestStart) Failed to get timeout value " + e));
        }

        // If NFC is off and can't be switched on, start returns without a timer; the dialog then
        // lets the user enable NFC, and onActivityResult starts the timer.
        if (!checkNFCEnabled()) {
            isNFCTurnedOnDuringTest = changeNFCStatus(this, true);
            if (!isNFCTurnedOnDuringTest) {
                return;
            }
        }

        // Refreshed here so that the next onResume registers foreground dispatch on this adapter.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        initTestTimer();
    }

    private void initTestTimer(){
        // Each call creates a new executor and stores it in the static field, which cleanup later
        // shuts down.
        testTimer = Executors.newSingleThreadScheduledExecutor();
        testTimer.schedule(testTimeout, JSONTimeoutValue, TimeUnit.SECONDS);
    }

    private void cleanup(){
        if (testTimer != null)
            testTimer.shutdownNow();

        if (alert != null)
            alert.dismiss();

        // Posted to the UI thread because cleanup can run on the timer thread, and a failed
        // switch-off builds and shows an AlertDialog.
        if (isNFCTurnedOnDuringTest){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeNFCStatus(getApplicationContext(), false);
                }
            });
        }
    }

    @Override
    public void internalTestDone(boolean bSuccess, boolean bTimeout) {//Need to be done by the test in order to return the test results

        cleanup();

        // Unlike the status-only check, these results carry no Extra.
        if (bSuccess) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.PASS).
                    reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        }
        else {
            String reason = bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.FAIL).
                    reason(reason));
        }
        finish();//Need to be called at the end! (Truly... It's the end... It's done... Done.. Done!)...
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings result code is ignored and the NFC state is read again: if NFC is on, the
        // timer starts; if not, the dialog appears again, repeating until NFC is on or the user
        // cancels.
        if (requestCode == REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE) {
            if (checkNFCEnabled()){
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                initTestTimer();
            } else {
                alertDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Turning the screen on, dismissing the keyguard and keeping the screen on keeps the test
        // visible while the user holds a tag to the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(ResourceIds.layout.activity_diagnostics_generic);
        setLayout();
        // Runs last, after the layout exists, because a missing permission cancels and finishes at
        // once.
        checkNFCPermission();
    }

    private void intentFilters() {
        IntentFilter tech
                = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tag
                = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef
                = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        // Three filters for tech, tag and NDEF discovery, so any kind of tag reaches the activity.
        nfcIntentFilter = new IntentFilter[] { tech, tag, ndef};

        int flags = 0;
        // From Android S a PendingIntent must state its mutability, and it has to be mutable so
        // the system can add the tag extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flags = PendingIntent.FLAG_MUTABLE;
        }
        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent rather
        // than starting a new activity.
        pendingIntent =
                PendingIntent.getActivity(
                        this, 0, new Intent(this, getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    }

    private void setLayout(){
        // set Header and Text
        header = (TextView) findViewById(ResourceIds.id.generic_text_header);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);

        // Set Icon
        ImageView aMCEDiagGenericIcon = findViewById(ResourceIds.id.generic_icon);

        try {
            aMCEDiagGenericIcon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").toDrawable());
            aMCEDiagGenericIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//Important!

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[NFCTest] Error parsing SVG: " + e));
        }

        // Set the NFC logo image
        ImageView anImage = findViewById(ResourceIds.id.generic_image_full);

        try {
            anImage.setImageDrawable(m_ResourceLoader.GetDrawableResourceFromDevice("ic_nfc.png"));
            anImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//Important!

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[NFCTest] Error get drawable: " + e));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Tag tag
                = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Any intent that carries a Tag extra passes the test; intents without one are ignored.
        if (tag != null) {
            internalTestDone(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            try {
                // Foreground dispatch has to be disabled while the activity pauses; a failure here
                // is only logged.
                mNfcAdapter.disableForegroundDispatch(this);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[NFCTest] (onPause) failed to disableForegroundDispatch"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filters and pending intent are rebuilt on each resume, before dispatch is enabled.
        intentFilters();
        if (mNfcAdapter != null) {
            try {
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, null);
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[NFCTest] (onResume) failed to enableForegroundDispatch"));
            }
        }
    }

    @Override
    public void onDestroy(){
        Log.e("mce", MessageFormatter.format("onDestroy"));
        super.onDestroy();
        // Dismissing the dialog here stops it from outliving the destroyed activity's window.
        if (alert !=null) alert.dismiss();
    }
}
