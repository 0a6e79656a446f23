/*
 * Outcomes of an event upload, each raw value spelled the same as its constant name; safeValueOf
 * turns a received string into a constant, with $UNKNOWN for anything not listed.
 */
package com.dortatix.cloud.logging.type;

public enum UploadEventStatus {
  OK("OK"),

  OK_SCHEMA_WARNING("OK_SCHEMA_WARNING"),

  ERROR_JSON_PARSING("ERROR_JSON_PARSING"),

  ERROR_SCHEMA("ERROR_SCHEMA"),

  ERROR_LOG_TOO_LARGE("ERROR_LOG_TOO_LARGE"),

  ERROR_INVALID_TIME("ERROR_INVALID_TIME"),

  ERROR_SOURCE("ERROR_SOURCE"),

  ERROR_STORAGE("ERROR_STORAGE"),

  ERROR_OTHER("ERROR_OTHER"),

  /**
   * Returned for unknown raw values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  UploadEventStatus(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return this.rawValue;
  }

  /**
   * Exact match only, so "ok" gives $UNKNOWN rather than OK.
   */
  public static UploadEventStatus safeValueOf(String rawValue) {
    for (UploadEventStatus enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
