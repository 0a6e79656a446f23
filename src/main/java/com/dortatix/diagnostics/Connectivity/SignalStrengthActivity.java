/*
 * Measures cellular signal strength in dBm and passes when it is at or above a configurable
 * threshold. internalOnTestStart checks telephony support and fine location permission, then reads
 * the first entry of getAllCellInfo. If that gives a usable dBm, it schedules
 * signalStrengthRunnable at once. Otherwise it registers a PhoneStateListener that updates
 * resultExtra, and evaluates after three seconds. A separate timer ends the test as a timeout, and
 * each exit path shown runs cleanUp before reporting through mDiagnosticsProxy and finishing.
 */
package com.dortatix.diagnostics.Connectivity;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;



public class SignalStrengthActivity extends TestLibraryActivity implements DiagnosticsInterface {
    private ProgressBar spinner;
    private TelephonyManager m_telMgr=null;
    private signalStrengthPhoneListner m_psListener;
    /**
     * Static, so shared by every instance of this activity; reassigned on each test start and shut
     * down in cleanUp.
     */
    private static ScheduledExecutorService startSignalCheck;
    private static ScheduledExecutorService timer;
    private TextView header;
    private TextView mTextStatus;
    /**
     * Latest dBm reading. It is written by internalOnTestStart and by the listener callback, and
     * read on the startSignalCheck thread, hence volatile.
     */
    private volatile int resultExtra;
    /**
     * Sentinel for no reading; signalStrengthRunnable reports 'Signal not found' when resultExtra
     * still equals it. Against the default threshold of -112 it always fails, since -114 < -112.
     */
    private final int INIT_SIGNAL_VALUE = -114;
    /**
     * Seconds to collect listener callbacks before evaluating; used only when no direct cell
     * reading was available.
     */
    private final int m_timeToStartTesting = 3;
    /**
     * Selects CANCELED over ABORTED in internalOnTestCancel; set only by the unsupported-device
     * and missing-permission checks.
     */
    private boolean isTestCanceled = false;


