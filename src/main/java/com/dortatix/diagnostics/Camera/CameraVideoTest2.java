/*
 * Runs an on-device video recording check. It opens the Camera2 device whose id is the intent's
 * "cameraType" number and streams frames both to a TextureView preview and to a MediaRecorder
 * surface. The record button, or an automatic click scheduled after testParam04, starts and stops
 * a clip that must last at least testParam03 seconds. The finished MP4 is scanned with mp4parser,
 * rewritten to a corrected copy if a track's first sample delta is too large, and played back in a
 * VideoView. The user is then asked pass or fail, and the answer goes to mDiagnosticsProxy. The
 * required order is onCreate (hardware check), internalOnTestStart (parameters, timers, output
 * file, background thread), openCamera, onOpened, startPreview, capture session, updatePreview,
 * and finally the button clicks.
 */
package com.dortatix.diagnostics.Camera;

import androidx.core.content.ContextCompat;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.PictureDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import strings.StringJoins;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;


import svg.SvgResource;




import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



import logging.MessageFormatter;

/**
 * Test activity driven through the TestLibraryActivity hooks (internalOnTestStart,
 * internalTestDone, internalOnTestCancel, internalOnTestSkip, internalOnPause); each hook ends in
 * cleanup, which releases the camera, timers and recorded file.
 */
