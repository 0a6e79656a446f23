package app.display;

import A.f_2;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.window.extensions.area.WindowAreaComponent;

import com.dortatix.framework.services.display.DisplayCapabilities;

import app.splash.c_2;
import app.splash.g_2;
import app.splash.i_2;
import app.splash.j_2;
import app.splash.t_2;
import app.splash.u_2;
import app.splash.v_2;

import java.util.concurrent.Executor;

import logging.MessageFormatter;

import p0.k_2;

import u.e_2;

/**
 * Tracks rear and dual display-area state for one activity. Both statuses start at g_2.f and are
 * reset to it by stop.
 */
public final class CapabilityChecker {
    public final Activity activity;
    public final DisplayCapabilities capabilities;
    public final m0.a_2 areaController;
    public final Executor executor;
    public final k_2 listener;

    public c_2 dualSession;
    public v_2 rearSession;
    public u_2 rearInfo;
    public u_2 dualInfo;
    public g_2 rearStatus = g_2.f;
    public g_2 dualStatus = g_2.f;
    public boolean started = false;

    public CapabilityChecker(Activity activity, DisplayCapabilities capabilities) {
        this.activity = activity;
        this.capabilities = capabilities;

        if (Build.VERSION.SDK_INT >= 28) {
            executor = e_2.a(activity);
        } else {
            // Older releases post callbacks to the main looper instead
            Handler handler = new Handler(activity.getMainLooper());
            executor = new f_2(0, handler);
        }

        // Any Throwable while loading the window extensions leaves areaComponent null, which
        // forces the fallback below.
        WindowAreaComponent areaComponent = null;
        try {
            ClassLoader classLoader = i_2.class.getClassLoader();
            if (classLoader != null) {
                areaComponent = new h0.f_2(classLoader).a();
            }
        } catch (Throwable t) {
            if (l0.i_2.LOG == l0.c_2.a) {
                Log.d(j_2.a, "Failed to load WindowExtensions");
            }
        }

        // The extension-backed t_2 is used only above API 29, with a loaded component and
        // l0.f_2.a() of at least 3; every other case gets h0.b_2.
        j_2 compat = Build.VERSION.SDK_INT > 29 && areaComponent != null && l0.f_2.a() >= 3 ? new t_2(areaComponent) : new h0.b_2();

        j_2.b.getClass();

        areaController = new m0.a_2(compat);
        listener = new k_2(1, this);
    }

    /**
     * A failure on close is logged, not rethrown. The finally block clears the field, so a second
     * call does nothing.
     */
    public final void closeDualSession() {
        if (dualSession != null) {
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
        String statusValue = dualStatus.b;
        new StringBuilder("getDualCapabilityStatus: ").append(statusValue);
        return statusValue;
    }

    public final String getRearCapabilityStatus() {
        String statusValue = rearStatus.b;
        new StringBuilder("getRearCapabilityStatus: ").append(statusValue);
        return statusValue;
    }

    /**
     * Repeated calls register the listener only once. Being synchronized with stop keeps the
     * started flag and the registration in step.
     */
    public final synchronized void start() {
        if (started) return;

        m0.a_2 controller = areaController;
        Executor exec = executor;
        k_2 listenerRef = listener;
        controller.getClass();

        Q3.g_2.f("executor", exec);
        Q3.g_2.f("listener", listenerRef);

        a4.c_2 infoSource = controller.c.a();
        controller.d.e(exec, listenerRef, infoSource);

        started = true;
    }

    public final synchronized void stop() {
        if (!started) return;
        // Sessions are closed before the listener is removed. A failure while removing the
        // listener is only logged, and the state below is still reset.
        closeDualSession();
        closeRearSession();
        try {
            m0.a_2 controller = areaController;
            k_2 listenerRef = listener;
            controller.getClass();

            Q3.g_2.f("listener", listenerRef);

            controller.d.f(listenerRef);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("DisplayCapabilitiesChecker", "Error removing window area info listener: " + e.getMessage()));
        }

        // After this the getters report g_2.f, as they did before start.
        dualInfo = null;
        rearInfo = null;
        g_2 notReady = g_2.f;
        rearStatus = notReady;
        dualStatus = notReady;
        started = false;
    }
}
