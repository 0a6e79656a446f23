/*
 * Static check of whether background timers are still running in the logging or auth service, with
 * each service looked up by its lowercased enum name.
 */
package com.dortatix.sdk;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.logging.Logging;

import java.util.Locale;

public final class ServiceTimers {
  public AppActivity activity;
  
  // True while either the logging or the auth service still has a live timer.
  public static boolean hasActiveTimers() {
    String loggingName = ServiceManager.ServiceName.Logging.name();
    Locale locale = Locale.US;
    Logging logging = (Logging)ServiceManager.getService(loggingName.toLowerCase(locale));
    // Logging is checked first. An absent service counts as having no timer, so auth is queried
    // only when logging is absent or idle.
    if (logging == null || !logging.isTimersAlive()) {
      Auth auth = (Auth)ServiceManager.getService(ServiceManager.ServiceName.Auth.name().toLowerCase(locale));
      if (auth == null || !auth.isTimerAlive())
        return false; 
    } 
    return true;
  }
}
