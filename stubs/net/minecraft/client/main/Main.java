// Stand-in game client: loads the mod as Fabric does and plays a small world from lines on standard input.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Main {

    private static final ChestBlock CHEST = new ChestBlock();

    private static Minecraft client;
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    private static AbstractContainerScreen<?> screen;

    /**
     * Unlike the game's Main, no window opens: the lines on standard input are the play, and main
     * returns once they end; a failing line prints Error and the next line still runs.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        FabricLoader.getInstance().setGameDir(Path.of(options.getOrDefault("--gameDir", ".")));
        String world = options.get("--quickPlaySingleplayer");
        String address = options.get("--quickPlayMultiplayer");
        client = new Minecraft(new Player(options.getOrDefault("--username", "Player")),
                world != null ? new IntegratedServer(world) : null, address != null ? new ServerData(address) : null);
        screen = null;
        loadMods();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                if (!line.isBlank()) run(line);
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    // As Fabric does: each "client" entrypoint of each fabric.mod.json on the class path, then the commands.
    private static void loadMods() throws Exception {
        Stream.of(ClientCommandRegistrationCallback.EVENT, ClientTickEvents.END_CLIENT_TICK, ScreenEvents.AFTER_INIT,
                UseBlockCallback.EVENT).forEach(event -> event.listeners.clear());
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                // Each entry must be a plain class name; Fabric also allows an object with a value
                // field, which fails here.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.listeners.forEach(listener -> listener.register(dispatcher, null));
    }

    private static void run(String line) throws Exception {
        String[] words = line.split(" ");
        Inventory inventory = client.player.getInventory();
        switch (words[0]) {
            case "chest" -> placeChest(pos(words), words.length > 4 ? line.split(" ", 5)[4] : null);
            case "use", "click" -> use(pos(words), words[0].equals("use"));
            case "inventory" -> open(List.of(inventory), "Crafting", 0);
            case "put" -> add(openScreen().getMenu().slots.stream().filter(slot -> !(slot.container instanceof Inventory)),
                    words);
            case "give" -> add(IntStream.range(0, inventory.getContainerSize()).mapToObj(i -> new Slot(inventory, i)), words);
            case "close" -> close(openScreen());
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line);
                dispatcher.execute(line.substring(1), message -> System.out.println(message.getString()));
            }
        }
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    // A new chest joins a single chest beside it along X; at a chest's own place it renames that chest.
    private static void placeChest(BlockPos pos, String name) {
        ClientLevel level = client.level;
        if (level.getBlockEntity(pos) == null) {
            level.setBlockEntity(pos, new BaseContainerBlockEntity());
            ChestType type = ChestType.SINGLE;
            for (Direction side : Direction.values()) {
                BlockState other = level.getBlockState(pos.relative(side));
                if (type == ChestType.SINGLE && other != null && other.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
                    // Facing north, the half whose other half lies east is the left one.
                    type = side == Direction.EAST ? ChestType.LEFT : ChestType.RIGHT;
                    level.setBlock(pos.relative(side), chest(side == Direction.EAST ? ChestType.RIGHT : ChestType.LEFT));
                }
            }
            level.setBlock(pos, chest(type));
        }
        level.getBlockEntity(pos).name = name;
    }

    private static BlockState chest(ChestType type) {
        return new BlockState(CHEST, Map.of(ChestBlock.TYPE, type));
    }

    // "click" leaves the chest shut, as a block on top does.
    private static void use(BlockPos pos, boolean opens) {
        ClientLevel level = client.level;
        // What the listeners return is ignored and the chest opens anyway, unlike Fabric, where a
        // result other than PASS cancels the use.
        UseBlockCallback.EVENT.listeners.forEach(listener ->
                listener.interact(client.player, level, InteractionHand.MAIN_HAND, new BlockHitResult(pos)));
        BaseContainerBlockEntity chest = level.getBlockEntity(pos);
        if (chest == null || !opens) return;
        List<Container> containers = new ArrayList<>(List.of(chest, client.player.getInventory()));
        String title = "Chest";
        BlockState state = level.getBlockState(pos);
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction side = ChestBlock.getConnectedDirection(state);
            BaseContainerBlockEntity other = level.getBlockEntity(pos.relative(side));
            // The west half's slots come first, whichever half was clicked.
            containers.add(side == Direction.WEST ? 0 : 1, other);
            title = other.name != null ? other.name : "Large Chest";
        }
        // The screen opens within this call, while in the game a chest screen opens only once the
        // server answers the use.
        open(containers, chest.name != null ? chest.name : title, 1);
    }

    // Menu ids as in the game: 0 for the player's own inventory, from 1 for a container.
    private static void open(List<Container> containers, String title, int containerId) {
        if (screen != null) close(screen);
        AbstractContainerMenu menu = new AbstractContainerMenu(containerId) {};
        for (Container container : containers) {
            for (int i = 0; i < container.getContainerSize(); i++) menu.slots.add(new Slot(container, i));
        }
        screen = new AbstractContainerScreen<>(menu, Component.literal(title)) {};
        // 427 by 240 is a fixed scaled size; the game passes the window's current one.
        ScreenEvents.AFTER_INIT.listeners.forEach(listener -> listener.afterInit(client, screen, 427, 240));
    }

    private static AbstractContainerScreen<?> openScreen() {
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    private static void close(AbstractContainerScreen<?> closed) {
        screen = null;
        ScreenEvents.remove(closed).listeners.forEach(listener -> listener.onRemove(closed));
    }

    private static void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            Thread.sleep(50);
            ClientTickEvents.END_CLIENT_TICK.listeners.forEach(listener -> listener.onEndTick(client));
            client.runTasks();
        }
    }

    // Into the first free slot: "put ITEM [COUNT]" and "give ITEM [COUNT]".
    private static void add(Stream<Slot> slots, String[] words) {
        ItemStack stack = item(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
        slots.filter(slot -> slot.getItem().isEmpty()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No free slot")).set(stack);
    }

    // What a shulker box or bundle holds stands in brackets: minecraft:shulker_box[minecraft:stone*64,minecraft:dirt].
    private static ItemStack item(String spec, int count) {
        String[] parts = spec.split("[\\[\\]]");
        Identifier id = Identifier.parse(parts[0]);
        ItemStack stack = new ItemStack(new Item(id), count);
        if (parts.length == 1) return stack;
        List<ItemStack> contents = new ArrayList<>();
        for (String inner : parts[1].split(",")) {
            String[] item = inner.split("\\*");
            contents.add(item(item[0], item.length > 1 ? Integer.parseInt(item[1]) : 1));
        }
        if (id.toString().equals("minecraft:bundle")) {
            stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(contents));
        } else {
            stack.set(DataComponents.CONTAINER, new ItemContainerContents(contents));
        }
        return stack;
    }
}
