// Stand-in for Minecraft's BlockPos: a block's place, ordered by y, z, then x.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) implements Comparable<BlockPos> {

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.stepX, y, z);
    }

    @Override
    public int compareTo(BlockPos other) {
        if (y != other.y) return Integer.compare(y, other.y);
        return z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }
}
