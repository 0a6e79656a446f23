/*
 * Static helpers that read and write single boolean or string values in a MODE_PRIVATE preferences
 * file named by the domain argument; reads return the given default when the key is absent.
 */
package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHandler {

  public static boolean getBooleanFromCache(Context context, String sharedPreferencesDomain, String sharedPreferencesKey, boolean defaultValue) {
    return context.getSharedPreferences(sharedPreferencesDomain, context.MODE_PRIVATE)
      .getBoolean(sharedPreferencesKey, defaultValue);
  }

  public static String getStringFromCache(Context context, String sharedPreferencesDomain, String sharedPreferencesKey, String defaultValue) {
    return context.getSharedPreferences(sharedPreferencesDomain, context.MODE_PRIVATE)
      .getString(sharedPreferencesKey, defaultValue);
  }

  /**
   * When isAsync is true, apply updates memory at once and writes to disk in the background; when
   * false, commit writes synchronously on the calling thread. Every call in PushNotifications
   * passes true.
   */
  public static void saveBooleanValueInCache(Context context, String sharedPreferencesDomain, String sharedPreferencesKey, boolean value, boolean isAsync) {
    SharedPreferences.Editor editor = context.getSharedPreferences(sharedPreferencesDomain, context.MODE_PRIVATE)
        .edit();
    editor.putBoolean(sharedPreferencesKey, value);

    if(isAsync) {
      editor.apply();
    } else {
      editor.commit();
    }
  }

  /**
   * A null value removes the key, so getStringFromCache then returns its default.
   */
  public static void saveStringValueInCache(Context context, String sharedPreferencesDomain, String sharedPreferencesKey, String value, boolean isAsync) {
    SharedPreferences.Editor editor = context.getSharedPreferences(sharedPreferencesDomain, context.MODE_PRIVATE)
      .edit();
    editor.putString(sharedPreferencesKey, value);

    if(isAsync) {
      editor.apply();
    } else {
      editor.commit();
    }
  }

}
