/*
 * An Android activity that runs a camera picture diagnostic: it opens the camera whose id comes in
 * the "cameraType" intent extra, shows a live preview, takes one picture, displays it, and asks
 * the user through the diagnostics proxy whether the test passed. onCreate opens the camera and
 * adds a CameraPreview. The preview's surfaceCreated picks a focus mode, starts the preview and
 * calls startTestRoutine, which wires tap-to-focus and the capture button. internalOnTestStart
 * registers the review broadcast receiver and schedules the overall timeout. Every exit path
 * (pass, fail, timeout, cancel, skip, missing hardware) goes through cleanup, which runs its body
 * once per instance and releases timers, the picture file and the camera.
 */
package com.dortatix.diagnostics.Camera;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.MessageFormatter;

// ----------------------------------------------------------------------------------------------------------------------------

public class CameraPictureTest extends TestLibraryActivity implements DiagnosticsInterface
{
	// ----------------------------------------------------------------------------------------------------------------------------
	
	private Matrix mMatrix = new Matrix();
	/**
	 * Distance between the first two pointers at the last zoom step. onTouchEvent seeds it when a
	 * second finger goes down, and handleZoom compares each later move against it.
	 */
	private float mDist;
	
	/**
	 * Scale last computed by ScaleListener: the detector's per-event factor, doubled.
	 */
	private float mScaleFactor;
	/**
	 * Overwritten by ScaleListener with whichever detector delivered the scale event.
	 */
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Scale detector for the captured bitmap. onTouchEvent creates it lazily, only once mBitmap is
	 * non-null.
	 */
	private ScaleGestureDetector mScaleDetectorBitmap;
	/**
	 * Re-shows the instruction toast during the first seconds of the test. The capture click
	 * cancels it.
	 */
	private CountDownTimer mToastTimer;
	private CountDownTimer mToastTimer2;
	/**
	 * Capture-button layout. Its position places the instruction toast just above it.
	 */
	private RelativeLayout layoutSkip;
	private Camera mCamera;
	private SurfaceView mPreview;
	private FrameLayout mPreviewLayout;
	/**
	 * Cached camera parameters, refreshed in onCreate, handleZoom and startTestRoutine.
	 * onTouchEvent reads isZoomSupported from this cache rather than querying the camera.
	 */
	private Camera.Parameters mnCameraParameters;
	private LocalBroadcastManager localBroadcastManager;
	private Context mContext;
	/**
	 * JPEG written by onPictureTaken. cleanup deletes it, so the picture only lives for the
	 * duration of the test.
	 */
	private File mCurrentPictureFile;
	/**
	 * Static, so the toast reference is shared by every instance of this activity.
	 */
	private static Toast mToast;
	private String mstrToastText;
	/**
	 * Picture decoded in onPictureTaken. Once it is non-null, touch events also feed the bitmap
	 * scale detector.
	 */
	private Bitmap mBitmap;
	private ImageView mPictureView;
	
	// Timers for the Test
	private static ScheduledExecutorService mTimeoutTimer;
	/**
	 * Static executor for the pass/fail dialog timeout. askUserForResult shuts down any previous
	 * one and replaces it.
	 */
	private static ScheduledExecutorService mAlertTimeoutTimer;
	
	// Flags
	private boolean mbPictureTaken;
	/**
	 * Set at the end of cleanup. After that, cleanup does nothing and mTimeoutRunnable no longer
	 * reports a result.
	 */
	private boolean mbFinishedCleanup;
	/**
	 * Serves both as the camera id for Camera.open and getCameraInfo and as the value compared to
	 * CAMERA_FACING_FRONT when choosing the dialog header.
	 */
	private int mCameraType;
	
