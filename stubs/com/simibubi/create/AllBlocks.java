// Stand-in for Create's blocks (not served here): the ones the mod names.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.tterrag.registrate.util.entry.BlockEntry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllBlocks {
    private AllBlocks() {}

    // Only the block item is registered: stacks are all the mod makes of it.
    public static final BlockEntry<PackagerLinkBlock> STOCK_LINK = new BlockEntry<>(new PackagerLinkBlock(Registry.register(
            BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(Create.ID, "stock_link"), new Item(new Item.Properties()))));
}
