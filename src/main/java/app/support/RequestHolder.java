/*
 * Multi-role object whose kind decides the meaning of five untyped slots. Kind 0 describes a font
 * provider request, kind 1 relays interceptor callbacks and retries failures, and kind 2 reads
 * scalar response fields for a resolve delegate. Kind 3 is a factory for DefaultScheduler, kind 4
 * a string queue persisted in preferences, and kind 5 an HTTP request builder. Each method casts
 * the slots for its own role, so call it only on an instance built for that role.
 */
package app.support;

import app.backend.BackendRegistry;
import app.callback.InterceptorCallback;
import app.callback.InterceptorRequest;
import app.callback.InterceptorRequestBuilder;
import app.chain.InterceptorChain;
import app.checks.Checks;
import app.collections.EmptyMap;
import app.common.TypedValue;
import app.errors.OperationException;
import app.events.EventStore;
import app.fields.FieldSpec;
import app.fields.ScalarAdapters;
import logging.MessageFormatter;
import app.http.RequestHeaders;
import app.http.RequestUrl;
import app.httpchecks.HeaderChecks;
import app.httpchecks.MethodChecks;
import app.httputil.HttpUtil;
import app.inject.Factory;
import app.interceptor.Interceptor;
import app.network.HttpRequest;
import app.operation.OperationVariables;
import app.provider.Provider;
import app.resolve.ResolveDelegate;
import app.scheduling.DefaultScheduler;
import app.sync.SyncGuard;
import app.tasks.ObjectHolder;
import app.work.WorkScheduler;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dortatix.sdk.SdkCore;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class RequestHolder implements InterceptorCallback, Factory {
    // Selects which of the merged roles this instance plays.
    public final int kind;
    /**
     * By kind 0 to 5, key holds the authority, result callback, operation variables, executor
     * provider, preference key or HTTP method. Separator holds the package, request, parent value,
     * registry provider, item separator or URL. Source holds the query, chain, reader, work
     * scheduler, preferences or header builder. Payload holds the id string, executor, adapters,
     * event store provider, deque or body. Options holds the certificates, interceptor, delegate,
     * guard provider, executor or extra map.
     */
    public Object key;
    public Object separator;
    public Object source;
    public Object payload;
    public Object options;

    public RequestHolder(boolean ignored) {
        this.kind = 5;
    }

    /**
     * Each getClass call throws NullPointerException on null, so authority, package and
     * certificates are required while query may be null.
     */
    public RequestHolder(String authority, String packageName, String query, List certificates) {
        this.kind = 0;
        authority.getClass();
        this.key = authority;
        packageName.getClass();
        this.separator = packageName;
        this.source = query;
        certificates.getClass();
        this.options = certificates;
        // The id joins the three strings with dashes: "a", "b", "c" gives "a-b-c".
        this.payload = authority + "-" + packageName + "-" + query;
    }

    public RequestHolder(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
        this.kind = 4;
        this.payload = new ArrayDeque();
        this.source = preferences;
        this.key = "topic_operation_queue";
        this.separator = ",";
        this.options = executor;
    }

    @Override
    public void onCompleted() {
        ((InterceptorCallback) this.key).onCompleted();
    }

    public RequestHolder(Provider executorProvider, Provider registryProvider, SdkCore workSchedulerProvider, Provider eventStoreProvider, Provider guardProvider) {
        this.kind = 3;
        this.key = executorProvider;
        this.separator = registryProvider;
        this.source = workSchedulerProvider;
        this.payload = eventStoreProvider;
        this.options = guardProvider;
    }

    public RequestHolder(OperationVariables variables, Object value, ObjectHolder reader, ScalarAdapters adapters, ResolveDelegate delegate) {
        this.kind = 2;
        Checks.checkArgument("operationVariables", variables);
        Checks.checkArgument("scalarTypeAdapters", adapters);
        Checks.checkArgument("resolveDelegate", delegate);
        this.key = variables;
        this.separator = value;
        this.source = reader;
        this.payload = adapters;
        this.options = delegate;
        Collections.unmodifiableMap(variables.values);
    }

    public RequestHolder(Interceptor interceptor, InterceptorCallback callback, InterceptorRequest request, InterceptorChain chain, Executor executor) {
        this.kind = 1;
        this.options = interceptor;
        this.key = callback;
        this.separator = request;
        this.source = chain;
        this.payload = executor;
    }

    /**
     * Replaces rather than appends: the name and value are checked, then every existing header
     * with that name is removed before the new one is added.
     */
    public void addHeader(String name, String value) {
        Checks.checkParameter("name", name);
        Checks.checkParameter("value", value);
        TypedValue typedValue = (TypedValue) this.source;
        typedValue.getClass();
        HeaderChecks.checkName(name);
        HeaderChecks.checkValue(value, name);
        typedValue.removeAll(name);
        typedValue.add(name, value);
    }

    /**
     * Needs a URL in separator, else it throws IllegalStateException. The extra map is copied into
     * an unmodifiable LinkedHashMap that keeps insertion order, or becomes EmptyMap when empty, so
     * later edits to this map don't reach the built request.
     */
    public HttpRequest build() {
        Object url = this.separator;
        if (((RequestUrl) url) != null) {
            String method = (String) this.key;
            RequestHeaders headers = ((TypedValue) this.source).build();
            MessageFormatter messageFormatter = (MessageFormatter) this.payload;
            Map map = (LinkedHashMap) this.options;
            byte[] emptyBytes = HttpUtil.EMPTY_BYTES;
            Checks.checkParameter("<this>", map);
            return new HttpRequest((RequestUrl) url, method, headers, messageFormatter, map.isEmpty() ? EmptyMap.INSTANCE : Collections.unmodifiableMap(new LinkedHashMap(map)));
        }
        throw new IllegalStateException("url == null");
    }

    /**
     * The method must be non-empty. A body is allowed only where MethodChecks permits it, and
     * POST, PUT, PATCH, PROPPATCH and REPORT require one. For example, ("POST", null) throws while
     * ("GET", null) passes. Method and body are stored only after both checks pass.
     */
    public void setMethodAndBody(String method, MessageFormatter messageFormatter) {
        Checks.checkParameter("method", method);
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (messageFormatter != null) {
            if (!(MethodChecks.permitsBody(method))) {
                throw new IllegalArgumentException(("method " + method + " must not have a request body.").toString());
            }
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH") || method.equals("REPORT")) {
            throw new IllegalArgumentException(("method " + method + " must have a request body.").toString());
        }
        this.key = method;
        this.payload = messageFormatter;
    }

    /**
     * Rebuilds the queue under the deque's lock from the text stored under the preference key.
     * Text is parsed only if it contains the separator. "a,,b," splits with limit -1 into a, "",
     * b, "" and loads a then b, skipping empties, while a lone "a" loads nothing.
     */
    public static RequestHolder loadQueue(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
        RequestHolder requestHolder = new RequestHolder(preferences, executor);
        synchronized (((ArrayDeque) requestHolder.payload)) {
            ((ArrayDeque) requestHolder.payload).clear();
            String stored = ((SharedPreferences) requestHolder.source).getString((String) requestHolder.key, "");
            if (!TextUtils.isEmpty(stored) && stored.contains((String) requestHolder.separator)) {
                String[] items = stored.split((String) requestHolder.separator, -1);
                if (items.length == 0) {
                    Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
                }
                for (String item : items) {
                    if (!TextUtils.isEmpty(item)) {
                        ((ArrayDeque) requestHolder.payload).add(item);
                    }
                }
            }
        }
        return requestHolder;
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public String peekTopic() {
        String topic;
        synchronized (((ArrayDeque) this.payload)) {
            topic = (String) ((ArrayDeque) this.payload).peek();
        }
        return topic;
    }

    /**
     * Removes the first equal item under the deque's lock. Only a successful removal submits a
     * task built with this holder to the executor, and it is submitted while the lock is still
     * held.
     */
    public boolean removeItem(Object item) {
        boolean remove;
        synchronized (((ArrayDeque) this.payload)) {
            remove = ((ArrayDeque) this.payload).remove(item);
            if (remove) {
                ((ScheduledThreadPoolExecutor) this.options).execute(new androidx.activity.b_2(5, this));
            }
        }
        return remove;
    }

    /**
     * Accepts only fields whose conditions are all null; any non-null entry throws
     * ClassCastException.
     */
    public static void checkNoValues(FieldSpec field) {
        for (Object condition : field.conditions) {
            if (condition != null) {
                throw new ClassCastException();
            }
        }
    }

    /**
     * Optional fields may be null; a required field read as null throws, naming its response name.
     */
    public static void validateNonNull(Object value, FieldSpec field) {
        if (field.optional || value != null) {
            return;
        }
        throw new IllegalStateException(Checks.concat("corrupted response reader, expected non null value for ", field.responseName).toString());
    }

    /**
     * Reads the field as a String through the reader, using the parent value in separator. It then
     * reports to the delegate in a fixed order: willResolve, then didResolveNull or
     * didResolveScalar, then didResolve. A null reaches the delegate only for optional fields,
     * because validateNonNull throws first otherwise.
     */
    public String readField(FieldSpec field) {
        Checks.checkArgument("field", field);
        checkNoValues(field);
        String value = (String) ((ObjectHolder) this.source).readValue(this.separator, field);
        validateNonNull(value, field);
        ResolveDelegate delegate = (ResolveDelegate) this.options;
        OperationVariables variables = (OperationVariables) this.key;
        delegate.willResolve(field, variables);
        if (value == null) {
            delegate.didResolveNull();
        } else {
            delegate.didResolveScalar(value);
        }
        delegate.didResolve(field, variables);
        return value;
    }

    /**
     * The default HTTP builder starts as GET with an empty header builder and extra map, but no
     * URL.
     */
    public RequestHolder() {
        this.kind = 5;
        this.options = new LinkedHashMap();
        this.key = "GET";
        this.source = new TypedValue(21);
    }

    @Override
    public Object get() {
        // Each call queries every provider again and builds a new DefaultScheduler from the
        // results.
        return new DefaultScheduler((Executor) ((Provider) this.key).get(), (BackendRegistry) ((Provider) this.separator).get(), (WorkScheduler) ((SdkCore) this.source).get(), (EventStore) ((Provider) this.payload).get(), (SyncGuard) ((Provider) this.options).get());
    }

    @Override
    public void onResponse(SdkCore response) {
        ((InterceptorCallback) this.key).onResponse(response);
    }

    // Retries the request through the chain with the builder flag cleared.
    @Override
    public void onFailure(OperationException exception) {
        ((Interceptor) this.options).getClass();
        // The failure itself is not passed on. The original callback in key receives only the
        // outcome of the retry, which runs on the stored executor.
        InterceptorRequestBuilder builder = ((InterceptorRequest) this.separator).toBuilder();
        builder.enabled = false;
        ((InterceptorChain) this.source).proceedAsync(builder.build(), (Executor) this.payload, (InterceptorCallback) this.key);
    }

    @Override
    public void onFetch(int fetchSource) {
        ((InterceptorCallback) this.key).onFetch(fetchSource);
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                StringBuilder sb = new StringBuilder();
                sb.append("FontRequest {mProviderAuthority: " + ((String) this.key) + ", mProviderPackage: " + ((String) this.separator) + ", mQuery: " + ((String) this.source) + ", mCertificates:");
                int index = 0;
                while (true) {
                    List certificates = (List) this.options;
                    if (index >= certificates.size()) {
                        break;
                    }
                    // Each certificate set prints as one bracket pair of quoted strings. Flag 0 is
                    // Base64.DEFAULT, so each encoded string ends with a line break.
                    sb.append(" [");
                    List certificateSet = (List) certificates.get(index);
                    for (int i = 0; i < certificateSet.size(); i++) {
                        sb.append(" \"");
                        sb.append(Base64.encodeToString((byte[]) certificateSet.get(i), 0));
                        sb.append("\"");
                    }
                    sb.append(" ]");
                    index++;
                }
                sb.append("}mCertificatesArray: 0");
                return sb.toString();
            // Only the font request role has custom text; the other kinds use Object's default.
            default:
                return super.toString();
        }
    }
}
