package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device compatibility config server (the address CompatManager.init and
 * loadUrl are given), on loopback. GET /compat answers the config it holds with an ETag that
 * changes with the config, or 304 when If-None-Match names the current ETag. It keeps the query
 * string and If-None-Match of each request.
 */
public class CompatServer implements AutoCloseable {
    private final HttpServer server;

    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    private volatile String config = "{}";

    private volatile int version = 1;

    public CompatServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public CompatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/compat", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/compat";
    }

    /**
     * The JSON config answered from now on; a new ETag goes with it.
     */
    public void setConfig(String json) {
        config = json;
        version++;
    }

    /**
     * Each request as {query, If-None-Match}, in arrival order.
     */
    public List<String[]> requests() {
        return requests;
    }

    private String etag() {
        return "\"v" + version + "-" + Integer.toHexString(config.hashCode()) + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        requests.add(new String[]{exchange.getRequestURI().getRawQuery(), ifNoneMatch});
        String etag = etag();
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ifNoneMatch)) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] bytes = config.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
