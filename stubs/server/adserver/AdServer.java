// Stand-in for the ad server, a service this machine lacks. A small HTTP server that answers the
// library's sync and ad-check requests and serves movie and image files from a data folder, and
// records every request it receives (beacons, tracking URLs, error requests, error reports).
//   /sync -> DATA/sync.json, /adcheck -> DATA/adcheck.json, /files/NAME -> DATA/files/NAME,
//   /requests -> the recorded requests, one a line; anything else -> 200 with an empty body.
// In the JSON answers "{{server}}" stands for this server's own address.
// A file DATA/NAME.status holding a number answers /NAME with that HTTP status instead.
// Run: java stubs/server/adserver/AdServer.java PORT DATA_DIR
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServer {
    private final HttpServer server;
    public final File dataDir;
    private final List<String> requests = new ArrayList<>();

    public AdServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AdServer s = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("ad server on http://127.0.0.1:" + s.port() + "/ serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "METHOD /path?query" and, for a request with a body, " BODY" after it. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.length == 0 ? "" : " " + new String(body, StandardCharsets.UTF_8));
        if (!path.equals("/requests")) {
            synchronized (requests) {
                requests.add(line);
            }
            System.out.println(line);
        }
        String name = path.substring(1);
        File status = new File(dataDir, name + ".status");
        byte[] answer = new byte[0];
        int code = 200;
        if (status.isFile()) {
            code = Integer.parseInt(new String(Files.readAllBytes(status.toPath())).trim());
        } else if (path.equals("/requests")) {
            answer = String.join("\n", requests()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/sync") || path.equals("/adcheck")) {
            answer = read(new File(dataDir, name + ".json"));
            if (answer != null) {
                answer = new String(answer, StandardCharsets.UTF_8)
                        .replace("{{server}}", "http://127.0.0.1:" + port())
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/files/")) {
            answer = read(new File(dataDir, name));
        }
        if (answer == null) {
            code = 404;
            answer = new byte[0];
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
