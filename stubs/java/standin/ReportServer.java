package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the event report server (the address of ReportComponent.Builder.server), on
 * loopback. It takes the JSON reports that are posted to it, keeps them in arrival order, and
 * answers {"code":200} for a report with "common" and "event", {"code":400} for anything else.
 * A test may set it failing, so that it answers HTTP 503.
 */
public class ReportServer extends LoopbackHttpServer {
    private final LinkedBlockingQueue<Report> reports = new LinkedBlockingQueue<>();

    private volatile boolean failing;

    /**
     * One post as it arrived.
     */
    public static class Report {
        public final String appKey;

        public final String sdkType;

        public final JSONObject body;

        Report(String appKey, String sdkType, JSONObject body) {
            this.appKey = appKey;
            this.sdkType = sdkType;
            this.body = body;
        }
    }

    public ReportServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public ReportServer(int port) throws IOException {
        super(port, "/report");
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /**
     * The next report that arrived, waiting up to timeoutMs; null when none came.
     */
    public Report take(long timeoutMs) throws InterruptedException {
        return reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (Exception e) {
            body = new JSONObject();
        }
        reports.add(new Report(exchange.getRequestHeaders().getFirst("appkey"),
                exchange.getRequestHeaders().getFirst("sdktype"), body));
        if (failing) {
            answer(exchange, 503, "{\"code\":503}");
        } else {
            boolean complete = body.has("common") && body.has("event");
            answer(exchange, 200, complete ? "{\"code\":200}" : "{\"code\":400}");
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
