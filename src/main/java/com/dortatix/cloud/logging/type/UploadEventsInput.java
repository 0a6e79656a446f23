/*
 * Wraps a required list of LogEventInput as the batch input for an upload. marshaller writes it as
 * one "events" list in which each entry goes through that event's own marshaller, so the whole
 * batch serializes as nested objects; equals and hashCode defer to the list.
 */
package com.dortatix.cloud.logging.type;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.List;

public final class UploadEventsInput implements InputType {
  /**
   * An empty list is accepted and is written as an empty events list.
   */
  private final List<LogEventInput> events;

  private volatile transient int $hashCode;

  private volatile transient boolean $hashCodeMemoized;

  UploadEventsInput(List<LogEventInput> events) {
    this.events = events;
  }

  public List<LogEventInput> events() {
    return this.events;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeList("events", new InputFieldWriter.ListWriter() {
          @Override
          public void write(InputFieldWriter.ListItemWriter writer) throws IOException {
            for (final LogEventInput $item : events) {
              // A null entry is written as a null item rather than skipped.
              writer.writeObject($item != null ? $item.marshaller() : null);
            }
          }
        });
      }
    };
  }

  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      // An empty list hashes to 1, so an empty batch gives 1000003 ^ 1 = 1000002.
      h ^= events.hashCode();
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
    if (o instanceof UploadEventsInput) {
      UploadEventsInput that = (UploadEventsInput) o;
      return this.events.equals(that.events);
    }
    return false;
  }

  public static final class Builder {
    private List<LogEventInput> events;

    Builder() {
    }

    public Builder events(List<LogEventInput> events) {
      this.events = events;
      return this;
    }

    public UploadEventsInput build() {
      Utils.checkNotNull(events, "events == null");
      return new UploadEventsInput(events);
    }
  }
}
