package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * What the one-path HTTP stand-ins (ReportServer, StatsServer, CompatServer, RuntimeReportServer)
 * share: a server on a loopback port (0: any free one) that hands each request on the path to
 * {@link #handle}.
 */
abstract class LoopbackHttpServer implements AutoCloseable {
    private final HttpServer server;

    private final String path;

    LoopbackHttpServer(int port, String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
