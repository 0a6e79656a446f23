/*
 * Runs a manual USB charging check as an activity: it waits for the cable to be seen on USB, then
 * unplugged, then plugged back in. internalOnTestStart resets the flags, registers a
 * power-disconnected receiver and a battery-changed receiver, and schedules a timeout. The
 * disconnect receiver only records the unplug. The battery receiver reads the plug type through
 * isConnected and, on the reconnect, reads the charge status through getBatteryStatus to pick PASS
 * or FAIL. The ending paths run cleanUp, which stops the timer and unregisters both receivers,
 * then report to the diagnostics proxy and finish. The plug flag and the timer are static, so
 * every instance shares them.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * usb charging test... <br/>
 * 1) require manual usb cable dis/re connection (part of test)<br/>
 * test will PASS when the usb cable is reconnected and the device is charging <br/>
 * Activity UI handled as usual. <br/>
 */

public class BatteryUsbCharging extends TestLibraryActivity implements DiagnosticsInterface
{
    /**                          Class Members                         */
    /**********************************************************************/
    private TextView header;
    private TextView mTextStatus;


    /**
     * Set by isConnected on every USB reading and on the first AC reading. While it is true, a
     * further AC reading is reported as "NOT CHARGING". It is reset in internalOnTestStart.
     */
    private static boolean ac_connected;
    private Context ctx;
    /**
     * Single-thread scheduler that runs testTimer. It is replaced on each internalOnTestStart and
     * shut down by cleanUp, which cancels the pending timeout.
     */
    private static ScheduledExecutorService timer;
    /**
     * True once ACTION_POWER_DISCONNECTED has arrived. A USB reading after that is treated as the
     * reconnect.
     */
    private boolean m_disconnected = false;
    /**
     * True once a USB reading arrived before any unplug, so a reconnect only counts if the cable
     * was first seen connected.
     */
    private boolean usbFirstConnected;
    /**********************************************************************/

    /**                        Activity Flow Functions                 */
    /**********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        header = (TextView) findViewById(R.id.generic_text_header);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        try
        {
            ImageView discon_icon = (ImageView) findViewById(R.id.generic_icon);
            // Any failure while loading either image is logged and the activity carries on with
            // whatever images were already set.
            discon_icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").toDrawable());
            ImageView gen_image = (ImageView) findViewById(R.id.generic_image_full);
            gen_image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("reconnectusb.svg").toDrawable());
            discon_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            gen_image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (onCreate) Exception in load resources ", e)));
        }

        // Kept so the receivers, isConnected and internalTestDone can reach this activity.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    private final BroadcastReceiver disconnectedReceiverFromUsb = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //USB DISCONNECTED
            m_bIsOnPauseCalledAfterTestDone = true;
            // Only records the unplug. receiverOnBatteryChanged decides the result when the next
            // USB reading arrives.
            m_disconnected = true;

        }
    };

    private final BroadcastReceiver receiverOnBatteryChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
            // If the cable is already on USB at start, that first delivery sets usbFirstConnected.
            String status = isConnected(ctx);
            m_bIsOnPauseCalledAfterTestDone = false;

            if(status.equals("USB") && !m_disconnected){
                usbFirstConnected = true;
            }

            //USB RECONNECTED
            if(usbFirstConnected && status.equals("USB") && m_disconnected){
                // On reconnect the charge status decides. "discharging" or "not_charging" fails
                // with its own reason, while "charging", "full" and "unknown" go to TestDone(true,
                // false). Example: seen on USB, unplug, replug, status CHARGING leads to the pass
                // path.
                if(getBatteryStatus().equalsIgnoreCase("discharging") || getBatteryStatus().equalsIgnoreCase("not_charging")){
                    DiagnosticsProxy mDiagnosticsProxy = BatteryUsbCharging.this.mDiagnosticsProxy;
                    if(mDiagnosticsProxy != null){
                        // cleanUp runs before done so the pending timeout is cancelled and both
                        // receivers are unregistered before the result goes out.
                        cleanUp();
                        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Device not charging."));
                        finish();
                    }
                }else{
                    TestDone(true,false);
                }
            }

        }
    };

    private final Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            // Timeout path, scheduled in internalOnTestStart; cleanUp's shutdownNow cancels it if
            // a result came first.
            TestDone(false, true);
        }
    };

    private void cleanUp(){
        m_bIsOnPauseCalledAfterTestDone = true;
        // Reads the static into a local so the null check and the shutdown use the same reference.
        ExecutorService timer = BatteryUsbCharging.timer;
        if(timer != null)
        {
            timer.shutdownNow();
        }
        // Each unregister has its own try because Android throws for a receiver that is not
        // registered, for example when cleanUp runs a second time. A failure on one must not stop
        // the other from being unregistered.
        try{
            unregisterReceiver(disconnectedReceiverFromUsb);
        }catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (cleanUp) failed to unregister disconnectedReceiverFromUsb Exception ", e)));
        }

        try{
            unregisterReceiver(receiverOnBatteryChanged);
        }catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (cleanUp) failed to unregister receiverOnBatteryChanged Exception ", e)));
        }
    }

    private String getBatteryStatus() {
        String status = "unknown";
            IntentFilter intentfilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the last sticky battery intent without registering
            // anything, so nothing needs unregistering.
            Intent batteryIntent = registerReceiver(null, intentfilter);
        if(batteryIntent!=null) {
            // A missing extra gives -1, which matches no case and leaves "unknown".
            // BATTERY_STATUS_UNKNOWN also keeps "unknown".
            int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (batteryStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    status = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    status = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    status = "full";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    status = "not_charging";
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
            }
        }
        return status;
    }

    private String isConnected(Context ctx) {
        // Stays empty when ctx or its application context is null, when there is no sticky intent,
        // or when an exception is caught. The result is never null, so callers can call equals on
        // it.
        String state = "";
        try{
            if (ctx != null && ctx.getApplicationContext() != null) {
                IntentFilter intentfilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
                Intent batteryIntent = ctx.getApplicationContext().registerReceiver(null, intentfilter);
                if(batteryIntent != null) {
                    // Are we charging / charged?
                    int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    // Example: the first AC reading after start gives "AC" and sets ac_connected,
                    // and a second AC reading gives "NOT CHARGING". A USB reading gives "USB"
                    // every time. A missing EXTRA_PLUGGED (-1) or any other plug type gives "NOT
                    // CHARGING".
                    if(plugged == BatteryManager.BATTERY_PLUGGED_AC && !ac_connected) {
                        ac_connected = true;
                        state ="AC";

                    }else if( plugged == BatteryManager.BATTERY_PLUGGED_USB){
                        ac_connected = true;
                        state = "USB";

                    }else{

                        state = "NOT CHARGING";
                    }
                }
            }
        }catch (Exception e){
            Log.e("mce",MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (isConnected) Exception in get device state ",e)));
        }

        return state;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.usb_charger_test_header);
        m_testInsturcionsStr = getString(R.string.usb_charger_test_instructions);
        // Default only; internalOnTestStart schedules the timer from the "timeout" entry of
        // m_jsonTestParams.
        m_testTimeout = 20;	// in seconds
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject testParams) {
        super.OverrideTestDefaultParams(testParams);
        try
        {
            if (testParams.has("testInstructions01")){
                String json_testInstructions01 = testParams.getString("testInstructions01");
                // Turns "<br/>" markup in the JSON text into newlines for the TextView. Missing
                // keys get the default instructions, or for the second key a fixed reconnect
                // prompt.
                json_testInstructions01 = json_testInstructions01.replaceAll("<br/>","\n");
                m_jsonTestParams.put("testInstructions01", json_testInstructions01);
            } else {
                m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
            }
            if (testParams.has("testInstructions02")){
                String json_testInstructions02 = testParams.getString("testInstructions02");
                json_testInstructions02 = json_testInstructions02.replaceAll("<br/>","\n");
                m_jsonTestParams.put("testInstructions02", json_testInstructions02);
            } else {
                m_jsonTestParams.put("testInstructions02", "You may reconnect the USB cable.");
            }
        }
        catch (Exception e)
        {
            Log.e("mce",MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (OverrideTestDefaultParams) Exception in load resources ", e)));
        }
    }
    /**                        Test Initialize Functions                 */
    /**********************************************************************/


