// Stand-in for Minecraft's CraftingMenu (not served here): the crafting table's menu, with the result in slot
// 0, the 3x3 grid in slots 1-9 and the player's inventory after; the result follows the grid.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    private static final int GRID_START = 1;
    private static final int INVENTORY_START = 10;
    private static final int HOTBAR_START = 37;
    private static final int END = 46;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId);
        this.player = inventory.player;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                addSlot(new Slot(craftSlots, column + row * 3, 30 + column * 18, 17 + row * 18));
        addPlayerInventory(inventory, 8, 84);
    }

    /** The grid changed, so the result is worked out again. */
    @Override
    public void slotsChanged(Container container) {
        if (container == craftSlots) updateResult(player, craftSlots, resultSlots);
        super.slotsChanged(container);
    }

    /**
     * Puts the first matching crafting recipe's result into the result container, or empty. Unlike Minecraft,
     * the client works it out too, as the stand-in has no server to send it.
     */
    static void updateResult(Player player, CraftingContainer grid, Container result) {
        Level level = player.level();
        ItemStack output = ItemStack.EMPTY;
        if (level != null) {
            CraftingInput input = grid.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) {
                // Unlike Minecraft, the result here is not held back when the limited-crafting
                // rule is on and the player has not unlocked the recipe.
                ItemStack assembled = recipe.get().value().assemble(input, level.registryAccess());
                if (assembled.isItemEnabled(level.enabledFeatures())) output = assembled;
            }
        }
        result.setItem(0, output);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index == RESULT_SLOT) return quickMove(player, index, true, stack -> moveItemStackTo(stack, INVENTORY_START, END, true));
        if (index < INVENTORY_START) return quickMove(player, index, false, stack -> moveItemStackTo(stack, INVENTORY_START, END, false));
        return quickMove(player, index, false, stack -> moveItemStackTo(stack, GRID_START, INVENTORY_START, false)
                || (index < HOTBAR_START ? moveItemStackTo(stack, HOTBAR_START, END, false) : moveItemStackTo(stack, INVENTORY_START, HOTBAR_START, false)));
    }

    public CraftingContainer getCraftSlots() { return craftSlots; }
}
