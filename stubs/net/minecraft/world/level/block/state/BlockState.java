// Stand-in for Minecraft's BlockState: a block and its property values.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import java.util.Map;

public class BlockState {

    private final ChestBlock block;
    private final Map<? extends EnumProperty<?>, ?> values;

    public BlockState(ChestBlock block, Map<? extends EnumProperty<?>, ?> values) {
        this.block = block;
        this.values = values;
    }

    public ChestBlock getBlock() {
        return block;
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) {
        // Gives null for an absent property, where Minecraft throws.
        return (T) values.get(property);
    }
}
