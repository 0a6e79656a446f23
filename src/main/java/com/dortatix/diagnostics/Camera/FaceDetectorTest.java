/*
 * Runs a face detection diagnostic on the camera picked by the "cameraType" intent extra, showing
 * the preview with a face overlay on top. The surface callbacks open, configure and release the
 * camera. On API 23 and lower, each preview frame is shrunk, rotated and checked with
 * android.media.FaceDetector on a background HandlerThread; on newer versions the camera's own
 * face detection listener feeds the overlay. The test passes when a local broadcast matching the
 * camera facing arrives and fails when the scheduled timer fires. It is cancelled, skipped or
 * aborted otherwise, and each of these endings runs cleanup before reporting through
 * mDiagnosticsProxy and finishing.
 */
package com.dortatix.diagnostics.Camera;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import strings.StringJoins;
import com.dortatix.diagnostics.Camera.CameraUtils.CameraErrorCallback;
import com.dortatix.diagnostics.Camera.CameraUtils.FaceOverlayView;
import com.dortatix.diagnostics.Camera.CameraUtils.FaceResult;
import com.dortatix.diagnostics.Camera.CameraUtils.Util;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;



import logging.MessageFormatter;

/**
 * Implements both the surface callback and the preview callback, so the same instance is
 * registered on the SurfaceHolder and on the camera.
 */
