package com.dortatix.sdk;

import android.app.Activity;

import com.dortatix.jarviswebview.JarvisWebView;

import app.support.WebViewTask;
import promise.Trigger;

public final class UiThreadTrigger implements Trigger {
  public final AppActivity activity;
  
  public final AppActivity host;
  
  public final String title;
  
  public final String message;
  
  public UiThreadTrigger(AppActivity paramAppActivity1, AppActivity paramAppActivity2, String paramString1, String paramString2) {
    this.activity = paramAppActivity1;
    this.host = paramAppActivity2;
    this.title = paramString1;
    this.message = paramString2;
  }
  
  @Override
  public final void onTrigger(Object paramObject) {
    AppActivity appActivity = this.activity;
    String str = appActivity.devUrl;
    JarvisWebView jarvisWebView = appActivity.webView;
    Activity hostActivity = this.host;
    hostActivity.runOnUiThread(new WebViewTask(this.title, this.message, jarvisWebView, 13, false));
  }
}
