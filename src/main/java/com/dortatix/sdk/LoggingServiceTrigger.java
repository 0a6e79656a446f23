/*
 * When fired, looks up the logging service and stores it on the SdkCore; the stored value is null
 * if that service isn't registered.
 */
package com.dortatix.sdk;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.logging.Logging;

import java.util.Locale;

import promise.Trigger;

public final class LoggingServiceTrigger implements Trigger {
  public final SdkCore core;
  
  public LoggingServiceTrigger(SdkCore core) {
    this.core = core;
  }
  
  @Override
  public final void onTrigger(Object result) {
    // Locale.US keeps the lowercased service key the same whatever the device locale is.
    Logging logging = (Logging)ServiceManager.getService(ServiceManager.ServiceName.Logging.name().toLowerCase(Locale.US));
    this.core.logging = logging;
  }
}
