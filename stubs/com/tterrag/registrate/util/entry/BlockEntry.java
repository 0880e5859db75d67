// Stand-in for Registrate's block entries (not served here): a registered block that makes stacks of its item.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.level.ItemLike;

public class BlockEntry<T extends ItemLike> extends ItemProviderEntry<T> {
    public BlockEntry(T block) { super(block); }
}
