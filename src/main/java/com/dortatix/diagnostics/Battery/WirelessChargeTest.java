/*
 * Runs a wireless-charging check that passes as soon as a battery broadcast reports the wireless
 * plug type, and fails if the time limit runs out first. onCreate loads the generic layout and
 * images, then signals ready. internalOnTestStart fills the texts from the JSON params, or from
 * resource defaults where a key is missing. It then registers the battery receiver, schedules the
 * timeout on a single-thread executor and starts a five-second hint toast. Every ending (pass,
 * timeout, cancel, skip) first calls cleanup, then reports to mDiagnosticsProxy and finishes the
 * activity.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.ResourceIds;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;
import svg.SvgResource;

public class WirelessChargeTest extends TestLibraryActivity
{
    private Context ctx;
    private ScheduledExecutorService testTimer;
    private TextView mTextStatus;
    private TextView header;
    private String toastMessage;
    private CountDownTimer toastTimer;


    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
     * battery state straight away. A device already on a wireless charger therefore passes right
     * after the test starts.
     */
    private final BroadcastReceiver actionBatteryChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Wireless charge
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean wireless_charging=(chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                if (wireless_charging) {
                    if(toastTimer != null) {
                        toastTimer.cancel();
                    }
                    internalTestDone(true, false);
                }
            }
        }
    };

    private void toastInDelay() {
        // Because the tick interval equals the total duration, onTick does no work and onFinish
        // fires once after 5000 ms. That shows toastMessage as a hint only if the test has not
        // ended and cancelled the timer.
        toastTimer = new CountDownTimer(5000, 5000) {
            public void onTick(long t) {}
            public void onFinish() {Toast.makeText(ctx, toastMessage, Toast.LENGTH_LONG).show();
            }
        };
        this.toastTimer.start();
    }

    /**
     * Runs on the testTimer executor thread, so it posts the failure to the UI thread, where
     * internalTestDone can finish the activity.
     */
    protected Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            runOnUiThread( new Runnable() {
                               public void run() {
                                   internalTestDone(false, true);
                               }
                           }
            );
        }

    };

    /**
     * Each step is guarded, so cleanup may run before start or more than once. shutdownNow stops a
     * pending timeout from reporting a second result. Unregistering a receiver that is not
     * registered throws, and the catch only logs it.
     */
    public void cleanup() {
        if (this.testTimer != null) {
            this.testTimer.shutdownNow();
        }
        if(toastTimer != null) {
            toastTimer.cancel();
        }
        try {
            this.ctx.unregisterReceiver(this.actionBatteryChanged);
        } catch (Exception e)
        {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("[WirelessChargingTest] (cleanup) Failed to unregister" +
                    " broadcastReceiver ", e)));
        }
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        try
        {
            // Each text param falls back to its own resource default, so a missing title does not
            // affect the instructions or the toast.
            this.header.setText( jsonTestParams.getString("testTitle") );
        }
        catch(JSONException e)
        {
            this.header.setText(ResourceIds.string.wireless_charging_title);
            Log.e("diagkit",MessageFormatter.format("Failed to get testTitle text"));
        }
        try
        {
            this.mTextStatus.setText( jsonTestParams.getString("testInstructions"));
        }
        catch(JSONException e)
        {
            this.mTextStatus.setText(ResourceIds.string.wireless_charging_instructions);
            Log.e("diagkit",MessageFormatter.format("Failed to get testInstructions text"));
        }

        try
        {
            this.toastMessage = jsonTestParams.getString("toastMessage");
        }
        catch(JSONException e)
        {
            this.toastMessage = getString(ResourceIds.string.wireless_charging_toast);
            Log.e("diagkit",MessageFormatter.format("Failed to get toastMessage text"));
        }

        this.testTimer = Executors.newSingleThreadScheduledExecutor();
        int timeout;
        try
        {
            timeout = jsonTestParams.getInt("timeout");
        }
        catch (JSONException e)
        {
            // A missing or non-integer "timeout" gives a 15-second limit, counted from scheduling
            // below.
            timeout = 15;
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("Failed to get timeout value ", e)));
        }
        this.ctx.registerReceiver(this.actionBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.testTimer.schedule(this.testTimeout,timeout, TimeUnit.SECONDS);
        toastInDelay();
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(
                m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(
                DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalTestDone(boolean success, boolean timeout) {
        cleanup();

        if (success) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(ResourceIds.layout.activity_diagnostics_generic);
        this.ctx = this;
        this.header = (TextView) findViewById(ResourceIds.id.generic_text_header);
        this.mTextStatus = (TextView) findViewById(ResourceIds.id.generic_text_instructions);

        try {
            ImageView imgIcon = (ImageView) findViewById(ResourceIds.id.generic_icon);
            ImageView imgFull = (ImageView) findViewById(ResourceIds.id.generic_image_full);

            SvgResource iconsvg = m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");
            imgIcon.setImageDrawable(iconsvg.toDrawable());

            Drawable fullimagepng = m_ResourceLoader.GetDrawableResourceFromDevice("HW_wireless_charge.png");
            imgFull.setImageDrawable(fullimagepng);
        }
        catch (Exception e) {
            Log.e("diagkit", MessageFormatter.format(StringJoins.join("Failed to get test image ", e)));
        }

        mDiagnosticsProxy.ready();
    }

    /**
     * Leaving the app, for example with the Home key, ends the test as ABORTED with the current
     * m_cancelMsg.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        internalOnTestCancel();
    }
}
