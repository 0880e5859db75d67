// Test fake of EMI's handler for recipes filled in the player's own inventory grid.
package dev.emi.emi.handler;

import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;

import net.minecraft.world.inventory.InventoryMenu;

/**
 * It declares nothing, so it offers only what StandardRecipeHandler itself provides for
 * InventoryMenu.
 */
public class InventoryRecipeHandler implements StandardRecipeHandler<InventoryMenu> {
}
