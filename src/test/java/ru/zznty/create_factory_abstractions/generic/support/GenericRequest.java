// Test fake of Factory Abstractions' request to one packaging target; its count is what is still to pack.
package ru.zznty.create_factory_abstractions.generic.support;

import net.minecraft.world.item.ItemStack;

public final class GenericRequest {
    /**
     * A one-item copy used only as the template; the amount lives in count.
     */
    final ItemStack item;
    final String address;
    /**
     * Starts at the planned amount and is set to 0 by GenericPackageTarget.pack once its box is
     * made.
     */
    int count;

    GenericRequest(ItemStack item, int count, String address) {
        this.item = item;
        this.count = count;
        this.address = address;
    }

    public int getCount() { return count; }
}
