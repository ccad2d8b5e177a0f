// Stand-in for Minecraft's InteractionResult: PASS lets a click go on as usual.
package net.minecraft.world;

public enum InteractionResult {
    PASS
}
