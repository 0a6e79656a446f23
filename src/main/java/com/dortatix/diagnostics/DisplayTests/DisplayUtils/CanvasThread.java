/*
 * Runs a render loop on its own thread: while the running flag is set, it locks the holder's
 * canvas, has the Panel draw onto it, and posts it back. Panel creates, starts and stops it from
 * its surface callbacks.
 */
package com.dortatix.diagnostics.DisplayTests.DisplayUtils;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class CanvasThread extends Thread {
    private final SurfaceHolder _surfaceHolder;
    private final Panel _panel;
    private boolean _run = false;

    public CanvasThread(SurfaceHolder surfaceHolder, Panel panel) {
        _surfaceHolder = surfaceHolder;
        _panel = panel;
    }

    public void setRunning(boolean run) {
        _run = run;
    }

    @Override
    public void run() {

        // The loop ends only once setRunning(false) is seen, and the 1 ms sleep swallows
        // interrupts. The finally block posts the canvas even if onDraw throws.
        while (_run) {
            Canvas c = null;

            try {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                c = _surfaceHolder.lockCanvas(null);
                if (c != null) {
                    synchronized (_surfaceHolder) {
                        _panel.onDraw(c);
                    }
                }
            } finally {
                if (c != null) {
                    try {
                        _surfaceHolder.unlockCanvasAndPost(c);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
