package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the runtime report address (RuntimeReporter through FormHttpManager): a loopback
 * HTTP server that takes any POST, answers 200, and keeps the query parameters of each report in
 * the order they came.
 */
public class RuntimeReportServer extends LoopbackHttpServer {

    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();

    public RuntimeReportServer(int port) throws IOException {
        super(port, "/");
    }

    /** The server on the report port of stubs/im-server.properties. */
    public static RuntimeReportServer fromSettings() throws IOException {
        return new RuntimeReportServer(Integer.parseInt(ImServer.settings().getProperty("report.port")));
    }

    /** The next report, or null when none comes within the timeout. */
    public Map<String, String> take(long timeoutMillis) throws InterruptedException {
        return reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        reports.add(UploadServer.query(exchange));
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
