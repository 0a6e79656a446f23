package com.dortatix.sdk;

public abstract class SdkEventListener {
  public abstract void verify();
}
