/*
 * Predicts on the client whether filling the open crafting grid with a recipe would succeed. It
 * pools the grid contents, inventory and cached material stacks, lets CraftingPlanner choose a
 * grid, draws that grid from the lists and checks that grid items left over fit into the
 * inventory. The first failing step decides the Result.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.consumption.CraftingPlanner;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class ClientCrafting {
    private ClientCrafting() {
    }

    public static CraftingService.Result check(Player player, RecipeHolder<CraftingRecipe> recipe, boolean maximum, boolean incrementExisting) {
        return check(player, recipe, maximum, incrementExisting, 0);
    }

    public static CraftingService.Result checkBatches(Player player, RecipeHolder<CraftingRecipe> recipe, int additional) {
        // Zero or negative batch counts are rejected; otherwise it asks for a full fill capped by
        // CraftingPlanner.fillLimit.
        return additional < 1 ? CraftingService.Result.UNSUPPORTED : check(player, recipe, true, false, additional);
    }

    private static CraftingService.Result check(Player player, RecipeHolder<CraftingRecipe> recipe, boolean full, boolean ctrl, int batches) {
        if (!ClientMaterials.craftingEnabled()) return CraftingService.Result.INACTIVE;
        if (!CraftingService.supported(player.containerMenu)
                || !(player.containerMenu.getSlot(1).container instanceof CraftingContainer grid))
            return CraftingService.Result.UNSUPPORTED;
        var inventory = MaterialTransaction.copies(player.getInventory().items);
        // This inventory list is made before any stack is drawn, and is where leftover grid items
        // must fit.
        var reservedInventory = MaterialTransaction.copies(inventory);
        var cached = ClientMaterials.craftingStacks();
        var stored = ClientMaterials.realGrid(player, grid);
        var available = MaterialTransaction.copies(stored);
        available.addAll(inventory);
        available.addAll(cached);
        // With ctrl on a grid that already matches, the minimum is one more than the smallest
        // non-empty stack, so stacks of 3 and 5 give 4; otherwise the minimum is 1.
        int minimum = !full && ctrl && recipe.value().matches(grid.asCraftInput(), player.level())
                ? grid.getItems().stream().filter(stack -> !stack.isEmpty()).mapToInt(ItemStack::getCount).min().orElse(0) + 1 : 1;
        int maximum = batches > 0
                ? CraftingPlanner.fillLimit(recipe, grid, player.level(), batches) : grid.getMaxStackSize();
        CraftingPlanner.Choice choice = CraftingPlanner.solve(recipe, grid.getWidth(), grid.getHeight(),
                maximum, minimum, full, available, player.level());
        if (choice.error() != CraftingPlanner.Error.NONE)
            return switch (choice.error()) {
                case UNSUPPORTED -> CraftingService.Result.UNSUPPORTED;
                case TOO_COMPLEX -> CraftingService.Result.TOO_COMPLEX;
                default -> CraftingService.Result.MISSING;
            };
        // Each planned slot draws from the grid's own items first, then the inventory, then cached
        // stacks; take shrinks stacks as it goes, so later slots see what earlier ones used.
        for (ItemStack desired : choice.grid()) {
            if (desired.isEmpty()) continue;
            int missing = take(stored, desired, desired.getCount());
            missing = take(inventory, desired, missing);
            missing = take(cached, desired, missing);
            if (missing > 0) return CraftingService.Result.MISSING;
        }
        // Any stack left in stored would leave the grid, so each must fit into reservedInventory
        // under the inventory's stack limit, or the result is NO_SPACE.
        for (ItemStack remainder : stored) {
            if (!MaterialTransaction.insert(reservedInventory, remainder, player.getInventory().getMaxStackSize()))
                return CraftingService.Result.NO_SPACE;
        }
        return CraftingService.Result.OK;
    }

    /**
     * Walks the pool in order, taking from each stack with the same item and components until
     * amount is met, and returns what is still short: wanting 5 from stacks of 3 and 4 takes 3
     * then 2 and returns 0.
     */
    private static int take(List<ItemStack> pool, ItemStack desired, int amount) {
        for (ItemStack available : pool)
            if (amount > 0 && ItemStack.isSameItemSameComponents(available, desired)) {
                int taken = Math.min(amount, available.getCount());
                available.shrink(taken);
                amount -= taken;
            }
        return amount;
    }
}
