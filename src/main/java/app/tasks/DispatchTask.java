package app.tasks;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import callbacks.TaskCallback;

import com.google.android.gms.internal.measurement.W_2;
import com.dortatix.framework.services.IncomingMessageHandler;
import com.dortatix.framework.services.ResultReplier;
import com.dortatix.framework.services.Service;

import errors.LoadException;
import loader.LoadTask;
import loader.RequestLoader;
import loader.RequestWatcher;
import promise.Promise;
import request.LoadRequest;
import request.LoadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Runs one of several unrelated bodies chosen by kind, with untyped arguments whose meaning
 * depends on that kind.
 */
public final class DispatchTask implements Runnable {
    // Selects which body run() executes; the fields below hold that body's arguments.
    public final int kind;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    /**
     * Leaves every argument null, so the public fields must be filled before run().
     */
    public DispatchTask() {
        this.kind = 0;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DispatchTask dispatchTask = this;
                TriggerUriCallback callback = (TriggerUriCallback)dispatchTask.fifth;
                MeasurementBinder binder = (MeasurementBinder)dispatchTask.second;
                // The engine must be initialized before trigger URIs are read.
                binder.engine.ensureInitialized();
                MeasurementEngine engine = binder.engine;
                List list = engine.getTriggerUris((AppInfo)dispatchTask.third, (Bundle)dispatchTask.fourth);
                // A RemoteException here means the callback could not be reached; it is logged
                // rather than rethrown.
                try {
                    callback.onTriggerUris(list);
                    return;
                }
                catch (RemoteException remoteException) {
                    engine.log().error.reportPair((String)dispatchTask.first, remoteException, "Failed to return trigger URIs for app");
                    return;
                }
            }
            case 1: {
                DispatchTask dispatchTask = this;
                AtomicReference atomicReference = (AtomicReference)dispatchTask.second;
                // The waiter blocks on this same reference, and notify() needs its lock.
                synchronized (atomicReference) {
                    try {
                        MeasurementServiceInterface service = ((ServiceClient)dispatchTask.fifth).service;
                        // Storing an empty list on every failure path means the waiter is always
                        // woken with a non-null list.
                        if (service == null) {
                            ((ServiceClient)dispatchTask.fifth).log().error.report("(legacy) Failed to get conditional properties; not connected to service", null, (String)dispatchTask.first, (String)dispatchTask.fourth);
                            ((AtomicReference)dispatchTask.second).set(Collections.emptyList());
                        } else {
                            if (TextUtils.isEmpty(null)) {
                                ((AtomicReference)dispatchTask.second).set(service.getConditionalProperties((String)dispatchTask.first, (String)dispatchTask.fourth, (AppInfo)dispatchTask.third));
                            } else {
                                ((AtomicReference)dispatchTask.second).set(service.getConditionalPropertiesForApp(null, (String)dispatchTask.first, (String)dispatchTask.fourth));
                            }
                            ((ServiceClient)dispatchTask.fifth).markActive();
                        }
                    }
                    catch (RemoteException remoteException) {
                        ((ServiceClient)dispatchTask.fifth).log().error.report("(legacy) Failed to get conditional properties; remote exception", null, (String)dispatchTask.first, remoteException);
                        ((AtomicReference)dispatchTask.second).set(Collections.emptyList());
                    }
                    finally {
                        ((AtomicReference)dispatchTask.second).notify();
                    }
                }
                return;
            }
            case 2: {
                DispatchTask dispatchTask = this;
                ArrayList arrayList = new ArrayList<>();
                try {
                    MeasurementServiceInterface service;
                    // Returning here still runs the finally block, so the callback gets an empty
                    // list.
                    if ((service = ((ServiceClient)dispatchTask.fifth).service) == null) {
                        ((ServiceClient)dispatchTask.fifth).log().error.reportPair((String)dispatchTask.first, (String)dispatchTask.second, "Failed to get conditional properties; not connected to service");
                        return;
                    }
                    arrayList = MeasurementUtils.toArrayList(service.getConditionalProperties((String)dispatchTask.first, (String)dispatchTask.second, (AppInfo)dispatchTask.third));
                    ((ServiceClient)dispatchTask.fifth).markActive();
                }
                catch (RemoteException remoteException) {
                    ((ServiceClient)dispatchTask.fifth).log().error.report("Failed to get conditional properties; remote exception", (String)dispatchTask.first, (String)dispatchTask.second, remoteException);
                    return;
                }
                finally {
                    ((ServiceClient)dispatchTask.fifth).utils().deliver((W_2)dispatchTask.fourth, arrayList);
                }
                return;
            }
            case 3: {
                DispatchTask dispatchTask = this;
                RequestLoader requestLoader = (RequestLoader)dispatchTask.first;
                // Throws NullPointerException early if no loader was supplied.
                requestLoader.getClass();
                LoadRequest loadRequest = (LoadRequest)dispatchTask.second;
                // Immediate requests load on the calling thread; others go to the loader's
                // executor.
                if (loadRequest.immediate) {
                    LoadResult loadResult = (LoadResult)dispatchTask.third;
                    loadResult.setStatus(1);
                    try {
                        loadResult.setValue(requestLoader.load(loadRequest));
                        loadResult.finish();
                    }
                    catch (LoadException exception) {
                        loadResult.setError(exception);
                    }
                    return;
                }
                LoadTask loadTask = new LoadTask(requestLoader, loadRequest, 0);
                ((ThreadPoolExecutor)requestLoader.executor).execute(loadTask);
                TaskCallback callback = new TaskCallback(12, dispatchTask);
                ((RequestWatcher)dispatchTask.fourth).observe((LoadRequest)dispatchTask.second, (Executor)dispatchTask.fifth, callback);
                return;
            }
            case 4: {
                DispatchTask dispatchTask = this;
                IncomingMessageHandler incomingMessageHandler = (IncomingMessageHandler)dispatchTask.first;
                Promise promise = Service.invokeServiceMethod((Service)incomingMessageHandler.owner.holder.service, (Integer)dispatchTask.second, (JSONObject)dispatchTask.third);
                // A null promise means there is nothing to reply to.
                if (promise == null) return;
                // Keyed by the caller's context id so the pending promise can be found later.
                Service.getPromiseContextMap((Service)incomingMessageHandler.owner.holder.service).put((Integer)dispatchTask.fourth, promise);
                // Separate repliers for latest, resolve and reject, each built around this task.
                promise.addLatestListener(new ResultReplier(2, dispatchTask));
                promise.addResolveListener(new ResultReplier(1, dispatchTask));
                promise.addRejectListener(new ResultReplier(0, dispatchTask));
                return;
            }
        }
        // Reached by kind 5 and any other kind not handled above. The arrays are one-element
        // holders read when the task runs, not when it is built.
        DispatchTask dispatchTask = this;
        String text = ((String[])dispatchTask.third)[0];
        ((TextView)dispatchTask.second).setText(text);
        if (((boolean[])dispatchTask.fourth)[0]) {
            ((ProgressBar)dispatchTask.fifth).setVisibility(0);
            ((TextView)dispatchTask.first).setVisibility(0);
        }
    }

    public DispatchTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public DispatchTask(ServiceClient client, String firstValue, String secondValue, AppInfo appInfo, W_2 resultCallback) {
        this.kind = 2;
        this.first = firstValue;
        this.second = secondValue;
        this.third = appInfo;
        this.fourth = resultCallback;
        this.fifth = client;
    }

    /**
     * Slots match case 1: the reference in second, the other string in fourth.
     */
    public DispatchTask(ServiceClient client, AtomicReference atomicReference, String firstValue, String secondValue, AppInfo appInfo) {
        this.kind = 1;
        this.second = atomicReference;
        this.first = firstValue;
        this.fourth = secondValue;
        this.third = appInfo;
        this.fifth = client;
    }

    /**
     * Slots match the fall-through body, with otherTextView in first.
     */
    public DispatchTask(TextView textView, String[] textHolder, boolean[] visibleFlag, ProgressBar progressBar, TextView otherTextView) {
        this.kind = 5;
        this.second = textView;
        this.third = textHolder;
        this.fourth = visibleFlag;
        this.fifth = progressBar;
        this.first = otherTextView;
    }
}
