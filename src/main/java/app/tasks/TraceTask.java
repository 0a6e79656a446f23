/*
 * A Runnable whose kind picks a body: kind 0 increments a shared atomic counter, kind 1 loads
 * EmojiCompat inside a named trace section, and any other kind throws.
 */
package app.tasks;

import android.os.Trace;

import androidx.emoji2.text.EmojiCompat;

import com.google.android.gms.internal.measurement.X1_2;

import compat.TraceSupport;
import worker.WorkerHost;

public final class TraceTask implements Runnable {
    // Selects which body run() executes.
    public final int kind;

    public TraceTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                X1_2.i.incrementAndGet();
                return;
            }
            case 1: {
                try {
                    int level = TraceSupport.level;
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    // Loading is skipped unless EmojiCompat was configured, since get() throws
                    // otherwise.
                    if (EmojiCompat.isConfigured()) {
                        EmojiCompat.get().load();
                    }
                }
                finally {
                    // The finally ends the section even if load throws, keeping begin and end
                    // paired.
                    Trace.endSection();
                }
                return;
            }
            default:
                // throw null raises a NullPointerException, so kind 2 from the WorkerHost
                // constructor fails when run.
                throw null;
        }
    }

    public TraceTask(WorkerHost host) {
        this.kind = 2;
    }
}
