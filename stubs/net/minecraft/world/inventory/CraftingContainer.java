// Stand-in for Minecraft's CraftingContainer (not served here): a crafting grid of width by height slots.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();
    int getHeight();

    /** The grid's stacks, row by row. */
    List<ItemStack> getItems();

    /** What a recipe sees: the grid trimmed to its filled part. */
    default CraftingInput asCraftInput() { return CraftingInput.of(getWidth(), getHeight(), getItems()); }
}
