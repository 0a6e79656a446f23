package com.dortatix.sdk;

public abstract class SdkEventListener {}
