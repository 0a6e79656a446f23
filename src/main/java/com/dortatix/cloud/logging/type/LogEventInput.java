/*
 * Holds one log event as an immutable GraphQL input object for the Apollo client. Callers fill a
 * Builder, whose build checks that the seven required fields are set before calling the
 * package-private constructor. context and package_version stay wrapped in Input so that "never
 * set" and "set to null" remain different. marshaller writes every field by name through an
 * InputFieldWriter, nesting PackageVersionInput's own marshaller, and equals and hashCode cover
 * the same nine fields.
 */
package com.dortatix.cloud.logging.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class LogEventInput implements InputType {
  private final String event_time;

  private final String event_id;

  private final String event_type;

  private final String framework_id;

  /**
   * Kept by reference and written as one value of the JSON custom type, not field by field.
   */
  private final Map event_info;

  private final LogSeverity event_severity;

  private final List<String> event_source;

  /**
   * When the builder never set it, defined is false and marshal leaves the key out of the output
   * entirely.
   */
  private final Input<Map> context;

  private final Input<PackageVersionInput> package_version;

  /**
   * Cached result of hashCode; it stays valid only while the map and list held by reference are
   * left unchanged.
   */
  private volatile transient int $hashCode;

  private volatile transient boolean $hashCodeMemoized;

  LogEventInput(String event_time, String event_id, String event_type, String framework_id,
      Map event_info, LogSeverity event_severity, List<String> event_source, Input<Map> context,
      Input<PackageVersionInput> package_version) {
    this.event_time = event_time;
    this.event_id = event_id;
    this.event_type = event_type;
    this.framework_id = framework_id;
    this.event_info = event_info;
    this.event_severity = event_severity;
    this.event_source = event_source;
    this.context = context;
    this.package_version = package_version;
  }

  public String event_time() {
    return this.event_time;
  }

  public String event_id() {
    return this.event_id;
  }

  public String event_type() {
    return this.event_type;
  }

  public String framework_id() {
    return this.framework_id;
  }

  /**
   * Generic event data (json)
   */
  public Map event_info() {
    return this.event_info;
  }

  /**
   * One of the enums for event severity
   */
  public LogSeverity event_severity() {
    return this.event_severity;
  }

  public List<String> event_source() {
    return this.event_source;
  }

  /**
   * Any json
   */
  public Map context() {
    // Returns only the wrapped value, so an absent context and one explicitly set to null both
    // read as null here; only marshaller and equals see the difference.
    return this.context.value;
  }

  public PackageVersionInput package_version() {
    return this.package_version.value;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("event_time", event_time);
        writer.writeString("event_id", event_id);
        writer.writeString("event_type", event_type);
        writer.writeString("framework_id", framework_id);
        writer.writeCustom("event_info", CustomType.JSON, event_info);
        // Sends the lowercase raw string, e.g. ERROR becomes "error" and $UNKNOWN becomes
        // "$UNKNOWN".
        writer.writeString("event_severity", event_severity.rawValue());
        // Each string becomes one list item in list order; the list is walked when marshal runs,
        // not when the object is built.
        writer.writeList("event_source", new InputFieldWriter.ListWriter() {
          @Override
          public void write(InputFieldWriter.ListItemWriter writer) throws IOException {
            for (final String $item : event_source) {
              writer.writeString($item);
            }
          }
        });
        // Absent means no key at all; defined with a null value, as after the builder's
        // context(null), writes an explicit null.
        if (context.defined) {
          writer.writeCustom("context", CustomType.JSON, context.value != null ? context.value : null);
        }
        if (package_version.defined) {
          writer.writeObject("package_version", package_version.value != null ? package_version.value.marshaller() : null);
        }
      }
    };
  }

  /**
   * Starts at 1 and, for each field in order, multiplies by 1000003 and XORs in that field's hash,
   * letting int overflow wrap; the result is computed once and cached.
   */
  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= event_time.hashCode();
      h *= 1000003;
      h ^= event_id.hashCode();
      h *= 1000003;
      h ^= event_type.hashCode();
      h *= 1000003;
      h ^= framework_id.hashCode();
      h *= 1000003;
      h ^= event_info.hashCode();
      h *= 1000003;
      h ^= event_severity.hashCode();
      h *= 1000003;
      h ^= event_source.hashCode();
      h *= 1000003;
      h ^= context.hashCode();
      h *= 1000003;
      h ^= package_version.hashCode();
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // instanceof also rejects null; build guarantees the required fields are non-null, so calling
    // equals on them needs no null check.
    if (o instanceof LogEventInput) {
      LogEventInput that = (LogEventInput) o;
      return this.event_time.equals(that.event_time)
       && this.event_id.equals(that.event_id)
       && this.event_type.equals(that.event_type)
       && this.framework_id.equals(that.framework_id)
       && this.event_info.equals(that.event_info)
       && this.event_severity.equals(that.event_severity)
       && this.event_source.equals(that.event_source)
       && this.context.equals(that.context)
       && this.package_version.equals(that.package_version);
    }
    return false;
  }

  public static final class Builder {
    private String event_time;

    private String event_id;

    private String event_type;

    private String framework_id;

    private Map event_info;

    private LogSeverity event_severity;

    private List<String> event_source;

    /**
     * Absent by default, so the field is omitted unless a setter is called.
     */
    private Input<Map> context = Input.absent();

    private Input<PackageVersionInput> package_version = Input.absent();

    Builder() {
    }

    public Builder event_time(String event_time) {
      this.event_time = event_time;
      return this;
    }

    public Builder event_id(String event_id) {
      this.event_id = event_id;
      return this;
    }

    public Builder event_type(String event_type) {
      this.event_type = event_type;
      return this;
    }

    public Builder framework_id(String framework_id) {
      this.framework_id = framework_id;
      return this;
    }

    /**
     * Generic event data (json)
     */
    public Builder event_info(Map event_info) {
      this.event_info = event_info;
      return this;
    }

    /**
     * One of the enums for event severity
     */
    public Builder event_severity(LogSeverity event_severity) {
      this.event_severity = event_severity;
      return this;
    }

    public Builder event_source(List<String> event_source) {
      this.event_source = event_source;
      return this;
    }

    /**
     * Any json
     */
    public Builder context(Map context) {
      // fromNullable marks the Input as defined even for null, so passing null sends an explicit
      // null instead of omitting the field.
      this.context = Input.fromNullable(context);
      return this;
    }

    public Builder package_version(PackageVersionInput package_version) {
      this.package_version = Input.fromNullable(package_version);
      return this;
    }

    /**
     * Any json
     */
    public Builder contextInput(Input<Map> context) {
      // Takes the wrapper as given, so Input.absent() here clears a value set earlier; only the
      // wrapper itself must be non-null.
      this.context = Utils.checkNotNull(context, "context == null");
      return this;
    }

    public Builder package_versionInput(Input<PackageVersionInput> package_version) {
      this.package_version = Utils.checkNotNull(package_version, "package_version == null");
      return this;
    }

    /**
     * Checks the required fields in declaration order and throws on the first null one; the map
     * and list are handed over by reference, not copied.
     */
    public LogEventInput build() {
      Utils.checkNotNull(event_time, "event_time == null");
      Utils.checkNotNull(event_id, "event_id == null");
      Utils.checkNotNull(event_type, "event_type == null");
      Utils.checkNotNull(framework_id, "framework_id == null");
      Utils.checkNotNull(event_info, "event_info == null");
      Utils.checkNotNull(event_severity, "event_severity == null");
      Utils.checkNotNull(event_source, "event_source == null");
      return new LogEventInput(event_time, event_id, event_type, framework_id, event_info, event_severity, event_source, context, package_version);
    }
  }
}
