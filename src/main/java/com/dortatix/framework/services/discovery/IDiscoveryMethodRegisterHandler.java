package com.dortatix.framework.services.discovery;

/**
 * Receives each discovery method as it initializes, keyed by its name.
 */
public interface IDiscoveryMethodRegisterHandler {
    void registerDiscoveryMethod(String discoveryMethodName, DiscoveryMethod discoveryMethod);
}
