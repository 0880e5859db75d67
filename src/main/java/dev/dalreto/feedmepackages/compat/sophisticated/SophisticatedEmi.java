/*
 * Client-side EMI hooks for Sophisticated crafting upgrades. inventory adds cache stacks to what
 * EMI treats as available, and fill decides whether a recipe click should go to the server as a
 * cache-backed transfer. fill plans the recipe twice with CraftingPlanner, first with the grid and
 * inventory slots alone and then with cache stacks added. It claims the click only when the cache
 * changes the outcome, and when executing it opens the crafting tab and sends a
 * SophisticatedTransfer.Request.
 */
package dev.dalreto.feedmepackages.compat.sophisticated;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.stack.EmiStack;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.client.ClientCompatibility;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingPlanner;
import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SophisticatedEmi {
    private SophisticatedEmi() {}

    /**
     * Requires the EMI crafting config, EMI and Sophisticated client support, and cache crafting
     * all to be on.
     */
    private static boolean enabled() {
        return FmpConfig.emiCraftingEnabled() && ClientCompatibility.emiSourcesAvailable()
                && ClientCompatibility.sophisticatedSourcesAvailable() && ClientMaterials.craftingEnabled();
    }

    public static EmiPlayerInventory inventory(AbstractContainerScreen<?> screen, EmiPlayerInventory nativeInventory) {
        if (!enabled() || Minecraft.getInstance().player.containerMenu != screen.getMenu()
                || SophisticatedAccess.resolve(Minecraft.getInstance().player) == null) return nativeInventory;
        ArrayList<EmiStack> stacks = new ArrayList<>(nativeInventory.inventory.values());
        // Each cache stack is capped at nine full stacks, which fill a 3x3 grid. For example, 1000
        // of an item with a max stack of 64 shows as 576.
        ClientMaterials.craftingStacks().forEach(s -> stacks.add(EmiStack.of(s.copyWithCount(
                Math.min(s.getCount(), 9 * s.getMaxStackSize())))));
        return new EmiPlayerInventory(stacks);
    }

    public static boolean fill(EmiRecipe recipe, EmiCraftContext<?> request, boolean execute) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A stack on the cursor, a recipe without an id, or one without recipe-tree support leaves
        // the click to EMI's own handling.
        if (!enabled() || player == null || request.getScreenHandler() != player.containerMenu
                || !player.containerMenu.getCarried().isEmpty() || recipe.getId() == null || !recipe.supportsRecipeTree()) return false;
        SophisticatedAccess.Context context = SophisticatedAccess.resolve(player);
        if (context == null) return false;
        RecipeHolder<?> holder = player.level().getRecipeManager().byKey(recipe.getId()).orElse(null);
        if (holder == null || !(holder.value() instanceof CraftingRecipe)) return false;
        // An amount above one asks for as many sets as possible.
        boolean maximum = request.getAmount() > 1;
        ArrayList<ItemStack> sources = new ArrayList<>();
        // The planner works on copies, so the real slot stacks stay untouched.
        context.all().forEach(s -> sources.add(s.getItem().copy()));
        CraftingPlanner.Choice physical = CraftingPlanner.solve((RecipeHolder<CraftingRecipe>) holder, 3, 3, 64, 1, maximum,
                sources, player.level());
        // Cache stacks are appended only after the first solve, so the physical plan sees slots
        // alone.
        sources.addAll(ClientMaterials.craftingStacks());
        CraftingPlanner.Choice combined = CraftingPlanner.solve((RecipeHolder<CraftingRecipe>) holder, 3, 3, 64, 1, maximum,
                sources, player.level());
        // Only take over when the cache makes the craft possible or yields more sets.
        if (combined.error() != CraftingPlanner.Error.NONE || (physical.error() == CraftingPlanner.Error.NONE
                && physical.sets() >= combined.sets())) return false;
        if (execute) {
            // Destination codes sent to the server: 0 for none, 1 for cursor, 2 for inventory.
            int action = switch (request.getDestination()) { case NONE -> 0; case CURSOR -> 1; case INVENTORY -> 2; };
            context.open();
            mc.setScreen(request.getScreen());
            PacketDistributor.sendToServer(new SophisticatedTransfer.Request(context.menu().containerId, context.upgrade(),
                    ClientMaterials.cacheId(), holder.id(), maximum, TransferOrigin.Viewer.EMI, action));
        }
        // True tells EMI the craft is handled, both when only checking and after the request is
        // sent.
        return true;
    }
}
