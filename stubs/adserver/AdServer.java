/*
 * Replacement for the maker's ad server, which can't be had: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver). See the README.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ad events it receives (POST /event/...) and serves the ads' media files
 * (GET /media/name) from a folder.
 */
public class AdServer {
    private final HttpServer server;
    private final File mediaDir;
    private final List<String> received = new ArrayList<>();

    public AdServer(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The events received so far, each as its path and JSON body.
     */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply = new byte[0];
        int code = 404;
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/event/")) {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    received.add(path + " " + body);
                }
            }
            code = 200;
            reply = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/media/")) {
            File file = new File(mediaDir, new File(path).getName());
            if (file.isFile()) {
                code = 200;
                reply = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
