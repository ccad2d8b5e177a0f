// Stand-in for Minecraft's BundleContents: what a bundle holds.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public record BundleContents(List<ItemStack> items) {

    public Iterable<ItemStack> itemCopies() {
        return items;
    }
}