	/**
	 * Pinch handler for the captured image, registered on mScaleDetectorBitmap in onTouchEvent.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private ScaleListener()
		{
		}

        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
        	mScaleDetector = detector;
        	mScaleFactor = mScaleDetector.getScaleFactor();
            
    		// The factor is relative to the previous scale event, so doubling it turns a small
    		// pinch into a visible zoom. For example, 1.05 becomes 2.1.
    		mScaleFactor = mScaleFactor * 2f;

    		// setScale replaces the whole matrix instead of multiplying into it, so the shown
    		// scale is always twice the latest per-event factor.
    		mMatrix.setScale(mScaleFactor, mScaleFactor);
            mPictureView.setImageMatrix(mMatrix);    
            return true;
        }
    }
	
	// ----------------------------------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// ----------------------------------------------------------------------------------------------------------------------------
	
	// ----------------------------------------------------------------------------------------------------------------------------
	private void askUserForResult(final boolean fBRes)
	{
		// The caller may be a broadcast receiver or a click handler. Posting to the UI thread
		// keeps the dialog and the timer setup on one thread.
		runOnUiThread(new MCERunnable(mThrowableHandler) 
		{
			@Override
			public void mce_run()
			{
				// Only a true argument shows the dialog. A false argument returns without
				// reporting anything.
				if (fBRes == true)
				{
					try 
		    		{
		    	        // Ask the user if the test passed:
		    	        JSONArray jsonResponseObjects = new JSONArray("[{\"caption\" : " + m_jsonTestParams.optString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.optString("failKey") + ", \"id\" : \"2\"}]");
		    	        // Maps the dialog answer to a result: id "1" (the pass caption) passes,
		    	        // and any other id fails.
		    	        ResponseCallback userCallback = new ResponseCallback() 
		    	        {
		                    @Override
		                    public void onResponse(JSONObject responseObject) 
		                    {
		               		 	// Get the data:
		               		 	int nUserItemSelection = 0;
		               		 	// A missing or non-numeric id leaves the selection at 0, so the
		               		 	// test is reported as failed.
		               		 	try
		               		 	{
		               		 		String strValue = responseObject.getString("id");
		               		 		nUserItemSelection = Integer.parseInt(strValue);				               		    					
		               		 	}
		               		 	catch (Exception e)
		               		 	{
		               		 	}
		               		 
		               		 	// The alert timeout is not stopped here. internalTestDone runs
		               		 	// cleanup, which shuts it down, and the run-once flag then stops a
		               		 	// late timeout from reporting.
		               		 	boolean fTestPassed = (nUserItemSelection == 1);
		               		 	internalTestDone(fTestPassed, false);
		                    }
		                };		                
		                
		                // Start the timeout timer:
				        if (mAlertTimeoutTimer != null)
				        {
				        	// Shutting down the previous executor leaves only one pending alert
				        	// timeout, even if the dialog is requested twice.
				        	mAlertTimeoutTimer.shutdownNow();
				        }
				        // Default is 10 seconds. On expiry, mTimeoutRunnable reports FAIL with the
				        // timeout reason unless the test has already ended.
				        mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
				        if (mAlertTimeoutTimer != null)
				        {				        
				        	mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);
				        }		                
				        
		        	    // getString throws if "askTitle" is missing, and that is caught below as a
		        	    // failure. passKey and failKey are spliced into the JSON text as is, so
		        	    // they must themselves be JSON values such as quoted strings, or the array
		        	    // above fails to parse and the test fails.
		        	    mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", jsonResponseObjects, userCallback, mContext);						        	    
		         	}
		         	catch (Exception e)
		         	{
		         		// Any error while building or showing the dialog ends the test as a plain
		         		// failure, not a timeout.
		         		internalTestDone(false, false);
		           	}				
				}
			}
		});
	}		
	
	// ----------------------------------------------------------------------------------------------------------------------------
	private void finishHardwareIsntAvailable()
	{
		// cleanup releases the camera first, so the later releaseCameraAndPreview call finds
		// mCamera null and does nothing.
		cleanup();
		
		if (mDiagnosticsProxy != null)
		{
			// Reported as CANCELED instead of FAIL, so a missing or unusable camera is not counted
			// as a failed camera.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		}		
		releaseCameraAndPreview();
		finish();
	}		
	
	// ----------------------------------------------------------------------------------------------------------------------------	
	private float getFingerSpacing(MotionEvent motionEvent) 
	{
	    // Needs at least two pointers. Callers check the pointer count before calling.
	    float x = motionEvent.getX(0) - motionEvent.getX(1);
	    float y = motionEvent.getY(0) - motionEvent.getY(1);
	    
	    // Euclidean distance. For example, fingers at (0,0) and (30,40) give 50.
	    return (float)Math.sqrt(x * x + y * y);
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------	
	/** Create a File for saving an image */
	private File getOutputMediaFile()
	{
		// Stored in the app's private files directory and named by the current millisecond count,
		// so consecutive pictures get distinct names.
		return new File(getFilesDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
	}	
	
    // ---------------------------------------------------------------------------------------------------------------------------
    private void handleZoom(MotionEvent motionEvent) 
    {
    	if (mCamera == null)
    	{
    		return;
    	}
    	
    	// Parameters are fetched fresh each time, so the zoom step starts from the camera's actual
    	// current zoom.
    	mnCameraParameters = mCamera.getParameters();
    	if (mnCameraParameters == null)
    	{
    		return;
    	}
    	int nMaxZoom 	   = mnCameraParameters.getMaxZoom();
	    int nZoom    	   = mnCameraParameters.getZoom();
	    float	  newDist  = getFingerSpacing(motionEvent);
	    
	    // Each move event changes zoom by at most one step, clamped to 0..max. For example, with
	    // max 30 and zoom 30, spreading the fingers keeps 30. An unchanged spacing leaves the zoom
	    // as it is but still writes the parameters.
	    if (newDist > mDist) 
	    {
	      //zoom in
	      if(nZoom < nMaxZoom)
	      {
	    	  nZoom++;
	      }
	    } 
	    else if (newDist < mDist) 
	    {
	      //zoom out
	      if(nZoom > 0)
	      {
	    	  nZoom--;
	      }
	    }
	    
	    // mDist is set to the starting spacing when the second finger goes down, so each gesture
	    // compares against its own spacing.
	    mDist = newDist;
	    // Writing the parameters back is what applies the new zoom.
	    mnCameraParameters.setZoom(nZoom);
	    mCamera.setParameters(mnCameraParameters);	    
	}
    
	// --------------------------------------------------------------------------------------------------------
	private void releaseCameraAndPreview() 
	{
		// stopPreview and release are in separate try blocks, so a failed stop does not prevent
		// the release.
		if (mCamera != null)
		{
			try
			{
				mCamera.stopPreview();
			}
			catch (Exception e)
			{
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (releaseCameraAndPreview) Failed releasing Camera Preview"));
			}
			try
			{
				mCamera.release();
				// mCamera is cleared only after a successful release. If release throws, the field
				// keeps the old object.
				mCamera = null;
			}
			catch (Exception e)
			{
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (releaseCameraAndPreview) Failed releasing Camera Object, Exception: " + e)); 
			}			
		}
	}

	// --------------------------------------------------------------------------------------------------------
	private boolean safeCameraOpen(int cameraID) 
	{
		boolean qOpen = false;

		try 
		{
			// Frees a camera this activity already holds, because Camera.open throws when the
			// camera is already in use.
			releaseCameraAndPreview();
			mCamera = Camera.open(cameraID);
			qOpen = (mCamera != null);
			if (qOpen)
			{
				// Orientation is set right after opening, so the preview starts out rotated
				// correctly.
				setCameraDisplayOrientation();
			}
		} catch (Exception e) 
		{
			Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (safeCameraOpen) Failed Opening Camera Object, Exception: " + e));
		}
		// The log records the camera id and whether opening succeeded, including when Camera.open
		// threw.
		Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (safeCameraOpen) Opening Camera: " + cameraID + " , Result: " + qOpen));
		return qOpen;
	}		
	
	// ----------------------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	// ----------------------------------------------------------------------------------------------------------------------------	
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void InitTestDefaultParams()
	{
		// Init the base class parameters
		super.InitTestDefaultParams();
		
		// Set Test Parameters
		m_testTitleStr 		 = getString(R.string.camera_picture_test_header);
		m_testInsturcionsStr = getString(R.string.camera_picture_test_instructions);
		m_testDescriptionStr = getString(R.string.camera_picture_test_description);
		m_testParam1 	 	 = getString(R.string.camera_front_toast1);
		m_testParam2 	 	 = getString(R.string.camera_front_toast2);
		// The dialog header depends on which camera is under test. Any non-front value gets the
		// rear header.
		if (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			m_testAskTitle	 	 = getString(R.string.camera_picture_front_test_askHeader);
		}
		else
		{
			m_testAskTitle	 	 = getString(R.string.camera_picture_rear_test_askHeader);
		}
		// Default overall timeout in seconds. internalOnTestStart reads the "timeout" parameter
		// and also falls back to 20 there.
		m_testTimeout		 = 20;			// (in seconds)
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void OverrideTestDefaultParams(JSONObject testInputParams)
	{
		// Init the base class parameters
		super.OverrideTestDefaultParams(testInputParams);
	}	
	
	// ----------------------------------------------------------------------------------------------------------------------------
	public void OverrideTexts() 
	{
		// Override texts for this test.
		TextView textViewToast1 = (TextView) findViewById(R.id.toast1);
		// Missing parameters give empty text rather than a null.
		textViewToast1.setText(m_jsonTestParams.optString("testParam01", ""));
		
		TextView textViewToast2 = (TextView) findViewById(R.id.toast2);
		textViewToast2.setText(m_jsonTestParams.optString("testParam02", ""));
	}	
	
	// ----------------------------------------------------------------------------------------------------------------------------
	public void cleanup()
	{
		// cleanup is reached from pause, destroy and every result path. The flag keeps timers, the
		// file and the camera from being handled twice.
		if (mbFinishedCleanup == false)
		{
			if (mToast != null)
			{
				mToast.cancel();
			}			
			
			if (mToastTimer != null)
			{
				mToastTimer.cancel();
			}
			if (mToastTimer2 != null)
			{
				mToastTimer2.cancel();
			}
			
			if (mTimeoutTimer != null)
			{
				// shutdownNow drops the pending timeout, so a test that is ending cannot later
				// report a timeout failure.
				mTimeoutTimer.shutdownNow();
			}
			
			if (mAlertTimeoutTimer != null)
			{
				mAlertTimeoutTimer.shutdownNow();
			}

			
			try
			{	
				if (mCurrentPictureFile != null)
				{
					// Deletes the captured picture so nothing stays in the files directory after
					// the test.
					mCurrentPictureFile.delete();
				}
			}
			catch (Exception e)
			{
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (cleanup) Failed deleting Picture File, Exception: " + e));
			}
			
			try
			{
				// Wrapped so that a failure here still lets the camera be released below.
				localBroadcastManager.unregisterReceiver(mbrBroadcastMessage);
			}
			catch (Exception e)
			{
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] Receiver not registered, Exception: " + e));		
			}
			
			// The flag is set last, so an exception in the steps above would let a later call try
			// again.
			releaseCameraAndPreview();
			mbFinishedCleanup = true;
		}		
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void internalOnPause()
	{	
		// Pausing ends the test's resources. The camera is opened in onCreate, and again only by
		// the capture click when mCamera is null, so resuming does not restart the preview.
		cleanup();
	}
	
	@Override
	public void internalOnTestCancel() 
	{
		// Set pause flag:
		m_bIsOnPauseCalledAfterTestDone = true;
		
		// cleanup runs before done, so timers are stopped before the result is sent and the
		// activity closes.
		cleanup();		
		// m_cancelMsg is reset to "" at test start, so the ABORTED reason is empty unless it is
		// set elsewhere.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));		
		finish();	
	}
	
	@Override
	public void internalOnTestSkip() 
	{
		// Do what's needed upon skip here.
		m_bIsOnPauseCalledAfterTestDone = true;
		// Same order as cancel: release resources, report SKIPPED, close the activity.
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void internalOnTestStart(JSONObject testInputParams) 
	{
		// Init test parameters with default values, and then override them from the input params JSONObject:
		InitTestDefaultParams();
		// Defaults are set first and then overridden by input, and OverrideTexts reads the merged
		// parameters, so this order matters.
		OverrideTestDefaultParams(testInputParams);
		OverrideTexts();

		// Set pause flag:
		m_bIsOnPauseCalledAfterTestDone = false;
			
		// Listens for the intent that reviewImage sends. cleanup unregisters it.
		localBroadcastManager.registerReceiver(mbrBroadcastMessage, new IntentFilter("displayCameraMessage"));		
		
		// Start the timeout timer:
		mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
		// Clears any cancel text left from earlier use.
		m_cancelMsg = "";
		
		// The timeout and toast are set up only when a camera is open. Without one,
		// startTestRoutine or onCreate ends the test as CANCELED instead.
		if (mCamera != null)
		{
			Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (internalOnTestStart) Camera not null"));
			try
			{	
				// Overall test timeout, default 20 seconds. It is stopped when the user presses
				// the done button or a review broadcast arrives.
				mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 20), TimeUnit.SECONDS);
	  
				mstrToastText = m_jsonTestParams.optString("testParam01", "");
				// The instruction toast appears only when testParam01 is non-empty.
				if (mstrToastText.length() > 0)
				{
					Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (internalOnTestStart) Making Toast"));
					
					// Make Toast at start of Test Routine
					mToast = Toast.makeText(this, mstrToastText, Toast.LENGTH_SHORT);
					
					// Position the toast above the capture layout
					ViewTreeObserver vto = layoutSkip.getViewTreeObserver();
					
					//To get correct values, make sure UI thread has called. 
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
					    // Waits for the first layout pass, because getTop and getHeight return 0
					    // before layoutSkip is measured.
					    @Override
						public void onGlobalLayout()
					    {
					    	// The y offset is the layout's top minus its height. For example, top
					    	// 1600 and height 200 put the toast 1400 px from the top.
					    	mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (layoutSkip.getTop()-layoutSkip.getHeight()));

							// Runs for 4000 ms with 100 ms ticks. show is called on each tick and
							// at the end, so the short toast stays up for about four seconds.
							mToastTimer = new CountDownTimer(4000, 100)
							{
								@Override
								public void onTick(long millisUntilFinished) 
								{	
									mToast.show();
								}
		
								@Override
								public void onFinish() 
								{									
									mToast.show();	
								}
								
							}; mToastTimer.start();
	
							//Removes the layout listener
				        	layoutSkip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					    }				    
					});
				}
			}
			catch (Exception e)
			{
				// Any failure while scheduling or building the toast is only logged, and the test
				// goes on.
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (internalOnTestStart) Exception: " + e));
			}		
		}
	}	
		
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void internalTestDone(final boolean fTestPassed, final boolean isTimeout) 
	{	  
		// cleanup runs first, so all timers stop before the result is reported and a pending
		// timeout cannot report a second time.
		m_bIsOnPauseCalledAfterTestDone = true;		
		cleanup();		
	
		if (fTestPassed)
		{
			// PASS is reported only when the user picked the pass option.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else
		{
			// Indicate whether the failure is a result of a timeout:
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)));
		}		
		
		// The activity closes after every result.
		finish();
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_picture_test);
		
		// Init
		mContext 	 	 = this;
		// The broadcast manager must exist before internalOnTestStart registers the receiver and
		// before cleanup unregisters it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		mPreviewLayout 	 = (FrameLayout) findViewById(R.id.camera_preview);		
		mPictureView 	 = (ImageView) findViewById(R.id.camera_picture);		
		// The camera id must be read before safeCameraOpen, because setCameraDisplayOrientation
		// also queries info for mCameraType.
		mCameraType      = getIntent().getExtras().getInt("cameraType");
		layoutSkip 		 = (RelativeLayout) findViewById(R.id.layout_capture);
		boolean bOpen = this.safeCameraOpen(mCameraType);		
		// ready is signalled even when opening failed, and the CANCELED result follows
		// immediately.
		mDiagnosticsProxy.ready();
		    
	    if (bOpen == false)
	    {
	    	this.finishHardwareIsntAvailable();
	    }
	    else
	    {
	    	try
	    	{
		    	mnCameraParameters = mCamera.getParameters();		
		        // Adding the preview to the layout creates its surface. surfaceCreated then starts
		        // the preview and the test routine.
		        mPreview 		   = new CameraPreview(mContext);      
		        mPreviewLayout.addView(mPreview);
	    	}
	    	catch (Exception e)
	    	{
	    		Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (onCreate) Exception: " + e));
	    	}
	    }
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// cleanup is idempotent, so calling it again after a result has already been reported is
		// harmless.
		super.onDestroy();
		cleanup();
	}	
	
	// ----------------------------------------------------------------------------------------------------------------------------
	@Override 
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
	   // The raw action is compared only with ACTION_MOVE, which has no pointer-index bits, so it
	   // matches moves from any pointer.
	   int nAction = motionEvent.getAction();
	   
	   // Records the starting spacing when exactly a second finger touches down, so the first zoom
	   // step compares against the gesture's own start.
	   if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && motionEvent.getPointerCount() == 2)
	   {
		   mDist = getFingerSpacing(motionEvent);
	   }
	   
		// Pinch scaling of the captured image is active only once a bitmap has been decoded.
		if (mBitmap != null)
		{
			if (mScaleDetectorBitmap == null)
			{
				mScaleDetectorBitmap = new ScaleGestureDetector(this, new ScaleListener());
			}
			mScaleDetectorBitmap.onTouchEvent(motionEvent);
		}
		
		// Camera zoom applies only before capture, only when the camera supports it, and only on
		// two-finger moves.
		if      (mbPictureTaken == false						 && 
				 mnCameraParameters.isZoomSupported()		     &&
	              nAction == MotionEvent.ACTION_MOVE 		     && 
	              motionEvent.getPointerCount() == 2)
	    {
 	    	handleZoom(motionEvent);
	    }
		
		// Every touch is consumed.
		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	public void reviewImage()
	{
		//TO REVIEW THE PICTURE TAKEN
		if (mbPictureTaken)
		{
			// The receiver stops the test timeout, hides the toast and shows the pass/fail dialog.
			// This happens only after a picture exists.
			localBroadcastManager.sendBroadcast(new Intent("displayCameraMessage"));		
			
			if (mToast != null)
			{
				mToast.cancel();
			}
		}	
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	public void setCameraDisplayOrientation()
	{
		int nDegrees = 0;
		int nResult;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    // mCameraType is used as the camera id here, as in Camera.open.
	    Camera.getCameraInfo(mCameraType, cameraInfo);
	    int nRotation = getWindowManager().getDefaultDisplay().getRotation();
	    
	    // Rotation must be 0-270 in mod(90)
	    switch (nRotation) 
	    {
	        // Converts the display rotation constant into degrees. An unknown value keeps 0.
	        case Surface.ROTATION_0: 	nDegrees = 0;	break;
	        case Surface.ROTATION_90: 	nDegrees = 90;  break;
	        case Surface.ROTATION_180:	nDegrees = 180; break;
	        case Surface.ROTATION_270:	nDegrees = 270; break;
	        default:					break;
	    }		    

	    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
	    {
	       // Front example: sensor orientation 270 and display at 90 give (270+90)%360 = 0, and
	       // mirroring gives (360-0)%360 = 0.
	       nResult = (cameraInfo.orientation + nDegrees) % 360;
	       nResult = (360 - nResult) % 360;  // Compensate for mirroring
	    } 
	    else  	// Rear camera
	    {  
	       // Rear example: sensor orientation 90 and display at 0 give (90-0+360)%360 = 90. Adding
	       // 360 keeps the value non-negative.
	       nResult = (cameraInfo.orientation - nDegrees + 360) % 360;
	    }
	    mCamera.setDisplayOrientation(nResult);
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	/** A simple Camera Preview class. */
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
	{
		// --------------------------------------------------------------------------------------------------------
		public CameraPreview(Context context)
		{
			super(context);
			Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (CameraPreview) In Constructor"));

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			SurfaceHolder surfaceHolder = getHolder();
			// Registers this view as its own callback, so the surface lifecycle drives preview
			// start.
			surfaceHolder.addCallback(this);
			// Push buffers are required on older Android versions. Newer versions ignore this
			// setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// --------------------------------------------------------------------------------------------------------
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder)
		{
			try
			{	
				if (mCamera != null)
				{
				    // The flags record which of three focus modes the camera supports.
				    boolean isAutoSet 	  = false;
				    boolean isInifinity   = false;
				    boolean isFixed 	  = false;
				    try
				    {
				        // If reading the modes throws, all flags stay false and the camera keeps
				        // its current focus mode.
				        Camera.Parameters parameters = mCamera.getParameters();
				        List <String> focusModes = parameters.getSupportedFocusModes();
				        Iterator<String> iter = focusModes.iterator();
			            while (iter.hasNext()) 
			            {
			                String focusMode = iter.next();
			                if      (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
			                {
			                    isAutoSet = true;
			                }
			                else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY))
			                {
			                    isInifinity = true;
			                }
			                else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED))
			                {
			                    isFixed = true;
			                }
			            }   
	            	}
	            	catch (Exception e)
	            	{
	            		Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (surfaceCreated) Exception in setting Camera Focus Params, Exception: " + e));
	            	}
	            	
					try
					{		
						// Preference is auto, then infinity, then fixed, whatever the order of the
						// supported list.
						if (isAutoSet || isInifinity || isFixed)
						{
							Camera.Parameters parameters = mCamera.getParameters();
				            if (isAutoSet) 
				            {
				                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				            } 
				            else if (isInifinity) 
				            {
				                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				            } 
				            else if (isFixed) 
				            {
				                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				            } 
				            mCamera.setParameters(parameters);
						}			        
						// The preview display must be set before startPreview.
						mCamera.setPreviewDisplay(surfaceHolder);
						mCamera.startPreview();			        
					} 
					catch (Exception exception)
					{		
						// A camera that cannot be configured or cannot preview ends the test as
						// CANCELED, and the test routine is not started.
						finishHardwareIsntAvailable();
						return;
					}
				}				    	
			}
			catch (Exception e)
			{
				finishHardwareIsntAvailable();
				return;
			}		
			
			// This point is also reached when mCamera is null. startTestRoutine then sees the null
			// camera and ends the test as hardware unavailable.
			Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (surfaceCreated) Starting Test Routine for Camera Test"));
			startTestRoutine();
		}

		// --------------------------------------------------------------------------------------------------------
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
		}

		// --------------------------------------------------------------------------------------------------------
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
		{
			
			// If your preview can change or rotate, take care of those events here.
			try
			{		
				if (mCamera != null)
				{
					// The preview is re-attached to the changed surface and restarted without
					// being stopped first. A failure is only logged.
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				}
			} 
			catch (Exception exception)
			{				
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (surfaceChanged) Exception: " + exception));
			}		
			
			// Requests a redraw of the view after the surface change.
			invalidate();			
		}		
	} 				

	// ---------------------------------------------------------------------------------------------------------------------------
	public void startTestRoutine()
	{
		Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] Starting Test Routine"));
		
		// Autofocus on screen touch		
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview);		
		// Tapping the preview requests autofocus until a picture is taken. Returning false lets
		// the touch continue to other handlers.
		frameLayout.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				try
				{
					if (mbPictureTaken == false && mCamera != null)
					{
						// A null callback means the focus result is ignored.
						mCamera.autoFocus(null);			
					}
				} 
				catch (Exception e)
				{			
					Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] (onTouch) Exception: " + e));
				}
				return false;					
			}
		});
		
		final ImageButton btnCapture = (ImageButton) findViewById(R.id.buttoncapture);
		
		try
		{												
			// Set the ONLY SVG File of the button
			btnCapture.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icon_camera_24.svg").createPictureDrawable());
			
			// Set the layer type to force software rendering.
			btnCapture.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);		
		}
		catch (Exception e)
		{
			Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] failed to parse SVG File, Exception: " + e));
		}		
		
		if (mCamera != null)
		{
			// Refreshes the cached parameters that onTouchEvent checks for zoom support.
			mnCameraParameters = mCamera.getParameters();
			
			btnCapture.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Allows only one capture per test.
					if (mbPictureTaken == false)
					{
						// The button is disabled at once so a second tap cannot start another
						// capture while this one runs.
						btnCapture.setEnabled(false);
						Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (onClick) Taking Picture"));

						if (mCamera == null)
						{
							// Reopens the camera if it was released, for example by an earlier
							// cleanup.
							safeCameraOpen(mCameraType);
						}
						if (mCamera != null)
						{
							int 				   nStatus = 0;					
							Camera.Parameters 	   params = mCamera.getParameters();
							List<Camera.Size>  pictureSizeList = params.getSupportedPictureSizes();
							// Uses the first size the device lists. The list comes from the
							// device, so the chosen resolution can vary between devices.
							params.setPictureSize(pictureSizeList.get(0).width, pictureSizeList.get(0).height);
							mCamera.setParameters(params);
							try
							{
								// takePicture is asynchronous. mPictureCallback receives the JPEG
								// bytes later.
								mCamera.takePicture(null, null, mPictureCallback);	
								
						    	// Replace Capture Button with Log Button
								btnCapture.setVisibility(View.GONE);
						        Button btnLog = (Button) findViewById(R.id.buttoncapture_done);
						        btnLog.setVisibility(View.VISIBLE);
						        btnLog.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Stops the overall timeout so the user has the dialog's
										// own alert timeout to answer.
										if (mTimeoutTimer != null)
										{
											mTimeoutTimer.shutdownNow();
										}
										askUserForResult(true);
									}
								});	
							} 
							catch (Exception exception)
							{
								Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (onClick) Camera Failed taking Picture, Exception: " + exception));
								// A nonzero status marks a failed capture. It is checked below,
								// after the shared flag updates.
								nStatus = 1;
							}
							// The flag is set even on failure, which stops zoom and tap-to-focus.
							mbPictureTaken = true;
							if (mToastTimer != null)
							{
								mToastTimer.cancel();
							}
							
							if (nStatus != 0)
							{
								// A capture that threw ends the test as a plain failure.
								internalTestDone(false, false);
							}
						}
					}
				}
			});					
		}
		else
		{
			// Without an open camera, no capture button is wired up, and the test ends as
			// CANCELED.
			finishHardwareIsntAvailable();
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------
	
	// ----------------------------------------------------------------------------------------------------------------------------
	// The Broadcast Receiver receives the "displayCameraMessage" Intent, e.g. from the reviewImage Method
	// ---------------------------------------------------------------------------------------------------------------------------
	private final BroadcastReceiver mbrBroadcastMessage = new BroadcastReceiver()
	{
		// Runs when "displayCameraMessage" is broadcast by reviewImage.
		@Override
		public void onReceive(Context contextReceived, Intent intent)
		{
			Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] In mbrBroadcastMessage"));
			
			//TO GET BACK TO REVIEW THE IMAGE
			mTimeoutTimer.shutdownNow();
			// Hides the instruction toast before the dialog appears.
			if (mToast != null)
			{
				mToast.cancel();
			}				
			
			// Shows the pass/fail dialog, which starts its own alert timeout.
			askUserForResult(true);	// Ask the user for results (passed/failed)
		}
	};
	
	// ----------------------------------------------------------------------------------------------------------------------------
	private final Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
	    {
			// Fires on the executor's thread and hands over to the UI thread, which reports FAIL
			// with the timeout reason unless the test has already ended.
			runOnUiThread(new MCERunnable(mThrowableHandler)
			{
				@Override
				public void mce_run()
				{
					if (mbFinishedCleanup == false)
					{
						internalTestDone(false, true);
					}
				}
			});
	    }
	};	
	
	// ----------------------------------------------------------------------------------------------------------------------------
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
	{
		// ---------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			 try
			 {
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) In Picture Callback"));
				
				// mBitmap is cleared first, so a failed write or decode leaves it null instead of
				// holding an earlier image.
				mBitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				// inPurgeable and inInputShareable affect only older Android versions. Newer ones
				// ignore them.
				options.inPurgeable = true;
				options.inInputShareable = true;
				// Gives the decoder a 32 KB scratch buffer.
				options.inTempStorage = new byte[32768];
				FileInputStream  inputStream  			 = null;
				mCurrentPictureFile = getOutputMediaFile();
    	        try 
    	        {
    	            // The JPEG bytes are written to the file first and then read back through a
    	            // file descriptor to decode.
    	            java.io.FileOutputStream outputStream = new java.io.FileOutputStream(mCurrentPictureFile);
    	            try
    	            {
    	                outputStream.write(data);
    	            }
    	            finally
    	            {
    	                // Closing in finally releases the stream even when the write throws.
    	                outputStream.close();
    	            }
    	            // If the write failed, inputStream stays null, no decode is attempted, and the
    	            // image view is left with a null bitmap.
    	            inputStream = new FileInputStream(mCurrentPictureFile);
    	        } 
    	        catch (IOException exception)
    	        {    	    		
    	        	Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) Exception: " + exception));
    	        }
    	        
    	        if (inputStream != null)
    	        {
	    	        try
	    	        {
		    	        // If the decoder returns null, mBitmap stays null and the bitmap scale
		    	        // detector is never created.
		    	        mBitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options);
		    		} 
		    	    catch (IOException e) 
		    	    {
		    	    	Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) failed to decode file descriptor: " + e));
		    		}
		    	    finally
		    	    {
		    	    	try 
		    	    	{
							// The input stream is closed whether or not decoding succeeded.
							inputStream.close();
						} 
		    	    	catch (IOException e) 
						{
							Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) failed to close FileInputStream: " + e));
						}
		    	    }
    	        }
				if (mPictureView != null)
				{
					// The captured image is shown over the preview area, and a null bitmap clears
					// the view.
					mPictureView.setImageBitmap(mBitmap);
					mPictureView.setVisibility(View.VISIBLE);
				}                                                        
				Log.d("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) Stopping Preview"));
				// Stopping the preview freezes the live feed, so only the captured picture is
				// shown while the user decides.
				mCamera.stopPreview();
			 }
			 catch (Exception exception)
			 {
				// Any other failure is only logged. The user can still press the done button and
				// answer the dialog.
				Log.e("diagtest", MessageFormatter.format("[CameraPictureTest] (onPictureTaken) Exception 2: " + exception));
			 }
		
		}
	};


	
	// ----------------------------------------------------------------------------------------------------------------------------	
}
