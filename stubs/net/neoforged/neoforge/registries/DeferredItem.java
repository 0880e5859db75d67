// Stand-in for NeoForge's DeferredItem (not served here).
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceLocation id) { super(Registries.ITEM, id); }

    public ItemStack toStack() { return toStack(1); }
    /**
     * Unlike NeoForge's, which starts from the item's getDefaultInstance and throws if that is
     * empty, this stub builds a plain new stack of the item.
     */
    public ItemStack toStack(int count) { return new ItemStack(get(), count); }

    @Override public Item asItem() { return get(); }
}
