/*
 * Routes the getInputSources call inside StandardRecipeHandler.getInventory through
 * EmiSourcePreview.append, the same hook EmiRecipeSourcesMixin places in the recipe filler, so the
 * inventory view and the filler see the same appended slots.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import dev.dalreto.feedmepackages.compat.emi.EmiSourcePreview;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.emi.emi.api.recipe.handler.StandardRecipeHandler", remap = false)
public interface EmiStandardSourcesMixin {
    @WrapOperation(method = "getInventory", at = @At(value = "INVOKE",
            target = "Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;getInputSources(Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;"),
            remap = false)
    private List<Slot> fmp$sources(StandardRecipeHandler<?> handler, AbstractContainerMenu menu,
                                   Operation<List<Slot>> original) {
        // The handler the call was made on is passed along, so append can inspect it alongside the
        // menu and the original list.
        return EmiSourcePreview.append(handler, menu, original.call(handler, menu));
    }
}
