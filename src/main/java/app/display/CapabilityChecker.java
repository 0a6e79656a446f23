/*
 * Follows the rear-facing window area reported by Jetpack WindowManager for one activity and lets
 * the activity move onto it. start registers a listener whose callbacks run on the main thread.
 * Each callback stores the rear area and the status of its transfer and present operations, then
 * notifies the DisplayCapabilities. toggleRearSession uses the stored area and status to open or
 * close a transfer session. stop closes any open sessions, unregisters the listener and clears the
 * stored state. start and stop are synchronized on the instance and guarded by the started flag,
 * so repeated calls to either are ignored.
 */
package app.display;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.window.area.WindowAreaCapability;
import androidx.window.area.WindowAreaController;
import androidx.window.area.WindowAreaInfo;
import androidx.window.area.WindowAreaSession;
import androidx.window.area.WindowAreaSessionCallback;
import androidx.window.area.WindowAreaSessionPresenter;
import androidx.window.java.area.WindowAreaControllerCallbackAdapter;

import com.dortatix.framework.services.display.DisplayCapabilities;

import java.util.List;
import java.util.concurrent.Executor;

import logging.MessageFormatter;

/**
 * Tracks rear and dual display-area state for one activity. Both statuses start at UNKNOWN and
 * are reset to it by stop.
 */
public final class CapabilityChecker {
    public final Activity activity;
    public final DisplayCapabilities capabilities;
    public final WindowAreaControllerCallbackAdapter areaController;
    /**
     * Runs both the area-list callbacks and the session callbacks; on Android P and later it is
     * the activity's main executor, otherwise each task is posted to the main looper.
     */
    public final Executor executor;
    /**
     * Kept as a single instance because removal in stop must pass the same reference that start
     * registered.
     */
    public final Consumer<List<WindowAreaInfo>> listener;

    public WindowAreaSessionPresenter dualSession;
    public WindowAreaSession rearSession;
    public WindowAreaInfo rearInfo;
    public WindowAreaInfo dualInfo;
    public WindowAreaCapability.Status rearStatus = WindowAreaCapability.Status.WINDOW_AREA_STATUS_UNKNOWN;
    public WindowAreaCapability.Status dualStatus = WindowAreaCapability.Status.WINDOW_AREA_STATUS_UNKNOWN;
    public boolean started = false;

    public CapabilityChecker(Activity activity, DisplayCapabilities capabilities) {
        this.activity = activity;
        this.capabilities = capabilities;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executor = activity.getMainExecutor();
        } else {
            // Older releases post callbacks to the main looper instead
            Handler handler = new Handler(activity.getMainLooper());
            executor = handler::post;
        }

        // The adapter wraps the shared controller so that a listener and an executor can be
        // registered from Java instead of collecting a Kotlin flow.
        areaController = new WindowAreaControllerCallbackAdapter(WindowAreaController.getOrCreate());
        listener = this::onWindowAreaInfos;
    }

    /**
     * The rear-facing area serves both the rear (transfer) and the dual (present) modes; each new
     * list of areas refreshes both statuses and is reported to the capabilities.
     */
    public final void onWindowAreaInfos(List<WindowAreaInfo> infos) {
        // When several rear-facing entries appear, the last one wins; when none appear, the
        // previous info and statuses are kept.
        for (WindowAreaInfo info : infos) {
            if (WindowAreaInfo.TYPE_REAR_FACING.equals(info.type)) {
                rearInfo = info;
                dualInfo = info;
                WindowAreaCapability transfer = info.getCapability(WindowAreaCapability.Operation.OPERATION_TRANSFER_ACTIVITY_TO_AREA);
                WindowAreaCapability present = info.getCapability(WindowAreaCapability.Operation.OPERATION_PRESENT_ON_AREA);
                // A rear area that lacks an operation reports UNKNOWN for it rather than leaving
                // the old status in place.
                rearStatus = transfer != null ? transfer.status : WindowAreaCapability.Status.WINDOW_AREA_STATUS_UNKNOWN;
                dualStatus = present != null ? present.status : WindowAreaCapability.Status.WINDOW_AREA_STATUS_UNKNOWN;
            }
        }
        // Called even for an empty list, so the capabilities are notified on every update.
        capabilities.onCapabilitiesChanged();
    }

    /**
     * Moves the activity to the rear display, or back when a rear session is open. Only an
     * available rear area is used.
     */
    public final void toggleRearSession() {
        // rearSession is set only once onSessionStarted arrives on the executor, so it stays null
        // while a transfer is still pending.
        if (rearSession != null) {
            closeRearSession();
        } else if (rearInfo != null && rearStatus == WindowAreaCapability.Status.WINDOW_AREA_STATUS_AVAILABLE) {
            // The transfer needs the token of the stored area; its callbacks run on the same
            // executor as the area listener.
            WindowAreaController.getOrCreate().transferActivityToWindowArea(rearInfo.token, activity, executor, new WindowAreaSessionCallback() {
                @Override
                public void onSessionStarted(WindowAreaSession session) {
                    rearSession = session;
                }

                @Override
                public void onSessionEnded(Throwable t) {
                    // The session field is cleared however the session ended, so the next toggle
                    // starts a new transfer.
                    rearSession = null;
                }
            });
        }
    }

    public final void closeDualSession() {
        if (dualSession != null) {
            // The finally block clears the field even when close throws, so a failed close is
            // logged once and never repeated.
            try {
                dualSession.close();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("DisplayCapabilitiesChecker", "Error closing dual session: " + e.getMessage()));
            } finally {
                dualSession = null;
            }
        }
    }

    public final void closeRearSession() {
        if (rearSession != null) {
            try {
                rearSession.close();
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("DisplayCapabilitiesChecker", "Error closing rear session: " + e.getMessage()));
            } finally {
                rearSession = null;
            }
        }
    }

    public final String getDualCapabilityStatus() {
        // Gives the status name; it reads UNKNOWN before the first update and after stop.
        String statusValue = dualStatus.toString();
        return statusValue;
    }

    public final String getRearCapabilityStatus() {
        String statusValue = rearStatus.toString();
        return statusValue;
    }

    public final synchronized void start() {
        // A second start is ignored so that the listener is registered only once.
        if (started) return;

        areaController.addWindowAreaInfoListListener(executor, listener);

        started = true;
    }

    public final synchronized void stop() {
        if (!started) return;
        // Sessions are closed before the listener is removed; a failed removal is only logged, and
        // the reset below still runs.
        closeDualSession();
        closeRearSession();
        try {
            areaController.removeWindowAreaInfoListListener(listener);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("DisplayCapabilitiesChecker", "Error removing window area info listener: " + e.getMessage()));
        }

        // After this the getters report UNKNOWN, as they did before start.
        dualInfo = null;
        rearInfo = null;
        WindowAreaCapability.Status notReady = WindowAreaCapability.Status.WINDOW_AREA_STATUS_UNKNOWN;
        rearStatus = notReady;
        dualStatus = notReady;
        started = false;
    }
}
