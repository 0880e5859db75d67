/*
 * Adjusts the slot lists that EMI's recipe filler works from. Input sources fetched in getStacks
 * get extra slots appended by EmiSourcePreview.append. Crafting slots fetched in getStacks and
 * batchesAlreadyPresent are replaced by whatever EmiSourcePreview.physicalSlots returns for the
 * original list.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import dev.dalreto.feedmepackages.compat.emi.EmiSourcePreview;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.emi.emi.registry.EmiRecipeFiller", remap = false)
public abstract class EmiRecipeSourcesMixin {
    @WrapOperation(method = "getStacks", at = @At(value = "INVOKE",
            target = "Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;getInputSources(Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;"),
            remap = false)
    private static List<Slot> fmp$sources(StandardRecipeHandler<?> handler, AbstractContainerMenu menu,
                                          Operation<List<Slot>> original) {
        // The original sources are fetched first and then handed to append, together with the
        // handler and menu.
        return EmiSourcePreview.append(handler, menu, original.call(handler, menu));
    }

    /**
     * The same wrapper covers both methods, so the slot gathering and the batch check both use one
     * adjusted crafting slot list.
     */
    @WrapOperation(method = {"getStacks", "batchesAlreadyPresent"}, at = @At(value = "INVOKE",
            target = "Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;getCraftingSlots(Ldev/emi/emi/api/recipe/EmiRecipe;Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;"),
            remap = false)
    private static List<Slot> fmp$physicalGrid(StandardRecipeHandler<?> handler, EmiRecipe recipe,
                                               AbstractContainerMenu menu, Operation<List<Slot>> original) {
        // The recipe is used only for the original lookup; physicalSlots receives just the
        // handler, the menu and the original result.
        return EmiSourcePreview.physicalSlots(handler, menu, original.call(handler, recipe, menu));
    }
}
