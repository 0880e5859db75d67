// Stand-in for Minecraft's Slot (not served here): one container slot shown in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public void onTake(Player player, ItemStack stack) { setChanged(); }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public int getContainerSlot() { return slot; }
    public boolean isActive() { return true; }

    /** Whether a click may change the slot partly, not only take it whole. */
    public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }

    /** Moves up to the increment from the stack into the slot, if it fits; returns the stack. */
    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack present = getItem();
        int moved = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - present.getCount());
        if (moved <= 0) return stack;
        if (present.isEmpty()) setByPlayer(stack.split(moved));
        else if (ItemStack.isSameItemSameComponents(present, stack)) {
            stack.shrink(moved);
            present.grow(moved);
            setByPlayer(present);
        }
        return stack;
    }

    /** Removes up to count (at most limit) if the player may; a slot that allows no part-takes is taken whole or not at all. */
    public ItemStack tryRemove(int count, int limit, Player player) {
        // Gives EMPTY when nothing is taken, where Minecraft's tryRemove gives an empty Optional.
        if (!mayPickup(player)) return ItemStack.EMPTY;
        if (!allowModification(player) && limit < getItem().getCount()) return ItemStack.EMPTY;
        ItemStack removed = remove(Math.min(count, limit));
        if (removed.isEmpty()) return ItemStack.EMPTY;
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY);
        return removed;
    }

    /** Like tryRemove, then tells the slot what was taken. */
    public ItemStack safeTake(int count, int limit, Player player) {
        ItemStack removed = tryRemove(count, limit, player);
        if (!removed.isEmpty()) onTake(player, removed);
        return removed;
    }
}
