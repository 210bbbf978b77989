package com.dalbetra.ubersvn.stubs.updates;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.dalbetra.ubersvn.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the component update server. It serves the component packages found in a folder,
 * each named {@code <name>-<version>-<release>.tar.bz2} (the package tool's format), under
 * {@code /updates}:
 *
 * <pre>
 * GET /updates/packages.db          one line per package: name,version,release
 * GET /updates/packages/FILE        the package FILE of the folder
 * </pre>
 *
 * The folder is read at every request, so packages put there are offered at once.
 *
 * Start: {@code java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.updates.UpdateServer [port [folder]]}
 * (default port 8091, the default of uberSVN's "Update Server URL" setting; default folder
 * {@code packages} in the working directory).
 */
public class UpdateServer {

    public static final int DEFAULT_PORT = 8091;

    private static final String SUFFIX = ".tar.bz2";

    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for any free one
     * @param folder the folder holding the packages
     * @return the running server; stop it with {@code stop(0)}
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final UpdateServer updates = new UpdateServer(folder);
        server.createContext("/updates", exchange -> updates.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "packages");
        start(port, folder);
        System.out.println("Update server stand-in listening on http://localhost:" + port + "/updates, serving "
                + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/updates".length());
        if (path.equals("/packages.db")) {
            StringBuilder list = new StringBuilder();
            for (String file : packageFiles()) {
                String base = file.substring(0, file.length() - SUFFIX.length());
                int releaseDash = base.lastIndexOf('-');
                int versionDash = releaseDash > 0 ? base.lastIndexOf('-', releaseDash - 1) : -1;
                if (versionDash > 0) {
                    list.append(base, 0, versionDash).append(',').append(base, versionDash + 1, releaseDash)
                            .append(',').append(base.substring(releaseDash + 1)).append('\n');
                }
            }
            StubHttp.send(exchange, 200, "text/plain; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/packages/")
                && Arrays.asList(packageFiles()).contains(path.substring("/packages/".length()))) {
            StubHttp.send(exchange, 200, "application/x-bzip2",
                    Files.readAllBytes(new File(folder, path.substring("/packages/".length())).toPath()));
        } else {
            StubHttp.send(exchange, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String[] packageFiles() {
        String[] files = folder.list((dir, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            return new String[0];
        }
        Arrays.sort(files);
        return files;
    }

}
