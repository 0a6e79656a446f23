package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.VideoView;
import android.widget.ImageView;

import com.dortatix.diagnostics.Camera.CameraFlashTest2;
import com.dortatix.diagnostics.Camera.CameraPictureTest;
import com.dortatix.diagnostics.Camera.CameraUtils.FaceOverlayView;
import com.dortatix.diagnostics.Camera.CameraVideoTest2;
import com.dortatix.diagnostics.Camera.FaceDetectorTest;
import com.dortatix.framework.services.DeviceBridge;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The camera test screens, each started by name through Device execute from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraScreensTest.CameraDeviceWithCallerLooper.class, CameraScreensTest.CameraWithFaceDetector.class})
public class CameraScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge device;

    @Before
    public void launch() throws Exception {
        CameraWithFaceDetector.maxFaces = 0;
        device = ScreenRun.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** A camera2 camera with the given facing and flash. */
    private void camera2(String id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** The preview surface is ready, as the display reports it on a device. */
    private static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void flashLightsTheRearTorchThenAsksAndCancelsWithoutAFrontFlash() throws Exception {
        camera2("0", CameraCharacteristics.LENS_FACING_BACK, true);
        ScreenRun run = new ScreenRun(device, "CAMERA_FLASH_INTERACTIVE", "testParam01", "1");
        run.screen(CameraFlashTest2.class);
        run.answer(true);
        assertEquals("pass", run.result().getString("result"));

        run = new ScreenRun(device, "CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE", "testParam01", "1");
        run.screen(CameraFlashTest2.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "cancelled", result.getString("result"));
    }

    @Test
    public void pictureIsTakenShownAndAnswered() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScreenRun run = new ScreenRun(device, "CAMERA_REAR_CAMERA_INTERACTIVE");
        CameraPictureTest screen = run.screen(CameraPictureTest.class);
        run.runFor(300);
        surfaceCreated((SurfaceView) ((ViewGroup) screen.findViewById(ResourceIds.id.camera_preview)).getChildAt(0));
        screen.findViewById(ResourceIds.id.buttoncapture).performClick();
        run.runFor(300);
        assertEquals(View.VISIBLE, screen.findViewById(ResourceIds.id.camera_picture).getVisibility());
        assertEquals(1, context.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
        screen.findViewById(ResourceIds.id.buttoncapture_done).performClick();
        run.answer(false);
        JSONObject result = run.result();
        assertEquals(result.toString(), "fail", result.getString("result"));
    }

    @Test
    public void videoIsRecordedPlayedBackAndAnsweredAndCancelsWithoutAFrontCamera() throws Exception {
        camera2("0", CameraCharacteristics.LENS_FACING_BACK, false);
        ScreenRun run = new ScreenRun(device, "CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE", "testParam03", "0");
        CameraVideoTest2 screen = run.screen(CameraVideoTest2.class);
        run.runFor(300);
        TextureView preview = screen.findViewById(ResourceIds.id.camera_preview_texture_video);
        SurfaceTexture texture = new SurfaceTexture(1);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        run.runFor(500);
        screen.findViewById(ResourceIds.id.captrueVideoButton2).performClick();
        screen.findViewById(ResourceIds.id.captrueVideoButton2).performClick();
        device.runUntil(() -> screen.findViewById(ResourceIds.id.videoView) != null);
        VideoView playback = screen.findViewById(ResourceIds.id.videoView);
        shadowOf(playback).getOnCompletionListener().onCompletion(null);
        run.answer(true);
        assertEquals("pass", run.result().getString("result"));
        Handler clock = ReflectionHelpers.getField(screen, "timerHandler");
        assertFalse("the recording clock stops with the test", clock.hasCallbacks(ReflectionHelpers.getField(screen, "timerRunnable")));

        run = new ScreenRun(device, "CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE");
        run.screen(CameraVideoTest2.class);
        JSONObject result = run.result();
        assertEquals(result.toString(), "cancelled", result.getString("result"));
    }

    @Test
    public void faceDetectionCancelsWithoutDetectorAndPassesOnAFace() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScreenRun run = new ScreenRun(device, "CAMERA_REAR_FACE_DETECTOR");
        FaceDetectorTest screen = run.screen(FaceDetectorTest.class);
        SurfaceView view = find(screen.getWindow().getDecorView(), SurfaceView.class);
        surfaceCreated(view);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        JSONObject result = run.result();
        assertEquals(result.toString(), "cancelled", result.getString("result"));

        CameraWithFaceDetector.maxFaces = 1;
        run = new ScreenRun(device, "CAMERA_FRONT_FACE_DETECTOR");
        screen = run.screen(FaceDetectorTest.class);
        view = find(screen.getWindow().getDecorView(), SurfaceView.class);
        surfaceCreated(view);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceHolder withSurface = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(withSurface, 0, 640, 480);
        }
        // The camera reports a face to the listener the screen registered; the overlay draws it.
        java.lang.reflect.Field opened = FaceDetectorTest.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        java.lang.reflect.Field listener = Camera.class.getDeclaredField("mFaceListener");
        listener.setAccessible(true);
        ((Camera.FaceDetectionListener) listener.get(opened.get(screen))).onFaceDetection(new Camera.Face[] {new Camera.Face()}, null);
        FaceOverlayView overlay = find(screen.getWindow().getDecorView(), FaceOverlayView.class);
        overlay.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        result = run.result();
        assertEquals(result.toString(), "pass", result.getString("result"));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** As on a device, a capture session's callbacks come on the caller's looper when no handler is given. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDeviceWithCallerLooper extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A legacy camera whose face detector finds up to maxFaces faces (0: none, as Robolectric's). */
    @Implements(Camera.Parameters.class)
    public static class CameraWithFaceDetector extends ShadowCamera.ShadowParameters {
        static int maxFaces;

        @Implementation
        protected int getMaxNumDetectedFaces() {
            return maxFaces;
        }
    }
}
