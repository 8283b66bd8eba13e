/*
 * Serves files over HTTP on a free loopback port, on JDK's built-in HttpServer, and records every
 * requested path in arrival order. Tests register bodies with serve or hold and use the returned
 * url. A single latch shared by every held path keeps them after their first byte until release()
 * or close() opens it.
 */
package com.ixlaza.sisyphus_service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves files on loopback for the tests; any other path answers 404. A held file sends its first
 * byte, then waits for release() before the rest.
 */
final class LoopbackServer implements AutoCloseable {
    /**
     * Holds every path, 404s included, in the order requests arrive.
     */
    final List<String> requestedPaths = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> heldPaths = ConcurrentHashMap.newKeySet();
    /**
     * One latch for all held paths: one release frees every held request, current and later, and
     * they cannot be held again.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so held requests do not block the
        // others.
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requestedPaths.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (heldPaths.contains(path)) {
                    out.write(body, 0, 1);
                    out.flush();
                    sent = 1;
                    try {
                        // After 20 seconds the rest is sent even without a release.
                        released.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts the wait; the handler returns and closes the
                        // stream with the body unfinished.
                        return;
                    }
                }
                // Sends the remainder, or the whole body when the path is not held.
                out.write(body, sent, body.length - sent);
            }
        });
        server.start();
    }

    String serve(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    String hold(String path, byte[] body) {
        heldPaths.add(path);
        // The path is marked held before its body is served, so no request can see the body
        // without the hold.
        return serve(path, body);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets held handlers finish before the server and its threads are stopped.
        release();
        server.stop(0);
        executor.shutdownNow();
    }
}
