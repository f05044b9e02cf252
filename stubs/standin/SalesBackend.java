// Stand-in for the sales backend, a server that can't be had here: an HTTP server on 127.0.0.1 and
// a free port that takes the radar's event POSTs from the one device token it accepts, keeps each
// event body it receives, and replies with the settings it was given for that device. Any other
// token gets 401.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SalesBackend implements AutoCloseable {
    public static final String EVENTS_PATH = "/sales/wallet-radar/events";
    private final HttpServer server;
    private final String token;
    private final String settingsJson;
    private final List<String> events = new ArrayList<>();

    public SalesBackend(String token, String settingsJson) throws IOException {
        this.token = token;
        this.settingsJson = settingsJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(EVENTS_PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status;
        String reply;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "{\"message\":\"unauthorized\"}";
        } else {
            synchronized (events) {
                events.add(new String(request, StandardCharsets.UTF_8));
            }
            status = 200;
            reply = settingsJson;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** What apiBaseUrl is set to for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies of the events received, in order. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
