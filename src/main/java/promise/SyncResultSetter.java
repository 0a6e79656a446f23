/*
 * Trigger that hands a value to a SyncValueTask waiter: it stores the value, marks the task done,
 * then notifies all threads waiting on the task's lock. The kind field does not change the
 * behaviour.
 */
package promise;

import app.tasks.SyncValueTask;

public final class SyncResultSetter implements Trigger {
    public final int kind;
    public final SyncValueTask holder;

    public SyncResultSetter(SyncValueTask task, int kind) {
        this.kind = kind;
        this.holder = task;
    }

    @Override
    public final void onTrigger(Object result) {
        switch (this.kind) {
            case 0:
                SyncValueTask syncTask = this.holder;
                // The value is written before the flag, so a waiter released by the flag can read
                // it.
                syncTask.resultHolder.value = result;
                syncTask.doneHolder.value = Boolean.TRUE;
                synchronized (syncTask.lock) { syncTask.lock.notifyAll(); }
                return;
            default:
                SyncValueTask syncTask1 = this.holder;
                syncTask1.resultHolder.value = result;
                syncTask1.doneHolder.value = Boolean.TRUE;
                synchronized (syncTask1.lock) { syncTask1.lock.notifyAll(); }
                return;
        }
    }
}
