package kr.solrivo.spellcreative;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The service at service_url for the tests: answers set per path, requests recorded. */
public class TestServer {

    private final HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    public final List<String[]> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws Exception {
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Preset so requests to app_version.php get "1.0" without each test having to set it.
        reply("app_version.php", "1.0");
        server.createContext("/", exchange -> {
            // Drops the query, collapses repeated slashes and the leading one, so
            // "//bbs//upload_photo.php?x=1" becomes "bbs/upload_photo.php".
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").substring(1);
            try (InputStream in = exchange.getRequestBody()) {
                // ISO-8859-1 maps each byte to one char, so form() can recover the exact bytes;
                // the list copes with the server thread adding while tests read.
                requests.add(new String[]{path, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)});
            }
            String body = replies.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // No reply gives 404 with no body; a set reply uses its stored status or 200, and an
            // empty reply "" is sent as that status with length -1, meaning no body.
            exchange.sendResponseHeaders(body == null ? 404 : statuses.getOrDefault(path, 200), bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void reply(String path, String body) {
        replies.put(path, body);
    }

    /**
     * The status stays with the path after this call, because the two-argument reply() leaves
     * statuses unchanged.
     */
    public void reply(String path, int status, String body) {
        statuses.put(path, status);
        replies.put(path, body);
    }

    /** The last body posted to the path, form-decoded as UTF-8; null when none came. */
    public String form(String path) throws Exception {
        String raw = raw(path);
        // Turns the chars back into the original bytes, reads them as UTF-8 and then
        // percent-decodes them, so Korean form values compare as plain text.
        return raw == null ? null : URLDecoder.decode(new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), "UTF-8");
    }

    /**
     * Scans every recorded request and keeps the last match, so a path posted twice yields the
     * later body; null if the path was never requested.
     */
    public String raw(String path) {
        String last = null;
        for (String[] request : requests) {
            if (request[0].equals(path)) last = request[1];
        }
        return last;
    }

    public void stop() {
        server.stop(0);
    }
}