    /**
     * Each teardown step has its own try, so one failure still lets the others run. shutdownNow
     * also drops a pending evaluation or timeout, which keeps a second result from being reported.
     * Unregistering is skipped when m_telMgr is null, which happens when a direct reading was
     * used.
     */
    private void cleanUp() {
        try {
            if (startSignalCheck != null) {
                startSignalCheck.shutdownNow();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[SignalStrengthActivity] (Cleanup) failed to shutdown startSignalCheck"));
        }
        try {
            if (timer != null) {
                timer.shutdownNow();
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[SignalStrengthActivity] (Cleanup) failed to shutdown timer"));
        }
        try {
            if (m_telMgr != null) {
                m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[SignalStrengthActivity] (Cleanup) failed to unregister m_telMgr"));
        }

    }

    private boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isDeviceSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr =  getString(ResourceIds.string.signal_sterngth_header);
        m_testInsturcionsStr =  getString(ResourceIds.string.signal_sterngth_instructions);
        // Default timeout in seconds and default dBm threshold; signalStrengthRunnable separately
        // reads testParam02 from m_jsonTestParams and uses -112 if that lookup fails.
        m_testTimeout = 40;
        m_testParam2 = -112;

    }
    /**
     * Takes testTitle and testInstructions from the JSON params. If either lookup throws, only
     * views still empty get the resource defaults, so a title already set from JSON is kept.
     */
    public void OverrideTexts(){
        try{
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

        }catch (Exception e){
            if(header.getText().equals("")){
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals("")){
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }

    }

    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;


        cleanUp();
        // CANCELED when a precondition check set isTestCanceled, ABORTED otherwise; m_cancelMsg is
        // the reason.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    public void internalOnTestSkip() {
        m_bIsOnPauseCalledAfterTestDone = true;


        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    public void internalOnTestStart(JSONObject jsonTestParams) {
        // Defaults first, then JSON overrides, then texts; OverrideTexts falls back to the
        // defaults, so this order matters.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;

        //check if device supported
        if(!isDeviceSupported()){
            m_cancelMsg = "Not Supported";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        //check if permission granted
        if(!hasLocationPermission(this)){
            m_cancelMsg = "Missing Permission";
            isTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        // Start from the sentinel so the runnable reports 'not found' if nothing updates it.
        resultExtra = INIT_SIGNAL_VALUE;

        load(spinner);
        startSignalCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        try {
            int dbm = INIT_SIGNAL_VALUE;
            //Trying to get the updated dbm from the device
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> ListInfo;
            // Only the first cell entry is examined. A null or empty list, or any cell type other
            // than WCDMA, GSM or LTE, leaves the sentinel.
            ListInfo = tm.getAllCellInfo();
            if (ListInfo == null || ListInfo.size() <= 0) {
                dbm = INIT_SIGNAL_VALUE;
            }else if(ListInfo.get(0).getClass().toString().contains("android.telephony.CellInfoWcdma")){
                CellInfoWcdma cellinfowcdma = (CellInfoWcdma) ListInfo.get(0);
                if (cellinfowcdma != null) {
                    CellSignalStrengthWcdma cellSignalStrengthWcdma = cellinfowcdma.getCellSignalStrength();
                    dbm = cellSignalStrengthWcdma.getDbm();
                }else{
                    dbm = INIT_SIGNAL_VALUE;
                }
            }else if(ListInfo.get(0).getClass().toString().contains("android.telephony.CellInfoGsm")){
                CellInfoGsm cellinfogsm = (CellInfoGsm) ListInfo.get(0);
                if (cellinfogsm != null) {
                    CellSignalStrengthGsm cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
                    dbm = cellSignalStrengthGsm.getDbm();
                }else{
                    dbm = INIT_SIGNAL_VALUE;
                }


            }else if(ListInfo.get(0).getClass().toString().contains("android.telephony.CellInfoLte")){
                CellInfoLte cellinfolte = (CellInfoLte) ListInfo.get(0);
                if (cellinfolte != null) {
                    CellSignalStrengthLte cellSignalStrengthLte = cellinfolte.getCellSignalStrength();
                    dbm = cellSignalStrengthLte.getDbm();
                }else{
                    dbm = INIT_SIGNAL_VALUE;
                }
            }else{
                dbm = INIT_SIGNAL_VALUE;
            }
            // Integer.MAX_VALUE is the platform's unavailable value for getDbm, so it and the
            // sentinel both take the listener path. Example: an LTE reading of -95 is stored and
            // evaluated immediately.
            if(dbm != INIT_SIGNAL_VALUE && dbm != Integer.MAX_VALUE){
                resultExtra = dbm;
                startSignalCheck.schedule(signalStrengthRunnable, 0, TimeUnit.SECONDS);
            }else{
                // Fallback: listen for signal-strength updates, then evaluate whatever resultExtra
                // holds three seconds later.
                m_psListener = new signalStrengthPhoneListner();
                m_telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                startSignalCheck.schedule(signalStrengthRunnable, m_timeToStartTesting, TimeUnit.SECONDS);
            }

            // Runs alongside the evaluation. A pass or fail from the runnable calls cleanUp, which
            // cancels this pending timeout.
            timer.schedule(testTimer,m_jsonTestParams.getInt("timeout") , TimeUnit.SECONDS);

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[SignalStrengthActivity] (onCreate) failed to schedule timer Exception: " + e));
            // Reached if anything above throws, such as a missing timeout key, and falls back to a
            // fixed 40 seconds. Depending on where it threw, the evaluation may not be scheduled,
            // and then only this timer ends the test.
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }

    }

    /**
     * The fail reason is TEST_TIMEOUT_REASON when timeout is true, otherwise TEST_FAILED_REASON;
     * m_cancelMsg set by the runnable is not passed here.
     */
    public void internalTestDone(boolean pass, boolean timeout) {

        m_bIsOnPauseCalledAfterTestDone = true;


        cleanUp();
        if (pass) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    private final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            // Goes through TestDone rather than internalTestDone; timeout=true selects the timeout
            // reason.
            TestDone(false, true);
        }
    };

    private final Runnable signalStrengthRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run(){
            //compares the measured dBm value against the configured threshold
            int signalStrength = resultExtra;
            // Threshold in dBm, kept at -112 when testParam02 is absent or not an int. The
            // comparison is inclusive: -112 passes against -112, and -113 fails.
            int SignalStrengthFromUser = -112;

            try {
                SignalStrengthFromUser = m_jsonTestParams.getInt("testParam02");
            }catch (Exception e){

            }

            if(signalStrength >= SignalStrengthFromUser){
                m_cancelMsg = "Signal is Good";
                internalTestDone(true,false);
            }else{
                m_cancelMsg = "Signal is weak:(" +signalStrength+"dBm)";
                // Exactly the sentinel means no reading ever arrived, so the message says not
                // found instead of weak.
                if(signalStrength == INIT_SIGNAL_VALUE){
                    m_cancelMsg = "Signal not found:(" +signalStrength+"dBm)";
                }
                internalTestDone(false,false);
            }


        }
    };

    /**
     * Does not call super, so back navigation is replaced by a cancel with reason 'Back key
     * pressed'.
     */
    public void onBackPressed() {


        m_bIsOnPauseCalledAfterTestDone = true;

        cleanUp();

        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    public void onTestCancelBackKey(){
        m_bIsOnPauseCalledAfterTestDone = true;

        cleanUp();

        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * The View argument is ignored; it always shows the spinner field.
     */
    public void load(View v) {

        spinner.setVisibility(View.VISIBLE);
    }


    /**
     * Returns true without adding items, so the options menu is empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds header, mTextStatus and spinner, which OverrideTexts and load use. An icon load
     * failure is only logged, and mDiagnosticsProxy.ready() is called after the UI is set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById( ResourceIds.id.generic_text_header_sec);
        mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById(ResourceIds.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try{
            ImageView iv = (ImageView) findViewById(ResourceIds.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }catch (Exception ex){
            Log.e("mce", MessageFormatter.format("[SignalStrengthActivity], (onCreate) failed to load SVGs"));
        }
        mDiagnosticsProxy.ready();
    }

    public class signalStrengthPhoneListner extends PhoneStateListener {
        public void onSignalStrengthsChanged(
                SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            Log.d("mce", MessageFormatter.format("[SignalStrengthActivity] (onSignalStrengthsChanged) signal changed"));
            // getGsmSignalStrength gives ASU, where 99 means unknown and leaves the previous value
            // in place. Otherwise dBm = 2*ASU - 113, so ASU 10 gives -93 dBm.
            int asu = signalStrength.getGsmSignalStrength();
            if (asu != 99) {
                resultExtra = (asu * 2) - 113;
            }

        }
    }
}
