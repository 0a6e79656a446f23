package app.tasks;

import promise.Promise;
import promise.SyncResultSetter;
import promise.ValueHolder;

/**
 * Waits on a promise for Promise.waitForValue: its value goes to resultHolder, then doneHolder is set.
 */
public final class SyncValueTask implements Runnable {
    public final Object lock;
    public final Promise promise;
    public final ValueHolder resultHolder;
    public final ValueHolder doneHolder;

    public SyncValueTask(Object lock, Promise promise, ValueHolder resultHolder, ValueHolder doneHolder) {
        this.lock = lock;
        this.promise = promise;
        this.resultHolder = resultHolder;
        this.doneHolder = doneHolder;
    }

    @Override
    public final void run() {
        synchronized (this.lock) {
            this.promise.addResolveListener(new SyncResultSetter(this, 0));
            this.promise.addRejectListener(new SyncResultSetter(this, 1));
        }
    }
}
