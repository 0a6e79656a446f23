package com.dortatix.framework.internals;

import promise.Trigger;

/**
 * The older promise API, written on promise.Promise: its chain calls keep this type.
 */
public class Promise extends promise.Promise {

    public static Promise resolveImmediate(Object result) {
        Promise promise = new Promise();
        promise.resolve(result);
        return promise;
    }

    public static Promise rejectImmediate(Object result) {
        Promise promise = new Promise();
        promise.reject(result);
        return promise;
    }

    @Override
    public Promise onDone(Trigger trigger) {
        super.onDone(trigger);
        return this;
    }

    @Override
    public Promise onFail(Trigger trigger) {
        super.onFail(trigger);
        return this;
    }

    @Override
    public Promise onEvent(Trigger trigger) {
        super.onEvent(trigger);
        return this;
    }

    @Override
    public Promise onNotify(Trigger trigger) {
        super.onNotify(trigger);
        return this;
    }
}