public class FaceDetectorTest extends TestLibraryActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final String TAG = "MCELog";

	private Camera mCamera;
	private SurfaceView mView;
	private FaceOverlayView mFaceView;
	/**
	 * mOrientation keeps the last rounded device orientation; mOrientationCompensation adds the
	 * display rotation to it and is pushed to the overlay only when it changes.
	 */
	private int mOrientation;
	private int mOrientationCompensation;
	/**
	 * Set in setDisplayOrientation and read by the detection thread to choose how far to rotate
	 * each frame.
	 */
	private int mDisplayOrientation;
	private int mDisplayRotation;
	private Camera.Face[] mFaces;
	private int mCameraType;
	/**
	 * Sizes the result arrays and the FaceDetector; the detection code only ever touches index 0.
	 */
	private final int MAX_FACE = 1;
	/**
	 * faces holds what the overlay draws; faces_previous remembers the last accepted face and its
	 * time so a face seen again soon keeps its id.
	 */
	private FaceResult[] faces;
	private FaceResult[] faces_previous;
	private FaceDetector fdet;
	/**
	 * previewWidth/Height are the real camera preview size; prevSettingWidth is the smaller width
	 * frames are scaled to before detection.
	 */
	private int prevSettingWidth;
	private int prevSettingHeight;
	private int previewWidth;
	private int previewHeight;
	private Handler detectHandler;
	private HandlerThread handleThread;
	/**
	 * Picks the software path (initData plus preview callback) on API 23 and lower, and the
	 * camera's hardware face detection on newer versions.
	 */
	private final boolean isLowerOrEqualMarshmallow = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
	private OrientationEventListener mOrientationEventListener; // need to
	// enable
	private int nextFaceId=0;

	/**
	 * Static, so one timer is shared across instances; a new executor is made on each test start
	 * and shut down in cleanup.
	 */
	private static ScheduledExecutorService timer = null;
	boolean permissionNotGranted = false;
	boolean isDeviceNotSupported=false;
	Context ctx;
	boolean isFaceDetectionRunning = false;
	LocalBroadcastManager localBroadcastManager;
	TextView header;
	String cancelReason = " ";
	String actionString = " ";


	/**
	 * If CAMERA is not granted, records the reason and cancels at once; onCreate then skips the
	 * orientation listener and initData because of the flag.
	 */
	private void checkCameraPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionNotGranted = true;
			cancelReason = "Permission Not Granted";
			mDiagnosticsProxy.ready();
			internalOnTestCancel();
		}
	}

	/**
	 * A maximum of 0 detected faces is taken as no face detection support, and the test is
	 * cancelled with that reason.
	 */
	private void checkFaceDetectorAvailable() {
		Log.d("mce",
				MessageFormatter.format("[FaceDetectorTest] (checkFaceDetectorAvailable) Num of supported Faces "
						+ mCamera.getParameters().getMaxNumDetectedFaces()));

		if (mCamera.getParameters().getMaxNumDetectedFaces() == 0) {
			isDeviceNotSupported=true;
			cancelReason = "Device doesn't support Face Detection";
			internalOnTestCancel();
		}
	}

	/**
	 * Each teardown step is guarded on its own, so a failure in one (for example unregistering a
	 * receiver that was never registered) does not stop the rest.
	 */
	private void cleanup() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;

		if (timer != null)
			timer.shutdownNow();


		try {
			if (handleThread != null) {
				handleThread.quit();
				handleThread = null;
			}
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (internalTestDone) Exception while try to quit handleThread ", e)));
		}

		try {
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (Exception e) {
			Log.e("mce",
					MessageFormatter.format(
							StringJoins.join("[FaceDetectorTest] (internalTestDone) failed to unregister receiver ", e)));
		}
	}

	/**
	 * Changes are made on a Parameters copy and applied in one setParameters call; if that fails
	 * it is only logged and the camera keeps its previous settings.
	 */
	private void configureCamera(int width, int height) {
		Camera.Parameters parameters = mCamera.getParameters();
		setOptimalPreviewSize(parameters, width, height);
		setAutoFocus(parameters);
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Log.e("mce",
					MessageFormatter.format(
							StringJoins.join("[FaceDetectorTest] (configureCamera) Exception: ", e)));
		}
	}

	private void createHeader() {
		header = new TextView(this);
		header.setTextColor(Color.WHITE);
		header.setTextSize(25);
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		// The header fills the window and is layered above the preview and the overlay.
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.addContentView(header, layoutParamsControl);
	}

	public class SimpleOrientationEventListener extends OrientationEventListener {

		public SimpleOrientationEventListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first
			// orient
			// the camera then point the camera to floor or sky, we still
			// have
			// the correct orientation.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			// The compensation is recomputed on every event because the display rotation can
			// change while the orientation stays the same.
			mOrientation = Util.roundOrientation(orientation, mOrientation);
			// When the screen is unlocked, display rotation may change. Always
			// calculate the up-to-date orientationCompensation.
			int orientationCompensation = mOrientation
					+ Util.getDisplayRotation(FaceDetectorTest.this);
			if (mOrientationCompensation != orientationCompensation) {
				mOrientationCompensation = orientationCompensation;
				mFaceView.setOrientation(mOrientationCompensation);
			}
		}
	}

	/**
	 * Must run before the first preview frame, since onPreviewFrame posts work to detectHandler
	 * and writes into faces and faces_previous, which are allocated only here.
	 */
	private void initData() {
		handleThread = new HandlerThread("dt");
		handleThread.start();
		detectHandler = new Handler(handleThread.getLooper());
		mView.getHolder().addCallback(this);
		mView.setKeepScreenOn(true);

		faces = new FaceResult[MAX_FACE];
		faces_previous = new FaceResult[MAX_FACE];
		faces[0] = new FaceResult();
		faces_previous[0] = new FaceResult();
	}

	/**
	 * Continuous picture focus is set only when listed as supported; otherwise the camera's
	 * default focus mode stays.
	 */
	private void setAutoFocus(Camera.Parameters params) {
		if (params.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
	}

	/**
	 * The overlay gets the same display orientation as the camera, so drawn boxes line up with the
	 * preview.
	 */
	private void setDisplayOrientation() {
		mDisplayRotation = Util.getDisplayRotation(this);
		mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation,
				mCameraType);
		mCamera.setDisplayOrientation(mDisplayOrientation);
		if (mFaceView != null) {
			mFaceView.setDisplayOrientation(mDisplayOrientation);
		}
	}

	private void setErrorCallback() {
		mCamera.setErrorCallback(mErrorCallback);
	}

	/**
	 * Picks a supported preview size for the surface aspect ratio, then a detection width from a
	 * quarter of the preview width (integer division). Example: 1920 gives 480 > 360, so 360; 1280
	 * gives 320, not > 320 but > 240, so 240; 640 gives 160, so 160. The detection thread derives
	 * its own height from the preview aspect ratio.
	 */
	private void setOptimalPreviewSize(Camera.Parameters params, int width,
			int height) {
		Camera.Size previewSize = Util.getOptimalPreviewSize(this,
				params.getSupportedPreviewSizes(), (float) width / height);
		params.setPreviewSize(previewSize.width, previewSize.height);

		previewWidth = previewSize.width;
		previewHeight = previewSize.height;

		if (previewWidth / 4 > 360) {
			prevSettingWidth = 360;
			prevSettingHeight = 270;
		} else if (previewWidth / 4 > 320) {
			prevSettingWidth = 320;
			prevSettingHeight = 240;
		} else if (previewWidth / 4 > 240) {
			prevSettingWidth = 240;
			prevSettingHeight = 160;
		} else {
			prevSettingWidth = 160;
			prevSettingHeight = 120;
		}
	}

	/**
	 * Before surfaceCreated and after surfaceDestroyed mCamera is null, so calls from onResume or
	 * test start do nothing then.
	 */
	private void startPreview() {
		try {
			if (mCamera != null)
				mCamera.startPreview();
		} catch (Exception e) {
			Log.e("mce",
					MessageFormatter.format(
							StringJoins.join("[FaceDetectorTest] (startPreview) Exception: ", e)));
		}
	}

	/**
	 * Permission or hardware problems report CANCELED with cancelReason; any other cancel, such as
	 * the back key, reports ABORTED with m_cancelMsg.
	 */
	@Override
	public void internalOnTestCancel() {
		cleanup();
		if(permissionNotGranted || isDeviceNotSupported) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(
					DiagnosticsResultBuilder.Results.CANCELED).reason(cancelReason));
		}
		else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(
					DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		}
		this.finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(
				DiagnosticsResultBuilder.Results.SKIPPED).reason(
				DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		this.finish();
	}

	/**
	 * Registers for the finish action matching the camera facing, starts the preview and arms the
	 * timeout. A missing or non-integer "timeout" falls back to 20 seconds, and a missing
	 * "testParam01" gives the default header text; any other failure is only logged.
	 */
	@Override
	public void internalOnTestStart(JSONObject params)
	{
		Log.d("mce", MessageFormatter.format("[FaceDetectorTest] (internalOnTestStart)"));
		try
		{
			m_bIsOnPauseCalledAfterTestDone = false;

			if (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				actionString = "frontFinished";
			}
			else
			{
				actionString = "backFinished";
			}

			localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster,
					new IntentFilter(actionString));

			InitTestDefaultParams();
			startPreview();

			timer = Executors.newSingleThreadScheduledExecutor();
			try
			{
				timer.schedule(testTimer, params.getInt("timeout"),
						TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
				timer.schedule(testTimer, 20, TimeUnit.SECONDS);
			}

			createHeader();
			try
			{
				header.setText(params.getString("testParam01"));
			}
			catch (Exception e)
			{
				header.setText("Face Detection");
			}
		}
		catch (Exception e)
		{
			Log.d("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (internalOnTestStart) Exception: ", e)));
		}
	}

	// Called when the finished broadcast arrives or the test timer expires
	@Override
	public void internalTestDone(boolean result, boolean isTimeout)
	{
		// true reports PASS; false reports FAIL, with the timeout reason only when the timer
		// triggered it.
		cleanup();
		if (result)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(
					DiagnosticsResultBuilder.Results.PASS).reason(
					DiagnosticsResultBuilder.TEST_PASSED_REASON));
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(
					DiagnosticsResultBuilder.Results.FAIL).reason(
					isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
							: DiagnosticsResultBuilder.TEST_FAILED_REASON));
		finish();
	}

	//If User click back key ( considerTest cancel)
	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mView = new SurfaceView(this);
		// The extras must be present; the value is used both as a facing constant and as the
		// camera id passed to Camera.open.
		mCameraType = getIntent().getExtras().getInt("cameraType");
		checkCameraPermission();
		setContentView(mView);

		// Local broadcasts used to receive the finished notification
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		mFaceView = new FaceOverlayView(this);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.addContentView(mFaceView, layoutParamsControl);

		mOrientationEventListener = new SimpleOrientationEventListener(this);
		if (!permissionNotGranted)
			mOrientationEventListener.enable();

		ctx = this;

		mDiagnosticsProxy.ready();

		// initData runs only on the software detection path and only when permission is granted.
		if (isLowerOrEqualMarshmallow && !permissionNotGranted) {
			initData();
		}
	}

	@Override
	public void onPause() {
		mOrientationEventListener.disable();
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);

		SurfaceHolder holder = mView.getHolder();
		holder.addCallback(this);
		// Preview frames are decoded as NV21 on the detection thread.
		holder.setFormat(ImageFormat.NV21);
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// The callback is removed so no new frame arrives while this one is processed; the
		// background job re-registers it at its end, so only one frame is in flight at a time.
		camera.setPreviewCallback(null);
		if (mCamera == null)
			return;

		detectHandler.post(new Runnable() {

			@Override
			public void run() {

				// Example: a 1280x720 preview gives ratio 0.5625; with prevSettingWidth 240 the
				// detection height is 135.
				float prevRatio = (float) previewHeight / (float) previewWidth;
				int prevSettingHeight2 = (int) (prevSettingWidth * prevRatio);

				// This first bitmap only supplies the dimensions for the YuvImage; it is replaced
				// by the decoded JPEG below.
				Bitmap mbmp = Bitmap.createBitmap(previewWidth, previewHeight,
						Bitmap.Config.RGB_565);
				YuvImage yuv = new YuvImage(data, ImageFormat.NV21, mbmp.getWidth(),
						mbmp.getHeight(), null);

				Rect rect = new Rect(0, 0, mbmp.getWidth(), mbmp.getHeight());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The NV21 data goes through JPEG and back to an RGB_565 bitmap, the only format
				// android.media.FaceDetector accepts.
				if (!yuv.compressToJpeg(rect, 100, out))
					Log.e("mce",
							MessageFormatter.format("[FaceDetectorTest] (onPreviewFrame) compressToJpeg failed"));
				try {

					BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
					decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					mbmp = BitmapFactory.decodeStream(
							new ByteArrayInputStream(out.toByteArray()), null,
							decodeOptions);
				} catch (OutOfMemoryError e) {
					Log.e("mce",
							MessageFormatter.format("[FaceDetectorTest] (onPreviewFrame) OutOfMemoryError error: " + e));
				}

				// The original is recycled only when scaling produced a new bitmap.
				Bitmap scaled = Bitmap.createScaledBitmap(mbmp, prevSettingWidth,
						prevSettingHeight2, false);
				if (scaled != mbmp) {
					mbmp.recycle();
					mbmp = scaled;
				}

				// These ratios map detector coordinates back to preview coordinates, e.g. 1280/240
				// and 720/135 both give about 5.33.
				float widthRatio2 = (float) previewWidth
						/ (float) prevSettingWidth;
				float heightRatio2 = (float) previewHeight
						/ (float) prevSettingHeight2;

				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraType, info);

				// A front camera with display rotation 0 or 180 gets another 180 degrees, e.g. 90
				// becomes 270; a sum of exactly 360 falls to the default case, so no rotation.
				int rotate = mDisplayOrientation;

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
						&& mDisplayRotation % 180 == 0) {
					rotate += 180;
					if (rotate > 360)
						rotate -= 360;
				}

				// At 90 or 270 degrees the bitmap's axes swap, so preview height pairs with the
				// rotated width and preview width with the rotated height.
				switch (rotate) {
					case 90:
						mbmp = rotate(mbmp, 90);
						widthRatio2 = (float) previewHeight / (float) mbmp.getWidth();
						heightRatio2 = (float) previewWidth / (float) mbmp.getHeight();

						break;
					case 180:
						mbmp = rotate(mbmp, 180);
						break;
					case 270:
						mbmp = rotate(mbmp, 270);
						widthRatio2 = (float) previewHeight / (float) prevSettingHeight2;
						heightRatio2 = (float) previewWidth / (float) prevSettingWidth;
						break;
					default:
						break;
				}

				// A new detector is built each frame because its size must match the rotated
				// bitmap; an empty first slot after findFaces means no face.
				fdet = new FaceDetector(mbmp.getWidth(), mbmp.getHeight(), 1);
				FaceDetector.Face[] fullResults = new FaceDetector.Face[MAX_FACE];
				fdet.findFaces(mbmp, fullResults);
				mbmp.recycle();
				if (fullResults[0] == null) {
					// No face clears the shown result, so the overlay stops drawing a box.
					faces[0].clear();
				} else {
					PointF mid = new PointF();
					fullResults[0].getMidPoint(mid);
					// Eye distance is scaled by the width ratio only.
					mid.x *= widthRatio2;
					mid.y *= heightRatio2;

					float eyesDis = fullResults[0].eyesDistance() * widthRatio2;
					float confidence = fullResults[0].confidence();
					float pose = fullResults[0].pose(FaceDetector.Face.EULER_Y);

					int id = nextFaceId;

					// The box reaches 1.2 eye distances to each side, 0.55 above and 1.85 below
					// the midpoint, so it is 2.4 eye distances square. Example: 50 px gives
					// 120x120 = 14400, accepted; 40 px gives 96x96 = 9216, below the area check.
					Rect rect2 = new Rect((int) (mid.x - eyesDis * 1.2f),
							(int) (mid.y - eyesDis * 0.55f), (int) (mid.x + eyesDis
							* 1.2f), (int) (mid.y + eyesDis * 1.85f));

					// Smaller boxes are ignored and faces[0] keeps its previous value.
					if (rect2.height() * rect2.width() > (100 * 100)) {
						for (int i = 0; i < MAX_FACE; i++) {
							float previousEyesDis = faces_previous[i].eyesDistance();
							PointF previousMid = new PointF();
							faces_previous[i].getMidPoint(previousMid);
							// The match box around the previous midpoint is slightly wider and
							// taller than the drawn box; a midpoint inside it within 1000 ms
							// reuses that face's id.
							RectF rect1 = new RectF(
									(previousMid.x - previousEyesDis * 1.5f),
									(previousMid.y - previousEyesDis * 1.15f),
									(previousMid.x + previousEyesDis * 1.5f),
									(previousMid.y + previousEyesDis * 1.85f));
							if (rect1.contains(mid.x, mid.y)) {
								long estimatedTime = System.currentTimeMillis()
										- faces_previous[i].getTime();
								//This face was detected closely during the last 1 sec.
								if (estimatedTime < 1000) {
									id = faces_previous[i].getId();
									break;
								}
							}
						}

						// A new face takes the next free id
						if (id == nextFaceId)
							nextFaceId++;

						faces[0].setFace(id, mid, eyesDis, confidence, pose,
								System.currentTimeMillis());
						// The accepted face is copied into faces_previous for matching against the
						// next frame.
						faces_previous[0].set(faces[0].getId(),
								faces[0].getMidEye(), faces[0].eyesDistance(),
								faces[0].getConfidence(), faces[0].getPose(),
								faces[0].getTime());
					}

				}

				// The overlay is a view, so it is updated on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mFaceView.setFacesFromHandler(faces);
					}
				});

				try {
					// Re-arming the callback lets the next frame arrive; a failure is only logged.
					camera.setPreviewCallback(FaceDetectorTest.this);
				} catch (Exception e) {
					Log.e("mce",
							MessageFormatter.format(
									StringJoins.join("[FaceDetectorTest] (onPreviewFrame) Exception: ", e)));
				}
			}
		});
	}

	@Override
	public void onResume() {
		// The preview restarts only if the camera is already open.
		mOrientationEventListener.enable();
		startPreview();
		super.onResume();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app cancels the test with whatever m_cancelMsg currently holds.
		internalOnTestCancel();
	}

	/**
	 * Rotates around the bitmap's centre with filtering, recycling the input when a new bitmap is
	 * made; 0 degrees or null returns the input unchanged.
	 */
	public Bitmap rotate(Bitmap bitmap, float degrees) {
		if (degrees == 0 || null == bitmap) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		if (bitmap != bmp) {
			bitmap.recycle();
			bitmap = bmp;
		}
		return bitmap;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	                           int height) {
		// We have no surface, return immediately:
		if (holder.getSurface() == null) {
			return;
		}

		try {
			// Stop image capturing and face detection
			if (isFaceDetectionRunning) {
				mCamera.stopFaceDetection();
				isFaceDetectionRunning = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			}

		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (surfaceChanged) Could not stop the preview ", e)));
			isFaceDetectionRunning = false;
		}

		configureCamera(width, height);
		setDisplayOrientation();
		setErrorCallback();

		// Attach the preview surface
		try {
			mCamera.setPreviewDisplay(mView.getHolder());
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (surfaceChanged) Could not preview the image ", e)));
		}

		startPreview();

		// Only one detection source is armed: the preview callback on the software path, or the
		// hardware listener started once.
		if (isLowerOrEqualMarshmallow) {
			mCamera.setPreviewCallback(this);
		} else {
			if (!isFaceDetectionRunning) {
				mCamera.setFaceDetectionListener(faceDetectionListener);
				mCamera.startFaceDetection();
				isFaceDetectionRunning = true;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened here, so the preview and detection calls in surfaceChanged depend
		// on this running first.
		mCamera = Camera.open(mCameraType);
		checkFaceDetectorAvailable();

		if (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Tells the overlay the camera is front facing.
			mFaceView.setFront(true);
		}
		try {
			mCamera.setPreviewDisplay(mView.getHolder());
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (surfaceCreated) Could not preview the imagw ", e)));
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Callbacks are detached before release; setting mCamera to null makes later preview
		// frames return early and startPreview do nothing.
		mCamera.setPreviewCallback(null);
		mCamera.setFaceDetectionListener(null);
		try {
			// Stopping detection that was never started can throw, so it is guarded.
			mCamera.stopFaceDetection();
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format(
					StringJoins.join("[FaceDetectorTest] (surfaceDestroyed) Exception while try to stop FaceDetection: ", e)));
		}
		mCamera.setErrorCallback(null);
		mCamera.release();
		mCamera = null;
	}

	private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();

	/**
	 * Runs on the timer thread and ends the test as FAIL with the timeout reason.
	 */
	private final Runnable testTimer = new MCERunnable(mThrowableHandler) {

		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	private final Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera) {
			// The hardware path passes only whether at least one face is present, not its
			// position.
			mFaceView.setFaces(faces != null && faces.length > 0);
		}
	};

	private final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("mce", MessageFormatter.format("[FaceDetectorTest] (onReceive)"));
			// Passes only when the action matches this activity's camera facing; any other action
			// is ignored.
			if ("frontFinished".equals(intent.getAction()) && mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				FaceDetectorTest.this.internalTestDone(true, false);
			}
			else if ("backFinished".equals(intent.getAction()) && mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				FaceDetectorTest.this.internalTestDone(true, false);
			}
		}
	};
}
