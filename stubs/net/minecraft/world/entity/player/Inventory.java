// Stand-in for Minecraft's Inventory: the player's 36 slots.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory extends Container {

    public Inventory() {
        super(36);
    }
}
