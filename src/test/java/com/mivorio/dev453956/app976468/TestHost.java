/*
 * Serves files under stubs/podcast-host over HTTP on the loopback address, for tests that need a
 * podcast host. The constructor binds and starts the server at once. Each request path is mapped
 * to a file under ROOT; a missing file gets 404. url builds addresses with the port actually
 * bound, and close stops the server.
 */
package com.mivorio.dev453956.app976468;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Serves stubs/podcast-host (the podcast host's stand-in) over HTTP on 127.0.0.1 for tests. */
final class TestHost implements AutoCloseable {
    /**
     * Relative path, so tests must run from the project directory.
     */
    static final File ROOT = new File("stubs/podcast-host");
    final HttpServer server;

    /** Port 0 takes a free port; the shipped arrays name port 8000. */
    TestHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under ROOT, so "/episodes/37471-1.wav" reads
            // stubs/podcast-host/episodes/37471-1.wav.
            File file = new File(ROOT, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
                byte[] body = Files.readAllBytes(file.toPath());
                // The whole file is read first so the exact length can be sent before the body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Uses the bound port, so this works when the constructor was given port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
