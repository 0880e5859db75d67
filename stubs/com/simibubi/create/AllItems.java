// Stand-in for Create's items (not served here): the ones the mod names.
package com.simibubi.create;

import com.tterrag.registrate.util.entry.ItemProviderEntry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    private AllItems() {}

    public static final ItemProviderEntry<Item> CARDBOARD = new ItemProviderEntry<>(Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath(Create.ID, "cardboard"), new Item(new Item.Properties())));
}
