package com.dortatix.cloud.logging;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.dortatix.cloud.logging.type.UploadEventStatus;
import com.dortatix.cloud.logging.type.UploadEventsInput;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Apollo operation for the UploadEvents mutation. The response holds a list of upload results.
 */
public final class UploadEventsMutation implements Mutation<UploadEventsMutation.Data, UploadEventsMutation.Data, UploadEventsMutation.Variables> {
  /**
   * Returned by operationId() and tied to the exact text of QUERY_DOCUMENT. Changing the query
   * without replacing this value leaves the two out of step.
   */
  public static final String OPERATION_ID = "ac8edb265eb8427515a3b65db8b79615e0289d54991c68d9bba461de2d371b63";

  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "mutation UploadEvents($input: UploadEventsInput!) {\n"
        + "  uploadEvents(input: $input) {\n"
        + "    __typename\n"
        + "    status\n"
        + "    queueMessageId\n"
        + "    shouldRetry\n"
        + "  }\n"
        + "}"
  );

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "UploadEvents";
    }
  };

  private final UploadEventsMutation.Variables variables;

  public UploadEventsMutation(UploadEventsInput input) {
    Utils.checkNotNull(input, "input == null");
    variables = new UploadEventsMutation.Variables(input);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public UploadEventsMutation.Data wrapData(UploadEventsMutation.Data data) {
    return data;
  }

  @Override
  public UploadEventsMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<UploadEventsMutation.Data> responseFieldMapper() {
    return new UploadEventsMutation.Data.Mapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<UploadEventsMutation.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<UploadEventsMutation.Data> parse(ByteString byteString,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Wraps the bytes in an okio Buffer so that both parse forms share the source-based path.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<UploadEventsMutation.Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<UploadEventsMutation.Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // The second and third arguments turn off automatic query persistence and always include the
    // query text, so the full document is sent.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Data from the response after executing this GraphQL operation
   */
  public static class Data implements Operation.Data {
    /**
     * The list is declared non-nullable and takes its input argument from the operation variable
     * named "input".
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forList("uploadEvents", "uploadEvents", new UnmodifiableMapBuilder<String, Object>(1).put("input", new UnmodifiableMapBuilder<String, Object>(2)
         .put("kind", "Variable")
         .put("variableName", "input")
       .build()).build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    final List<UploadEvent> uploadEvents;

    /**
     * toString and hashCode are computed once and cached. The fields are final, so the cache holds
     * while the list's contents stay unchanged. Because the cache is volatile, a racing thread can
     * at worst recompute the same value.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(List<UploadEvent> uploadEvents) {
      this.uploadEvents = Utils.checkNotNull(uploadEvents, "uploadEvents == null");
    }

    public List<UploadEvent> uploadEvents() {
      return this.uploadEvents;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeList($responseFields[0], uploadEvents, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (UploadEvent $item : (List<UploadEvent>) items) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "uploadEvents=" + uploadEvents
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return this.uploadEvents.equals(that.uploadEvents);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Each field is mixed in by multiplying by 1000003 and then applying xor. For an empty
        // list (hashCode 1), h = 1000003 ^ 1 = 1000002.
        int h = 1;
        h *= 1000003;
        h ^= uploadEvents.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final UploadEvent.Mapper uploadEventFieldMapper = new UploadEvent.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        final List<UploadEvent> uploadEvents = reader.readList($responseFields[0], new ResponseReader.ListReader<UploadEvent>() {
          @Override
          public UploadEvent read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<UploadEvent>() {
              @Override
              public UploadEvent read(ResponseReader reader) {
                return uploadEventFieldMapper.map(reader);
              }
            });
          }
        });
        return new Data(uploadEvents);
      }
    }
  }

  /**
   * One entry of the uploadEvents result list.
   */
  public static class UploadEvent {
    /**
     * Field order here fixes the indexes used by marshaller and Mapper. Only queueMessageId is
     * nullable.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("status", "status", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("queueMessageId", "queueMessageId", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("shouldRetry", "shouldRetry", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final UploadEventStatus status;

    final String queueMessageId;

    final boolean shouldRetry;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public UploadEvent(String __typename, UploadEventStatus status, String queueMessageId,
        boolean shouldRetry) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // status is required, so a response without it fails here instead of yielding an entry with
      // no status.
      this.status = Utils.checkNotNull(status, "status == null");
      this.queueMessageId = queueMessageId;
      this.shouldRetry = shouldRetry;
    }

    public String __typename() {
      return this.__typename;
    }

    public UploadEventStatus status() {
      return this.status;
    }

    public String queueMessageId() {
      return this.queueMessageId;
    }

    public boolean shouldRetry() {
      return this.shouldRetry;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // status is written as its raw value, the same form that Mapper reads back through
          // safeValueOf.
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], status.rawValue());
          writer.writeString($responseFields[2], queueMessageId);
          writer.writeBoolean($responseFields[3], shouldRetry);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "UploadEvent{"
          + "__typename=" + __typename + ", "
          + "status=" + status + ", "
          + "queueMessageId=" + queueMessageId + ", "
          + "shouldRetry=" + shouldRetry
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof UploadEvent) {
        UploadEvent that = (UploadEvent) o;
        // queueMessageId is the only field compared null-safely, matching its optional
        // declaration.
        return this.__typename.equals(that.__typename)
         && this.status.equals(that.status)
         && ((this.queueMessageId == null) ? (that.queueMessageId == null) : this.queueMessageId.equals(that.queueMessageId))
         && this.shouldRetry == that.shouldRetry;
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= status.hashCode();
        h *= 1000003;
        // A null queueMessageId hashes as 0, so entries that are equal with a null id also hash
        // alike.
        h ^= (queueMessageId == null) ? 0 : queueMessageId.hashCode();
        h *= 1000003;
        h ^= Boolean.valueOf(shouldRetry).hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<UploadEvent> {
      @Override
      public UploadEvent map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final UploadEventStatus status;
        String statusRawValue = reader.readString($responseFields[1]);
        // A missing status becomes null here, and the constructor then rejects it.
        status = statusRawValue != null ? UploadEventStatus.safeValueOf(statusRawValue) : null;
        final String queueMessageId = reader.readString($responseFields[2]);
        // shouldRetry is a primitive, so a null read here throws on unboxing.
        final boolean shouldRetry = reader.readBoolean($responseFields[3]);
        return new UploadEvent(__typename, status, queueMessageId, shouldRetry);
      }
    }
  }

  public static final class Variables extends Operation.Variables {
    private final UploadEventsInput input;

    /**
     * LinkedHashMap keeps the variables in insertion order, and valueMap() hands out a read-only
     * view.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(UploadEventsInput input) {
      this.input = input;
      this.valueMap.put("input", input);
    }

    public UploadEventsInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The key "input" must match the $input variable declared in QUERY_DOCUMENT.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  public static final class Builder {
    private UploadEventsInput input;

    Builder() {
    }

    public Builder input(UploadEventsInput input) {
      this.input = input;
      return this;
    }

    public UploadEventsMutation build() {
      // input is mandatory, so build() fails before an operation without variables can be created.
      Utils.checkNotNull(input, "input == null");
      return new UploadEventsMutation(input);
    }
  }
}
