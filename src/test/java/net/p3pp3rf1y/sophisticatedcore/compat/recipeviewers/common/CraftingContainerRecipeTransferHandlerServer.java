// Test fake of Sophisticated Core's server side of recipe viewer transfers; the refill path never transfers.
package net.p3pp3rf1y.sophisticatedcore.compat.recipeviewers.common;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeType;

public class CraftingContainerRecipeTransferHandlerServer {
    /**
     * Throws UnsupportedOperationException on any call, so a test that reaches it fails; none of
     * the arguments, maximum included, are read.
     */
    public static boolean setItemsWithStacks(Player player, ResourceLocation recipe, RecipeType<?> type, List<?> stacks,
                                             List<?> grid, List<?> inventory, boolean maximum) {
        throw new UnsupportedOperationException("Not reached by a refill");
    }
}
