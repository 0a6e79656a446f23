/*
 * Loads the native accelerometergraph library when the class is first used and exposes its entry
 * points for asset setup, surface lifecycle, frame drawing, and pause and resume.
 */
package mce.diagnosticstestlibrary.Sensors;

import android.content.res.AssetManager;

public class AccelerometerGraphJNI {
    static {
        System.loadLibrary("accelerometergraph");
    }

    public static native void init(AssetManager assetManager);

    public static native void surfaceCreated();
    public static native void surfaceChanged(int width, int height);
    public static native void drawFrame();

    public static native void pause();
    public static native void resume();
}
