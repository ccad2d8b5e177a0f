// Stand-in for Minecraft's ChestBlock: single and double chests, all facing north.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock {

    public static final EnumProperty<ChestType> TYPE = new EnumProperty<>();

    // All chests face north, so a left half has its other half to the east.
    public static Direction getConnectedDirection(BlockState state) {
        return state.getValue(TYPE) == ChestType.LEFT ? Direction.EAST : Direction.WEST;
    }
}
