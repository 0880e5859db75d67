// Test fake of Touhou Little Maid's main menu: the player's inventory, opened on one maid.
package com.github.tartaricacid.touhoulittlemaid.inventory.container;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class MaidMainContainer extends AbstractContainerMenu {
    private final EntityMaid maid;

    public MaidMainContainer(int id, Inventory inventory, EntityMaid maid) {
        super(id);
        this.maid = maid;
        // Only the player's inventory is laid out, at offset 8, 84. The maid's own handlers get no
        // slots in this menu.
        addPlayerInventory(inventory, 8, 84);
    }

    public EntityMaid getMaid() { return maid; }

    /**
     * The menu never closes on its own, whatever the player's distance or state.
     */
    @Override public boolean stillValid(Player player) { return true; }

    /**
     * Shift-click moves nothing, because returning EMPTY tells the caller that no stack was
     * transferred.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
