// Stand-in for Create Phantom's items (not served here): the mini phantom that carries packages.
package com.yision.phantom.registry;

import com.tterrag.registrate.util.entry.ItemProviderEntry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    private AllItems() {}

    public static final ItemProviderEntry<Item> MINI_PHANTOM = new ItemProviderEntry<>(Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("createphantom", "mini_phantom"), new Item(new Item.Properties())));
}
