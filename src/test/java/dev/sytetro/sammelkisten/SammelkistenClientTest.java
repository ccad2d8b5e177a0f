package dev.sytetro.sammelkisten;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import example.sammelkisten.Website;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Each test plays the stand-in client with the mod against the website's replacement.
class SammelkistenClientTest {

    // Config fixes its file when its class loads, so every start in this JVM uses one game folder.
    private static final Path CONFIG = Path.of("target/game/config/beispiel-sammelkisten.json");

    private HttpServer site;
    private String url;

    @BeforeEach
    void startSite() throws Exception {
        // Deleting the saved server, projects and inventory switch keeps one test's starts out of
        // the next, while a second play within the same test still sees them.
        Files.deleteIfExists(CONFIG);
        // Port 0 lets the system pick a free port; each project is CODE=id:Name, so ABC123 maps to
        // page id bau and display name Bau.
        site = Website.start(0, "ABC123=bau:Bau", "XYZ789=haus:Haus");
        url = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @AfterEach
    void stopSite() {
        site.stop(0);
    }

    // Starts the game, types the lines and returns what it printed.
    private static String play(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Main reads these lines until the stream ends, so main returns after the last line has
        // run.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)));
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            Main.main(new String[] {"--username", "Alex", "--gameDir", "target/game", "--quickPlaySingleplayer", "Welt"});
        } finally {
            // Restoring in finally keeps assertion messages visible even if loading the mod
            // throws.
            System.setOut(out);
        }
        return printed.toString(UTF_8);
    }

    // Plays the lines with project Bau linked and the inventory upload off.
    private String linked(String... lines) throws Exception {
        // The inventory upload is switched off so that only chests reach the site, and tick 20,
        // about a second, gives the link request for ABC123 time to finish before the test's own
        // lines run.
        return play(Stream.concat(Stream.of("/sammeln server " + url, "/sammeln inventar aus",
                "/sammeln verbinden ABC123", "tick 20"), Stream.of(lines)).toArray(String[]::new));
    }

    private static void assertPrinted(String out, String... expected) {
        // Each expected text need only appear somewhere in the output; on failure the whole output
        // is the message.
        for (String line : expected) assertTrue(out.contains(line), out);
    }

    /**
     * Reads the project's public page, whose chests array holds the bodies the mod uploaded.
     */
    private JsonArray chests(String projectId) throws Exception {
        try (var page = new InputStreamReader(URI.create(url + "/sammeln/" + projectId).toURL().openStream(), UTF_8)) {
            return JsonParser.parseReader(page).getAsJsonObject().getAsJsonArray("chests");
        }
    }

    private static String field(JsonArray chests, String name) {
        // Returns the JSON text of the first chest's field, so a string comes back with its
        // quotes.
        return chests.get(0).getAsJsonObject().get(name).toString();
    }

