package com.dortatix.framework.kernel;

import com.dortatix.framework.services.Service;

public interface IServiceRegisterHandler {
    void registerService(String name, Service instance);
}