    public void OverrideTexts()
    {
        //	Updating UI according to real values
        try
        {
            // If either key is missing, getString throws and the catch applies defaults. A title
            // already set before a failing instructions lookup stays.
            String temp = m_jsonTestParams.getString("testTitle");
            header.setText(temp);

            temp = m_jsonTestParams.getString("testInstructions");
            mTextStatus.setText(temp);

        }
        catch (Exception e)
        {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (OverrideTexts)", e)));
            //	No real values specified...
            if(header.getText().equals(""))
            {
                header.setText(m_testTitleStr);
            }
            if(mTextStatus.getText().equals(""))
            {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {

        //	Set UI and test parameters
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        OverrideTexts();

        // Flags are reset before the receivers are registered, since the sticky battery broadcast
        // that follows registration must see a fresh state.
        m_disconnected = false;
        ac_connected = false;
        usbFirstConnected = false;
        m_cancelMsg = "";
        // A new executor is made on each start because cleanUp shuts the previous one down, and a
        // shut-down executor rejects new tasks.
        timer = Executors.newSingleThreadScheduledExecutor();
        ctx.registerReceiver(disconnectedReceiverFromUsb,new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        ctx.registerReceiver(receiverOnBatteryChanged,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        try {
            // If "timeout" is missing or not an int, the catch schedules the timeout at 60 seconds
            // instead.
            timer.schedule(testTimer,m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }catch (Exception e){
            Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryUsbCharging] (internalOnTestStart) Exception in timer scheduler ",e)));
            timer.schedule(testTimer, 60, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalOnTestSkip() {
        cleanUp();
        usbFirstConnected = false;

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        cleanUp();
        usbFirstConnected = false;

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void internalTestDone(boolean passed, boolean timedOut) {
        // Stops the timer and receivers first. passed maps to PASS; otherwise FAIL carries the
        // timeout reason when timedOut is true and the generic failure reason when it is false.
        cleanUp();
        if (passed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        }
        usbFirstConnected = false;

        ((BatteryUsbCharging)ctx).finish();

    }

    @Override
    public void onBackPressed() {
        // Stores the message that internalOnTestCancel reports with ABORTED.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
}
