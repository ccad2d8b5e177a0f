// Stand-in for Minecraft's Direction: the two along X, where the stand-in joins chests.
package net.minecraft.core;

public enum Direction {
    WEST(-1), EAST(1);

    final int stepX;

    Direction(int stepX) {
        this.stepX = stepX;
    }
}
