// Stand-in for Create (not served here): fills item containers from a fluid stack; here only empty buckets.
package com.simibubi.create.content.fluids.transfer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class GenericItemFilling {
    private GenericItemFilling() {}

    private static final int BUCKET_VOLUME = 1000;

    /** mB needed to fill one of the item with this fluid, or -1 when it cannot be filled with it. */
    public static int getRequiredAmountForItem(Level level, ItemStack stack, FluidStack availableFluid) {
        return filledBucket(stack, availableFluid) == null ? -1 : BUCKET_VOLUME;
    }

    /**
     * Fills one item: takes it off the stack and the required amount off the fluid, and returns the filled item.
     * Gives EMPTY and changes nothing when the item cannot be filled with this much.
     */
    public static ItemStack fillItem(Level level, int requiredAmount, ItemStack stack, FluidStack availableFluid) {
        Item filled = filledBucket(stack, availableFluid);
        if (filled == null || requiredAmount != BUCKET_VOLUME || availableFluid.getAmount() < requiredAmount) {
            return ItemStack.EMPTY;
        }
        availableFluid.shrink(requiredAmount);
        stack.shrink(1);
        return new ItemStack(filled);
    }

    /** The bucket an empty bucket becomes with this fluid, or null: only water and lava have one here. */
    private static Item filledBucket(ItemStack stack, FluidStack fluid) {
        if (!stack.is(Items.BUCKET) || fluid.isEmpty()) return null;
        if (fluid.getFluid() == Fluids.WATER) return Items.WATER_BUCKET;
        if (fluid.getFluid() == Fluids.LAVA) return Items.LAVA_BUCKET;
        return null;
    }
}
