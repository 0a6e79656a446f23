package com.dortatix.cloud.logging.type;

import com.apollographql.apollo.api.ScalarType;

/**
 * The schema's custom scalars: JSON carries any JSON value (a Map here).
 */
public enum CustomType implements ScalarType {
  JSON {
    @Override
    public String typeName() {
      return "JSON";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  }
}
