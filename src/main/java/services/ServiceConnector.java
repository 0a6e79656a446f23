/*
 * Contract for starting an action from a context and options with a result callback, and for
 * invoking it, with reflection failures passed to the caller.
 */
package services;

import options.ActionOptions;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import callbacks.ActionCallback;

public interface ServiceConnector {
    void startAction(Context context, ActionOptions options, ActionCallback callback);

    void invokeAction(ActionCallback callback) throws IllegalAccessException, InvocationTargetException;
}
