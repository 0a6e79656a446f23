/*
 * When fired, this trigger schedules a WebViewTask carrying both URLs on the host activity's UI
 * thread.
 */
package com.dortatix.sdk;

import android.app.Activity;

import com.dortatix.jarviswebview.JarvisWebView;

import app.support.WebViewTask;
import promise.Trigger;

public final class UiThreadTrigger implements Trigger {
  public final AppActivity activity;
  
  public final AppActivity host;
  
  public final String sdkUrl;
  
  public final String initUrl;
  
  public UiThreadTrigger(AppActivity activity, AppActivity host, String sdkUrl, String initUrl) {
    this.activity = activity;
    this.host = host;
    this.sdkUrl = sdkUrl;
    this.initUrl = initUrl;
  }
  
  @Override
  public final void onTrigger(Object result) {
    AppActivity appActivity = this.activity;
    // The web view is read when the trigger fires, not at construction, so the task gets whatever
    // webView the activity holds at that moment.
    JarvisWebView jarvisWebView = appActivity.webView;
    Activity hostActivity = this.host;
    hostActivity.runOnUiThread(new WebViewTask(this.sdkUrl, this.initUrl, jarvisWebView, 13, false));
  }
}
