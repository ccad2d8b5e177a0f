// Stand-in for Minecraft's ItemContainerContents: what a shulker box holds.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.stream.Stream;

public record ItemContainerContents(List<ItemStack> items) {

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty());
    }
}
