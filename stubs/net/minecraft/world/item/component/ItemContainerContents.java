// Stand-in for Minecraft's ItemContainerContents component (not served here): the stacks a container item holds.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = Codec.of(contents -> {
        ListTag list = new ListTag();
        for (int slot = 0; slot < contents.items.size(); slot++) {
            if (contents.items.get(slot).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slot);
            entry.put("item", contents.items.get(slot).save(RegistryAccess.EMPTY));
            list.add(entry);
        }
        return list;
    }, tag -> {
        if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("Not a container list: " + tag);
        List<ItemStack> items = new ArrayList<>();
        for (Tag element : list) {
            CompoundTag entry = (CompoundTag) element;
            int slot = entry.getInt("slot");
            while (items.size() <= slot) items.add(ItemStack.EMPTY);
            items.set(slot, ItemStack.parse(RegistryAccess.EMPTY, entry.getCompound("item"))
                    .orElseThrow(() -> new IllegalArgumentException("Unreadable container item")));
        }
        return new ItemContainerContents(items);
    });
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items.stream().map(ItemStack::copy).toList(); }

    /**
     * Trailing empty stacks stay in the list and any length is taken, whereas Minecraft trims
     * trailing empties and rejects more than 256 stacks, so equals here tells apart lists that
     * differ only in trailing empties.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items); }

    /** Copies the stacks into the list, slot by slot. */
    public void copyInto(List<ItemStack> target) {
        for (int slot = 0; slot < target.size(); slot++) target.set(slot, slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY);
    }

    public List<ItemStack> items() { return items.stream().map(ItemStack::copy).toList(); }

    @Override public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), contents.items.get(i))) return false;
        return true;
    }
    @Override public int hashCode() { return items.size(); }
}
