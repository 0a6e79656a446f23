/*
 * Event-style promise that keeps separate listener lists for resolution, rejection, chained
 * handlers, a latest-value stream and a notification stream, all guarded by this object's monitor.
 * resolve and reject call the current listeners, clear them and record the value, and a newly
 * added resolve or reject listener first receives every recorded value in order. The latest stream
 * keeps only its last value for replay, while notifications are never replayed. all merges
 * promises through ArrayCollector, and waitUntilDone and waitForValue block the caller until a
 * helper thread signals a private lock.
 */
package promise;

import android.util.Log;

import app.support.WebViewTask;

import app.tasks.SyncValueTask;

import strings.StringJoins;
import com.dortatix.sdk.InitFailureTrigger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class Promise {
    public final CopyOnWriteArrayList chainListeners;
    public final CopyOnWriteArrayList resolveListeners;
    /**
     * Holds at most one value, the last one dispatched, for replay to new latest listeners.
     */
    public final ArrayList latestValues;
    public final CopyOnWriteArrayList latestListeners;
    public final CopyOnWriteArrayList eventListeners;
    public final CopyOnWriteArrayList rejectListeners;
    public final ArrayList rejectedValues;
    /**
     * Every value ever passed to resolve, in order; a promise can be resolved more than once.
     */
    public final ArrayList resolvedValues;

    public Promise() {
        this.resolvedValues = new ArrayList();
        this.rejectedValues = new ArrayList();
        this.latestValues = new ArrayList();
        this.chainListeners = new CopyOnWriteArrayList();
        this.resolveListeners = new CopyOnWriteArrayList();
        this.rejectListeners = new CopyOnWriteArrayList();
        this.latestListeners = new CopyOnWriteArrayList();
        this.eventListeners = new CopyOnWriteArrayList();
    }

    /**
     * Example with two inputs: b resolves "y" first, giving [null, "y"] and count 1; a then
     * resolves "x", giving ["x", "y"] and count 2, so the combined promise resolves. With no
     * inputs no collector exists, so the returned promise is never resolved.
     */
    public static Promise all(Promise... promises) {
        Promise promise = new Promise();
        ValueHolder counter = new ValueHolder(0);
        ValueHolder results = new ValueHolder(new Object[promises.length]);

        for (int i = 0; i < promises.length; i++) {
            Promise it = promises[i];
            it.addResolveListener(new ArrayCollector(results, i, counter, promises, promise));
            it.addRejectListener(new InitFailureTrigger(1, promise));
        }

        return promise;
    }

    public static Promise ofString(String errorString) {
        Promise promise = new Promise();
        promise.reject(errorString);
        return promise;
    }

    public static Promise ofObject(Object result) {
        Promise promise = new Promise();
        promise.resolve(result);
        return promise;
    }

    /**
     * Listeners run while the monitor is held; afterwards the stored latest value is replaced, so
     * a later addLatestListener replays only this one.
     */
    public final void dispatchLatest(Object result) {
        synchronized (this) {
            Iterator it = this.latestListeners.iterator();
            while (it.hasNext()) {
                ((Trigger) it.next()).onTrigger(result);
            }

            this.latestValues.clear();
            this.latestValues.add(result);
        }
    }

    /**
     * Packs name and data into one JSON object and sends it down the latest-value stream, not to
     * the event listeners.
     */
    public final void dispatchEvent(String name, JSONObject message) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("data", message);
            this.dispatchLatest(event);
        } catch (JSONException e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Promise] (event) JSONException ", e)));
        }
    }

    /**
     * Only reading the list reference needs the lock. The CopyOnWriteArrayList iterator is a
     * snapshot, so listeners added during a dispatch are not called, and listeners run without the
     * monitor held.
     */
    public final void dispatchToEventListeners(JSONObject result) {
        CopyOnWriteArrayList listeners;
        synchronized (this) {
            listeners = this.eventListeners;
        }

        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((Trigger) it.next()).onTrigger(result);
        }
    }

    /**
     * Replay and registration happen under one lock, so no resolve can fall between them; the
     * listener then stays registered until the next resolve clears the list.
     */
    public final void addResolveListener(Trigger trigger) {
        synchronized (this) {
            Iterator it = this.resolvedValues.iterator();
            while (it.hasNext()) {
                trigger.onTrigger(it.next());
            }

            this.resolveListeners.add(trigger);
        }
    }

    public final void addLatestListener(Trigger trigger) {
        synchronized (this) {
            Iterator it = this.latestValues.iterator();
            while (it.hasNext()) {
                trigger.onTrigger(it.next());
            }

            this.latestListeners.add(trigger);
        }
    }

    public final void addRejectListener(Trigger trigger) {
        synchronized (this) {
            Iterator it = this.rejectedValues.iterator();
            while (it.hasNext()) {
                trigger.onTrigger(it.next());
            }

            this.rejectListeners.add(trigger);
        }
    }

    /**
     * Event listeners get no replay, so notifications sent before registration never reach them.
     */
    public final void addEventListener(Trigger trigger) {
        synchronized (this) {
            this.eventListeners.add(trigger);
        }
    }

    /**
     * Rejection listeners are called and then cleared, and the value is kept for replay to reject
     * listeners added later.
     */
    public final void reject(Object result) {
        synchronized (this) {
            Iterator it = this.rejectListeners.iterator();
            while (it.hasNext()) {
                ((Trigger) it.next()).onTrigger(result);
            }

            this.rejectListeners.clear();
            this.rejectedValues.add(result);
        }
    }

    /**
     * Resolve listeners run before chain handlers, and the promises the handlers return are
     * dropped. Both lists are cleared afterwards, so a listener registered now is not called by
     * later resolves.
     */
    public final void resolve(Object result) {
        synchronized (this) {
            Iterator it = this.resolveListeners.iterator();
            while (it.hasNext()) {
                ((Trigger) it.next()).onTrigger(result);
            }

            Iterator it2 = this.chainListeners.iterator();
            while (it2.hasNext()) {
                ((ChainHandler) it2.next()).onTrigger(result);
            }

            this.resolveListeners.clear();
            this.chainListeners.clear();
            this.resolvedValues.add(result);
        }
    }

    /**
     * The caller holds LOCK while it starts the helper thread, until wait releases it, so a
     * notifier that must take LOCK cannot signal before the wait begins. The loop re-checks the
     * flag after each wake-up. An interrupt is logged and the method returns without waiting
     * further.
     */
    public final void waitUntilDone() {
        Object LOCK = new Object();
        ValueHolder promiseDone = new ValueHolder(false);
        synchronized (LOCK) {
            new Thread(new WebViewTask(LOCK, this, promiseDone, 12, false)).start();

            try {
                while (!((Boolean) promiseDone.value)) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                Log.e("mce", MessageFormatter.format("[Promise] (sync) Exception, failed to wait " + e));
            }
        }
    }

    /**
     * Same handshake as waitUntilDone; if the wait is interrupted before a value is set, the
     * holder's initial null is returned.
     */
    public final Object waitForValue() {
        Object LOCK = new Object();
        ValueHolder promiseDone = new ValueHolder(false);
        ValueHolder syncValue = new ValueHolder();
        synchronized (LOCK) {
            new Thread(new SyncValueTask(LOCK, this, syncValue, promiseDone)).start();

            try {
                while (!((Boolean) promiseDone.value)) {
                    LOCK.wait();
                }
            } catch (InterruptedException e) {
                Log.e("mce", MessageFormatter.format("[Promise] (sync) Exception, failed to wait " + e));
            }
        }

        return syncValue.value;
    }

    // The older callback API (onDone/onFail/onEvent/onNotify, event, notify), kept by the transports and the
    // older services, runs on the listeners above.
    public interface PromiseCallback extends Trigger {
    }

    public Promise onDone(Trigger trigger) {
        this.addResolveListener(trigger);
        return this;
    }

    public Promise onFail(Trigger trigger) {
        this.addRejectListener(trigger);
        return this;
    }

    public Promise onEvent(Trigger trigger) {
        this.addLatestListener(trigger);
        return this;
    }

    public Promise onNotify(Trigger trigger) {
        this.addEventListener(trigger);
        return this;
    }

    public final void event(Object result) {
        this.dispatchLatest(result);
    }

    /**
     * This overloads, and does not override, Object.notify(), which takes no arguments.
     */
    public final void notify(JSONObject notification) {
        this.dispatchToEventListeners(notification);
    }

    // done/fail (= add resolve/reject listener) and from (a promise as is, or one resolved with
    // null in its place), called by Configuration and Logging.
    public final void done(Trigger trigger) {
        this.addResolveListener(trigger);
    }

    public final void fail(Trigger trigger) {
        this.addRejectListener(trigger);
    }

    public static Promise from(Promise promise) {
        return promise != null ? promise : ofObject(null);
    }

    /**
     * Like event, this feeds the latest-value stream, not the notification listeners.
     */
    public final void send(JSONObject message) {
        this.dispatchLatest(message);
    }
}
