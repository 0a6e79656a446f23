package com.google.android.gms.internal.measurement;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Play services measurement counter (play-services-measurement, not served):
 * app.tasks.TraceTask kind 0 counts up on it.
 */
public final class X1_2 {
    public static final AtomicInteger i = new AtomicInteger();
}
