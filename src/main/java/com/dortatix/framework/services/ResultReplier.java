/*
 * Sends the outcome of a dispatched call back to its caller's Messenger, or starts the request
 * handler thread, depending on the kind given at construction. For kinds 0 and 1 the target is a
 * DispatchTask whose first item is the IncomingMessageHandler, fourth the context number and fifth
 * the reply messenger. The context's promise entry is removed before the reply goes out, so later
 * notifications for it are dropped. Each reply puts type and result into the message bundle, where
 * result is JSON text with a single serviceResponse key.
 */
package com.dortatix.framework.services;

import app.tasks.DispatchTask;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import strings.StringJoins;

import org.json.JSONObject;

import promise.Trigger;

import logging.MessageFormatter;

public final class ResultReplier implements Trigger {

    public final int kind;
    public final Object target;

    public ResultReplier(int kind, Object target) {

        this.kind  = kind;
        this.target = target;

    }

    // kind 0: error reply, 1: done reply, 2: event reply, otherwise: start the request handler thread
    @Override
    public final void onTrigger(final Object obj) {

        switch (kind) {

            case 0:
            {

                DispatchTask task = (DispatchTask) target;

                Service.getPromiseContextMap((Service) ((IncomingMessageHandler) task.first).owner.listener.target).remove((Integer) task.fourth);

                Message responseMessage = Message.obtain();

                Bundle data = responseMessage.getData();
                data.putString("type", "error");

                JSONObject resultJSON = new JSONObject();

                try {

                    // Null becomes an empty string because org.json's put with a null value
                    // removes the key, which would leave serviceResponse out of the reply.
                    resultJSON.put("serviceResponse", (obj == null) ? "" : obj);

                }
                catch (Exception e) {

                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Service] (onFail) failed to add data to JSON ", e)));

                }

                data.putString("result", resultJSON.toString());

                responseMessage.setData(data);

                // A RemoteException, for example when the caller's process is gone, is swallowed
                // and the reply is lost without logging.
                try {

                    ((Messenger) task.fifth).send(responseMessage);

                }
                catch (RemoteException e) {

                }

                return;

            }

            case 1:
            {

                DispatchTask task = (DispatchTask) target;

                Service.getPromiseContextMap((Service) ((IncomingMessageHandler) task.first).owner.listener.target).remove((Integer) task.fourth);

                Message responseMessage = Message.obtain();

                Bundle data = responseMessage.getData();
                data.putString("type", "done");

                JSONObject resultJSON = new JSONObject();

                try {

                    resultJSON.put("serviceResponse", (obj == null) ? "" : obj);

                }
                catch (Exception e) {

                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Service] (onDone) failed to add data to JSON ", e)));

                }

                data.putString("result", resultJSON.toString());

                responseMessage.setData(data);

                try {

                    ((Messenger) task.fifth).send(responseMessage);

                }
                catch (RemoteException e) {

                }

                return;

            }

            // The map entry is kept here because an event does not end the call, and later events
            // still need the promise.
            case 2:
            {

                Message responseMessage = Message.obtain();

                Bundle data = responseMessage.getData();
                data.putString("type", "event");

                JSONObject resultJSON = new JSONObject();

                try {

                    resultJSON.put("serviceResponse", (obj == null) ? "" : obj);

                }
                catch (Exception e) {

                    Log.e("mce", MessageFormatter.format(StringJoins.join("[Service] (onEvent) failed to add data to JSON ", e)));

                }

                data.putString("result", resultJSON.toString());

                responseMessage.setData(data);

                try {

                    ((Messenger) ((DispatchTask) target).fifth).send(responseMessage);

                }
                catch (RemoteException e) {

                }

                return;

            }

            // Used by Service.initialize with kind 3, where target is the Service itself;
            // HandlerThreadRunner reads it back through listener.target.
            default:
            {

                new Thread(new HandlerThreadRunner(this)).start();

            }

        }

    }

}
