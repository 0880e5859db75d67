/*
 * Plans moving stacks into the 36 main inventory slots on copies and applies the result later.
 * insertAll snapshots the slots twice, into before and after, and fills after. Callers can call
 * stillValid to check that the live slots still equal before, then call commit to write only the
 * slots that changed.
 */
package dev.dalreto.feedmepackages.interaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Plans insertions into the 36 main inventory slots without touching them until commit. */
public final class InventoryTransfer {
    private InventoryTransfer() {}

    /** The main slots before and after, and how many items the plan moves in. */
    public record Plan(List<ItemStack> before, List<ItemStack> after, int moved) {
        /** Writes the planned slots that differ from before. */
        public void commit(Inventory inventory) {
            for (int slot = 0; slot < after.size(); slot++) {
                // The copy keeps the inventory from sharing a stack object with the plan, so the
                // plan's list stays unchanged after commit.
                if (!ItemStack.matches(before.get(slot), after.get(slot))) inventory.setItem(slot, after.get(slot).copy());
            }
            inventory.setChanged();
        }

        /** True while the main slots still hold what the plan started from. */
        public boolean stillValid(Inventory inventory) {
            for (int slot = 0; slot < before.size(); slot++) {
                // Compares item, components and count slot by slot, so any change since planning,
                // even one count, fails the check.
                if (!ItemStack.matches(before.get(slot), inventory.getItem(slot))) return false;
            }
            return true;
        }
    }

    public static Plan insert(Inventory inventory, ItemStack stack, int count) {
        // The single stack is resized to count, and no slot is excluded.
        return insertAll(inventory, List.of(stack.copyWithCount(count)), Set.of());
    }

    /** Same stacks first, then empty slots; excluded slots are left alone. after is a mutable list of copies. */
    public static Plan insertAll(Inventory inventory, List<ItemStack> stacks, Set<Integer> excluded) {
        var before = new ArrayList<ItemStack>();
        // Copies detach the snapshot from the live inventory, so later inventory changes do not
        // alter before.
        for (int slot = 0; slot < 36; slot++) before.add(inventory.getItem(slot).copy());
        var after = new ArrayList<ItemStack>();
        // after gets its own copies, so growing them in the passes below leaves before untouched
        // for stillValid and commit.
        before.forEach(stack -> after.add(stack.copy()));
        int moved = 0;
        for (var stack : stacks) {
            int left = stack.getCount();
            // The smaller of the inventory's cap and the item's own cap, for example 64 for most
            // items and 16 for items that stack to 16.
            int limit = Math.min(inventory.getMaxStackSize(), stack.getMaxStackSize());
            for (int slot = 0; slot < 36 && left > 0; slot++) {
                var present = after.get(slot);
                // First pass tops up existing matching stacks. With 70 items, a 64 limit and one
                // slot holding 50, room is min(70, 14) = 14 and 56 are left.
                if (excluded.contains(slot) || present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack)) continue;
                int room = Math.min(left, limit - present.getCount());
                if (room > 0) {
                    present.grow(room);
                    left -= room;
                }
            }
            // Second pass puts the rest into empty slots, up to limit each. The 56 left above go
            // into the first empty slot. Later stacks in the list can merge into slots filled
            // here.
            for (int slot = 0; slot < 36 && left > 0; slot++) {
                if (excluded.contains(slot) || !after.get(slot).isEmpty()) continue;
                int room = Math.min(left, limit);
                after.set(slot, stack.copyWithCount(room));
                left -= room;
            }
            // Counts only what fit, so moved can be less than requested when the inventory is
            // full.
            moved += stack.getCount() - left;
        }
        return new Plan(before, after, moved);
    }
}
