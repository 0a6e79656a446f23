/*
 * Hosts a SurfaceView whose drawing happens on a CanvasThread. surfaceCreated registers a local
 * receiver for "cancelThread" and starts a fresh thread. surfaceDestroyed, which also runs when
 * that broadcast arrives, unregisters the receiver and stops and joins the thread. The thread
 * calls onDraw with each locked canvas; here onDraw only keeps a reference that surfaceCreated can
 * post back, and subclasses override it to paint.
 */
package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import strings.StringJoins;

import logging.MessageFormatter;

public class Panel extends SurfaceView implements SurfaceHolder.Callback {
    public Paint paint;
    public CanvasThread canvasthread;
    /**
     * The last canvas handed to onDraw; surfaceCreated posts it back if an older thread still
     * exists.
     */
    private Canvas m_canvas;
    private Context contextCaller;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Treats the broadcast like losing the surface, which stops the render thread.
            surfaceDestroyed(getHolder());
        }
    };

    /**
     * Like the attribute constructor, this one sets contextCaller and paint.
     */
    public Panel(Context context) {
        super(context);
        contextCaller = context;
        getHolder().addCallback(this);
        setFocusable(true);
        paint = new Paint();

    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextCaller = context;
        getHolder().addCallback(this);
        setFocusable(true);
        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        m_canvas = canvas;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {


        LocalBroadcastManager.getInstance(contextCaller).registerReceiver(broadcastReceiver, new IntentFilter("cancelThread"));

        // An older thread is left from a previous surface: post its last canvas, interrupt it and
        // drop it, then pause a second before starting the replacement. If the post fails, the
        // error is logged and the rest of this try is skipped, but the pause still runs.
        if (canvasthread != null) {
            try {
                holder.unlockCanvasAndPost(m_canvas);
                canvasthread.interrupt();
                canvasthread = null;
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Panel] (surfaceCreated) Canvas was already locked, Exception: ", e)));
            }
            // Wait a second before starting the new drawing thread
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("mce", MessageFormatter.format("[Panel] (surfaceCreated) failed to sleep current thread " + e));
            }
        }
        canvasthread = new CanvasThread(getHolder(), this);
        canvasthread.setRunning(true);
        canvasthread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            LocalBroadcastManager.getInstance(contextCaller).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Panel] (surfaceDestroyed) failed to unregisterReceiver ", e)));
        }
        // Keeps calling join until it returns without an exception, so the caller blocks until the
        // render loop has seen the false flag and ended.
        boolean retry = true;
        canvasthread.setRunning(false);
        while (retry) {
            try {
                canvasthread.join();
                retry = false;
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[Panel] (surfaceDestroyed) failed to join thread ", e)));
            }
        }
    }
}
