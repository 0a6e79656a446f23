/*
 * Shows a second page of the earphones test, taking its header, instructions and toolbar mode from
 * the launching intent and drawing two SVG icons through Earphones.m_ResourceLoader. At the end of
 * onCreate it stores itself in the static ctx and in Earphones.secondCtx, so other code can later
 * change its text and centre image with updateUI or close it with CloseEarphones2. Every way of
 * leaving the page sends the same local "cancelSecondPage" broadcast and leaves the reaction to
 * whoever receives it. That covers the skip and abort buttons, back, the user-leave hint and,
 * while bHomeButtonPressed is true, onPause.
 */
package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.larvalabs.svgandroid.SVG;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.ResourcesLoader;

public class Earphones2 extends Activity {
	/**
	 * Gates the broadcast in onPause; onCreate sets it to true, and because it is public and
	 * static other classes can change it between instances.
	 */
	public static boolean bHomeButtonPressed=false;
	/**
	 * Holds the most recently created instance and stays null until the first onCreate finishes;
	 * CloseEarphones2, getContext and updateUI all act on it.
	 */
	static Activity ctx;
	public ResourcesLoader m_ResourceLoader;
	private boolean bShowToolbar;
	LocalBroadcastManager localBroadcastManager;
	
	public static void CloseEarphones2(){
		if(ctx != null)
			ctx.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Keeps the screen on and lets the page turn the screen on and appear over the lock screen
		// while the test runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// The intent must carry extras, because getExtras() is dereferenced directly; a missing
		// "showBottomToolbar" key reads as false.
		String header = getIntent().getExtras().getString("header");
		String instructions = getIntent().getExtras().getString("instructions");
		bShowToolbar = getIntent().getExtras().getBoolean("showBottomToolbar");
		
		TextView textAboveIcon = (TextView)findViewById(R.id.generic_text_header);
		textAboveIcon.setTypeface(MicrophoneTest.m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		MicrophoneTest.m_screenLock = true;
		textAboveIcon.setText(header);
		Log.d("MCELog" , "in second activity");
		TextView textUnderIcon = (TextView)findViewById(R.id.generic_text_instructions);
		textUnderIcon.setText(instructions);
		
		// Set before any pause can happen, so the first onPause of this page already sends the
		// cancel broadcast.
		bHomeButtonPressed = true;
		
		initBottomToolbar();
		
		// If icon loading throws, the error is logged and the page still shows its text, but with
		// empty images.
		try{
			ImageView iconAboveGreyBack = (ImageView)findViewById(R.id.generic_icon);
			ImageView iconCenter = (ImageView)findViewById(R.id.generic_image_full);;
			
			// get SVG icons
			SVG svgIconAboveGreyBack = Earphones.m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			SVG svgIconCenter = Earphones.m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Play.svg");
			
			iconAboveGreyBack.setImageDrawable(svgIconAboveGreyBack.createPictureDrawable());
			iconCenter.setImageDrawable(svgIconCenter.createPictureDrawable());
		
		
			// Forces software layers because hardware-accelerated canvases on older releases do
			// not draw Picture content, which is what SVG picture drawables render.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				iconAboveGreyBack.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				iconCenter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}catch(Exception e){
			Log.e("MCELog", "Could not load earphones page icons", e);
		}
				
		
		// Publishing the instance last means static callers see it only after its views and
		// toolbar are set up.
		Earphones.secondCtx = this;
		ctx = this;
	}
	
	
	public static Context getContext(){		
		return ctx;
	}
	
	/**
	 * Must run on the UI thread after onCreate has set ctx, since it looks up views on that
	 * instance. The given SVG replaces the centre image.
	 */
	public static void updateUI(String instructions, SVG resId){
		TextView textUnderIcon = (TextView)((Activity)getContext()).findViewById(R.id.generic_text_instructions);
		textUnderIcon.setText(instructions);
		ImageView iconCenter = (ImageView)((Activity)getContext()).findViewById(R.id.generic_image_full);
		iconCenter.setImageDrawable(resId.createPictureDrawable());
	}

	
	// Functions for toolbar
		private void initBottomToolbar()
		{
			// A true value hides the button row and its separator line; only a false value wires
			// the skip and abort buttons.
			if(true == bShowToolbar)
			{
				LinearLayout btnsLayout = (LinearLayout)findViewById(R.id.layout_btns);
				View linesepLayout = (View)findViewById(R.id.view_preview_linesep_btns);
				
				btnsLayout.setVisibility(View.GONE);
				linesepLayout.setVisibility(View.GONE);
			}
			else
			{
				TextView skipBtn = (TextView)findViewById(R.id.btn_diagnostics_skip);
				TextView abortBtn = (TextView)findViewById(R.id.btn_diagnostics_abort);
				// Skip and abort send the same broadcast, so the receiver cannot tell which one
				// was pressed.
				skipBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
					}
				});
				abortBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
					}
				});
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		if(bHomeButtonPressed)localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Called when the user leaves through Home or the task switcher, and it sends the
		// broadcast whatever bHomeButtonPressed holds.
		localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity itself; it stays open unless
		// something else finishes it.
		localBroadcastManager.sendBroadcast(new Intent("cancelSecondPage"));
	}
}
