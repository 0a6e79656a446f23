/*
 * When run, posts a DispatchMessage of kind 3 that targets this task onto the scheduler of its
 * owner's host.
 */
package app.tasks;

import app.support.DispatchMessage;
import app.support.DispatchSource;

public final class TimedDispatchTask implements Runnable {
    public final DispatchSource owner;
    public final long startTime;
    public final long interval;

    public TimedDispatchTask(DispatchSource owner, long startTime, long interval) {
        this.owner = owner;
        this.startTime = startTime;
        this.interval = interval;
    }

    @Override
    public final void run() {
        // The owner's host must be a ContextOwner, or the cast throws ClassCastException.
        Scheduler scheduler = ((ContextOwner) this.owner.host).getScheduler();
        DispatchMessage message = new DispatchMessage(3);
        message.target = this;
        scheduler.post(message);
    }
}
