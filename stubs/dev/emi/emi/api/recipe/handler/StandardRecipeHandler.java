// Stand-in for the EMI API (not served here): a recipe handler for a menu with input and crafting slots.
package dev.emi.emi.api.recipe.handler;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Empty in this stub; EMI's interface declares the input and crafting slot methods.
 */
public interface StandardRecipeHandler<T extends AbstractContainerMenu> {
}
