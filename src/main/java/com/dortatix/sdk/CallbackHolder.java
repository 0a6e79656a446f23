/*
 * Holds one process-wide CallbackRegistry, created when the class loads and shared through a
 * static field.
 */
package com.dortatix.sdk;

public abstract class CallbackHolder {
  public static final CallbackRegistry callbacks = new CallbackRegistry();
}
