// Stand-in of Discord (stubs/): a webhook receiver on 127.0.0.1 that prints each body it is sent
// and answers 204, as a webhook endpoint does.
package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class DiscordReceiver implements AutoCloseable {
    private final HttpServer http;

    /** Port 0 picks a free one; url() tells which. */
    public DiscordReceiver(StubServer server, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                server.print("[Discord] " + exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        server.print("Discord stand-in listening on " + url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/webhook"; }

    @Override public void close() { http.stop(0); }
}
