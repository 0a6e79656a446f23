/*
 * Runs on the request handler thread and sorts each incoming message. A message carrying
 * serviceNotification is an event for a call still in progress: it goes to the promise stored
 * under its context number, and no reply is sent. Any other message is a request: its command and
 * parsed arguments are queued on the service's call executor as a DispatchTask, together with the
 * context and the replyTo messenger.
 */
package com.dortatix.framework.services;

import app.tasks.DispatchTask;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONObject;

import promise.Promise;

public final class IncomingMessageHandler implements Handler.Callback {

    public final HandlerThreadRunner owner;

    public IncomingMessageHandler(HandlerThreadRunner owner) {

        this.owner = owner;

    }

    @Override
    public final boolean handleMessage(Message msg) {

        // Starts at 0 so the error path can still build its reply when reading the bundle throws
        // before the command is known.
        int command = 0;

        try {

            BaseBundle requestMessage = msg.getData();

            command = requestMessage.getInt("serviceCommand");

            final HandlerThreadRunner handler = this.owner;

            int requestCommandContext = requestMessage.getInt("serviceCommandContext");

            String arguments = requestMessage.getString("serviceArguments");

            String notification = requestMessage.getString("serviceNotification");

            if (notification != null) {

                // A missing entry, for example after a done or error reply removed it, means the
                // notification is dropped.
                Promise promise = (Promise) Service.getPromiseContextMap((Service) handler.listener.target).get(requestCommandContext);

                if (promise != null) {

                    promise.dispatchToEventListeners(new JSONObject(notification));

                }

                return true;

            }

            // Missing or malformed arguments throw, and the request is answered with an error.
            JSONObject jsonArguments = new JSONObject(arguments);

            Messenger replyTo = msg.replyTo;

            Service.getCallsExecutor((Service) handler.listener.target).execute(new DispatchTask(this, command, jsonArguments, requestCommandContext, replyTo, 4));

        } catch (Exception e) {

            // Only a request carries replyTo; it gets the error reply that a failed call gets.
            if (msg.replyTo != null) {
                new ResultReplier(0, new DispatchTask(this, command, null, msg.getData().getInt("serviceCommandContext"), msg.replyTo, 4)).onTrigger(null);
            }

        }

        return true;

    }

}
