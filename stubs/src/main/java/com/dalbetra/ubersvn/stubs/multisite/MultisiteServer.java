package com.dalbetra.ubersvn.stubs.multisite;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.dalbetra.ubersvn.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Multisite (replication) server that uberSVN registers with. It keeps in memory
 * what it was sent: the uberSVN server's settings ({@code configure}), whether it was activated,
 * and the last authz file pushed to it. An authz file is taken only once the server is active,
 * and activation only once it is configured.
 *
 * <pre>
 * POST /api/configure    body: the server's settings as a properties text
 * POST /api/activate     body: properties text (installId)
 * PUT  /api/authz        body: the authz file
 * GET  /api/status       what it keeps, as a properties text
 * GET  /api/authz        the last authz file
 * GET  /                 a page showing the same
 * </pre>
 *
 * Start: {@code java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.multisite.MultisiteServer [port]}
 * (default port 8093, the default of uberSVN's "Multisite Port" setting).
 */
public class MultisiteServer {

    public static final int DEFAULT_PORT = 8093;

    private final Properties configuration = new Properties();
    private String installId;
    private boolean active;
    private String authz;
    private int authzPushes;

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the running server; stop it with {@code stop(0)}
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final MultisiteServer multisite = new MultisiteServer();
        server.createContext("/", exchange -> multisite.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Multisite stand-in listening on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.equals("/api/configure") && method.equals("POST")) {
            configuration.clear();
            configuration.load(new StringReader(body));
            active = false;
            StubHttp.send(exchange, 200, "text/plain", "configured");
        } else if (path.equals("/api/activate") && method.equals("POST")) {
            if (configuration.isEmpty()) {
                StubHttp.send(exchange, 409, "text/plain", "not configured");
            } else {
                Properties props = new Properties();
                props.load(new StringReader(body));
                installId = props.getProperty("installId");
                active = true;
                StubHttp.send(exchange, 200, "text/plain", "active");
            }
        } else if (path.equals("/api/authz") && method.equals("PUT")) {
            if (!active) {
                StubHttp.send(exchange, 409, "text/plain", "not active");
            } else {
                authz = body;
                authzPushes++;
                StubHttp.send(exchange, 200, "text/plain", "authz stored");
            }
        } else if (path.equals("/api/authz") && method.equals("GET")) {
            StubHttp.send(exchange, authz == null ? 404 : 200, "text/plain", authz == null ? "no authz file yet" : authz);
        } else if ((path.equals("/api/status") || path.equals("/")) && method.equals("GET")) {
            StubHttp.send(exchange, 200, "text/plain", status());
        } else {
            StubHttp.send(exchange, 404, "text/plain", "not found: " + method + " " + path);
        }
    }

    private String status() throws IOException {
        Properties status = new Properties();
        for (String key : configuration.stringPropertyNames()) {
            status.setProperty("configured." + key, configuration.getProperty(key));
        }
        status.setProperty("active", String.valueOf(active));
        if (installId != null) {
            status.setProperty("installId", installId);
        }
        status.setProperty("authzPushes", String.valueOf(authzPushes));
        StringWriter out = new StringWriter();
        status.store(out, "Multisite stand-in");
        return out.toString();
    }

}
