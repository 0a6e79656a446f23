package com.dortatix.framework.services.device.execute.executables;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

/**
 * Full-screen QR scanner. It closes itself when ActivityForResult.cancel is broadcast with its
 * request code.
 */
public class CaptureQR extends Activity {

	private CaptureManager capture;
	private CompoundBarcodeView barcodeScannerView;
	private TextView descriptionView;
	private int mRequestCode = 0;
	
	/**
	 * Replaces the action bar content with a custom title and back button. It does nothing when
	 * the activity has no action bar.
	 */
	public void actionBarLoader(String headerTitle){
		ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        
        LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(2131427394, null);

		TextView title = (TextView) view.findViewById(2131231088);
		title.setText(headerTitle);
		
		ImageButton backButton = (ImageButton)view.findViewById(2131230808);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureQR.this.finish();
			}

		});
        
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        Toolbar parent =(Toolbar)view.getParent();
        // Padding is cleared so the custom view fills the toolbar edge to edge.
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0, 0);
		
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
		    Bundle extras = intent.getExtras();
		    if (extras == null) return;

			int requestCode = extras.getInt(ActivityForResult.EXTRA_REQUEST_CODE, 0);
			if(requestCode > 0 && requestCode == mRequestCode)
				finish();
		}
	};
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( 2131427379 );
		
		descriptionView = (TextView) findViewById(2131230876);
		barcodeScannerView = (CompoundBarcodeView)findViewById(2131230809);
		barcodeScannerView.initializeFromIntent(getIntent());
		// Without the extra the code is 0, so no cancel broadcast can close this screen.
		mRequestCode = getIntent().getIntExtra(ActivityForResult.EXTRA_REQUEST_CODE, 0);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver,
				new IntentFilter(ActivityForResult.ACTION_CANCEL_ACTIVITY));
		

		// Intent extras: QRtextDesc is optional HTML, actionbarVisible defaults to true, and
		// QRTitle defaults to "Connect to web".
		String textDescription = getIntent().getStringExtra("QRtextDesc");
		
		final float scale = this.getResources().getDisplayMetrics().density;
		// Converts 20 dp to pixels with rounding. At density 2.0 this gives 20*2+0.5 = 40.5, which
		// becomes 40 px.
		int pixels = (int) (20 * scale + 0.5f);
		
		boolean visible = getIntent().getBooleanExtra("actionbarVisible", true);
		
		String QRTitle = getIntent().getStringExtra("QRTitle");
		if(QRTitle == null)
			QRTitle = "Connect to web";
		
		if(visible){
			actionBarLoader(QRTitle);
		}
		
		if (textDescription != null){
			descriptionView.setText(Html.fromHtml(textDescription));
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Only the top margin is set, which leaves a 20 dp gap above the scanner.
		lp.setMargins(0, pixels, 0, 0);
		barcodeScannerView.setLayoutParams(lp);
		
		capture = new CaptureManager( this, barcodeScannerView );
		capture.initializeFromIntent(getIntent(), savedInstanceState);

		// Decode, reporting the result through the capture manager's callback
		capture.decode();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
		capture.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		capture.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		capture.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		capture.onSaveInstanceState( outState );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// The scanner view gets key events first. Default handling applies only when it does not
		// consume them.
		return barcodeScannerView.onKeyDown( keyCode, event ) || super.onKeyDown( keyCode, event );
	}
}
