// Stand-in for the EMI API (not served here): a recipe shown in EMI.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public interface EmiRecipe {
    /** Null for recipes EMI made up without an id. */
    ResourceLocation getId();

    boolean supportsRecipeTree();
}
