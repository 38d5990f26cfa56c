/*
 * Stand-in for the TV server behind MainActivity's ORIGIN, on this machine only (127.0.0.1), with
 * the JDK's HTTP server and nothing else. It serves DIR/catalogue.json, read on each request, the
 * images in DIR, and a plain sign-in with no passwords or accounts: codes and tokens live in
 * memory, so a restart forgets them, which is how a revoked session looks. POST /activate with
 * form fields code and name is the phone's side and approves a waiting code.
 *
 * Start: java stubs/TvServer.java PORT DIR, then run the app with -Dtv.origin=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TvServer {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Path dir;
    // code -> device, device -> approved name ("" while waiting), token -> name
    private final Map<String, String> codes = new HashMap<>(), devices = new HashMap<>(), tokens = new HashMap<>();

    private TvServer(Path dir) { this.dir = dir; }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        TvServer tv = new TvServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) { tv.handle(exchange); }
            catch (Exception e) { e.printStackTrace(); }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/api/tv/catalogue")) {
            file(exchange, dir.resolve("catalogue.json"), "application/json");
        } else if (method.equals("GET") && path.startsWith("/api/tv/image/")) {
            String name = path.substring("/api/tv/image/".length());
            if (name.isEmpty() || name.contains("/") || name.startsWith(".")) send(exchange, 404, "text/plain", "Not found");
            else file(exchange, dir.resolve(name), name.endsWith(".png") ? "image/png" : "image/jpeg");
        } else if (method.equals("POST") && path.equals("/api/tv/auth/code")) {
            String code = code(), device = UUID.randomUUID().toString();
            codes.put(code, device);
            devices.put(device, "");
            json(exchange, 200, "{\"code\": " + quote(code) + ", \"device\": " + quote(device) + ", \"interval\": 5}");
        } else if (method.equals("POST") && path.equals("/api/tv/auth/token")) {
            String device = form(exchange).get("device"), name = device == null ? null : devices.get(device);
            if (name == null) json(exchange, 404, "{\"error\": \"unknown device\"}");
            else if (name.isEmpty()) json(exchange, 428, "{\"error\": \"waiting for approval\"}");
            else {
                devices.remove(device);
                codes.values().remove(device);
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                json(exchange, 200, "{\"token\": " + quote(token) + ", \"name\": " + quote(name) + "}");
            }
        } else if (method.equals("GET") && path.equals("/api/tv/auth/session")) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String name = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
            if (name == null) json(exchange, 401, "{\"error\": \"unknown session\"}");
            else json(exchange, 200, "{\"name\": " + quote(name) + "}");
        } else if (method.equals("POST") && path.equals("/activate")) {
            Map<String, String> fields = form(exchange);
            String device = codes.get(String.valueOf(fields.get("code")).trim().toUpperCase());
            String name = fields.getOrDefault("name", "").trim();
            if (device == null) send(exchange, 404, "text/plain", "Unknown code");
            else {
                devices.put(device, name.isEmpty() ? "Viewer" : name);
                send(exchange, 200, "text/plain", "Approved. The TV signs in within a few seconds.");
            }
        } else send(exchange, 404, "text/plain", "Not found");
    }

    private String code() {
        StringBuilder code = new StringBuilder();
        do {
            code.setLength(0);
            for (int i = 0; i < 6; i++) code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        } while (codes.containsKey(code.toString()));
        return code.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    private static void file(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(exchange, 200, type, Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", "Not found");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
