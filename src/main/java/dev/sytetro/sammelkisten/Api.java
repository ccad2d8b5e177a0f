/*
 * Sends asynchronous HTTP requests to the server's /api/mod paths through one shared HttpClient
 * and Gson instance. Every request is built by request() from the configured base URL, a JSON
 * content type and the project code header. lookup resolves a code into a Config.Project and
 * throws on errors, while putChest and deleteChest send a ChestKey serialized by keyJson and
 * complete with the bare HTTP status. Because request() reads config.apiBase on every call, a
 * changed base URL applies to the next request without a new Api.
 */
package dev.sytetro.sammelkisten;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Client for the /api/mod endpoints. Each request carries the project code
 *  in the X-Sammel-Code header. */
public class Api {

    private static final Gson GSON = new Gson();
    /**
     * The 10-second limit covers only connecting; request() adds a separate 15-second limit for
     * each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final Config config;

    public Api(Config config) {
        this.config = config;
    }

    /** Stable identity of one container across game sessions. Double chest
     *  halves are normalized by the caller. */
    public record ChestKey(String world, String dim, int x, int y, int z) {
        /**
         * Joins the five parts with "|". World "w", dim "minecraft:overworld" and position 1, 64,
         * -3 give "w|minecraft:overworld|1|64|-3", which the client uses as the key in knownChests
         * and sentInventory.
         */
        public String id() {
            return world + "|" + dim + "|" + x + "|" + y + "|" + z;
        }
    }

    private HttpRequest.Builder request(String path, String code) {
        // The base is joined to the path as it stands, which is why setServer strips trailing
        // slashes from it.
        return HttpRequest.newBuilder(URI.create(config.apiBase + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("X-Sammel-Code", code);
    }

    public CompletableFuture<Config.Project> lookup(String code) {
        HttpRequest req = request("/api/mod/project", code).GET().build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            // The exception is thrown inside thenApply, so the future completes exceptionally with
            // it wrapped; link() unwraps the cause to show this message.
            if (res.statusCode() == 404) throw new IllegalArgumentException("Unbekannter Code");
            if (res.statusCode() != 200) throw new IllegalStateException("Server antwortet mit " + res.statusCode());
            JsonObject json = GSON.fromJson(res.body(), JsonObject.class);
            // The stored code is upper-cased; id and name must be present in the JSON, or the
            // future completes exceptionally.
            return new Config.Project(code.toUpperCase(),
                    json.get("id").getAsString(),
                    json.get("name").getAsString());
        });
    }

    public CompletableFuture<Integer> putChest(String code, ChestKey key, String label, String player,
                                               Map<String, Integer> contents) {
        JsonObject body = keyJson(key);
        body.addProperty("label", label);
        body.addProperty("player", player);
        body.add("contents", GSON.toJsonTree(contents));
        HttpRequest req = request("/api/mod/chest", code)
                .PUT(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // The body is discarded, so a non-200 reply still completes normally with its status; only
        // transport failures complete exceptionally.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding()).thenApply(HttpResponse::statusCode);
    }

    public CompletableFuture<Integer> deleteChest(String code, ChestKey key) {
        HttpRequest req = request("/api/mod/chest", code)
                .method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(keyJson(key))))
                .build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding()).thenApply(HttpResponse::statusCode);
    }

    private static JsonObject keyJson(ChestKey key) {
        JsonObject json = new JsonObject();
        json.addProperty("world", key.world());
        json.addProperty("dim", key.dim());
        json.addProperty("x", key.x());
        json.addProperty("y", key.y());
        json.addProperty("z", key.z());
        return json;
    }
}
