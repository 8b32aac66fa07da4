package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the statistics servers (RtcServerAddresses.statisticsServer, the QoS report of
 * RtcStatsMonitor, and functionServer, the feature counters of MonitorEvents), on loopback. It
 * takes each POST to /stats, gunzips it when it says Content-Encoding: gzip, keeps the JSON for the
 * test to read and answers {"code":200}; a body that is not JSON gets 400.
 */
public class StatsServer extends LoopbackHttpServer {
    private final LinkedBlockingQueue<JSONObject> posts = new LinkedBlockingQueue<>();

    public StatsServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public StatsServer(int port) throws IOException {
        super(port, "/stats");
    }

    /**
     * The next post that arrived, waiting up to timeoutMs; null when none came.
     */
    public JSONObject take(long timeoutMs) throws InterruptedException {
        return posts.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(raw);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try {
            posts.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            ReportServer.answer(exchange, 200, "{\"code\":200}");
        } catch (Exception e) {
            ReportServer.answer(exchange, 400, "{\"code\":400}");
        }
    }
}
