// Stand-in for the Sammelkisten website: its /api/mod calls and project pages, kept in memory.
package example.sammelkisten;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Website {

    private static final Gson GSON = new Gson();

    private record Project(String id, String name, Map<String, JsonObject> chests) {
    }

    // By code, upper-cased. The server's one thread answers every request, so no lock is needed.
    private final Map<String, Project> projects = new HashMap<>();

    // Each project as CODE=id:Name, for example ABC123=bau:Bau.
    public static HttpServer start(int port, String... projects) throws IOException {
        Website site = new Website();
        for (String project : projects) {
            String[] parts = project.split("[=:]", 3);
            site.projects.put(parts[0].toUpperCase(Locale.ROOT), new Project(parts[1], parts[2], new LinkedHashMap<>()));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/mod/", site::api);
        server.createContext("/sammeln/", site::page);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Website on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void api(HttpExchange exchange) throws IOException {
        String code = exchange.getRequestHeaders().getFirst("X-Sammel-Code");
        Project project = code == null ? null : projects.get(code.toUpperCase(Locale.ROOT));
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (project == null) {
            send(exchange, 404, null);
        } else if (call.equals("GET /api/mod/project")) {
            send(exchange, 200, Map.of("id", project.id, "name", project.name));
        } else if (call.equals("PUT /api/mod/chest")) {
            JsonObject chest = body(exchange);
            project.chests.put(key(chest), chest);
            send(exchange, 200, null);
        } else if (call.equals("DELETE /api/mod/chest")) {
            send(exchange, project.chests.remove(key(body(exchange))) != null ? 200 : 404, null);
        } else {
            send(exchange, 404, null);
        }
    }

    // The project's chests as sent, and the totals per item id over all of them.
    private void page(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/sammeln/".length());
        for (Project project : projects.values()) {
            if (!project.id.equals(id)) continue;
            Map<String, Integer> totals = new TreeMap<>();
            project.chests.values().forEach(chest -> chest.getAsJsonObject("contents").entrySet()
                    .forEach(item -> totals.merge(item.getKey(), item.getValue().getAsInt(), Integer::sum)));
            send(exchange, 200, Map.of("chests", project.chests.values(), "totals", totals));
            return;
        }
        send(exchange, 404, null);
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String key(JsonObject chest) {
        return chest.get("world") + "|" + chest.get("dim") + "|" + chest.get("x") + "|" + chest.get("y") + "|"
                + chest.get("z");
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
