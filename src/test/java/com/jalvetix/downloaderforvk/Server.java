/*
 * A small HTTP server on the loopback address for the app's downloads in tests. put and putSlow
 * store byte arrays under request paths in concurrent maps, which the handler reads on pool
 * threads, so files can be added while requests run. url builds an address from the port chosen at
 * start. A path with a pause is written in 1024-byte pieces with a sleep after each, which keeps a
 * download in progress for a while.
 */
package com.jalvetix.downloaderforvk;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files served over HTTP on 127.0.0.1: a path not put here answers 404. A slow file is sent in
 * small pieces with a pause between them.
 */
public class Server {

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, Integer> mPauses = new ConcurrentHashMap<>();

    public Server() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = mFiles.get(path);
            try {
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // The full length is declared up front, so the client knows the size before any
                // piece arrives.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // e.g. a 3000-byte slow file goes out as pieces of 1024, 1024 and 952 bytes.
                int piece = mPauses.containsKey(path) ? 1024 : body.length;
                for (int i = 0; i < body.length; i += piece) {
                    out.write(body, i, Math.min(piece, body.length - i));
                    out.flush();
                    if (mPauses.containsKey(path)) {
                        Thread.sleep(mPauses.get(path));
                    }
                }
                out.close();
            } catch (Exception e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
    }

    public String put(String path, byte[] body) {
        mFiles.put(path, body);
        return url(path);
    }

    public String putSlow(String path, int size, int pauseMillis) {
        mPauses.put(path, pauseMillis);
        return put(path, new byte[size]);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }
}
