/*
 * Client-side preparation of the slot list that EMI recipe handlers fill from, applied only to
 * handler classes named in the two sets. physicalSlots swaps crafting-grid slots whose displayed
 * item differs from the real grid for detached copies holding the real contents. append runs that
 * correction, then adds read-only view slots for the client's cache materials when config and
 * compatibility checks allow. Those views are split into stack-sized chunks, with at most nine per
 * material.
 */
package dev.dalreto.feedmepackages.compat.emi;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.client.ClientCompatibility;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;

public final class EmiSourcePreview {
    private EmiSourcePreview() {
    }

    /**
     * Handlers are matched by exact class name, so subclasses are not included.
     */
    private static final Set<String> NATIVE = Set.of(
            "dev.emi.emi.handler.InventoryRecipeHandler",
            "dev.emi.emi.handler.CraftingRecipeHandler",
            "dev.emi.emi.handler.StonecuttingRecipeHandler");
    /**
     * These handlers also need the fxnt source and origin-compatibility checks in append.
     */
    private static final Set<String> FXNT = Set.of(
            "net.fxnt.fxntstorage.compat.emi.EMIInventoryRecipeHandler",
            "net.fxnt.fxntstorage.compat.emi.EMICraftingRecipeHandler",
            "net.fxnt.fxntstorage.compat.emi.EMIStonecuttingRecipeHandler",
            "net.fxnt.fxntstorage.compat.emi.EMIBackpackCraftingRecipeHandler");

    public static List<Slot> append(Object handler, AbstractContainerMenu menu, List<Slot> original) {
        if (!ClientMaterials.craftingEnabled()) return original;
        String name = handler.getClass().getName();
        if (!NATIVE.contains(name) && !FXNT.contains(name)) return original;
        // The grid correction is kept even when the cache views below are disabled.
        ArrayList<Slot> result = new ArrayList<>(physicalSlots(handler, menu, original));
        if (!FmpConfig.emiCraftingEnabled() || !ClientCompatibility.emiSourcesAvailable()
                || (FXNT.contains(name) && (!ClientCompatibility.fxntSourcesAvailable()
                || !OptionalMixins.fxntEmiOriginCompatible()))) return result;
        // Split each material into stack-sized views, at most nine stacks per material.
        for (ItemStack stack : ClientMaterials.craftingStacks()) {
            // Example: 1000 items stacking to 64 are capped at 576 and become nine views of 64.
            // Forty items stacking to 16 become views of 16, 16 and 8.
            for (int remaining = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()) * 9); remaining > 0;) {
                int count = Math.min(remaining, Math.min(64, stack.getMaxStackSize()));
                result.add(view(stack.copyWithCount(count)));
                remaining -= count;
            }
        }
        return result;
    }

    /** Replaces crafting-grid slots whose item differs from the real grid with copies holding the real contents. */
    public static List<Slot> physicalSlots(Object handler, AbstractContainerMenu menu, List<Slot> original) {
        // Unsupported handlers or menus get the original list back untouched.
        if (!ClientMaterials.craftingEnabled() || (!NATIVE.contains(handler.getClass().getName())
                && !FXNT.contains(handler.getClass().getName())) || !CraftingService.supported(menu)) return original;
        ArrayList<Slot> result = new ArrayList<>(original);
        if (CraftingService.supported(menu)) {
            TransientCraftingContainer grid = CraftingService.grid(menu);
            List<ItemStack> physical = ClientMaterials.realGrid(Minecraft.getInstance().player, grid);
            for (int i = 0; i < result.size(); i++) {
                Slot slot = result.get(i);
                if (slot != null && slot.container == grid && slot.getContainerSlot() >= 0
                        && slot.getContainerSlot() < physical.size()) {
                    ItemStack real = physical.get(slot.getContainerSlot());
                    // ItemStack.matches compares item, count and components, so a count difference
                    // alone triggers replacement.
                    if (!ItemStack.matches(real, slot.getItem())) {
                        // The replacement keeps the original position and delegates stack-size and
                        // placement rules to the slot it replaces.
                        Slot query = new Slot(new SimpleContainer(real.copy()), 0, slot.x, slot.y) {
                            @Override public int getMaxStackSize() { return slot.getMaxStackSize(); }
                            @Override public int getMaxStackSize(ItemStack stack) { return slot.getMaxStackSize(stack); }
                            @Override public boolean mayPlace(ItemStack stack) { return slot.mayPlace(stack); }
                        };
                        // Copying the index keeps the query mapped to the same menu slot.
                        query.index = slot.index;
                        result.set(i, query);
                    }
                }
            }
        }
        return result;
    }

    private static Slot view(ItemStack stack) {
        Slot slot = new Slot(new SimpleContainer(stack.copy()), 0, 0, 0);
        // An index of -1 keeps the view from mapping to any menu slot.
        slot.index = -1;
        return slot;
    }
}
