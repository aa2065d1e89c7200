// Stand-in for the Modrinth and Spigot update APIs (not the real services): answers from the versions it is given.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /v2/project/&lt;id&gt;/version (a JSON array, newest first, of objects with "version_number")
 * and GET /legacy/update.php?resource=&lt;id&gt; (the latest version as plain text), on 127.0.0.1 only.
 * An unknown id, path or method gets 404.
 */
public final class UpdateService {
    private static final Pattern MODRINTH = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern SPIGOT = Pattern.compile("(?:^|&)resource=([^&]+)");

    private final Map<String, List<String>> modrinth = new ConcurrentHashMap<>();
    private final Map<String, String> spigot = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** Adds a version to a Modrinth project; the last one added is the newest. */
    public UpdateService addModrinthVersion(String projectId, String version) {
        modrinth.computeIfAbsent(projectId, id -> new CopyOnWriteArrayList<>()).add(0, version);
        return this;
    }

    /** Sets the latest version of a Spigot resource. */
    public UpdateService setSpigotVersion(String resourceId, String version) {
        spigot.put(resourceId, version);
        return this;
    }

    public UpdateService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:&lt;port&gt;", the base URL of both APIs. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The number of requests answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = null;
        String type = "text/plain";
        if (exchange.getRequestMethod().equals("GET")) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            Matcher m = MODRINTH.matcher(path);
            if (m.matches() && modrinth.containsKey(m.group(1))) {
                List<String> items = new ArrayList<>();
                // Each entry has only "version_number"; Modrinth sends many more fields per
                // version.
                for (String v : modrinth.get(m.group(1))) items.add("{\"version_number\":\"" + json(v) + "\"}");
                body = "[" + String.join(",", items) + "]";
                type = "application/json";
            } else if (path.equals("/legacy/update.php") && query != null && (m = SPIGOT.matcher(query)).find()) {
                body = spigot.get(m.group(1));
            }
        }
        byte[] bytes = (body != null ? body : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        requests.incrementAndGet();
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Runs until killed. Arguments: modrinth:&lt;projectId&gt;=&lt;version&gt; (repeat, oldest first) or spigot:&lt;resourceId&gt;=&lt;version&gt;. */
    public static void main(String[] args) throws IOException {
        UpdateService service = new UpdateService();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length == 2 && kv[0].startsWith("modrinth:")) {
                service.addModrinthVersion(kv[0].substring(9), kv[1]);
            } else if (kv.length == 2 && kv[0].startsWith("spigot:")) {
                service.setSpigotVersion(kv[0].substring(7), kv[1]);
            } else {
                System.err.println("Ignored argument: " + arg + " (want modrinth:<id>=<version> or spigot:<id>=<version>)");
            }
        }
        service.start();
        System.out.println("Stand-in update service at " + service.baseUrl());
    }
}
