/*
 * Watches window-layout changes for one activity and passes each new layout to a FoldingCallback
 * that holds this monitor. start launches a coroutine that collects the layout flow; stop cancels
 * that job and clears lastFoldState. Both are synchronized and guarded by started, so repeated
 * calls to either are ignored.
 */
package app.display;

import app.support.FoldingCallback;

import android.app.Activity;
import android.util.Log;

import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.dortatix.framework.services.display.DisplayCapabilities;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;

import logging.MessageFormatter;

import org.json.JSONObject;

public final class FoldMonitor {
    public boolean started = false;
    public final Activity activity;
    public final WindowInfoTracker featureProvider;
    public final DisplayCapabilities capabilities;
    public final FoldingCallback foldConsumer;
    public JSONObject lastFoldState = null;
    private Job collectJob;

    public FoldMonitor(Activity activity, DisplayCapabilities capabilities) {
        // Both arguments are required, and a null one fails before any tracker is created.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        } else if (capabilities == null) {
            throw new IllegalArgumentException("OnFoldStateChangedListener cannot be null");
        } else {
            this.activity = activity;
            this.capabilities = capabilities;

            this.featureProvider = WindowInfoTracker.getOrCreate(activity);
            this.foldConsumer = new FoldingCallback(2, this);
        }
    }

    public final synchronized void start() {
        if (started) return;

        try {
            // The layout flow is collected on the calling thread; the callback itself moves to the
            // UI thread.
            Flow<WindowLayoutInfo> layouts = featureProvider.windowLayoutInfo(activity);
            // started is set before the launch so that a second start is ignored; the catch resets
            // it when the launch throws.
            started = true;
            // The scope's dispatcher runs each task at once on whatever thread resumes it, and
            // DEFAULT start begins collecting right away.
            collectJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(Runnable::run)), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> layouts.collect((layout, c) -> {
                        foldConsumer.accept(layout);
                        return Unit.INSTANCE;
                    }, continuation));
        } catch (Exception e) {
            started = false;
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Failed to start FoldMonitor: " + e.getMessage()));
        }
    }

    public final synchronized void stop() {
        if (!started) return;
        try {
            // Cancelling with a null cause stops the collection and uses the default cancellation
            // exception.
            collectJob.cancel(null);

            started = false;
            lastFoldState = null;
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Error stopping FoldMonitor: " + e.getMessage()));
            // Both paths reset the state, so the monitor can be started again even after a failed
            // cancel.
            started = false;
            lastFoldState = null;
        }
    }
}
