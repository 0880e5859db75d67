// Test fake of Sophisticated Core's storage menu, here with one crafting upgrade and its 3x3 grid.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.crafting.CraftingUpgradeContainer;

public class StorageContainerMenuBase extends AbstractContainerMenu {
    /**
     * The only crafting tab; every lookup below answers with it.
     */
    private final CraftingUpgradeContainer crafting;

    public StorageContainerMenuBase(int containerId, Player player) {
        super(containerId);
        // Nine grid slots backed by a 9-slot SimpleContainer become menu slots 0 to 8 and, in the
        // same order, the crafting tab's recipe slots.
        var grid = new SimpleContainer(9);
        var recipe = new ArrayList<Slot>();
        for (int slot = 0; slot < 9; slot++) recipe.add(addSlot(new Slot(grid, slot, 0, 0)));
        crafting = new CraftingUpgradeContainer(player, recipe);
    }

    /**
     * Ignores the recipe type and returns the crafting tab whether or not it is open.
     */
    public Optional<CraftingUpgradeContainer> getOpenOrFirstCraftingContainer(RecipeType<?> type) { return Optional.of(crafting); }

    /**
     * Stays empty until setOpenTabId selects tab 0, the only id the crafting tab reports.
     */
    public Optional<CraftingUpgradeContainer> getOpenContainer() { return crafting.isOpen() ? Optional.of(crafting) : Optional.empty(); }

    /**
     * Any id other than 0 closes the tab, so setOpenTabId(0) opens it and setOpenTabId(1) closes
     * it again.
     */
    public void setOpenTabId(int id) { crafting.setIsOpen(id == crafting.getUpgradeContainerId()); }

    /**
     * No slot counts as storage, so the menu's slots are only the crafting grid.
     */
    public boolean isStorageInventorySlot(int slot) { return false; }

    @Override public boolean stillValid(Player player) { return true; }

    /**
     * Shift-click moves nothing and leaves every slot as it is.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
