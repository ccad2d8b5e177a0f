// Stand-in for Minecraft's Registry: the id a registered thing goes by.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier getKey(T value);
}
