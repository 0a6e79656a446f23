/*
 * Turns an event fired on a caller's promise into a handler message that carries only the call's
 * context number and the event JSON as text, so the request handler thread passes it to the
 * promise registered under that context.
 */
package com.dortatix.framework.services;

import android.os.Bundle;
import android.os.Message;

import org.json.JSONObject;

import promise.Trigger;

public final class NotificationForwarder implements Trigger {

    public final Service service;
    public final int requestContext;

    public NotificationForwarder(Service service, int requestContext) {

        this.service = service;
        this.requestContext = requestContext;

    }

    @Override
    public final void onTrigger(Object obj) {

        Message requestMessage = new Message();
        Bundle requestMessageData = new Bundle();

        requestMessageData.putInt("serviceCommandContext", this.requestContext);
        requestMessageData.putString("serviceNotification", ((JSONObject) obj).toString());

        requestMessage.setData(requestMessageData);

        this.service.mRequestHandler.sendMessage(requestMessage);


    }

}
