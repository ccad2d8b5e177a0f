// Stand-in for Minecraft's player: name, inventory, and messages printed as the chat and overlay.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {

    private final Component name;
    private final Inventory inventory = new Inventory();

    public Player(String name) {
        this.name = Component.literal(name);
    }

    public Component getName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[Overlay] " + message.getString());
    }
}
