// Stand-in for Minecraft's BaseContainerBlockEntity: a chest's 27 slots and the name given at the anvil.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public class BaseContainerBlockEntity extends Container {

    public String name;

    public BaseContainerBlockEntity() {
        super(27);
    }
}
