// Stand-in for Registrate's item entries (not served here): a registered item that makes stacks of itself.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemProviderEntry<T extends ItemLike> {
    private final T value;

    public ItemProviderEntry(T value) { this.value = value; }

    public T get() { return value; }
    public ItemStack asStack() { return new ItemStack(value); }
}
