package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend servers, which cannot be had here: configuration sync, auth
 * (GraphQL Authorize then Token), log upload (GraphQL UploadEvents and the REST form) and the
 * cloud-storage upload. One HTTP server on 127.0.0.1 (port 18480 unless given; the assets under
 * configuration/ point there) that does the work from what the app sends:
 * - POST /auth: Authorize keeps the code challenge and answers an authorization code; Token checks
 *   sha256(identifiers + framework_id + timestamp + client secret + code_verifier) against that
 *   challenge and issues a token with an expiry (tokenLifetime seconds).
 * - POST /configuration/v2/sync/ (Bearer token): answers data.diffDomains with each requested
 *   domain whose checksum differs from the one the app sent, with its "__checksum".
 * - POST /logging/graphql (Bearer token): UploadEvents stores each event that has the required
 *   fields (status OK) and answers ERROR_SCHEMA for the others.
 * - POST /logging/events: the REST form {"event": {...}} stores the event.
 * - PUT /storage/bucket/path/name: stores the uploaded file.
 * - GET /remoteConfig: the Remote Config values, which the Firebase Remote Config stand-in fetches.
 * Started by the tests and the run harness; `main` runs it alone.
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 18480;

    private static BackendServer running;

    /** Domain name to its content, as the sync serves it. */
    public final Map<String, JSONObject> domains = new ConcurrentHashMap<>();
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /** Upload path (bucket/name) to the bytes received. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Remote Config key to its value, as GET /remoteConfig serves them under "entries". */
    public final Map<String, String> remoteConfig = new ConcurrentHashMap<>();
    public final AtomicInteger tokensIssued = new AtomicInteger();
    public volatile long tokenLifetime = 3600;
    public volatile String clientSecret = "YOUR_AUTH_CLIENT_SECRET";

    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Starts the server on the port unless it is up; a server stopped before keeps what it held. */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running == null) {
            running = new BackendServer();
        }
        if (running.server == null) {
            running.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            running.server.setExecutor(Executors.newCachedThreadPool());
            running.server.createContext("/", running::handle);
            running.server.start();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null && running.server != null) {
            running.server.stop(0);
            running.server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/remoteConfig")) {
                reply(exchange, 200, new JSONObject().put("entries", new JSONObject(remoteConfig)));
                return;
            }
            if (path.startsWith("/storage/")) {
                files.put(path.substring("/storage/".length()), body);
                reply(exchange, 200, new JSONObject().put("result", "success"));
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (path.equals("/auth")) {
                reply(exchange, 200, auth(request));
            } else if (path.equals("/logging/events")) {
                events.add(request.getJSONObject("event"));
                reply(exchange, 200, new JSONObject().put("result", "success"));
            } else if (!hasValidToken(exchange)) {
                reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals("/configuration/v2/sync/")) {
                reply(exchange, 200, sync(request));
            } else if (path.equals("/logging/graphql")) {
                reply(exchange, 200, uploadEvents(request));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject auth(JSONObject request) throws JSONException {
        String query = request.optString("query");
        JSONObject input = request.getJSONObject("variables").getJSONObject("input");
        JSONObject answer = new JSONObject();
        if (query.contains("authorize(")) {
            String code = UUID.randomUUID().toString();
            codes.put(code, input);
            answer.put("authorize", new JSONObject().put("status", "OK").put("authorization_code", code));
        } else if (query.contains("token(")) {
            JSONObject authorize = codes.remove(input.optString("authorization_code"));
            String expected = authorize == null ? null : sha256(authorize.optString("identifiers")
                    + authorize.optString("framework_id") + authorize.optString("timestamp")
                    + clientSecret + input.optString("code_verifier"));
            if (expected != null && expected.equals(authorize.optString("code_challenge"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
                tokensIssued.incrementAndGet();
                answer.put("token", new JSONObject().put("status", "OK").put("access_token", token).put("expires_in", tokenLifetime));
            } else {
                answer.put("token", new JSONObject().put("status", "INVALID_GRANT"));
            }
        }
        return new JSONObject().put("data", answer);
    }

    private boolean hasValidToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private JSONObject sync(JSONObject request) throws JSONException {
        JSONArray requested = request.getJSONArray("domains");
        JSONObject checksums = request.optJSONObject("checksums");
        JSONObject diff = new JSONObject();
        for (int i = 0; i < requested.length(); i++) {
            String name = requested.getString(i);
            JSONObject content = domains.get(name);
            if (content == null) {
                continue;
            }
            String checksum = sha256(content.toString());
            if (checksums == null || !checksum.equals(checksums.optString(name))) {
                JSONObject domain = new JSONObject(content.toString());
                domain.put("__checksum", checksum);
                diff.put(name, domain);
            }
        }
        return new JSONObject().put("data", new JSONObject().put("diffDomains", diff));
    }

    private JSONObject uploadEvents(JSONObject request) throws JSONException {
        JSONArray sent = request.getJSONObject("variables").getJSONObject("input").getJSONArray("events");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            boolean complete = true;
            for (String field : new String[]{"event_time", "event_id", "event_type", "framework_id", "event_severity", "event_source"}) {
                complete &= event.has(field);
            }
            if (complete) {
                events.add(event);
            }
            answers.put(new JSONObject().put("__typename", "UploadEventResponse")
                    .put("status", complete ? "OK" : "ERROR_SCHEMA")
                    .put("queueMessageId", complete ? event.getString("event_id") : JSONObject.NULL)
                    .put("shouldRetry", false));
        }
        return new JSONObject().put("data", new JSONObject().put("uploadEvents", answers));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        reply(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
