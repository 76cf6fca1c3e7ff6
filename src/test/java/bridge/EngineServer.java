/*
 * Serves byte arrays over HTTP on a free port of 127.0.0.1. Each request is logged, may wait on a
 * latch set for its path, and then takes the next status queued for that path. With no status
 * queued, the path's bytes are sent in full or as the requested range, and unknown paths get 404.
 * engine registers a file with numbered parts and returns the matching manifest entry, whose
 * sha256 uses the same zero-padded lowercase hex form as VerifyTask.
 */
package bridge;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/** Engine files on 127.0.0.1, served with Range; statuses (with Retry-After: 7) can be scripted per path. */
public final class EngineServer implements AutoCloseable {
    public final HttpServer server;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Statuses answered first, one a request, per path. */
    public final Map<String, ConcurrentLinkedQueue<Integer>> statuses = new ConcurrentHashMap<>();
    /** Requests wait here before they are answered, per path. */
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /** "path Range" of every request, in order. */
    public final List<String> requests = new ArrayList<>();

    public EngineServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // requests is a plain ArrayList shared by the server's handler threads, so each
            // addition is made under its lock.
            synchronized (requests) {
                requests.add(path + " " + range);
            }
            try {
                if (holds.containsKey(path)) {
                    // A test can hold a path's requests until it counts that latch down. An
                    // interrupt drops the request without any answer.
                    holds.get(path).await();
                }
            } catch (InterruptedException e) {
                return;
            }
            // Each request consumes at most one queued status. Once a path's queue is empty, the
            // path serves its file normally.
            Integer status = statuses.containsKey(path) ? statuses.get(path).poll() : null;
            byte[] body = files.get(path);
            if (status == null && body == null) {
                status = 404;
            }
            // Status and 404 answers send no body (length -1) and always carry Retry-After: 7.
            if (status != null) {
                exchange.getResponseHeaders().add("Retry-After", "7");
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            int from = 0;
            int to = body.length - 1;
            if (range != null) {
                // Only the form bytes=from-to is parsed, and the end is clamped to the last byte.
                // For example, bytes=0-99 on a 50-byte file sends bytes 0-49 with status 206.
                String[] ends = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(ends[0]);
                to = Math.min(to, Integer.parseInt(ends[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The declared length equals the range size, and exactly that many bytes are written.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String sha256(byte[] data) throws Exception {
        return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    /**
     * The same length and seed always give the same bytes, so tests can rebuild the expected data.
     */
    public static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    /** Serves data as the file and its parts of partBytes; returns an engine entry naming them. */
    public org.json.JSONObject engine(String name, byte[] data, int partBytes) throws Exception {
        org.json.JSONArray parts = new org.json.JSONArray();
        files.put("/" + name, data);
        // Parts are numbered from 1 as name.1, name.2 and so on. For example, 10 bytes with
        // partBytes 4 give parts of 4, 4 and 2 bytes.
        for (int at = 0, index = 1; at < data.length; at += partBytes, index++) {
            files.put("/" + name + "." + index, java.util.Arrays.copyOfRange(data, at, Math.min(data.length, at + partBytes)));
            parts.put(url("/" + name + "." + index));
        }
        // fallback points at the whole file, which is served under its plain name.
        return new org.json.JSONObject().put("file", name).put("bytes", data.length).put("sha256", sha256(data))
                .put("partBytes", partBytes).put("parts", parts).put("fallback", url("/" + name));
    }

    @Override
    public void close() {
        // stop(0) shuts the server down without waiting for exchanges still in progress.
        server.stop(0);
    }
}
