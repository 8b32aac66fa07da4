package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the upload servers (token, server lookup and upload), on loopback, speaking the
 * protocol of nos/core/TokenFetcher and UploadEngine:
 * <ul>
 * <li>POST /token: issues a new token for bucket "files" and a new object name.</li>
 * <li>GET /lbs?bucketname=b: {"upload":[this server]}.</li>
 * <li>POST /{bucket}/{object}?offset=&complete=[&context=]: appends a chunk to the upload
 * session (a new one without context) and answers {"context","offset"}; complete stores the
 * object. GET ...?uploadContext&context=c answers the session's {"offset"}, 404 when unknown.
 * Both answer 403 unless header x-upload-token holds a token issued for that object.</li>
 * </ul>
 * A test may make it break off an upload: after a number of accepted chunks the next one gets
 * HTTP 500.
 */
public class UploadServer implements AutoCloseable {
    private static final String BUCKET = "files";

    private final HttpServer server;

    private final Map<String, String> objectOfToken = new HashMap<>();

    private final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();

    private final Map<String, byte[]> objects = new HashMap<>();

    private final List<String> requests = new ArrayList<>();

    private int issued;

    private int chunksBeforeBreak = -1;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/lbs", this::lookup);
        server.createContext("/" + BUCKET + "/", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tokenUrl() {
        return url() + "/token";
    }

    public String lbsUrl() {
        return url() + "/lbs";
    }

    /**
     * The bytes stored under the object name, null while it is not complete.
     */
    public synchronized byte[] uploaded(String objectName) {
        return objects.get(objectName);
    }

    /**
     * Each request so far as "METHOD path?query", in order.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void breakAfterChunks(int chunks) {
        chunksBeforeBreak = chunks;
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        log(exchange);
        issued++;
        String token = "token-" + issued;
        String object = "object-" + issued + ".zip";
        objectOfToken.put(token, object);
        JSONObject json = new JSONObject();
        try {
            json.put("bucket", BUCKET).put("token", token).put("obj", object).put("expire", 3600);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ReportServer.answer(exchange, 200, json.toString());
    }

    private synchronized void lookup(HttpExchange exchange) throws IOException {
        log(exchange);
        String bucket = query(exchange).get("bucketname");
        if (!BUCKET.equals(bucket)) {
            ReportServer.answer(exchange, 404, "{}");
            return;
        }
        ReportServer.answer(exchange, 200, "{\"upload\":" + new JSONArray().put(url()) + "}");
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        log(exchange);
        byte[] chunk = exchange.getRequestBody().readAllBytes();
        String object = exchange.getRequestURI().getPath().substring(BUCKET.length() + 2);
        String token = exchange.getRequestHeaders().getFirst("x-upload-token");
        if (token == null || !object.equals(objectOfToken.get(token))) {
            ReportServer.answer(exchange, 403, "{\"error\":\"token refused\"}");
            return;
        }
        Map<String, String> query = query(exchange);
        String context = query.get("context");
        ByteArrayOutputStream session = context == null ? null : sessions.get(object + "#" + context);
        if (context != null && session == null) {
            ReportServer.answer(exchange, 404, "{\"error\":\"unknown context\"}");
            return;
        }
        if (exchange.getRequestMethod().equals("GET")) {
            ReportServer.answer(exchange, 200, "{\"offset\":" + session.size() + "}");
            return;
        }
        if (chunksBeforeBreak == 0) {
            chunksBeforeBreak = -1;
            ReportServer.answer(exchange, 500, "{\"error\":\"broken off\"}");
            return;
        }
        if (session == null) {
            context = "context-" + (sessions.size() + 1);
            session = new ByteArrayOutputStream();
            sessions.put(object + "#" + context, session);
        }
        if (Long.parseLong(query.get("offset")) != session.size()) {
            ReportServer.answer(exchange, 400, "{\"error\":\"offset\",\"offset\":" + session.size() + "}");
            return;
        }
        session.write(chunk);
        if (chunksBeforeBreak > 0) {
            chunksBeforeBreak--;
        }
        if ("true".equals(query.get("complete"))) {
            objects.put(object, session.toByteArray());
        }
        ReportServer.answer(exchange, 200, "{\"context\":\"" + context + "\",\"offset\":" + session.size() + "}");
    }

    private void log(HttpExchange exchange) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
