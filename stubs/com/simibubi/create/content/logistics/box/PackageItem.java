// Stand-in for Create's package box (not served here): a box item that holds up to nine stacks and an address.
package com.simibubi.create.content.logistics.box;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackageItem extends Item {
    public static final int SLOTS = 9;

    public PackageItem(Properties properties) { super(properties); }

    public static boolean isPackage(ItemStack stack) { return stack.getItem() instanceof PackageItem; }

    /** A new box of the first package style holding the stacks. */
    public static ItemStack containing(List<ItemStack> stacks) {
        // Create gives each new package a randomly chosen box style; this stub always makes the
        // one cardboard box that its package list registers.
        ItemStack box = new ItemStack(AllPackages.CARDBOARD_BOX);
        NonNullList<ItemStack> contents = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        for (int slot = 0; slot < Math.min(SLOTS, stacks.size()); slot++) contents.set(slot, stacks.get(slot).copy());
        box.set(AllDataComponents.PACKAGE_CONTENTS, ItemContainerContents.fromItems(contents));
        return box;
    }

    public static ItemStackHandler getContents(ItemStack box) {
        ItemStackHandler handler = new ItemStackHandler(SLOTS);
        ItemContainerContents contents = box.getOrDefault(AllDataComponents.PACKAGE_CONTENTS, ItemContainerContents.EMPTY);
        List<ItemStack> items = contents.items();
        for (int slot = 0; slot < Math.min(SLOTS, items.size()); slot++) handler.setStackInSlot(slot, items.get(slot));
        return handler;
    }

    public static String getAddress(ItemStack box) { return box.getOrDefault(AllDataComponents.PACKAGE_ADDRESS, ""); }

    public static void addAddress(ItemStack box, String address) { box.set(AllDataComponents.PACKAGE_ADDRESS, address); }

    /** The order context is not kept by the stand-in; only the fragment numbers are. */
    public static void setOrder(ItemStack box, int orderId, int linkIndex, boolean isFinalLink, int fragmentIndex, boolean isFinal,
                                PackageOrderWithCrafts orderContext) {
        CompoundTag order = new CompoundTag();
        order.putInt("OrderId", orderId);
        order.putInt("LinkIndex", linkIndex);
        order.putBoolean("IsFinalLink", isFinalLink);
        order.putInt("Index", fragmentIndex);
        order.putBoolean("IsFinal", isFinal);
        box.set(AllDataComponents.PACKAGE_ORDER_DATA, CustomData.of(order));
    }
}
