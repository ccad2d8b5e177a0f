/*
 * Loads and saves the mod's settings as pretty-printed JSON in the Fabric config directory, with
 * Gson filling the public fields directly. load falls back to a fresh default Config when the file
 * is missing, unreadable or yields null, and replaces null collections so callers can use projects
 * and knownChests without null checks. byCode and byChestName search the linked projects
 * case-insensitively, and save rewrites the whole file under the instance lock.
 */
package dev.sytetro.sammelkisten;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/** Persisted connection state: API base URL, linked projects and the
 *  chests known to belong to a project. */
public class Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("beispiel-sammelkisten.json");

    public String apiBase = "https://sammelkisten.example";
    /** Also upload the player's own inventory (/sammeln inventar an|aus). */
    public boolean countInventory = true;
    /**
     * Entries are added by the link command, which first removes any project with the same code or
     * id.
     */
    public List<Project> projects = new ArrayList<>();
    /** Chest id -> project code, so renamed chests can be removed from their project. */
    public Map<String, String> knownChests = new HashMap<>();

    public static class Project {
        public String code;
        public String id;
        public String name;

        public Project(String code, String id, String name) {
            this.code = code;
            this.id = id;
            this.name = name;
        }
    }

    public static Config load() {
        try {
            if (Files.exists(FILE)) {
                // An empty file makes fromJson return null, and a file that sets a collection to
                // null leaves that field null; both cases are handled below.
                Config config = GSON.fromJson(Files.readString(FILE), Config.class);
                if (config != null) {
                    if (config.projects == null) config.projects = new ArrayList<>();
                    if (config.knownChests == null) config.knownChests = new HashMap<>();
                    return config;
                }
            }
        } catch (Exception e) {
            // Any failure, malformed JSON included, is only logged; defaults are used and the file
            // stays as it is until the next save.
            SammelkistenClient.LOGGER.warn("Could not read {}", FILE, e);
        }
        return new Config();
    }

    public synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this));
        } catch (IOException e) {
            SammelkistenClient.LOGGER.warn("Could not write {}", FILE, e);
        }
    }

    public Optional<Project> byCode(String code) {
        return projects.stream().filter(p -> p.code.equalsIgnoreCase(code)).findFirst();
    }

    /**
     * A blank or missing name picks the only linked project: a chest named just "Sammeln" uses it
     * when exactly one project is linked and finds nothing with two. Otherwise both sides are
     * trimmed and compared case-insensitively, and the first match wins.
     */
    public Optional<Project> byChestName(String projectName) {
        if (projectName == null || projectName.isBlank()) {
            return projects.size() == 1 ? Optional.of(projects.getFirst()) : Optional.empty();
        }
        String wanted = projectName.trim();
        return projects.stream().filter(p -> p.name.trim().equalsIgnoreCase(wanted)).findFirst();
    }
}
