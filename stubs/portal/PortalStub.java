package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the media portal (ApiService.BASE_URL), which can't be reached here: a small HTTP
 * server on this machine serving the portal contract under /api from stubs/portal.json (accounts,
 * programs, videos by season), and the posters, thumbnails and videos under /files from stubs/files.
 * Tokens are issued at login and checked on every request. Run alone:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=portal.PortalStub
 */
public class PortalStub {
    private static final Path FOLDER = Paths.get("stubs");

    private final JSONObject data;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private String base;

    public PortalStub() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(FOLDER.resolve("portal.json")), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("portal.port", 18765);
        new PortalStub().start(port);
        System.out.println("Portal stand-in: http://127.0.0.1:" + port + "/api (Ctrl-C stops it)");
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        route(server, "/api/auth/login.php", false, this::login);
        route(server, "/api/programs/index.php", true, exchange -> programs());
        route(server, "/api/programs/videos.php", true, this::videos);
        server.createContext("/files/", this::file);
        server.start();
        return server;
    }

    private interface Endpoint {
        Object[] call(HttpExchange exchange) throws Exception;
    }

    /** Answers {code, JSON body}; a secured endpoint first wants a token that a login issued. */
    private void route(HttpServer server, String path, boolean secured, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            byte[] body;
            int code;
            try {
                Object[] response = secured && !authorized(exchange) ? failure(401, "Invalid or missing token") : endpoint.call(exchange);
                code = (Integer) response[0];
                body = response[1].toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 500;
                body = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, code, body);
        });
    }

    private Object[] login(HttpExchange exchange) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            body = new JSONObject();
        }
        String email = body.optString("email", "");
        String password = body.optString("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return failure(400, "Email and password required");
        }
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (!account.optString("email").equalsIgnoreCase(email) || !account.optString("password").equals(password)) {
                continue;
            }
            if (!account.optBoolean("is_vip")) {
                return failure(403, "VIP account required. Please upgrade at tvellef.nl");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            JSONObject user = new JSONObject();
            for (String key : new String[] {"id", "name", "email", "is_vip"}) {
                user.put(key, account.opt(key));
            }
            return new Object[] {200, new JSONObject().put("success", true).put("token", token).put("user", user)};
        }
        return failure(401, "Invalid credentials");
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.containsKey(header.substring(7));
    }

    private Object[] programs() throws Exception {
        JSONArray programs = new JSONArray();
        JSONArray all = data.optJSONArray("programs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject program = all.optJSONObject(i);
            programs.put(new JSONObject().put("id", program.opt("id")).put("title", program.opt("title"))
                    .put("poster", url(program.optString("poster"))));
        }
        return new Object[] {200, new JSONObject().put("programs", programs)};
    }

    private Object[] videos(HttpExchange exchange) throws Exception {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        JSONArray all = data.optJSONArray("programs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject program = all.optJSONObject(i);
            if (!query.equals("program_id=" + program.optInt("id"))) {
                continue;
            }
            JSONObject seasons = program.optJSONObject("videos_by_season");
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
                String season = keys.next();
                JSONArray stored = seasons.optJSONArray(season);
                JSONArray videos = new JSONArray();
                for (int v = 0; v < stored.length(); v++) {
                    JSONObject video = new JSONObject(stored.optJSONObject(v).toString());
                    videos.put(video.put("mp4_url", url(video.optString("mp4_url"))).put("thumbnail", url(video.optString("thumbnail"))));
                }
                result.put(season, videos);
            }
            return new Object[] {200, new JSONObject().put("videos_by_season", result)};
        }
        return failure(404, "Program not found");
    }

    private String url(String path) {
        return path.isEmpty() ? "" : base + path;
    }

    private static Object[] failure(int code, String error) throws Exception {
        return new Object[] {code, new JSONObject().put("success", false).put("error", error)};
    }

    private void file(HttpExchange exchange) throws IOException {
        Path root = FOLDER.resolve("files").toAbsolutePath().normalize();
        Path path = root.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.toString().endsWith(".png") ? "image/png" : "video/mp4");
        send(exchange, 200, Files.readAllBytes(path));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
