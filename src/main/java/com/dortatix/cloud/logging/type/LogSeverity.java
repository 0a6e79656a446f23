/*
 * Log severity levels, each paired with the lowercase string sent on the wire.
 */
package com.dortatix.cloud.logging.type;

public enum LogSeverity {
  CRITICAL("critical"),

  ERROR("error"),

  WARNING("warning"),

  INFO("info"),

  DEBUG("debug"),

  /**
   * Returned for unknown raw values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  LogSeverity(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return this.rawValue;
  }

  /**
   * Case-sensitive linear scan: "error" gives ERROR, while "ERROR" or null gives $UNKNOWN.
   */
  public static LogSeverity safeValueOf(String rawValue) {
    for (LogSeverity enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