    @Test
    void sammelnShowsHelpEvenWithABrokenConfig() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // An empty file and unparsable JSON must both still give the help, which then shows the
        // inventory upload on, its default.
        for (String text : List.of("", "{kaputt")) {
            Files.writeString(CONFIG, text);
            assertPrinted(play("/sammeln"), "/sammeln verbinden <Code>", "Inventar mitzählen (an)");
        }
    }

    @Test
    void serverDropsTrailingSlashes() throws Exception {
        // The newline in the expectation proves that nothing follows the url, so both trailing
        // slashes were removed.
        assertPrinted(play("/sammeln server " + url + "//"), "Server: " + url + "\n");
    }

    @Test
    void verbindenLinksKnownCodesOnly() throws Exception {
        // Lower-case abc123 still links, and NOPE is refused; both answers appear only after the
        // ticks.
        assertPrinted(play("/sammeln server " + url, "/sammeln verbinden abc123", "/sammeln verbinden NOPE", "tick 20"),
                "✔ Verbunden mit \"Bau\". Benenne Kisten am Amboss \"Sammeln: Bau\".",
                "Verbinden fehlgeschlagen: Unbekannter Code");
    }

    @Test
    void trennenByNameOrCode() throws Exception {
        // haus is a project id and abc123 a code in other case; Garten matches neither, and the
        // list is empty afterwards.
        assertPrinted(linked("/sammeln verbinden XYZ789", "tick 20", "/sammeln trennen haus", "/sammeln trennen abc123",
                "/sammeln trennen Garten", "/sammeln liste"), "Verbindung gelöst.\nVerbindung gelöst.\n"
                + "Kein Projekt \"Garten\" verbunden.\nKeine Projekte verbunden.");
    }

    @Test
    void inventarAusIsSavedAndStopsTheUpload() throws Exception {
        // This first start only saves the switch; the second start has to read it back.
        play("/sammeln inventar aus");
        assertPrinted(play("/sammeln server " + url, "/sammeln verbinden ABC123", "give minecraft:stone", "tick 40",
                "/sammeln"), "Inventar mitzählen (aus)");
        // The stone given after twenty ticks never reaches the site.
        assertEquals(0, chests("bau").size());
    }

    @Test
    void namedDoubleChestUploadsItsCountsOnClose() throws Exception {
        // The unnamed east half at x=1 is opened and takes its title from the named west half.
        // Counted: stone 10 + 64 in the shulker box = 74, dirt 1, shulker box 1, bundle 1, apples
        // 3, total 80; the diamond lies in the player's inventory slots and is not counted.
        assertPrinted(linked("chest 0 64 0 Sammeln: Bau", "chest 1 64 0", "use 1 64 0", "put minecraft:stone 10",
                "put minecraft:shulker_box[minecraft:stone*64,minecraft:dirt]", "put minecraft:bundle[minecraft:apple*3]",
                "give minecraft:diamond", "tick 10", "close", "tick 20", "click 0 64 0", "inventory", "tick 20"),
                "[Overlay] ✔ Bau: 80 Items übertragen");
        JsonArray chests = chests("bau");
        // The click on the shut chest and the player's inventory screen add no second entry.
        assertEquals(1, chests.size());
        // The entry is keyed by the west half, although the east half was opened.
        assertEquals("0", field(chests, "x"));
        assertEquals("{\"minecraft:apple\":3,\"minecraft:bundle\":1,\"minecraft:dirt\":1,\"minecraft:shulker_box\":1,"
                + "\"minecraft:stone\":74}", field(chests, "contents"));
    }

    @Test
    void renamedChestMovesToItsNewProject() throws Exception {
        linked("/sammeln verbinden XYZ789", "tick 20", "chest 5 64 0 Sammeln: Bau", "use 5 64 0", "close", "tick 20",
                "chest 5 64 0 Sammeln: Haus", "use 5 64 0", "close", "tick 20");
        // Renaming moves the entry: it is removed from bau and stored under haus.
        assertEquals(0, chests("bau").size());
        assertEquals("\"Sammeln: Haus\"", field(chests("haus"), "label"));
    }

    @Test
    void inventoryGoesToEachProjectWhenChanged() throws Exception {
        // Each upload carries the whole inventory under one site key, so the later one, with dirt
        // added, replaces the first in place.
        linked("/sammeln verbinden XYZ789", "/sammeln inventar an", "give minecraft:stone 5", "tick 25",
                "give minecraft:dirt", "tick 20");
        for (String project : List.of("bau", "haus")) {
            JsonArray chests = chests(project);
            assertEquals("\"Inventar von Alex\"", field(chests, "label"));
            assertEquals("{\"minecraft:dirt\":1,\"minecraft:stone\":5}", field(chests, "contents"));
        }
    }

    @Test
    void secondStartFindsProjectsServerAndKnownChests() throws Exception {
        linked("chest 0 64 0 Sammeln: Bau", "use 0 64 0", "close", "tick 20");
        assertEquals(1, chests("bau").size());
        // This start sets no server: the link, listed with its page, and the chest from the first
        // start both come from the config, and renaming the chest to Kiste deletes it from the
        // site.
        assertPrinted(play("/sammeln liste", "chest 0 64 0 Kiste", "use 0 64 0", "tick 20"),
                "• Bau (" + url + "/sammeln/bau)");
        assertEquals(0, chests("bau").size());
    }

    // === Rules the jobs rest on ===

    @Test
    void chestNamePattern() throws Exception {
        // The chests stand two apart along Z so that none joins a neighbour; each use closes the
        // screen before it, so one close is enough.
        linked("chest 0 64 0 Sammeln: Bau", "chest 0 64 2 sammeln-Bau", "chest 0 64 4 Sammeln", "chest 0 64 6 Sammeln Bau",
                "use 0 64 0", "use 0 64 2", "use 0 64 4", "use 0 64 6", "close", "tick 20");
        Set<String> labels = chests("bau").asList().stream()
                .map(chest -> chest.getAsJsonObject().get("label").getAsString()).collect(Collectors.toSet());
        // Only "Sammeln Bau", with a bare space, is not taken; a bare "Sammeln" goes to the one
        // linked project.
        assertEquals(Set.of("Sammeln: Bau", "sammeln-Bau", "Sammeln"), labels);
    }

    @Test
    void chestNameFindsItsProject() throws Exception {
        // Bare Sammeln is opened first with no project linked, then with two linked, where its
        // empty project name matches neither; "sammeln:  hAUS " with extra spaces and mixed case
        // still finds Haus.
        assertPrinted(play("/sammeln server " + url, "chest 0 64 0 Sammeln", "use 0 64 0", "/sammeln inventar aus",
                "/sammeln verbinden ABC123", "/sammeln verbinden XYZ789", "tick 20", "use 0 64 0",
                "chest 2 64 0 sammeln:  hAUS ", "use 2 64 0", "close", "tick 20"),
                "Noch kein Sammelprojekt verbunden.", "Kein verbundenes Projekt namens \"\".");
        assertEquals(0, chests("bau").size());
        assertEquals(1, chests("haus").size());
    }

    @Test
    void normalizeAddress() {
        // Case, surrounding spaces, a trailing dot and the default port 25565 are dropped; any
        // other port stays.
        assertEquals("play.example", SammelkistenClient.normalizeAddress(" Play.Example.:25565 "));
        assertEquals("play.example:25566", SammelkistenClient.normalizeAddress("play.example:25566"));
    }

    @Test
    void failedUploadOnCloseTellsTheStatus() throws Exception {
        // The project is linked through the working url first; /weg then puts every request under
        // paths the site has no context for, so it answers 404.
        assertPrinted(linked("/sammeln server " + url + "/weg", "chest 0 64 0 Sammeln: Bau", "use 0 64 0", "close",
                "tick 20"), "Sammelkiste konnte nicht übertragen werden (HTTP 404).");
    }
}
