/*
 * Provides a service named jarvisRouter that forwards a service name, request code and data string
 * to ServiceManager.serviceCall and returns its promise. Initialization resolves at once with
 * null, and it registers no request codes of its own.
 */
package com.dortatix.framework.services.jarvisrouter;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;

import promise.Promise;

public class JarvisRouter extends Service {

    @Override
    public Promise internalServiceInitialize() {
        return Promise.ofObject(null);
    }

    public Promise executeRequest(String service, Integer request, String data) {
        return ServiceManager.serviceCall(service, request, data);
    }

    @Override
    public void setServiceMethodsMap() {}

    @Override
    public void setServiceName() {
        mServiceName = "jarvisRouter";
    }
}
