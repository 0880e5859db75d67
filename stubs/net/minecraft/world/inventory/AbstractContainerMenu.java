// Stand-in for Minecraft's AbstractContainerMenu (not served here): a menu's slots, the stack on the cursor,
// and the clicks that move stacks between them.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** The slot id of a click outside the menu, which drops the cursor stack. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int changes;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The player's 27 main slots, then the 9 hotbar slots below them, as every vanilla menu lays them out. */
    protected void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + (row + 1) * 9, left + column * 18, top + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the slot's stack elsewhere in the menu; returns what was there, or empty when nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** A container of this menu changed. */
    public void slotsChanged(Container container) { broadcastChanges(); }

    /** The stand-in has no client to sync; it counts the broadcasts instead. */
    public void broadcastChanges() { changes++; }
    public int broadcasts() { return changes; }

    /**
     * A click on a slot (or outside, as -999). PICKUP with button 0 takes or puts the whole stack and with
     * button 1 half or one; QUICK_MOVE shift-clicks, again while the same item comes back. The other kinds are
     * not used here and do nothing.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) pickup(slotId, button == 0, player);
        else if (clickType == ClickType.QUICK_MOVE && slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        }
    }

    private void pickup(int slotId, boolean whole, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(whole ? carried : carried.split(1), true);
            if (whole || carried.isEmpty()) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Here the items never get the first say. Minecraft lets the slot's item or the cursor's
        // item, such as a bundle, handle the click before any of this moving and swapping.
        ItemStack present = slot.getItem();
        if (present.isEmpty()) {
            if (!carried.isEmpty()) carried = emptyOrSelf(slot.safeInsert(carried, whole ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = whole ? present.getCount() : (present.getCount() + 1) / 2;
                carried = slot.safeTake(amount, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(present, carried)) {
                    carried = emptyOrSelf(slot.safeInsert(carried, whole ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    // Different items swap places.
                    slot.setByPlayer(carried);
                    carried = present;
                }
            } else if (ItemStack.isSameItemSameComponents(present, carried)) {
                // A slot that takes nothing in (a result) adds its stack to the cursor while it fits.
                ItemStack taken = slot.tryRemove(present.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                if (!taken.isEmpty()) {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    private static ItemStack emptyOrSelf(ItemStack stack) { return stack.isEmpty() ? ItemStack.EMPTY : stack; }

    /**
     * Moves the stack into the slots from start (inclusive) to end (exclusive), backwards when asked: first
     * onto equal stacks, then into empty slots. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack present = slot.getItem();
                if (present.isEmpty() || !ItemStack.isSameItemSameComponents(stack, present)) continue;
                int room = slot.getMaxStackSize(present) - present.getCount();
                int amount = Math.min(room, stack.getCount());
                if (amount > 0) {
                    stack.shrink(amount);
                    present.grow(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // Here the stack keeps filling every empty slot in the range, while Minecraft's
        // moveItemStackTo stops after the first empty slot it fills. For example, 200 stackable
        // items after merging would fill three empty slots here but only one in Minecraft.
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            moved = true;
        }
        return moved;
    }

    /**
     * The usual shift-click body: moves the stack of the slot by the given rule, clears or marks the slot,
     * tells it what was taken, and drops what a result slot could not place.
     */
    protected ItemStack quickMove(Player player, int index, boolean resultSlot, java.util.function.Predicate<ItemStack> move) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!move.test(stack)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        if (resultSlot && !stack.isEmpty()) player.drop(stack, false);
        return before;
    }
}
