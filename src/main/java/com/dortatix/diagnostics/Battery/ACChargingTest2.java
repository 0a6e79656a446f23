/*
 * Second screen of the AC charging test, opened once AC power is detected. It shows the header,
 * the unplug instructions and the toolbar choice passed to it as intent extras. It never reports a
 * result itself: the back key, the skip and abort buttons, and any pause after the first one all
 * send the local "cancelSecondPageAC" broadcast, which ACChargingTest turns into an aborted
 * result. The static ctx points at the live instance so that ACChargingTest can close it through
 * CloseACChargingTest2.
 */
package com.dortatix.diagnostics.Battery;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;

import svg.SvgResource;

import logging.MessageFormatter;

public class ACChargingTest2 extends Activity {

    private boolean m_bIsOnPauseCalled = false;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at this
     * instance. That way an older instance being destroyed cannot drop a newer one.
     */
    static Activity ctx;
    private boolean bShowToolbar;

    /**
     * Does nothing when no instance is live.
     */
    public static void CloseACChargingTest2(){
        if(ctx!=null)
            ctx.finish();
    }
    private void initBottomToolbar(){


        // When the flag is true, the button row and its separator are hidden. When it is false,
        // the buttons stay visible and both send the same cancel broadcast.
        if(bShowToolbar){
            // Hide
            LinearLayout linearLayout = findViewById(R.id.layout_btns);
            View linesep_btns_preview = findViewById(R.id.view_preview_linesep_btns);
            linearLayout.setVisibility(View.GONE);
            linesep_btns_preview.setVisibility(View.GONE);

        }else{
            // Skip
            TextView btnSkip = findViewById (R.id.btn_diagnostics_skip);

            // Abort
            TextView btnCancel = findViewById (R.id.btn_diagnostics_abort);

            btnSkip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The skip button sends the cancel broadcast as well, so ACChargingTest
                    // reports ABORTED, not SKIPPED.
                    localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));

    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_diagnostics_generic);

        TextView header = (TextView) findViewById (R.id.generic_text_header);
        TextView mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        // Reset for each new instance, so that each new screen again ignores its own first pause.
        m_bIsOnPauseCalled = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        try {
            ImageView genericImageViewFull = (ImageView) findViewById(R.id.generic_icon);
            ImageView mBatteryConnector = (ImageView) findViewById(R.id.generic_image_full);
            SvgResource genericImageViewFullSvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");
            SvgResource mBatteryConnectorSvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("batteryconnectac02.svg");
            genericImageViewFull.setImageDrawable(genericImageViewFullSvg.toDrawable());
            mBatteryConnector.setImageDrawable(mBatteryConnectorSvg.toDrawable());
            genericImageViewFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mBatteryConnector.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e){
            Log.e("mce", MessageFormatter.format("[ACChargingTest2] (onCreate) failed to load icons, Exception: " + e));
        }

        // ACChargingTest.startSecondActivity always adds these extras. getBoolean gives false when
        // the toolbar key is absent.
        String instructions = getIntent().getExtras().getString("instructions");
        String headerStr = getIntent().getExtras().getString("header");
        bShowToolbar = getIntent().getExtras().getBoolean("showBottomToolbar");

        // The null checks keep the layout's own text when an extra is missing.
        if(headerStr!=null){
            header.setText(headerStr);
        }

        if(instructions!=null){
            mTextStatus.setText(instructions);
        }
        initBottomToolbar();

        // Assigned last, after the views and listeners are set up.
        ctx = this;
    }


    // The first pause is ignored; any later pause cancels the test
    // through the first activity.
    @Override
    public void onPause() {
        super.onPause();

        if(m_bIsOnPauseCalled){

            Log.d("mce", MessageFormatter.format("[ACChargingTest2] (onPause) called second activity cancel called"));
            // Sends the same broadcast as the back key, so leaving the screen also ends the test
            // as aborted.
            localBroadcastManager.sendBroadcast(new Intent("cancelSecondPageAC"));

        } else
            m_bIsOnPauseCalled= true;
    }
    @Override
    protected void onDestroy() {
        if(ctx==this)
            ctx = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is consumed with no action.
        return true;
    }
}
