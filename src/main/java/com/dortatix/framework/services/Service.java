/*
 * Base class for a named service whose methods are called by integer command through a dedicated
 * message handler thread. The initialize method registers the service, builds the call executor
 * and, once internalServiceInitialize resolves, starts the thread that creates mRequestHandler.
 * The call method waits on the lock until that handler exists, posts the request, and routes the
 * returned promise's events back through the handler. Subclasses fill the command and parameter
 * maps in setServiceMethodsMap, and callServiceMethod uses them to invoke a public method
 * reflectively with arguments taken from the JSON.
 */
package com.dortatix.framework.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.kernel.IServiceRegisterHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import messaging.ReplyHandler;

import promise.Promise;

import logging.MessageFormatter;

public abstract class Service {
    public Context mContext = null;
    protected Handler mRequestHandler;
    protected String mServiceName;
    private final Object mRequestHandlerWaitLock = new Object();
    /**
     * Maps a command number to the name of the method it invokes.
     */
    protected final HashMap<Integer, String> mServiceMethodsMap = new HashMap<>();
    /**
     * Keyed by method name; the JSON keys and parameter classes are read by matching index.
     */
    protected final HashMap<String, String[]> mNativeMethodParamNames = new HashMap<>();
    protected final HashMap<String, Class[]> mNativeMethodParamTypes = new HashMap<>();
    private ThreadPoolExecutor mCallsExecutor;
    /**
     * Pre-incremented in call, so the first context number is 1 and each call on this service gets
     * a new one.
     */
    private int mRequestContext = 0;
    /**
     * Keyed by context number; ResultReplier removes an entry when it sends the done or error
     * reply.
     */
    private final HashMap<Integer, Promise> mPromiseContextMap = new HashMap<>();

    public Promise internalServiceInitialize() {
        return Promise.ofObject(null);
    }

    public Promise initialize(IServiceRegisterHandler registerHandler) {
        this.setServiceName();
        this.setServiceMethodsMap();

        registerHandler.registerService(this.mServiceName, this);

        int numberOfCores = Runtime.getRuntime().availableProcessors();
        // Fixed at twice the core count, e.g. 4 cores give 8 threads, with an unbounded queue so
        // extra calls wait instead of being rejected.
        this.mCallsExecutor = new ThreadPoolExecutor(numberOfCores * 2, numberOfCores * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        Promise initialize = this.internalServiceInitialize();
        // Once initialized, start the thread that owns the request handler
        initialize.addResolveListener(new ResultReplier(3, this));

        return initialize;
    }

    private Promise callServiceMethod(Integer command, JSONObject arguments) {
        Promise onResult = new Promise();
        // A command of -1 is rejected without looking up any method.
        if (!Service.isValidCommand(command)) {
            onResult.reject(null);
            return onResult;
        }

        Method method = null;
        String methodName = this.mServiceMethodsMap.get(command);
        String[] methodParamNames = this.mNativeMethodParamNames.get(methodName);
        Class[] methodParamTypes = this.mNativeMethodParamTypes.get(methodName);
        Object[] methodParamArguments;

        try {
            if (methodName != null) {
                // getMethod finds only public methods, so every mapped method must be public and
                // declared with exactly these parameter types.
                method = this.getClass().getMethod(methodName, methodParamTypes);
                method.setAccessible(true);

                if (methodParamNames != null) {
                    short argumentIndex = (short) 0;
                    methodParamArguments = new Object[methodParamNames.length];

                    for (String paramName : methodParamNames) {
                        if (!paramName.isEmpty()) {
                            methodParamArguments[argumentIndex] =
                                    MessageFormatter.extractArgument(methodParamTypes[argumentIndex], arguments, paramName);
                            argumentIndex = (short) (argumentIndex + 1);
                        }
                    }
                } else {
                    methodParamArguments = null;
                }

                // The invoked method must return a Promise; any failure thrown while invoking it
                // falls to the catch below and ends in a rejection.
                return (Promise) method.invoke(this, methodParamArguments);
            }
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[Service] Failed to call method: \"" + methodName + "\" " +
                    "in \"" + this.getClass().getSimpleName() + "\" service ,Exception: " + (e.getCause() != null ? e.getCause().toString() : e)));
        }
        // Reached both after an exception and when no method name is mapped for the command.
        onResult.reject(null);
        return onResult;
    }

    public static boolean isValidCommand(Integer command) {
        return command != -1;
    }

    public Promise call(Integer command, String commandArguments) {
        final Promise onResult = new Promise();
        try {

            final int currentCommandContext = ++mRequestContext;

            Message requestMessage = new Message();
            // Replies are handled on the main looper, where ReplyHandler acts on onResult.
            requestMessage.replyTo = new Messenger(new ReplyHandler(Looper.getMainLooper(), onResult));

            Bundle requestMessageData = new Bundle();
            requestMessageData.putInt("serviceCommand", command);
            requestMessageData.putInt("serviceCommandContext", currentCommandContext);
            requestMessageData.putString("serviceArguments", commandArguments);
            requestMessage.setData(requestMessageData);

            // Blocks the calling thread until HandlerThreadRunner publishes the handler and calls
            // notify.
            synchronized (this.mRequestHandlerWaitLock) {
                if (this.mRequestHandler == null) {
                    this.mRequestHandlerWaitLock.wait();
                }
            }

            this.mRequestHandler.sendMessage(requestMessage);

            // Each event the promise fires is forwarded as a notification message for this
            // context.
            onResult.addEventListener(new NotificationForwarder(this, currentCommandContext));

        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format(StringJoins.join("[Service] Exception (call): ", e)));
        }

        return onResult;
    }

    public String getServiceName() {
        return this.mServiceName;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public static Object getRequestHandlerWaitLock(Service service) {
        return service.mRequestHandlerWaitLock;
    }

    public static HashMap getPromiseContextMap(Service service) {
        return service.mPromiseContextMap;
    }

    public static ThreadPoolExecutor getCallsExecutor(Service service) {
        return service.mCallsExecutor;
    }

    public static Promise invokeServiceMethod(Service service, Integer command, JSONObject commandArguments) {
        return service.callServiceMethod(command, commandArguments);
    }

    public abstract void setServiceName();

    public abstract void setServiceMethodsMap();

}
