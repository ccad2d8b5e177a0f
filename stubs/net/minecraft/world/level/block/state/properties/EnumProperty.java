// Stand-in for Minecraft's EnumProperty: a block state property with enum values.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<T extends Enum<T>> {
}
