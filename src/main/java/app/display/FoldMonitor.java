package app.display;

import app.support.FoldingCallback;

import app.tasks.ObjectHolder;

import F3.f_2;

import X.c_2;

import android.app.Activity;
import android.util.Log;

import com.dortatix.framework.services.display.DisplayCapabilities;

import i3.j_2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import logging.MessageFormatter;

import org.json.JSONObject;

import p0.g_2;
import p0.i_2;

import app.sidecar.m_2;

/**
 * Watches fold state for one activity through featureProvider and foldConsumer. lastFoldState is
 * cleared whenever monitoring stops.
 */
public final class FoldMonitor {
    public boolean started = false;
    public final Activity activity;
    public final j_2 featureProvider;
    public final DisplayCapabilities capabilities;
    public final FoldingCallback foldConsumer;
    public JSONObject lastFoldState = null;

    /**
     * A null activity or a null capabilities argument is rejected with IllegalArgumentException.
     */
    public FoldMonitor(Activity activity, DisplayCapabilities capabilities) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        } else if (capabilities == null) {
            throw new IllegalArgumentException("OnFoldStateChangedListener cannot be null");
        } else {
            this.activity = activity;
            this.capabilities = capabilities;

            int flags = g_2.a;
            p0.j_2.b.getClass();
            i_2 serviceConnectorFactory = i_2.b;

            q0.a_2 serviceConnector = (q0.a_2) serviceConnectorFactory.a();
            // The shared sidecar backend is used only when the connector factory yields null.
            if (serviceConnector == null) {
                m_2 sidecarHelper = m_2.c;
                // Create the shared sidecar backend only once, under the lock
                if (m_2.c == null) {
                    ReentrantLock lock = m_2.d;
                    lock.lock();
                    try {
                        // This is checked again under the lock because another thread may have
                        // created the instance after the first check.
                        if (m_2.c == null) {
                            s0.j_2 sidecar = null;
                            try {
                                l0.j_2 version = s0.h.c();
                                if (version != null) {
                                    l0.j_2 minApiVersion = l0.j_2.o;
                                    Q3.g_2.f("other", minApiVersion);
                                    Object currentVal = version.n.a();
                                    Q3.g_2.e("getValue(...)", currentVal);
                                    BigInteger currentInt = (BigInteger) currentVal;
                                    Object minVal = minApiVersion.n.a();
                                    Q3.g_2.e("getValue(...)", minVal);
                                    BigInteger minInt = (BigInteger) minVal;
                                    // The sidecar is kept only when the reported version is at
                                    // least l0.j_2.o and created.i() returns true.
                                    if (currentInt.compareTo(minInt) >= 0) {
                                        s0.j_2 created = new s0.j_2(activity);
                                        if (created.i()) {
                                            sidecar = created;
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            // m_2 is created even when the sidecar is null, so the probe runs at
                            // most once per process.
                            m_2.c = new m_2(sidecar);
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                serviceConnector = m_2.c;
                Q3.g_2.c(serviceConnector);
            }

            Object errorReporter = p0.b_2.e;
            p0.a_2 config = new p0.a_2();
            // These are eight single-bit values, from bit 0 (1) up to bit 7 (128).
            Integer[] filters = new Integer[]{1, 2, 4, 8, 16, 32, 64, 128};
            f_2 filterSet = new f_2(filters, true);
            new ArrayList<>(filterSet);
            ObjectHolder filterObj = new ObjectHolder(17);
            l0.f_2.a();
            p0.b_2 provider = new p0.b_2(config, serviceConnector, filterObj);

            i_2.c.getClass();

            j_2 featureProviderImpl = new j_2(provider);
            this.featureProvider = featureProviderImpl;
            this.foldConsumer = new FoldingCallback(2, this);
        }
    }

    /**
     * started is set only if registration does not throw. A failed start is logged and can be
     * retried.
     */
    public final synchronized void start() {
        if (started) return;

        try {
            featureProvider.c(activity, new c_2(), foldConsumer);
            started = true;
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Failed to start FoldMonitor: " + e.getMessage()));
        }
    }

    /**
     * Both paths clear started and lastFoldState, so a failed removal still lets start register
     * again.
     */
    public final synchronized void stop() {
        if (!started) return;
        try {
            j_2 provider = featureProvider;
            FoldingCallback callback = foldConsumer;
            provider.getClass();

            Q3.g_2.f("consumer", callback);

            j_2 consumer = (j_2) provider.e;
            consumer.f(callback);

            started = false;
            lastFoldState = null;
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Error stopping FoldMonitor: " + e.getMessage()));
            started = false;
            lastFoldState = null;
        }
    }
}
