package com.dortatix.diagnostics.Camera.CameraUtils;

import android.graphics.PointF;

/**
 * One detected face: its id, the point between the eyes, the eye distance, confidence, pose and
 * the time it was seen. An unset face has its mid point at (0, 0).
 */
public class FaceResult {
    private final PointF midEye = new PointF();
    private int id;
    private float eyeDist;
    private float confidence;
    private float pose;
    private long time;

    public void clear() {
        set(0, new PointF(), 0.0f, 0.0f, 0.0f, 0);
    }

    public void setFace(int id, PointF midEye, float eyeDist, float confidence, float pose, long time) {
        set(id, midEye, eyeDist, confidence, pose, time);
    }

    public synchronized void set(int id, PointF midEye, float eyeDist, float confidence, float pose, long time) {
        this.id = id;
        this.midEye.set(midEye);
        this.eyeDist = eyeDist;
        this.confidence = confidence;
        this.pose = pose;
        this.time = time;
    }

    public synchronized void getMidPoint(PointF pt) {
        pt.set(midEye);
    }

    public PointF getMidEye() {
        return midEye;
    }

    public float eyesDistance() {
        return eyeDist;
    }

    public float getConfidence() {
        return confidence;
    }

    public float getPose() {
        return pose;
    }

    public long getTime() {
        return time;
    }

    public int getId() {
        return id;
    }
}
