// Stand-in for Minecraft's client: the player, the level, the world joined and the game thread's tasks.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Player;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {

    private static Minecraft instance;

    public final Player player;
    public final ClientLevel level = new ClientLevel();
    private final IntegratedServer singleplayerServer;
    private final ServerData currentServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Player player, IntegratedServer singleplayerServer, ServerData currentServer) {
        this.player = player;
        this.singleplayerServer = singleplayerServer;
        this.currentServer = currentServer;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * This only queues the task. The real client runs its queued tasks on its own game loop, but
     * here nothing runs until runTasks is called.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
