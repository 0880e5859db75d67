/*
 * Lets JEI recipe transfers into a Sophisticated crafting upgrade draw on cached materials.
 * fallback accepts whenever slots plus cache can satisfy the recipe. augmentMaximum always asks
 * for the maximum and accepts only when the cache gives more sets than the slots alone. Both
 * return true when the transfer can be handled, and they open the tab and send a
 * SophisticatedTransfer.Request only when transfer is true.
 */
package dev.dalreto.feedmepackages.compat.sophisticated;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.client.ClientCompatibility;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingPlanner;
import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.ArrayList;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SophisticatedJei {
    private SophisticatedJei() {}

    public static boolean fallback(AbstractContainerMenu menu, RecipeHolder<?> recipe, Player player, boolean maximum, boolean transfer) {
        return fill(menu, recipe, player, maximum, transfer, false);
    }

    public static boolean augmentMaximum(AbstractContainerMenu menu, RecipeHolder<?> recipe, Player player, boolean transfer) {
        return fill(menu, recipe, player, true, transfer, true);
    }

    private static boolean fill(AbstractContainerMenu menu, RecipeHolder<?> recipe, Player player, boolean maximum,
                                boolean transfer, boolean requireImprovement) {
        if (!FmpConfig.jeiCraftingEnabled() || !ClientCompatibility.sophisticatedSourcesAvailable()
                || !ClientMaterials.craftingEnabled()
                || !(recipe.value() instanceof CraftingRecipe) || player.containerMenu != menu || !menu.getCarried().isEmpty()) return false;
        SophisticatedAccess.Context context = SophisticatedAccess.resolve(player);
        if (context == null) return false;
        ArrayList<ItemStack> sources = new ArrayList<>();
        context.all().forEach(s -> sources.add(s.getItem().copy()));
        // The slots-only plan is computed only for augmentMaximum, always at maximum, and before
        // cache stacks join the list.
        CraftingPlanner.Choice physical = requireImprovement
                ? CraftingPlanner.solve((RecipeHolder<CraftingRecipe>) recipe, 3, 3, 64, 1, true, sources, player.level()) : null;
        sources.addAll(ClientMaterials.stacks());
        CraftingPlanner.Choice choice = CraftingPlanner.solve((RecipeHolder<CraftingRecipe>) recipe, 3, 3, 64, 1,
                maximum, sources, player.level());
        // Example: if the slots make 2 sets and slots plus cache make 5, augmentMaximum proceeds;
        // at 2 and 2 it returns false.
        if (choice.error() != CraftingPlanner.Error.NONE || (physical != null && physical.sets() >= choice.sets())) return false;
        if (transfer) {
            context.open();
            // This request carries no destination action, unlike the one the EMI path sends.
            PacketDistributor.sendToServer(new SophisticatedTransfer.Request(menu.containerId, context.upgrade(),
                    ClientMaterials.cacheId(), recipe.id(), maximum, TransferOrigin.Viewer.JEI));
        }
        return true;
    }
}
