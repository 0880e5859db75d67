/*
 * Decides on the client whether a JEI crafting transfer should go through the cache, and can start
 * that fill. It plans against physical stock first, meaning the real grid contents plus the main
 * inventory. If that plan succeeds and no grid slot is cache-backed, it returns false so the
 * transfer is handled normally. The one exception is a maximum fill where adding cached stacks
 * yields more sets. Otherwise it runs ClientCrafting.check and, when transfer is set, asks
 * LogisticsPanel to fill the recipe.
 */
package dev.dalreto.feedmepackages.compat.jei;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.client.ClientCrafting;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.client.LogisticsPanel;
import dev.dalreto.feedmepackages.consumption.CraftingPlanner;
import dev.dalreto.feedmepackages.consumption.CraftingService;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class JeiCacheSources {
    private JeiCacheSources() {}

    @SuppressWarnings("unchecked")
    public static boolean fill(AbstractContainerMenu menu, Object value, Player player, boolean maximum, boolean transfer) {
        // Every condition must hold: the player is the local player viewing this menu, the menu is
        // supported, the cursor is empty, cache crafting and the panel are ready, and the value is
        // a crafting recipe.
        if (!FmpConfig.jeiCraftingEnabled() || player != Minecraft.getInstance().player || player.containerMenu != menu
                || !CraftingService.supported(menu) || !menu.getCarried().isEmpty() || !ClientMaterials.craftingEnabled()
                || !LogisticsPanel.recipeReady() || !(value instanceof RecipeHolder<?> recipe) || !(recipe.value() instanceof CraftingRecipe)) return false;
        var typed = (RecipeHolder<CraftingRecipe>) recipe;
        var grid = CraftingService.grid(menu);
        var real = ClientMaterials.realGrid(player, grid);
        boolean backedGrid = false;
        // A slot is cache-backed when the player really holds fewer items there than the grid
        // shows.
        for (int i = 0; i < real.size(); i++) if (real.get(i).getCount() < grid.getItem(i).getCount()) backedGrid = true;
        // A matching grid whose smallest non-empty stack is 3 requests 4, one more set. A maximum
        // fill, or a grid that does not match the recipe, requests 1.
        int requested = maximum || !typed.value().matches(grid.asCraftInput(), player.level()) ? 1
                : grid.getItems().stream().filter(stack -> !stack.isEmpty()).mapToInt(ItemStack::getCount).min().orElse(0) + 1;
        var sources = new ArrayList<>(real);
        sources.addAll(player.getInventory().items);
        var physical = CraftingPlanner.solve(typed, grid.getWidth(), grid.getHeight(), grid.getMaxStackSize(), requested, maximum, sources, player.level());
        // When physical stock alone suffices, the cache is only used if it yields more sets for a maximum fill.
        if (!backedGrid && physical.error() == CraftingPlanner.Error.NONE) {
            if (!maximum) return false;
            sources.addAll(ClientMaterials.craftingStacks());
            // Plans again with the cache stacks added after the physical ones, always as a maximum
            // fill.
            var combined = CraftingPlanner.solve(typed, grid.getWidth(), grid.getHeight(), grid.getMaxStackSize(), requested, true, sources, player.level());
            if (combined.error() != CraftingPlanner.Error.NONE || combined.sets() <= physical.sets()) return false;
        }
        if (ClientCrafting.check(player, typed, maximum, true) != CraftingService.Result.OK) return false;
        // With transfer false, this only reports that the cache path can handle the recipe.
        return !transfer || LogisticsPanel.fillRecipe(typed.id(), maximum);
    }
}
