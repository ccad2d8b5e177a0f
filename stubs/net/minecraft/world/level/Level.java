// Stand-in for Minecraft's Level: an overworld of chests.
package net.minecraft.world.level;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

public class Level {

    private static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("minecraft:overworld"));

    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BaseContainerBlockEntity> blockEntities = new HashMap<>();

    public boolean isClientSide() {
        return this instanceof ClientLevel;
    }

    public ResourceKey<Level> dimension() {
        // Always the overworld in this stub, whatever the level.
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        // An unset position gives null here, where Minecraft gives an air state.
        return states.get(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
    }

    public BaseContainerBlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockPos pos, BaseContainerBlockEntity blockEntity) {
        blockEntities.put(pos, blockEntity);
    }
}
