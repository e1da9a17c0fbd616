/*
 * Serves files under stubs/server over HTTP on the loopback address, with hooks for tests to hold
 * requests and see which arrived. The constructor binds, installs one handler for every path and
 * starts, then fixes base from the bound port. Each request is counted and recorded, waits on hold
 * and then on the gate for its exact URI, and is answered from the file its path names. Tests set
 * hold, gates and statusPage from their own thread while handler threads read them, hence the
 * volatile and concurrent fields.
 */
package com.mivorio.dev614087.app987769;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
    /** A request for one of these URIs (path and query, as "/harbour.ogg?hold") waits for its latch to open. */
    final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /** The URIs (path and query) of the requests that have arrived. */
    final Set<String> arrived = ConcurrentHashMap.newKeySet();
    /** What /7.html sends a browser, at first the file's contents; null for an HTTP error. */
    volatile byte[] statusPage;

    /** Serves on the loopback address at port, or at a free port for 0. */
    StubServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool gives each request its own thread, so a request held on a latch does not
        // block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // Read once here; tests may replace or null it afterward.
        statusPage = Files.readAllBytes(new File("stubs/server/7.html").toPath());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The raw URI keeps the query, so "/harbour.ogg?hold" and "/harbour.ogg" are separate
            // keys for gates.
            String uri = exchange.getRequestURI().toString();
            arrived.add(uri);
            try {
                // hold is read once per request, so setting it later does not stop a request
                // already past this line.
                await(hold);
                await(gates.get(uri));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only the path picks the file; the query is ignored here.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // This branch runs whether or not the file exists: a User-Agent containing "Mozilla"
            // gets statusPage, which may be null, and any other client gets the bytes of
            // stubs/server/live instead.
            if (file.getName().equals("7.html")) {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                if (agent != null && agent.contains("Mozilla")) {
                    body = statusPage;
                } else {
                    file = new File("stubs/server/live");
                    body = Files.readAllBytes(file.toPath());
                }
            }
            if (body == null) {
                // A missing file, a directory or a null statusPage is answered 404; -1 means no
                // body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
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
        // Uses the port actually bound, so with port 0 base carries the free port that was chosen.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void await(CountDownLatch gate) throws InterruptedException {
        if (gate != null) {
            gate.await();
        }
    }

    @Override
    public void close() {
        // Delay 0 stops at once; afterwards connections to base are refused.
        server.stop(0);
    }
}
