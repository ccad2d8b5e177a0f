/*
 * Turns anvil-named containers into collection boxes and uploads their item counts to linked
 * projects. A right-click records the block, and the next container screen opened within the click
 * window is tied to it through a ChestKey; its title decides whether and where it belongs. The
 * tick handler then counts that screen every 5 ticks and the player's inventory every 20,
 * uploading changed contents through Api. Chests that uploaded successfully are recorded in
 * config.knownChests so a rename can delete them from their former project. The /sammeln commands
 * manage linked projects, the inventory switch and the server URL, each change persisted through
 * Config.save.
 */
package dev.sytetro.sammelkisten;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SammelkistenClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("beispiel-sammelkisten");

    /** Chest names at the anvil: "Sammeln" plus an optional ":/- project". */
    private static final Pattern NAME = Pattern.compile("^\\s*sammeln\\s*(?:[:\\-]\\s*(.*))?$",
            Pattern.CASE_INSENSITIVE);

    /** Maximum time between right-clicking a block and a container screen opening
     *  for that screen to be attributed to the clicked block. */
    private static final long CLICK_WINDOW_MS = 3000;
    /**
     * At the usual 20 ticks per second, the open chest is checked four times a second and the
     * inventory once a second.
     */
    private static final int CHEST_CHECK_TICKS = 5;
    private static final int INVENTORY_CHECK_TICKS = 20;
    /**
     * Wait after a failed upload before the same contents are sent again.
     */
    private static final long RETRY_MS = 10_000;

    private Config config;
    private Api api;

    /** Where the user last right-clicked, if the screen has not opened yet. */
    private BlockPos lastClicked;
    private long lastClickedAt;
    private int ticks;

    /**
     * At most one screen is tracked; set in onContainerOpened and cleared when that screen is
     * removed.
     */
    private OpenChest openChest;
    /**
     * Key is "projectCode|chestId" and the value is the last inventory sent there. An entry is
     * written before its upload finishes and removed if it fails.
     */
    private final Map<String, Map<String, Integer>> sentInventory = new HashMap<>();
    private long inventoryRetryAt;

    /**
     * Upload state of the tracked screen. lastSent stays null until the first success, so the
     * first sync always counts as changed. retryAt and inFlight hold back tick-driven uploads, and
     * upload is the tail of the chain that orders them.
     */
    private static final class OpenChest {
        final AbstractContainerScreen<?> screen;
        final Api.ChestKey key;
        final String title;
        final Config.Project project;
        Map<String, Integer> lastSent;
        long retryAt;
        boolean inFlight;
        CompletableFuture<?> upload = CompletableFuture.completedFuture(null);

        OpenChest(AbstractContainerScreen<?> screen, Api.ChestKey key, String title, Config.Project project) {
            this.screen = screen;
            this.key = key;
            this.title = title;
            this.project = project;
        }
    }

    @Override
    public void onInitializeClient() {
        // Config must exist first because Api reads apiBase from it on every request.
        config = Config.load();
        api = new Api(config);

        // Remember the last right-clicked block so the next container screen can be matched to it.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only the client-side call is recorded. PASS leaves the normal interaction untouched,
            // so the container still opens.
            if (level.isClientSide()) {
                lastClicked = hit.getBlockPos();
                lastClickedAt = System.currentTimeMillis();
            }
            return InteractionResult.PASS;
        });
        // If the same screen is initialised again, lastClicked has already been cleared, so no
        // second OpenChest is created.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof AbstractContainerScreen<?> containerScreen) {
                onContainerOpened(client, containerScreen);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        // "/sammeln" alone shows help; "verbinden" takes one word, while "trennen" and "server"
        // take the rest of the line.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("sammeln")
                        .executes(this::help)
                        .then(ClientCommands.literal("verbinden")
                                .then(ClientCommands.argument("code", StringArgumentType.word())
                                        .executes(this::link)))
                        .then(ClientCommands.literal("trennen")
                                .then(ClientCommands.argument("projekt", StringArgumentType.greedyString())
                                        .executes(this::unlink)))
                        .then(ClientCommands.literal("liste").executes(this::list))
                        .then(ClientCommands.literal("inventar")
                                .then(ClientCommands.literal("an").executes(ctx -> setInventory(ctx, true)))
                                .then(ClientCommands.literal("aus").executes(ctx -> setInventory(ctx, false))))
                        .then(ClientCommands.literal("server")
                                .then(ClientCommands.argument("url", StringArgumentType.greedyString())
                                        .executes(this::setServer)))));
    }

    private void onTick(Minecraft client) {
        ticks++;
        if (openChest != null && ticks % CHEST_CHECK_TICKS == 0) {
            syncOpenChest(client, false);
        }
        if (ticks % INVENTORY_CHECK_TICKS == 0) {
            syncInventory(client);
        }
    }

    // === Container: naming decides sammelkisten ===

    private void onContainerOpened(Minecraft client, AbstractContainerScreen<?> screen) {
        // Menu id 0 is the player's own inventory, which no click opens.
        if (screen.getMenu().containerId == 0) return;
        // The click must lie within CLICK_WINDOW_MS: a screen opened 3001 ms after the click is
        // not matched. Clearing lastClicked afterwards ties one click to at most one screen.
        ClientLevel level = client.level;
        BlockPos pos = lastClicked;
        if (level == null || pos == null || System.currentTimeMillis() - lastClickedAt > CLICK_WINDOW_MS) return;
        if (!(level.getBlockEntity(pos) instanceof BaseContainerBlockEntity)) return;
        lastClicked = null;

        Api.ChestKey key = chestKey(client, level, pos);
        String title = screen.getTitle().getString();
        // Code of the project this chest was last uploaded to, or null if it never was.
        String previousCode = config.knownChests.get(key.id());

        Matcher m = NAME.matcher(title);
        if (!m.matches()) {
            // Ordinary (new) name: the chest is not ours. Take it off the
            // project if it used to be one.
            if (previousCode != null) {
                forget(key, previousCode);
            }
            return;
        }

        String projectName = m.group(1);
        Optional<Config.Project> project = config.byChestName(projectName);
        if (project.isEmpty()) {
            // The message depends on whether any project is linked at all, or just none with this
            // name.
            say(client, Component.literal(config.projects.isEmpty()
                    ? "Noch kein Sammelprojekt verbunden. Nutze /sammeln verbinden <Code> (Code steht auf sammelkisten.example)."
                    : "Kein verbundenes Projekt namens \"" + (projectName == null ? "" : projectName.trim()) + "\". /sammeln liste zeigt deine Projekte.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        Config.Project p = project.get();
        // The chest was renamed to another project, so it is deleted from the old one before
        // uploads to the new one begin.
        if (previousCode != null && !previousCode.equalsIgnoreCase(p.code)) {
            forget(key, previousCode);
        }

        openChest = new OpenChest(screen, key, title.trim(), p);
        // The final sync on close runs with closing=true, which skips the unchanged and retry checks
        // and waits for an upload in flight.
        ScreenEvents.remove(screen).register(closed -> {
            // Must run before openChest is cleared, because syncOpenChest reads the field and
            // returns on null.
            syncOpenChest(client, true);
            openChest = null;
        });
    }

    /**
     * Counts the screen's container slots and uploads them with putChest. On ticks (closing false)
     * it skips unchanged contents, an upload still in flight and the RETRY_MS wait after a
     * failure; on close it uploads in any case, queued behind any earlier upload.
     */
    private void syncOpenChest(Minecraft client, boolean closing) {
        OpenChest chest = openChest;
        if (chest == null) return;
        Map<String, Integer> contents = countContainerSlots(chest.screen);
        boolean changed = !contents.equals(chest.lastSent);
        if (!changed && !closing) return;
        if (!closing && (chest.inFlight || System.currentTimeMillis() < chest.retryAt)) return;

        // Nested items count too: a shulker box holding 64 stone adds 65.
        int total = contents.values().stream().mapToInt(Integer::intValue).sum();
        chest.inFlight = true;
        String player = playerName(client);
        // Each upload starts after the one before, so older contents cannot arrive last.
        chest.upload = chest.upload.handle((status, error) -> null).thenCompose(previous ->
                api.putChest(chest.project.code, chest.key, chest.title, player, contents))
                .whenComplete((status, error) -> client.execute(() -> {
                    chest.inFlight = false;
                    // status is null when the request itself failed.
                    if (error != null || status != 200) {
                        LOGGER.warn("Upload failed: status={}", status, error);
                        chest.retryAt = System.currentTimeMillis() + RETRY_MS;
                        if (closing) {
                            say(client, Component.literal("Sammelkiste konnte nicht übertragen werden"
                                    + (status != null ? " (HTTP " + status + ")" : "") + ".")
                                    .withStyle(ChatFormatting.RED));
                        }
                        return;
                    }
                    // lastSent changes only on success, so contents that failed are sent again
                    // once retryAt has passed.
                    chest.lastSent = contents;
                    // The file is written only when the chest's project mapping actually changes,
                    // not on every upload.
                    if (!chest.project.code.equals(config.knownChests.get(chest.key.id()))) {
                        config.knownChests.put(chest.key.id(), chest.project.code);
                        config.save();
                    }
                    // Only the final upload on close reports success, as an overlay with the item
                    // total.
                    if (closing) {
                        overlay(client, Component.literal("✔ " + chest.project.name + ": " + total + " Items übertragen")
                                .withStyle(ChatFormatting.GREEN));
                    }
                }));
    }

    /**
     * The local entry is removed and saved before the server call; a failed delete is only logged
     * and the local entry stays removed.
     */
    private void forget(Api.ChestKey key, String code) {
        config.knownChests.remove(key.id());
        config.save();
        api.deleteChest(code, key).exceptionally(e -> {
            LOGGER.warn("Could not remove chest {}", key, e);
            return null;
        });
    }

    // === Player inventory (identical contents go only once) ===

    private void syncInventory(Minecraft client) {
        // Nothing is sent while counting is off, outside a world or with no linked project.
        if (!config.countInventory || client.player == null || client.level == null || config.projects.isEmpty()) return;
        if (System.currentTimeMillis() < inventoryRetryAt) return;

        Inventory inventory = client.player.getInventory();
        // TreeMap keeps item ids sorted, so equal inventories give equal maps and the same JSON
        // order.
        Map<String, Integer> contents = new TreeMap<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            count(inventory.getItem(i), contents);
        }
        String player = client.player.getName().getString();
        // dim "player:<name>" at 0, 0, 0 gives one entry per player and world, apart from any real
        // chest.
        Api.ChestKey key = new Api.ChestKey(worldName(client), "player:" + player, 0, 0, 0);

        for (Config.Project p : config.projects) {
            // For example "ABC|Singleplayer: Welt|player:Steve|0|0|0".
            String sentKey = p.code + "|" + key.id();
            if (contents.equals(sentInventory.get(sentKey))) continue;
            // Recorded before the upload completes, so later checks do not resend the same
            // contents while it is pending.
            sentInventory.put(sentKey, contents);
            api.putChest(p.code, key, "Inventar von " + player, player, contents)
                    .whenComplete((status, error) -> {
                        if (error != null || status != 200) {
                            LOGGER.warn("Inventory upload failed: status={}", status, error);
                            // whenComplete may run off the client thread, so the entry is removed
                            // there; the next check after RETRY_MS sends the contents again.
                            client.execute(() -> {
                                sentInventory.remove(sentKey);
                                inventoryRetryAt = System.currentTimeMillis() + RETRY_MS;
                            });
                        }
                    });
        }
    }

    // === Item counting (recursive for nested shulkers/bundles) ===

    private static Map<String, Integer> countContainerSlots(AbstractContainerScreen<?> screen) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Slot slot : screen.getMenu().slots) {
            // Player inventory slots are counted separately by syncInventory.
            if (slot.container instanceof Inventory) continue;
            count(slot.getItem(), counts);
        }
        return counts;
    }

    private static void count(ItemStack stack, Map<String, Integer> counts) {
        if (stack.isEmpty()) return;
        // Keyed by registry id such as "minecraft:stone", summing equal items across slots.
        counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
        // Shulker-style containers and bundles are counted recursively, inner contents added to
        // the same map.
        var container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            container.nonEmptyItemCopyStream().forEach(inner -> count(inner, counts));
        }
        var bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            bundle.itemCopies().forEach(inner -> count(inner, counts));
        }
    }

    // === Chest identity ===

    private static Api.ChestKey chestKey(Minecraft client, Level level, BlockPos pos) {
        // Both halves of a double chest use whichever position compares lower, so either half
        // opens the same ChestKey.
        BlockState state = level.getBlockState(pos);
        BlockPos keyPos = pos;
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            if (other.compareTo(pos) < 0) keyPos = other;
        }
        // Dimension ids look like "minecraft:overworld".
        return new Api.ChestKey(worldName(client), level.dimension().identifier().toString(),
                keyPos.getX(), keyPos.getY(), keyPos.getZ());
    }

    /**
     * Singleplayer uses the level name, multiplayer the normalized server address, and anything
     * else "Unbekannt".
     */
    private static String worldName(Minecraft client) {
        if (client.getSingleplayerServer() != null) {
            return "Singleplayer: " + client.getSingleplayerServer().getWorldData().getLevelName();
        }
        ServerData server = client.getCurrentServer();
        return server != null ? normalizeAddress(server.ip) : "Unbekannt";
    }

    /**
     * Trims and lower-cases, then strips the default port before a trailing dot: "Host.:25565"
     * becomes "host". Other ports stay.
     */
    static String normalizeAddress(String address) {
        String a = address.trim().toLowerCase(Locale.ROOT);
        if (a.endsWith(":25565")) a = a.substring(0, a.length() - ":25565".length());
        if (a.endsWith(".")) a = a.substring(0, a.length() - 1);
        return a;
    }

    /**
     * null without a player; the value is sent as the upload's player field.
     */
    private static String playerName(Minecraft client) {
        return client.player != null ? client.player.getName().getString() : null;
    }

    // === Commands ===

    private int help(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal(
                "beispiel Sammelkisten\n"
                        + "/sammeln verbinden <Code> – Projekt von sammelkisten.example verbinden\n"
                        + "/sammeln liste – verbundene Projekte\n"
                        + "/sammeln trennen <Projekt> – Verbindung lösen\n"
                        + "/sammeln inventar an|aus – Inventar mitzählen ("
                        + (config.countInventory ? "an" : "aus") + ")\n"
                        + "Kisten am Amboss \"Sammeln: <Projekt>\" nennen."));
        return 1;
    }

    private int link(CommandContext<FabricClientCommandSource> ctx) {
        // Upper-cased here and in lookup, so the stored code and the later header match regardless
        // of input case.
        String code = StringArgumentType.getString(ctx, "code").toUpperCase();
        Minecraft client = Minecraft.getInstance();
        ctx.getSource().sendFeedback(Component.literal("Verbinde …").withStyle(ChatFormatting.GRAY));
        api.lookup(code).whenComplete((project, error) -> client.execute(() -> {
            if (error != null) {
                // Unwraps the CompletionException so the user sees e.g. "Unbekannter Code" rather
                // than the wrapper.
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                say(client, Component.literal("Verbinden fehlgeschlagen: " + cause.getMessage())
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Relinking replaces an entry with the same code or project id instead of adding a
            // duplicate.
            config.projects.removeIf(p -> p.code.equalsIgnoreCase(code) || p.id.equals(project.id));
            config.projects.add(project);
            config.save();
            say(client, Component.literal("✔ Verbunden mit \"" + project.name
                            + "\". Benenne Kisten am Amboss \"Sammeln: " + project.name + "\".")
                    .withStyle(ChatFormatting.GREEN));
        }));
        return 1;
    }

    private int unlink(CommandContext<FabricClientCommandSource> ctx) {
        String query = StringArgumentType.getString(ctx, "projekt").trim();
        // Matches name or code case-insensitively and removes every matching project.
        boolean removed = config.projects.removeIf(p -> p.name.equalsIgnoreCase(query)
                || p.code.equalsIgnoreCase(query));
        if (removed) config.save();
        ctx.getSource().sendFeedback(Component.literal(removed
                ? "Verbindung gelöst." : "Kein Projekt \"" + query + "\" verbunden."));
        // 0 tells Brigadier nothing was removed.
        return removed ? 1 : 0;
    }

    private int list(CommandContext<FabricClientCommandSource> ctx) {
        if (config.projects.isEmpty()) {
            ctx.getSource().sendFeedback(Component.literal("Keine Projekte verbunden. /sammeln verbinden <Code>"));
            return 0;
        }
        for (Config.Project p : config.projects) {
            // Each line shows the project's page as apiBase + "/sammeln/" + id.
            ctx.getSource().sendFeedback(Component.literal("• " + p.name
                    + " (" + config.apiBase + "/sammeln/" + p.id + ")"));
        }
        // The command result is the number of projects listed.
        return config.projects.size();
    }

    private int setInventory(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        config.countInventory = on;
        config.save();
        // Turning it on clears the cache, so the current inventory is uploaded at the next check
        // even if it was sent before.
        if (on) sentInventory.clear();
        ctx.getSource().sendFeedback(Component.literal("Inventar wird "
                + (on ? "mitgezählt." : "nicht mehr mitgezählt.")));
        return 1;
    }

    private int setServer(CommandContext<FabricClientCommandSource> ctx) {
        // One or more trailing slashes are removed, because request() appends paths that begin
        // with "/".
        config.apiBase = StringArgumentType.getString(ctx, "url").trim().replaceAll("/+$", "");
        config.save();
        ctx.getSource().sendFeedback(Component.literal("Server: " + config.apiBase));
        return 1;
    }

    private static void say(Minecraft client, Component message) {
        // Without a player, e.g. in a menu, the message is dropped.
        if (client.player != null) client.player.sendSystemMessage(message);
    }

    private static void overlay(Minecraft client, Component message) {
        // Shown above the hotbar rather than in chat.
        if (client.player != null) client.player.sendOverlayMessage(message);
    }
}
