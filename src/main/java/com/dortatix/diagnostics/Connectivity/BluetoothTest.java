/*
 * Runs a Bluetooth diagnostic as an activity that passes as soon as discovery reports any nearby
 * device. On test start it checks Bluetooth permissions, applies JSON parameters, registers a
 * receiver for device-found broadcasts and, if needed, asks BluetoothHandler to turn the adapter
 * on. It then schedules a scan and a timeout on two single-thread executors. The scan polls until
 * the adapter is on, may switch location mode on for Android 10+, and starts discovery. Pass,
 * fail, cancel and skip each run cleanup, which stops receivers and executors and restores any
 * Bluetooth or location state the test changed, before reporting through mDiagnosticsProxy and
 * finishing.
 */
package com.dortatix.diagnostics.Connectivity;



import androidx.core.content.ContextCompat;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;



import logging.MessageFormatter;

public class BluetoothTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Runs startBluetoothCheck; it is created in internalOnTestStart and shut down and set to null
     * in cleanup.
     */
    private static ScheduledExecutorService startbluetooth;
    /**
     * Runs testTimer. Callbacks test it for null to learn whether cleanup has already ended the
     * test.
     */
    private static ScheduledExecutorService timer;
    /**
     * Makes internalTestDone report only once per run; internalOnTestStart resets it to false.
     */
    private boolean m_bIsDone;

    private final int m_timeToBluetoothTesting = 1;   // const

    private Context ctx;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when this test enabled Bluetooth, so cleanup turns the adapter off again only in
     * that case and leaves an adapter the user had on untouched.
     */
    private boolean m_turnedBlueToothOn;

    private ProgressBar spinner;
    /**
     * Set when the scan switched location mode on, so that cleanup can switch it back off.
     */
    private boolean locationStateChanged = false;
    private boolean mStartDiscoverySucceeded = false;
    /**
     * Starts true and becomes false at test start when fine or coarse location permission is
     * missing. It never stops the test; it only changes the reason reported when discovery fails
     * or times out.
     */
    private boolean mHasPermission = true;

    // This code is here to accommodate Huawey phones.
    private final boolean isHuaweiDevice = Build.MANUFACTURER.equalsIgnoreCase("huawei") ||  Build.MANUFACTURER.contains("huawei");
    /**
     * Initialize the default params for this test.
     */

    // override defaults here, can allow for override from Json test params
    @Override
    public void InitTestDefaultParams(){
        super.InitTestDefaultParams();

        m_testTitleStr = getString(ResourceIds.string.bluetooth_test_header);             // test name
        m_testInsturcionsStr = getString(ResourceIds.string.bluetooth_test_instructions);  // test instructions

        // Matches the 40 second fallback that startTestTimers uses when the JSON timeout cannot be
        // read.
        m_testTimeout = 40;         // timeout, in secs, for this test
    }

    /**
     * Called on created
     *
     * @param savedInstanceState saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);

        spinner = findViewById(ResourceIds.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
        // Hidden until load() shows it at test start.
        spinner.setVisibility(View.GONE);
        try {
            ImageView img = findViewById(ResourceIds.id.generic_icon_sec);
            // Any failure loading the icon is swallowed, and the test runs without it.
            img.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
        }

        try {
            // Pretend the device has no permanent menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            // Works on a private platform field through reflection; where the field is absent, the
            // exception is caught and ignored below.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        // ctx is used by the runnables and by internalTestDone to reach this activity.
        ctx = this;
        // ctx and the views are assigned before this call, and internalOnTestStart reads both.
        mDiagnosticsProxy.ready();
    }

    /**
     * Shows the progress spinner while the test runs.
     */
    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Starts discovery once the adapter reports STATE_ON; otherwise it reschedules itself through
     * startBluetoothCheck every 500 ms. After cleanup sets startbluetooth to null, the schedule
     * call throws and the catch only logs, which ends the polling.
     */
    @SuppressLint("MissingPermission")
    private void ScanForBluetoothDevices(Context context){
        try {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10+, discovery runs only after location mode is moved from off to
                    // high accuracy. If that write fails, the test fails with "Location turned
                    // off".
                    if (getLocationState(context) == Settings.Secure.LOCATION_MODE_OFF) {
                        Log.e("mce", MessageFormatter.format("[BluetoothTest] Device is >= Android 10, turning on location"));
                        if(changeLocationState(context, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)){
                            locationStateChanged = true;
                        } else {
                            m_cancelMsg = "Location turned off";
                            // Reports FAIL with m_cancelMsg as the reason, because bTimeout is
                            // false.
                            internalTestDone(false, false);
                            return;
                        }
                    }
                }
                // Discovery results arrive asynchronously as ACTION_FOUND broadcasts to
                // deviceDiscoveredReceiver. If discovery fails while permission is present,
                // nothing happens here, and testTimer later ends the test.
                mStartDiscoverySucceeded = mBluetoothAdapter.startDiscovery();
                if (!mStartDiscoverySucceeded && !mHasPermission){
                    // Discovery failed and location permission is missing.
                    m_cancelMsg = "Missing Location Permission";
                    internalOnTestCancel();
                }
            } else {
                startbluetooth.schedule(startBluetoothCheck, 500, TimeUnit.MILLISECONDS);
            }
        }catch(Exception e){
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] (ScanForBluetoothDevices) Exception: ", e)));
        }
    }

    private boolean changeLocationState(Context context, int mode){
        try {
            // Writing a secure setting needs WRITE_SECURE_SETTINGS. Without it the call throws a
            // SecurityException, which is logged, and false is returned.
            return Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        }catch(Exception e){
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] failed to change location status ", e)));
            return false;
        }
    }

    private int getLocationState(Context context){
        try {
            // An unset value and a read failure both count as off, so the caller then tries to
            // enable location.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        }catch(Exception e){
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] Failed to get Location mode ", e)));
            return Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    // Bluetooth runtime permissions are only needed from Android 12 on
    private boolean hasTestPermissions(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // Both scan and connect permissions must be granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each step guards itself, so cleanup can run more than once, as it does when the enable
     * callback arrives after the test has ended. Unregistering an already removed receiver throws,
     * and that is only logged. Setting the executors to null is how pending callbacks see that the
     * test is over.
     */
    private void cleanup() {
        try {
            getApplicationContext().unregisterReceiver(deviceDiscoveredReceiver);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] (cleanup) failed to unregisterReceiver deviceDiscoveredReceiver: ", e)));
        }

        if (startbluetooth != null) {
            startbluetooth.shutdownNow();
            startbluetooth = null;
        }

        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        // The adapter is turned off only if this test turned it on.
        if(m_turnedBlueToothOn) {
            BluetoothHandler.getInstance(this).setBluetoothState(false, new BluetoothHandler.BluetoothResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if(!result){
                        Log.e("mce", MessageFormatter.format("[BluetoothTest] (cleanup) failed to turn off bluetooth"));
                    }
                }
            });
        }

        if(locationStateChanged){
            changeLocationState(this, Settings.Secure.LOCATION_MODE_OFF);
        }
        // Close system dialogs on older devices
        try {
            // The broadcast is sent only when the device runs below Android 11 and the app targets
            // below Android 12.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
                if (applicationInfo.targetSdkVersion < Build.VERSION_CODES.S) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    ctx.sendBroadcast(closeDialog);
                }
            }
        } catch (Exception e) {
            // Safe to ignore
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast ", e)));
        }
    }

    // *************************** Test control **************************************

    /**
     * This is called when testing is complete or timed out.
     * Only the first call reports a result.
     */
    @Override
    public synchronized void internalTestDone(boolean bResult, boolean bTimeout) {
        // Both the receiver on the main thread and testTimer on an executor thread can call this,
        // so the method is synchronized and m_bIsDone lets only the first call report.
        if(!m_bIsDone) {
            m_bIsDone = true;

            m_bIsOnPauseCalledAfterTestDone = true;    // OK to call internalOnPause() after this point
            // Cleanup runs before reporting, so no late broadcast or timer can fire against a
            // finished test.
            cleanup();

            // bTimeout is true only when testTimer expires, giving "Timeout". Otherwise
            // m_cancelMsg is the reason, or "Test Failed" when it is empty.
            if (bResult)
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
            else
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimeout ? "Timeout" : (m_cancelMsg.equals("") ? "Test Failed" : m_cancelMsg)));

            ((com.dortatix.diagnostics.Connectivity.BluetoothTest) ctx).finish();
        }
    }

    // ***************************** Arrays, Listeners, Handlers, Runnables *************************

    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        // Ends the test when the timeout expires. Below Android 10 with location permission
        // missing, it reports an abort with "Missing Location Permission"; otherwise it reports
        // FAIL with "Timeout".
        @Override
        public void mce_run() {
            // Stops discovery so that no device found after the timeout can count.
            mBluetoothAdapter.cancelDiscovery();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !mHasPermission){
                m_cancelMsg = "Missing Location Permission";
                internalOnTestCancel();
                return;
            }
            internalTestDone(false, true);
        }
    };

    /**
     * Runs on the startbluetooth executor thread, not the UI thread.
     */
    private final Runnable startBluetoothCheck = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            ScanForBluetoothDevices(ctx);
        }
    };

    private final BroadcastReceiver deviceDiscoveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // Any device found passes the test; the filter registers only ACTION_FOUND.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.e("mce", MessageFormatter.format("in receiver 1"));
                // Repeated broadcasts are dropped by m_bIsDone.
                internalTestDone(true, false);
            }
        }
    };

    /**
     * Schedules the first scan after 1 s and the timeout after the JSON "timeout" seconds; for
     * example, a timeout of 30 ends the test 30 s after this call. If that value is missing or not
     * an int, the scan is already scheduled and the timeout falls back to 40 s.
     */
    private void startTestTimers(){
        try {
            startbluetooth.schedule(startBluetoothCheck, 1, TimeUnit.SECONDS);
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] (startTestTimers) error parsing json timeout continuing with default timeout, Exception: ", e)));
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

    }
    @Override
    public void internalOnTestStart(final JSONObject params) {

        // Exit test right away if you dont have permissions
        if((!hasTestPermissions(this))) {
            // Reported as ABORTED, since mIsTestCanceled is still false.
            m_cancelMsg = "Missing Bluetooth Permission";
            internalOnTestCancel();
            return;
        }

        InitTestDefaultParams();                        // setup default json test parameters
        OverrideTestDefaultParams(params);              // setup override from json test parameters

        // Check if we need permissions for M and up
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)))){
            // A missing fine or coarse location permission does not stop the test; it only changes
            // the reason reported on failure.
            mHasPermission = false;
            Log.d("mce", MessageFormatter.format("[BluetoothTest] (internalOnTestStart) Location permission not granted"));
        }

        // Setup the title string
        m_testTitleStr = params.optString("testTitle").length() != 0 ?
                params.optString("testTitle") : getString(ResourceIds.string.bluetooth_test_header);
        // Uses the "testTitle" parameter when it is non-empty; otherwise the resource string.
        TextView t_text = findViewById(ResourceIds.id.generic_text_header_sec);
        t_text.setText(m_testTitleStr);

        // Setup the instruction string
        m_testInsturcionsStr = params.optString("testInstructions").length() != 0 ?
                params.optString("testInstructions") : getString(ResourceIds.string.bluetooth_test_instructions);
        TextView i_text = findViewById(ResourceIds.id.generic_text_instructions_sec);
        i_text.setText(m_testInsturcionsStr);

        // Lets a new run report again after an earlier run ended.
        m_bIsOnPauseCalledAfterTestDone = false;

        m_bIsDone = false;

        // Fresh executors are created for each run, replacing the static ones that cleanup shut
        // down.
        startbluetooth = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        load(spinner);

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered on the application context, which matches where cleanup unregisters it.
        getApplicationContext().registerReceiver(deviceDiscoveredReceiver, intentFilter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, the timers start only after BluetoothHandler reports success.
        if(!mBluetoothAdapter.isEnabled()) {
            BluetoothHandler.getInstance(this).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if(!result){
                        Log.e("mce", MessageFormatter.format("[BluetoothTest] (onResult) failed to turn on bluetooth, canceling the test"));
                        // Uses the "bluetoothTurnedOffReason" parameter if present.
                        // mIsTestCanceled makes the result CANCELED instead of ABORTED.
                        m_cancelMsg = params.optString("bluetoothTurnedOffReason", "Bluetooth is turned off");
                        mIsTestCanceled = true;
                        internalOnTestCancel();
                    } else {
                        m_turnedBlueToothOn = true;
                        // The test may already have ended while the enable request was pending.
                        if (timer == null) {
                            cleanup();
                        } else {
                            startTestTimers();
                        }
                    }

                }
            });
            // For Huawei devices, after a 2.5 sec delay, if bluetooth is still off, we show a message for the user to manually accept
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ask the user manually if bluetooth is still not enabled after 2500 ms
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On devices matching the manufacturer check, an adapter still off
                            // after 2500 ms shows a prompt and adds a timeout of JSON timeout plus
                            // 5 s, for example 40 + 5 = 45 s. If Bluetooth later comes on,
                            // startTestTimers schedules another testTimer; the first to fire runs
                            // cleanup, and shutdownNow drops the other.
                            if (!mBluetoothAdapter.isEnabled() && isHuaweiDevice) {
                                Toast toast = Toast.makeText(ctx,
                                        "Please allow any requested permission.", Toast.LENGTH_LONG);
                                // Center the message
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                // Schedule the timer with 5 extra seconds.
                                if (timer != null) {
                                    try {
                                        // If the timeout cannot be read, nothing is scheduled here
                                        // and the failure is only logged.
                                        timer.schedule(testTimer, m_jsonTestParams.getInt("timeout") + 5, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        Log.e("mce", MessageFormatter.format(StringJoins.join("[BluetoothTest] failed to get timeout value ", e)));
                                    }
                                }
                            }
                        }
                    });
                }
            }, 2500);        } else {
            // The adapter was already on, so m_turnedBlueToothOn stays false and cleanup leaves
            // Bluetooth on.
            startTestTimers();
        }
    }

    /**
     * Call when task should be stopped
     */
    @Override
    public void internalOnTestCancel() {
        // Unlike internalTestDone, this has no once-only flag. The result is CANCELED when
        // mIsTestCanceled is set and ABORTED otherwise, with m_cancelMsg as the reason.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(mIsTestCanceled ?
                        DiagnosticsResultBuilder.Results.CANCELED :
                        DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    /**
     * Call when task should be skipped
     */
    @Override
    public void internalOnTestSkip() {
        // Reports SKIPPED with the builder's standard reason after the same cleanup.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Reported as ABORTED unless an earlier Bluetooth enable failure set mIsTestCanceled.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onTestCancelBackKey(){
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the activity adds no menu entries.
        return true;
    }

    /**
     * Set to true only when enabling Bluetooth fails; it makes internalOnTestCancel report
     * CANCELED instead of ABORTED.
     */
    private boolean mIsTestCanceled = false;
}
