// Test fake of Factory Abstractions' order: the stacks asked for, and the order fields it writes onto a box.
package ru.zznty.create_factory_abstractions.generic.support;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import ru.zznty.create_factory_abstractions.api.generic.stack.GenericStack;

public record GenericOrder(List<GenericStack> stacks) {
    /**
     * Copies the list, so the order does not change if the caller's list does later.
     */
    public static GenericOrder order(List<GenericStack> stacks) { return new GenericOrder(List.copyOf(stacks)); }

    public static void set(HolderLookup.Provider registries, ItemStack box, int orderId, int linkIndex, boolean isFinalLink,
                           int index, boolean isFinal, GenericOrder context) {
        var fragment = new CompoundTag();
        fragment.putInt("OrderId", orderId);
        fragment.putInt("LinkIndex", linkIndex);
        fragment.putBoolean("IsFinalLink", isFinalLink);
        fragment.putInt("Index", index);
        fragment.putBoolean("IsFinal", isFinal);
        var data = new CompoundTag();
        data.put("Fragment", fragment);
        // Setting CUSTOM_DATA replaces whatever custom data the box already had, so any earlier
        // tags on it are lost.
        box.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }
}
