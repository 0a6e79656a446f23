/*
 * Holds a package version as two required strings, raw and normalized, as an immutable GraphQL
 * input object. The Builder rejects either being null, and marshaller writes both under those
 * names; LogEventInput nests this marshaller for its package_version field.
 */
package com.dortatix.cloud.logging.type;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

public final class PackageVersionInput implements InputType {
  private final String raw;

  private final String normalized;

  private volatile transient int $hashCode;

  private volatile transient boolean $hashCodeMemoized;

  PackageVersionInput(String raw, String normalized) {
    this.raw = raw;
    this.normalized = normalized;
  }

  public String raw() {
    return this.raw;
  }

  public String normalized() {
    return this.normalized;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("raw", raw);
        writer.writeString("normalized", normalized);
      }
    };
  }

  /**
   * With raw "a" (hash 97) the first step gives 1000003 ^ 97 = 999970, which is then multiplied by
   * 1000003 with int wraparound before normalized's hash is XORed in.
   */
  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= raw.hashCode();
      h *= 1000003;
      h ^= normalized.hashCode();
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
    if (o instanceof PackageVersionInput) {
      PackageVersionInput that = (PackageVersionInput) o;
      return this.raw.equals(that.raw)
       && this.normalized.equals(that.normalized);
    }
    return false;
  }

  public static final class Builder {
    private String raw;

    private String normalized;

    Builder() {
    }

    public Builder raw(String raw) {
      this.raw = raw;
      return this;
    }

    public Builder normalized(String normalized) {
      this.normalized = normalized;
      return this;
    }

    /**
     * Both fields are required, so equals and hashCode can call methods on them without null
     * checks.
     */
    public PackageVersionInput build() {
      Utils.checkNotNull(raw, "raw == null");
      Utils.checkNotNull(normalized, "normalized == null");
      return new PackageVersionInput(raw, normalized);
    }
  }
}
