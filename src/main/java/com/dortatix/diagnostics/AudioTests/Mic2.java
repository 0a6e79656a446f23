/*
 * Shows a second screen for a microphone test, with header, instructions and skip label taken from
 * intent extras and the audio icon and image drawn from device files. The running instance is kept
 * in a static field so CloseMic2 and getContext reach it from other classes, and it also registers
 * itself as MicrophoneTest.secondCtx. The skip and abort buttons send the local "cancelSecondPage"
 * broadcast. Destruction sends it too while bHomeButtonPressed is true.
 */
package com.dortatix.diagnostics.AudioTests;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.BroadcastReceiverHelper;
import com.dortatix.diagnostics.TestLibraryActivity;

import svg.SvgResource;

import logging.MessageFormatter;

public class Mic2 extends Activity {

    /**
     * Holds the current instance; onDestroy clears it only if it still points to that instance.
     */
    private static Activity ctx;
    /**
     * Set true in onCreate; if it is still true when the activity is destroyed, onDestroy sends
     * the cancel broadcast, so closing without cancelling needs it cleared first.
     */
    public static boolean bHomeButtonPressed = false;
    private String skipButtonText = null;
    private boolean bShowToolbar;
    private BroadcastReceiverHelper broadcastReceiverHelper;

    /**
     * Does nothing when no instance is alive.
     */
    public static void CloseMic2(){
        if (ctx != null)
        {
            ctx.finish();
        }
    }

    public static Context getContext(){
        return ctx;
    }

    /**
     * When bShowToolbar is true the button row and its separator are hidden; otherwise both
     * buttons send the same cancel broadcast.
     */
    private void initBottomToolbar() {
        if(bShowToolbar) {
            LinearLayout llButtons = (LinearLayout)findViewById(com.dortatix.diagnostics.ResourceIds.id.layout_btns);
            View separatorLine = findViewById(com.dortatix.diagnostics.ResourceIds.id.view_preview_linesep_btns);
            llButtons.setVisibility(View.GONE);
            separatorLine.setVisibility(View.GONE);
        }else {
            TextView skipBtn = (TextView) findViewById(com.dortatix.diagnostics.ResourceIds.id.btn_diagnostics_skip);
            TextView txtBtnAbort = (TextView) findViewById(com.dortatix.diagnostics.ResourceIds.id.btn_diagnostics_abort);
            // A null label leaves the layout's own text on the button.
            if (skipButtonText != null) {
                skipBtn.setText(skipButtonText);
            }
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("cancelSecondPage"));
                }
            });

            txtBtnAbort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("cancelSecondPage"));
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dortatix.diagnostics.ResourceIds.layout.activity_diagnostics_generic);

        broadcastReceiverHelper = BroadcastReceiverHelper.getInstance(this);

        // Lets the screen turn on, show over the lock screen and stay on during the test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // getExtras is used without a null check, so the starting intent must carry these extras.
        String strHeader = getIntent().getExtras().getString("header");
        String strInstructions = getIntent().getExtras().getString("instructions");
        bShowToolbar = getIntent().getExtras().getBoolean("showBottomToolbar");

        try {
            // Bundle.getString returns null for a missing key rather than throwing; that null case
            // is handled in initBottomToolbar.
            skipButtonText = getIntent().getExtras().getString("skipButtonText");
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Mic2] (onCreate) Failed to get skip button text: ", e)));
            skipButtonText = "Skip";
        }
        TextView title = (TextView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_text_header);

        TestLibraryActivity.m_screenLock = true;

        title.setText(strHeader);

    	Log.d("mce", MessageFormatter.format("[Mic2] (onCreate) in second activity"));

        TextView instructions = (TextView)findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_text_instructions);

        instructions.setText(strInstructions);
        bHomeButtonPressed = true;

        initBottomToolbar();

        //init logo
        try {
            ImageView productTrgtIcon = (ImageView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_icon);
            ImageView productTrgtImg = (ImageView) findViewById(com.dortatix.diagnostics.ResourceIds.id.generic_image_full);

            SvgResource iconSvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource imageSvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("audioloudSpeaker.svg");

			productTrgtIcon.setImageDrawable(iconSvg.toDrawable());
			productTrgtImg.setImageDrawable(imageSvg.toDrawable());

            productTrgtIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            productTrgtImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Mic2] (onCreate) Exception: ", e)));
        }


        // Registered so MicrophoneTest can reach this screen.
        MicrophoneTest.secondCtx = this;
        ctx = this;
    }

    @Override
    public void onDestroy() {
        // The check keeps an older instance being destroyed from clearing a newer one stored in
        // ctx.
        if (ctx == this)
            ctx = null;
        super.onDestroy();
        if (bHomeButtonPressed) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("cancelSecondPage"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
