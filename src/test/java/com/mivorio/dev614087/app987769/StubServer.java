package com.mivorio.dev614087.app987769;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The stand-in servers of stubs/server/ for tests, like `python3 -m http.server` there: static
 * files, and, as a SHOUTcast v1 server does, the status page /7.html only for a browser.
 */
final class StubServer implements AutoCloseable {
    private final HttpServer server;
    /** The address the files are served at, ending in a slash. */
    final String base;
    /** While set, every request waits for it to open. */
    volatile CountDownLatch hold;
    /** How many requests have arrived. */
    final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    /** Serves on the loopback address at port, or at a free port for 0. */
    StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            CountDownLatch gate = hold;
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (file.getName().equals("7.html") && (agent == null || !agent.contains("Mozilla"))) {
                file = new File("stubs/server/live");
            }
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8"
                        : name.endsWith(".xml") ? "application/rss+xml" : "audio/ogg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