public class CameraVideoTest2 extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Bit-rate bounds for getVideoBitRate: 16 Mbit/s at 1920x1080, scaled by pixel area and
     * clamped between BIT_RATE_MIN and BIT_RATE_MAX.
     */
    private static final int BIT_RATE_1080P = 16000000;
    private static final int BIT_RATE_MAX = 40000000;
    private static final int BIT_RATE_MIN = 64000;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * Caps applied in setUpCameraOutputs to the screen-derived preview bounds, so a preview larger
     * than 1920x1080 is never chosen even on bigger screens.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private VideoView video;
    private AutoFitTextureView mTextureView;
    private MediaRecorder mMediaRecorder;
    /**
     * Decides what a button click does: false starts recording, true asks stopRecordingVideo to
     * stop; it is set before MediaRecorder.start().
     */
    private boolean mIsRecordingVideo;
    /**
     * Chosen in setUpCameraOutputs; startPreview returns early while it is still null, and
     * configureTransform reads it, so setUpCameraOutputs must run first.
     */
    private Size mPreviewSize;
    /**
     * Output size for the MediaRecorder, picked before the preview size because the preview is
     * matched to its aspect ratio.
     */
    private Size mVideoSize;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private CameraDevice mCameraDevice;
    /**
     * Created anew in each internalOnTestStart and used by startRecordingVideo to schedule the
     * automatic click; shut down once a long-enough recording stops.
     */
    private ScheduledExecutorService displayTimer;
    private ImageButton mButtonVideo;
    /**
     * Always set to String.valueOf(mCameraType) in setUpCameraOutputs, so the camera id equals the
     * numeric camera type.
     */
    private String mCameraId;
    /**
     * Read from the intent extra "cameraType"; it is used as the camera id string, and the value 1
     * selects the front-camera orientation math.
     */
    private int mCameraType;
    private Toast toast;
    private TextView timerTextView;
    private boolean volumeIncrease;
    private String mVideoShortDurationToastMsg;
    /**
     * Whole seconds between startTime and the stop request, truncated by integer division.
     */
    private long recordedSeconds;
    private Toast mToast;
    /**
     * Recording target, built from getVideoFile in internalOnTestStart; it is deleted when
     * playback completes and again in cleanup.
     */
    private File file;
    private boolean videocaptured;
    /**
     * Static, so the overall test-timeout executor is shared by every instance of this activity;
     * it runs testTimerRunnable and is shut down by cleanup or the broadcast receiver.
     */
    private static ScheduledExecutorService mTimeoutTimer;
    /**
     * Static executor created each time the pass/fail prompt opens; it runs testCancel when the
     * user does not answer in time.
     */
    private static ScheduledExecutorService alertTimer;
    private int volumeLevel;
    private int maxLevel;
    private double originalPercent;
    private int originalVolume;
    /**
     * Minimum clip length in seconds, taken from testParam03 with a fallback of 5; shorter stop
     * requests only show a toast.
     */
    private int video_time = 0;
    /**
     * Created during field initialisation on the thread that builds the activity; it repeats
     * timerRunnable until cleanup removes it.
     */
    Handler timerHandler = new Handler();
    /**
     * startTime is the recording start in epoch millis; m_testParam4 is the delay in milliseconds
     * before toDisplay clicks the button.
     */
    long startTime = 0, m_testParam4;
    /**
     * Chooses which branch of InitTestDefaultParams runs.
     */
    private boolean seconPhase = false;
    /**
     * Single-permit lock around camera close; closeCamera acquires it, and the device state
     * callbacks and closeCamera itself release it.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private CameraManager manager;
    private Context mContext;
    /**
     * Set only when a permission is missing, so internalOnTestCancel reports CANCELED instead of
     * ABORTED.
     */
    private boolean bIsTestCanceled = false;
    /**
     * Set by checkVideoOutput; displayVideo reads it to choose between the corrected copy and the
     * original recording.
     */
    boolean sampleError;

    /**
     * Installed only when the TextureView is not yet available at test start, so the camera opens
     * as soon as its surface exists.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            // Passes the surface size so that output sizes and the transform are computed for the
            // real view dimensions.
            openCamera(width, height);
            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (onSurfaceTextureAvailable)" + " Camera opened width: " + width + " and height: " + height));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (onSurfaceTextureSizeChanged)"));
            // Recomputes the preview matrix for the new view size; mPreviewSize is reused
            // unchanged.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Releases the camera when the preview surface goes away; returning false leaves
            // releasing the SurfaceTexture to the caller rather than the TextureView.
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

    };
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * On any received broadcast it stops the overall timeout, hides the instruction toast and
     * opens the pass/fail prompt; cleanup unregisters it and nulls the field so a second
     * unregister is skipped.
     */
    private BroadcastReceiver mbrBroadcastMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTimeoutTimer.shutdownNow();
            if (mToast != null) {
                mToast.cancel();
            }
            askUserForResult(true);
        }
    };
    private String mstrToastText;
    /**
     * Runs on displayTimer after m_testParam4 ms; it adds a one-shot global-layout listener that
     * clicks the record button on the next layout pass, and because recording is already running,
     * that click reaches stopRecordingVideo.
     */
    private Runnable toDisplay = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            try {
                final ViewTreeObserver vto = mButtonVideo.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed before clicking so later layout passes cannot click again.
                        vto.removeOnGlobalLayoutListener(this);
                        mButtonVideo.performClick();
                    }
                });
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (toDisplay) Exception: ", e)));
            }
        }
    };
    /**
     * Shows elapsed recording time as HH:MM:SS. For example, 3725000 ms gives 3725 s and 62 min,
     * hence 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
     */
    Runnable timerRunnable = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            seconds = seconds % 60;

            timerTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

            // Reposts itself every half second with no stop condition of its own; only cleanup's
            // removeCallbacks ends the loop.
            timerHandler.postDelayed(this, 500);
        }
    };
    /**
     * Overall test timeout: releases everything and reports FAIL with the timeout flag set.
     */
    private Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            cleanup();
            TestDone(false, true);
        }
    };

    /**
     * Fires when the pass/fail prompt gets no answer within the alert timeout; it reports the same
     * timeout failure as testTimerRunnable.
     */
    private Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            cleanup();
            TestDone(false, true);
        }
    };

    /**
     * Posts to the main looper so the prompt and its timers are set up on the UI thread; with
     * fBRes false the posted runnable does nothing.
     */
    private void askUserForResult(final boolean fBRes) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MCERunnable(mThrowableHandler) {

            @Override
            public void mce_run() {
                if (fBRes) {
                    JSONArray jsonArray = null;
                    try{
                        // The passKey and failKey values are spliced in without quotes, so they
                        // must already be JSON literals such as a quoted string; otherwise parsing
                        // throws and jsonArray stays null.
                        String arrayString = "[" +
                                "{\"caption\" : " + m_jsonTestParams.optString("passKey", "") + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + m_jsonTestParams.optString("failKey", "") + ", \"id\" : \"2\"}" +
                                "]";
                        jsonArray = new JSONArray(arrayString);
                    } catch (JSONException jException) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (askUserForResult) failed to create json array ", jException)));
                    }
                    final ResponseCallback responseCallback = new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject jsonResult) {
                            boolean fRes;
                            int resId;
                            try {
                                // The answer's "id" is "1" for the pass entry and "2" for the fail
                                // entry, as built above.
                                String id= jsonResult.getString("id");
                                resId = Integer.parseInt(id);
                            } catch (Exception exception) {
                                Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (askUserForResult) failed to parse user result ", exception)));
                                resId = 0;
                            }

                            // Only id 1 passes; id 2, any other id, or a parse failure (resId 0)
                            // reports FAIL without the timeout flag.
                            fRes = resId == 1;
                            TestDone(fRes, false);
                        }
                    };
                    try {
                        // The executor is assigned before getInt runs, so when "alertTimeout" is
                        // missing or not an int, the catch still has a live executor and falls
                        // back to 10 seconds.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                    } catch (Exception e) {
                        alertTimer.schedule(testCancel, 10, TimeUnit.SECONDS);
                    }

                    // The user's choice arrives through responseCallback; the title and
                    // description come from the test parameters and default to empty.
                    mDiagnosticsProxy.askUser(m_jsonTestParams.optString("askTitle", ""),
                            m_jsonTestParams.optString("askDescription", ""),
                            "normal",
                            jsonArray,
                            responseCallback,
                            mContext);
                }
            }
        });
    }

    /**
     * Orders sizes by pixel area: 1920x1080 (2073600) against 1280x720 (921600) gives +1, and
     * equal areas give 0.
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    //this method checks if the video has an error - if it has it corrects the output video. Also sets the boolean sampleError
    private void checkVideoOutput() {
        // Get the original video
        FileDataSourceImpl dataSource = null;
        IsoFile rawVideo = null;
        List<TrackBox> videoBoxes = null;
        try {
            // Reads the file just recorded by MediaRecorder; when sampleError stays false, the
            // original file is what gets played back.
            File videoFile = file;
            dataSource = new FileDataSourceImpl(videoFile);
            rawVideo = new IsoFile(dataSource);
            MovieBox videoBox = null;
            // Takes the first MovieBox at the top level, which holds the track boxes.
            for (Box box : rawVideo.getBoxes()) {
                if (box instanceof MovieBox) {
                    videoBox = (MovieBox) box;
                    break;
                }
            }
            videoBoxes = videoBox.getBoxes(TrackBox.class);
        } catch (IOException ioException) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Exception ", ioException)));
        }
        // Reset before the scan so a result from an earlier check does not carry over.
        sampleError = false;
        // If there is an illegal large value the bool is set to true
        if (videoBoxes != null) {
            for (TrackBox videoBox : videoBoxes) {
                if (videoBox != null) {
                    try {
                        // Only the first time-to-sample entry of each track is inspected, and any
                        // failure inside one track is logged without stopping the others.
                        List<TimeToSampleBox.Entry> timeToSampleBoxEntries = videoBox.getMediaBox().getMediaInformationBox().getSampleTableBox().getTimeToSampleBox().getEntries();
                        TimeToSampleBox.Entry timeToSampleBoxEntry = timeToSampleBoxEntries.get(0);
                        // A first delta above 10000, in the track's timescale units, flags the
                        // file, and the in-memory entry is lowered to 3000; the file on disk is
                        // not touched here.
                        if (timeToSampleBoxEntry.getDelta() > 10000) {
                            sampleError = true;
                            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) The video has an error!!"));
                            try {
                                timeToSampleBoxEntry.setDelta(3000);
                            } catch (Exception e) {
                                Log.e("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) There is an error in setDelta " + e));
                            }
                        }
                    } catch (Exception ioException) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) TrackBox Exception:", ioException)));
                    }
                }
            }
        }

        // Rebuilds the movie from the same TrackBox objects edited above, so the lowered delta
        // goes into the new file.
        if (sampleError) {
            Movie movie = new Movie();
            for (TrackBox trackBox : videoBoxes) {
                try {
                    movie.addTrack(new Mp4TrackImpl(file.getName(), trackBox));
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Track Exception:", e)));
                }
            }
            // Find the movie box of the raw video
            MovieBox videoBox = null;
            for (Box box : rawVideo.getBoxes()) {
                if (box instanceof MovieBox) {
                    videoBox = (MovieBox) box;
                    break;
                }
            }
            // Copies the movie header's transformation matrix so the rewritten file keeps the
            // original display orientation.
            movie.setMatrix(videoBox.getMovieHeaderBox().getMatrix());

            // Serialises the rebuilt movie into a new in-memory MP4 container.
            Container out = new DefaultMp4Builder().build(movie);

            // Writing the corrected video out
            FileChannel fc = null;
            RandomAccessFile randomAccessFile = null;
            try {
                // The same path displayVideo plays when sampleError is true.
                String path = mContext.getFilesDir().getPath() + "/" + "video_test.mp4";
                randomAccessFile = new RandomAccessFile(path, "rw");
                fc = randomAccessFile.getChannel();
                out.writeContainer(fc);
                Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) Finished correcting raw video"));
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) failed to correct raw video: " + e));
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException ioException) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Failed to close fc ", ioException)));
                    }
                }
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (Exception ex) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Failed to close randomAccessFile ", ex)));
                    }
                }
                try {
                    rawVideo.close();
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Failed to close isoFile ", ex)));
                }
                if (dataSource != null) {
                    try {
                        dataSource.close();
                    } catch (Exception ex) {
                        Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (checkVideoOutput) Failed to close channel ", ex)));
                    }
                }
            }
        }
    }

    /**
     * Order matters: the capture session closes first so no frames go to a closed device, then the
     * device closes under the lock, then the recorder is released. Each step has its own try so
     * one failure does not skip the rest, and the lock is released last.
     */
    private void closeCamera() {
        try {
            if (null != mPreviewSession) {
                mPreviewSession.close();
                mPreviewSession = null;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (closeCamera) failed to close PreviewSession ", e)));
        }
        try{
            // Blocks until the single permit is available, so a close does not run while another
            // holder still has the lock.
            mCameraOpenCloseLock.acquire();
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (closeCamera) failed to close CameraDevice ", e)));
        }
        try {
            if (null != mMediaRecorder) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (closeCamera) failed to close MediaRecorder ", e)));
        }
        try {
            mCameraOpenCloseLock.release();
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (closeCamera) failed to release CameraOpenCloseLock ", e)));
        }
    }

    /**
     * Builds the TextureView matrix that maps the camera buffer onto the view; mPreviewSize must
     * already be set.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Log.d("mce", MessageFormatter.format(StringJoins.join(viewWidth, viewHeight, "[CameraPictureTest2] (configureTransform) viewWidth: ", " viewHeight: ")));
        int rotate = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the buffer is compared against the view in the
        // sensor's rotated frame.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // In landscape, the buffer is centred, fitted, then scaled by the larger ratio so it
        // covers the view. For example, a 1920x1080 view with a 1280x720 preview gives
        // max(1080/720, 1920/1280) = 1.5. The rotation 90*(rotate-2) is -90 for ROTATION_90 and
        // +90 for ROTATION_270.
        if (Surface.ROTATION_90 == rotate || Surface.ROTATION_270 == rotate) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotate - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotate) {
            // Upside-down portrait only needs a half turn; ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }

        mTextureView.setTransform(matrix);
    }


    /**
     * Replaces the camera layout with the playback layout, so the preview views are gone after
     * this point.
     */
    private void displayVideo() {
        setContentView(R.layout.video_activity_layout);
        video = (VideoView) findViewById(R.id.videoView);
        // If the video has an error play the corrected video
        if (sampleError) {
            video.setVideoPath(mContext.getFilesDir().getPath() + "/" + "video_test.mp4");
        } else {
            // getVideoFile repeats the same directory choice, so it normally returns the path that
            // was just recorded.
            video.setVideoPath(getVideoFile().getPath());
        }
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                video.start();
            }
        });
        // After one full playback the recording is deleted and the pass/fail prompt opens; the
        // corrected copy is not deleted here.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                video.stopPlayback();
                if (file != null && file.exists()) {
                    file.delete();
                }
                askUserForResult(true);
            }
        });
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation of
     * camera mCameraType. If the characteristics lookup fails, the sensor orientation stays 0.
     */
    private int getCameraDisplayOrientation(int rotation) {
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int sensorOrientation = 0;

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(String.valueOf(mCameraType));
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (getCameraDisplayOrientation) Exception: ", e)));
        }
        int result;
        // Front camera results are mirrored: sensor 270 at ROTATION_0 gives 270, then
        // (360-270)%360 = 90. A back camera with sensor 90 at ROTATION_0 gives (90-0+360)%360 =
        // 90.
        if (mCameraType == 1) { // Facing Front
            result = (sensorOrientation + degrees) % 360;
            result = (360 - result) % 360;
        } else { // back-facing
            result = (sensorOrientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Checked together with hasMicrophonePermission in internalOnTestStart; the test is cancelled
     * if either permission is missing.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMicrophonePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when some camera id equals the mCameraType string and that camera faces
     * front or back; other facings, no match, or an access error all give false.
     */
    private boolean isHardwareAvailable() {
        try {
            // Get the list of available cameras based on the their id's
            String[] cameraIdList = manager.getCameraIdList();

            // Iterate through the id's
            for (String id : cameraIdList) {
                // Gets the camera characteristics based on the camera's id
                CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(id);

                // Gets the configuration of the camera such as its lens front/back facing
                int cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                // Compares the id of each available camera to the parameter defined id value, returns true if the camera with this facing is available
                if(id.equals(String.valueOf(mCameraType))) {
                    if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        if (id.equals(String.valueOf(mCameraType))) {
                            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) Front Camera"));
                            return true;
                        }
                    } else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        if (id.equals(String.valueOf(mCameraType))) {
                            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (checkVideoOutput) Rear Camera"));
                            return true;
                        }
                    }
                }
            }

        } catch (CameraAccessException cameraAccessException) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (isHardwareAvailable) Exception ", cameraAccessException)));
        }
        return false;
    }

    /**
     * Order matters: startTestRoutine sets the button icon, setUpCameraOutputs picks the sizes
     * that configureTransform reads, and only then is the device opened. With a null handler, the
     * state callbacks arrive on the calling thread's looper.
     */
    private void openCamera(int width, int height) {
        Log.d("mce", MessageFormatter.format(StringJoins.join(width, height, "[CameraVideoTest2] (openCamera) w and h ", " ")));
        startTestRoutine();
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(mCameraId, mStateCallback, null);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (openCamera) Cannot access the camera, Exception: ", e)));
        }
    }

    /**
     * Creates a fresh MediaRecorder on every call, then picks the video and preview sizes for
     * camera mCameraType. A missing configuration map or an access error ends in a
     * RuntimeException.
     */
    private void setUpCameraOutputs(int width, int height) {
        Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (setUpCameraOutputs)"));
        mMediaRecorder = new MediaRecorder();
        try {
            manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(String.valueOf(mCameraType));

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }

            // True when display and sensor axes differ. For example, in portrait (ROTATION_0) with
            // a sensor of 90, a requested 1080x1794 view becomes 1794x1080, and the screen bounds
            // are swapped the same way.
            boolean swappedDimensions = false;

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    // Display rotation is invalid
            }

            Point screenSize = Screen.getScreenSize(this);
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = screenSize.x;
            int maxPreviewHeight = screenSize.y;

            if (swappedDimensions) {
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = screenSize.y;
                maxPreviewHeight = screenSize.x;
            }

            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            }

            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;
            }

            // The video size is chosen first because the preview search keeps only sizes with the
            // same aspect ratio.
            mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));

            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                    mVideoSize);

            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (setUpCameraOutputs) mVideoSize " + mVideoSize + " mPreviewSize " + mPreviewSize));

            mCameraId = String.valueOf(mCameraType);

        } catch (CameraAccessException cameraAccessException) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (setUpCameraOutputs) Cannot access the camera, Exception: ", cameraAccessException)));
            throw new RuntimeException("can not access camera.", cameraAccessException);

        }
    }

    /**
     * Uses the cache directory when it is writable, otherwise the first writable of three fixed
     * storage paths. It returns null when the last candidate is not writable either, and the file
     * is marked for deletion when the JVM exits.
     */
    private File getVideoFile() {
        // Use the cache dir if it is writable
        File result = getCacheDir();
        if (result == null || !result.canWrite()) {
            // Otherwise fall back to storage paths that may be writable
            result = new File("/sdcard");
            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (getVideoFile) Retrying Record Path"));
            if (!result.canWrite()) {
                result = new File("/mnt/sdcard");
                Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (getVideoFile) Retrying Record Path"));
                if (!result.canWrite()) {
                    result = new File("/mnt/emmc");
                    Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (getVideoFile) Retrying Record Path"));
                }
            }
        }

        // Calculate the path to the recorded file
        File file = null;
        if (result.canWrite()) {
            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (getVideoFile) Has permissions on video writing writing "));
            file = new File(result, "test_video.mp4");
        }
        if (file != null) {
            Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (getVideoFile) Has valid output file for video writing"));
            try {
                file.deleteOnExit();
            } catch(Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (getVideoFile) Exception: ", e)));
            }
        }
        return file;
    }

    /**
     * Returns the first size, in list order, that is exactly 16:9 by integer math and no wider
     * than 1280. For example, 1280x720 passes (720*16/9 = 1280) and 1920x1080 fails on width. With
     * no match it returns the last entry, and an empty array throws.
     */
    private static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 16 / 9 && size.getWidth() <= 1280) {
                Log.d("mce", MessageFormatter.format("chooseVideoSize " + size));
                return size;
            }
        }
        Log.w("mce", MessageFormatter.format("[CameraVideoTest2] (chooseVideoSize) Couldn't find any suitable video size"));
        return choices[choices.length - 1];
    }

    /**
     * Keeps sizes that fit within the max bounds and have aspectRatio's proportions, using integer
     * math. It returns the smallest one covering the view, or else the largest one below it, or
     * else aspectRatio itself.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        // Collect the supported resolutions that are at least as big as the preview Surface
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                // Example: view 1794x1080, bounds 1920x1080 and aspect 16:9; 1920x1080 is big
                // enough and wins, while 1280x720 would only be the fallback.
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.d("mce", MessageFormatter.format("Couldn't find any suitable preview size returning aspectRatio: " + aspectRatio));
            return aspectRatio;
        }
    }

    /**
     * Scales the 1080p rate by pixel area: 1280x720 gives 921600/2073600 = 0.444, which is about
     * 7.1 Mbit/s and stays inside the clamp.
     */
    private int getVideoBitRate(Size size) {
        int height = size.getHeight();
        int width = size.getWidth();
        float rate = width * height / (float) (1920 * 1080);
        return Math.max(BIT_RATE_MIN, Math.min(BIT_RATE_MAX, (int) (BIT_RATE_1080P * rate)));
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        // Leaves exposure, focus and white balance under the camera's automatic control for the
        // preview request.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    /**
     * Picks a bit rate by pixel-count tier, then configures the recorder. For example, 1280x720 =
     * 921600 reaches the 1280*720 tier and gets 9.73 Mbit/s. The setter order follows
     * MediaRecorder's state machine: sources, then output format, then file and encoder settings,
     * and prepare last.
     */
    private void setupMediaRecorder() {
        int bitRate = 0;
        if (mVideoSize.getWidth() * mVideoSize.getHeight() >= 1920 * 1080)
            bitRate = 14000000;
        else if (mVideoSize.getWidth() * mVideoSize.getHeight() >= 1280 * 720)
            bitRate = 9730000;
        else if (mVideoSize.getWidth() * mVideoSize.getHeight() >= 640 * 480)
            bitRate = 2500000;
        else if (mVideoSize.getWidth() * mVideoSize.getHeight() >= 320 * 240)
            bitRate = 622000;
        else
            bitRate = 384000;
        int fps = 24;
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // A SURFACE source makes getSurface usable after prepare; startPreview adds that surface
        // as a camera target.
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(file.getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(bitRate);
        mMediaRecorder.setVideoFrameRate(fps);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int orientation = getCameraDisplayOrientation(rotation);
        // For the front camera only 90 and 270 set a hint, swapped with each other; any other
        // value leaves the recorder's default hint.
        if (mCameraType == 1) { //forFront
            switch (orientation) {
                case 90:
                    mMediaRecorder.setOrientationHint(270);
                    break;
                case 270:
                    mMediaRecorder.setOrientationHint(90);
                    break;
            }
        } else {
            mMediaRecorder.setOrientationHint(orientation);
        }
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (setupMediaRecorder) prepare failed for mMediaRecorder: ", e)));
            // On prepare failure the recorder is released and the error is rethrown as a
            // RuntimeException, which leaves startPreview and is not caught by its
            // CameraAccessException handler.
            mMediaRecorder.release();
            throw new RuntimeException(e);
        }
    }

    /**
     * Session configuration and the repeating capture request are delivered on this thread; it
     * must run before the camera opens.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * onOpened, onDisconnected and onError each release the open/close lock; onOpened also starts
     * the preview and reapplies the transform using the view's current size.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            startPreview();
            if (mTextureView != null) {
                configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            // A device error ends the activity without reporting a result from this path.
            finish();
        }

        @Override
        public void onClosed(CameraDevice device) {
            // After the device closes, the background thread is stopped and the remaining
            // resources are released; any exception from closeCamera is rethrown as a
            // RuntimeException.
            stopBackgroundThread();
            try{
                closeCamera();
            } catch (Exception e){
                throw new RuntimeException("Interrupted while trying to lock camera closing.");
            }
        }

    };

    /**
     * Needs an open device, an available surface and a chosen preview size; if any is missing it
     * returns silently.
     */
    private void startPreview() {
        if (null == mCameraDevice || !mTextureView.isAvailable() || null == mPreviewSize) {
            return;
        }
        try {
            // The recorder must be prepared first so that its input surface exists for the session
            // below.
            setupMediaRecorder();
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            // Buffer size matches mPreviewSize so that configureTransform's math holds for the
            // frames the camera delivers.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // One TEMPLATE_RECORD request targets both the preview and recorder surfaces, and both
            // are passed to the session.
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            List<Surface> surfaces = new ArrayList<>();

            // Set up Surface for the camera preview
            Surface previewSurface = new Surface(surfaceTexture);
            surfaces.add(previewSurface);
            mPreviewBuilder.addTarget(previewSurface);

            // Set up Surface for the MediaRecorder
            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            mPreviewBuilder.addTarget(recorderSurface);

            // Start a capture session
            // Once the session starts, we can update the UI and start recording
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    mPreviewSession = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // Configuration failure only shows a toast; the test then continues until a
                    // timeout or cancel ends it.
                    Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (startPreview) Exception: ", e)));
        }
    }

    /**
     * Sets the flag first so the next click stops recording, starts the on-screen clock from
     * startTime, and schedules the automatic click. With the defaults of 7500 ms and 5 s, that
     * click arrives after the minimum length.
     */
    private void startRecordingVideo() {
        try {
            mIsRecordingVideo = true;
            // Start recording
            mMediaRecorder.start();
            startTime = System.currentTimeMillis();
            timerHandler.postDelayed(timerRunnable, 0);
            displayTimer.schedule(toDisplay, m_testParam4, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException illegalStateException) {
            // If start throws an IllegalStateException, the error is logged and the flag stays
            // true.
            Log.e("mce", MessageFormatter.format("[CameraVideoTest2] (startRecordingVideo) Exception: " + illegalStateException));
        }
    }

    /**
     * Puts the SVG icon on the record button when the resource loads; any failure only leaves the
     * button's existing look.
     */
    private void startTestRoutine() {
        Log.d("mce", MessageFormatter.format("[CameraVideoTest2] (startTestRoutine)"));
        try {
            SvgResource stopVideoCaptureSvgResource = m_ResourceLoader.GetSVGResourceFromDevice("icon_video_24.svg");
            if (stopVideoCaptureSvgResource != null) {
                PictureDrawable mPictureDrawable = (PictureDrawable) stopVideoCaptureSvgResource.toDrawable();
                mButtonVideo.setImageDrawable(mPictureDrawable);
            }

            // Disable Hardware Acceleration for this view
            mButtonVideo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (startTestRoutine) Exception in setting SVG File ", e)));
        }
    }

    /**
     * quitSafely lets already-queued messages run, and join waits for the thread to end; the
     * fields are cleared only when join is not interrupted.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e("mce", MessageFormatter.format("[CameraVideoTest2] (stopBackgroundThread) Exception: " + e));
        }
    }

    /**
     * A stop request before video_time whole seconds only shows a toast and keeps recording. For
     * example, 4.9 s truncates to 4, which is below 5. Otherwise the recorder is stopped, the file
     * is checked and maybe corrected, the camera is closed, and playback starts.
     */
    private void stopRecordingVideo() {
        //Calculate the time of the video
        recordedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        if (toast != null) {
            toast.cancel();
        }
        if ((int) recordedSeconds < video_time) {
            toast = Toast.makeText(mContext, mVideoShortDurationToastMsg, Toast.LENGTH_LONG);
            toast.show();
        } else if ((int) recordedSeconds >= video_time) {
            mIsRecordingVideo = false;
            try {
                displayTimer.shutdownNow();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[CameraVideoTest2] (startRecordingVideo) Failed shutting down timer"));
            }
            try{
                // Stop recording
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            } catch (Exception e) {
                // If stop fails, the recorder reference is dropped and the test is cancelled;
                // because bIsTestCanceled is false here, the result is ABORTED.
                Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (startRecordingVideo) Failed to stop media recorder ", e)));
                mMediaRecorder = null;
                internalOnTestCancel();
                return;
            }
            //Check to see video output
            checkVideoOutput();
            // The camera is released before playback, so the VideoView is the only media user
            // left.
            closeCamera();
            mTextureView.setVisibility(View.GONE);
            timerTextView.setVisibility(View.GONE);
            displayVideo();
        }
    }

    /**
     * Starts the repeating request on the background handler; it returns if the device has already
     * closed.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            setUpCaptureRequestBuilder(mPreviewBuilder);
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (updatePreview) Exception: ", e)));
        }
    }

    // Default params
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        if(seconPhase)
        {
            m_testDescriptionStr = getString(R.string.camera_video_rear_test_askdescription);
            if (mCameraType == 1) {
                m_testAskTitle = getString(R.string.camera_video_front_test_askHeader);
            } else {
                m_testAskTitle = getString(R.string.camera_video_rear_test_askHeader);
            }
            m_testTimeout = 15;
            m_alertTimeout = 10;
        }
        else
        {
            // Loads the test's data from the strings xml resource file
            m_testTitleStr = getString(R.string.camera_picture_test_header);
            m_testInsturcionsStr = getString(R.string.camera_picture_test_instructions);
            m_testDescriptionStr = getString(R.string.camera_video_rear_test_askdescription);
            m_testParam3 = 5;
            m_testParam1 = getString(R.string.camera_video_rear_toast1_1) + " " + m_testParam3 + " " + getString(R.string.camera_video_rear_toast1_2);
            if (mCameraType == 1) { // facing front
                m_testAskTitle = getString(R.string.camera_video_front_test_askHeader);
            } else {
                m_testAskTitle = getString(R.string.camera_video_rear_test_askHeader);
            }
            m_testTimeout = 60;
        }
    }

    // Override default params
    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams) {
        super.OverrideTestDefaultParams(jsonTestParams);
        initTestKey("testParam03", jsonTestParams);
    }

    /**
     * Called from every exit path. It unregisters the receiver once, deletes the recording, stops
     * both timers and the clock updates, and closes the camera.
     */
    public void cleanup() {
        try {
            if (mbrBroadcastMessage != null) {
                unregisterReceiver(mbrBroadcastMessage);
                mbrBroadcastMessage = null;
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[CameraVideoTest2] (cleanup) Receiver isn't registered ", e)));
        }

        if (file != null &&  file.exists()) {
            file.delete();
        }

        if ( mTimeoutTimer != null) {
            mTimeoutTimer.shutdownNow();
        }

        if(alertTimer != null) {
            alertTimer.shutdownNow();
        }

        timerHandler.removeCallbacks(timerRunnable);
        closeCamera();
    }

    /**
     * Pausing always ends camera use, so a paused test cannot keep the device or recorder open.
     */
    @Override
    public void internalOnPause() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
    }

    /**
     * Reports CANCELED when permissions were missing and ABORTED otherwise, such as after the back
     * key or a recorder stop failure, with m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    /**
     * Releases resources, reports SKIPPED with the standard skip reason, and closes the activity.
     */
    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Defaults are loaded before the permission check so that the cancel path has its texts. The
     * timeout defaults to 60 s, testParam03 to 5 s, and testParam04 to 7500 ms (7.5 seconds times
     * 1000). The display timer and background thread are created before the camera opens because
     * later steps use them.
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        if(!hasCameraPermission() || !hasMicrophonePermission()){
            bIsTestCanceled = true;
            m_cancelMsg = "Missing Permission";
            internalOnTestCancel();
        } else {
            m_bIsOnPauseCalledAfterTestDone = false;
            mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
            m_cancelMsg = "";
            try {
                mTimeoutTimer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 60), TimeUnit.SECONDS);
                mstrToastText = m_jsonTestParams.optString("testParam01", "Capture a 5 seconds long video using the camera.");
                Log.d("mce", MessageFormatter.format("Making Toast"));
                if (mstrToastText.length() > 0) {
                    mToast = Toast.makeText(this, mstrToastText, Toast.LENGTH_SHORT);
                    mToast.show();
                }
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format("Exception in onTestStart"));
            }
            try {
                video_time = m_jsonTestParams.getInt("testParam03");
            } catch (Exception e) {
                video_time = 5;
            }
            try {
                // Multiplying by 1000 converts seconds to milliseconds
                m_testParam4 = (long) (jsonTestParams.getDouble("testParam04") * 1000);
            } catch (JSONException e) {
                m_testParam4 = 7500;
            }
            mVideoShortDurationToastMsg = jsonTestParams.optString("testParam05", "Video duration is too short, record at least a " + video_time + " second long video.");

            try {
                volumeLevel = m_jsonTestParams.getInt("volumeLevel");//it's a test parameter
            } catch (JSONException e) {
                volumeLevel = 100;
            }

            try {
                volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");//test parameter for volume up or down
            } catch (JSONException e) {
                volumeIncrease = true;
            }

            // getVideoFile is called twice here and returns the same path each time.
            if (getVideoFile().getPath().length() != 0) {
                // Creating a file to record video
                file = new File(getVideoFile().getPath());
            }
            displayTimer = Executors.newSingleThreadScheduledExecutor();
            startBackgroundThread();
            // If the surface already exists the camera opens now; otherwise the surface listener
            // opens it when the surface arrives.
            if (mTextureView.isAvailable()) {
                openCamera(mTextureView.getWidth(), mTextureView.getHeight());
            } else {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
        }
    }

    /**
     * Releases everything first, then reports PASS, or FAIL with either the timeout or the failure
     * reason, and closes the activity.
     */
    @Override
    public void internalTestDone(boolean bRes, boolean fIsTimeout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        if (bRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fIsTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    /**
     * Records the reason before delegating, so internalOnTestCancel reports "Back key pressed".
     */
    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    /**
     * Sets up the views and the button toggle, reads the camera type, and checks that the camera
     * exists. The proxy is told ready in both branches; when the camera is missing, the result
     * CANCELED is reported at once and the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_video_test2);
        mContext = this;

        try {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("Failed to set Background color ", e)));
        }

        // custom timer textView
        timerTextView= (TextView) findViewById(R.id.timerTextView2);

        // get pointers to UI objects
        mTextureView = (AutoFitTextureView) findViewById(R.id.camera_preview_texture_video);

        Bundle bundle = getIntent().getExtras();
        mCameraType = bundle.getInt("cameraType");

        mButtonVideo = (ImageButton) findViewById(R.id.captrueVideoButton2);
        mButtonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsRecordingVideo) {
                    stopRecordingVideo();
                } else {
                    startRecordingVideo();
                }
            }
        });

        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        //Checks if back or front camera exists
        boolean cameraInfoFound = isHardwareAvailable();

        if (cameraInfoFound) {// If camera is available then the test continues
            mDiagnosticsProxy.ready();
        } else { // If camera is not available then tests is finished
            mDiagnosticsProxy.ready();
            m_bIsOnPauseCalledAfterTestDone = false;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
            finish();
        }
    }

    /**
     * Only records the cancel reason; the cancel itself is not started from here.
     */
    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
    }
}
