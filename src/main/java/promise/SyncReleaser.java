/*
 * Trigger that ends a WebViewTask wait: it sets the task's done flag to true and then wakes every
 * thread waiting on the task's lock. Both kind branches do the same thing.
 */
package promise;

import app.support.WebViewTask;

public final class SyncReleaser implements Trigger {
    public final int kind;
    public final WebViewTask task;

    public SyncReleaser(WebViewTask webViewTask, int kind) {
        this.kind = kind;
        this.task = webViewTask;
    }

    @Override
    public final void onTrigger(Object result) {
        switch (this.kind) {
            case 0:
                WebViewTask webViewTask = this.task;
                ((ValueHolder) webViewTask.doneHolder).value = Boolean.TRUE;
                // The flag is set first so that the woken waiter's loop sees true and stops.
                synchronized (webViewTask.lock) { webViewTask.lock.notifyAll(); }
                return;
            default:
                WebViewTask webViewTask1 = this.task;
                ((ValueHolder) webViewTask1.doneHolder).value = Boolean.TRUE;
                synchronized (webViewTask1.lock) { webViewTask1.lock.notifyAll(); }
                return;
        }
    }
}
