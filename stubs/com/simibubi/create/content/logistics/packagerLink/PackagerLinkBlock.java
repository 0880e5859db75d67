// Stand-in for Create (not served here): the stock link block, known here only through its item.
package com.simibubi.create.content.logistics.packagerLink;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class PackagerLinkBlock implements ItemLike {
    private final Item item;

    public PackagerLinkBlock(Item item) { this.item = item; }

    /** The block item that places this block. */
    @Override
    public Item asItem() { return item; }
}
