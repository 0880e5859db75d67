// Test fake of Sophisticated Core's crafting upgrade tab: its grid slots, owner and open state.
package net.p3pp3rf1y.sophisticatedcore.upgrades.crafting;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

/**
 * Holds the player, the recipe slots and an open flag that starts false; StorageContainerMenuBase
 * opens and closes it through setIsOpen.
 */
public class CraftingUpgradeContainer {
    private final Player player;
    private final List<Slot> recipeSlots;
    private final CraftingUpgradeWrapper wrapper = new CraftingUpgradeWrapper();
    private boolean open;

    public CraftingUpgradeContainer(Player player, List<Slot> recipeSlots) {
        this.player = player;
        this.recipeSlots = recipeSlots;
    }

    public List<Slot> getRecipeSlots() { return recipeSlots; }
    /**
     * Returns the same list as getRecipeSlots, so the tab has no slots beyond the grid.
     */
    public List<Slot> getSlots() { return recipeSlots; }
    public CraftingUpgradeWrapper getUpgradeWrapper() { return wrapper; }
    public Player getPlayer() { return player; }
    /**
     * Always 0, the id StorageContainerMenuBase.setOpenTabId compares against.
     */
    public int getUpgradeContainerId() { return 0; }
    public boolean isOpen() { return open; }
    public void setIsOpen(boolean open) { this.open = open; }
    /**
     * Records nothing; the recipe passed in is dropped.
     */
    public void setRecipeUsed(ResourceLocation recipe) {}
}
