// Stand-in for Minecraft's ResultSlot (not served here): the crafting result; taking it uses up one of each
// ingredient in the grid and leaves their remainders behind.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    /** The player who crafts here. */
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    /** Nothing is put into a result. */
    @Override public boolean mayPlace(ItemStack stack) { return false; }

    /**
     * Unlike Minecraft, which asks the matched recipe for the remainders and credits the craft to
     * the player, this stub uses each ingredient's own crafting remainder and records nothing.
     */
    @Override
    public void onTake(Player player, ItemStack stack) {
        // The remainders are worked out first, as taking the ingredients changes the grid and the result.
        ItemStack[] remainders = new ItemStack[craftSlots.getContainerSize()];
        for (int i = 0; i < remainders.length; i++) remainders[i] = craftSlots.getItem(i).getCraftingRemainingItem();
        for (int i = 0; i < remainders.length; i++) {
            ItemStack present = craftSlots.getItem(i);
            if (present.isEmpty()) continue;
            craftSlots.removeItem(i, 1);
            ItemStack remainder = remainders[i];
            if (remainder.isEmpty()) continue;
            present = craftSlots.getItem(i);
            if (present.isEmpty()) craftSlots.setItem(i, remainder);
            else if (ItemStack.isSameItemSameComponents(present, remainder)) {
                remainder.grow(present.getCount());
                craftSlots.setItem(i, remainder);
            } else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
        }
        setChanged();
    }
}
