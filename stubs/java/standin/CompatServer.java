package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device compatibility config server (the address CompatManager.init and
 * loadUrl are given), on loopback. GET /compat answers the config it holds with an ETag that
 * changes with the config, or 304 when If-None-Match names the current ETag. It keeps the query
 * string and If-None-Match of each request.
 */
public class CompatServer extends LoopbackHttpServer {
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    private volatile String config = "{}";

    private volatile int version = 1;

    public CompatServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public CompatServer(int port) throws IOException {
        super(port, "/compat");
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

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        requests.add(new String[]{exchange.getRequestURI().getRawQuery(), ifNoneMatch});
        String etag = etag();
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ifNoneMatch)) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        ReportServer.answer(exchange, 200, config);
    }
}
