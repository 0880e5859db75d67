// Stand-in for NeoForge's ItemStackHandler (not served here): a list of stacks with insert and extract rules.
package net.neoforged.neoforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Has no NBT serialization or resizing, and a bad slot index fails in the list rather than in
 * NeoForge's own range check.
 */
public class ItemStackHandler implements IItemHandlerModifiable {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) { stacks = NonNullList.withSize(size, ItemStack.EMPTY); }

    public ItemStackHandler(NonNullList<ItemStack> stacks) { this.stacks = stacks; }

    @Override public int getSlots() { return stacks.size(); }
    @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack present = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!present.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(present, stack)) return stack;
            limit -= present.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            // Stores a copy even when the whole stack fits, where NeoForge's handler keeps the
            // given stack itself.
            if (present.isEmpty()) stacks.set(slot, stack.copyWithCount(moved));
            else present.grow(moved);
            onContentsChanged(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = stacks.get(slot);
        if (amount <= 0 || present.isEmpty()) return ItemStack.EMPTY;
        // Not capped at the item's max stack size, unlike NeoForge, which extracts at most that
        // many.
        int moved = Math.min(amount, present.getCount());
        if (simulate) return present.copyWithCount(moved);
        ItemStack taken = present.split(moved);
        if (present.isEmpty()) stacks.set(slot, ItemStack.EMPTY);
        onContentsChanged(slot);
        return taken;
    }

    @Override public int getSlotLimit(int slot) { return 99; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
    protected void onContentsChanged(int slot) {}
}
