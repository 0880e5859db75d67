// Stand-in for Minecraft's player Inventory (not served here): 36 main slots, 4 armour slots and the off hand,
// with adding, dropping back and saving.
package net.minecraft.world.entity.player;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    @Override public int getContainerSize() { return 41; }

    @Override
    public ItemStack getItem(int slot) {
        // Here a slot past 40 throws, while Minecraft's Inventory gives the empty stack for it and
        // ignores it in setItem.
        return slot < 36 ? items.get(slot) : slot < 40 ? armor.get(slot - 36) : offhand.get(slot - 40);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 36) items.set(slot, stack);
        else if (slot < 40) armor.set(slot - 36, stack);
        else offhand.set(slot - 40, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    /** Merges into matching stacks first, then fills empty main slots; false when something is left. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Unlike Minecraft's Inventory, merging here never prefers the selected slot and never
        // tops up the off hand. A creative player also does not swallow whatever is left over.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                ItemStack present = items.get(slot);
                if (pass == 0 && !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                    int moved = Math.min(stack.getCount(), Math.min(getMaxStackSize(), present.getMaxStackSize()) - present.getCount());
                    if (moved > 0) {
                        present.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && present.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items.set(slot, stack.split(moved));
                }
            }
        }
        return stack.isEmpty();
    }

    /** Whatever does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack.copy(), false);
        if (!stack.isEmpty()) stack.setCount(0);
    }

    public ListTag save(ListTag list, HolderLookup.Provider registries) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot).isEmpty()) continue;
            CompoundTag entry = (CompoundTag) getItem(slot).save(registries);
            entry.putByte("Slot", (byte) (slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150));
            list.add(entry);
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (Tag element : list) {
            CompoundTag entry = (CompoundTag) element;
            int stored = entry.getByte("Slot") & 255;
            int slot = stored < 36 ? stored : stored >= 100 && stored < 104 ? 36 + stored - 100 : stored == 150 ? 40 : -1;
            if (slot >= 0) setItem(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
        }
    }
}
