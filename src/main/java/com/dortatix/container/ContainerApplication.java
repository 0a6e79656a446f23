/*
 * Prepares the application process: attachBaseContext attaches the base context and installs
 * MultiDex through attachBaseAndInit, then onCreate obtains the Firebase Analytics instance so
 * analytics starts with the app.
 */
package com.dortatix.container;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ContainerApplication extends Application {
  public final void attachBaseAndInit(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }

  @Override
  public final void attachBaseContext(Context base) {
    attachBaseAndInit(base);
    MultiDex.install(this);
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    FirebaseAnalytics.getInstance(this);
  }
}
