/*
 * Wraps the input-source lookup in EMI's player-inventory constructor and passes the list it
 * returns to EmiSourcePreview.append. This lets recipe availability checks also count what the
 * cache can supply, and the inventory itself is left alone.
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

/**
 * The third EMI preview port, beside EmiStandardSourcesMixin and EmiRecipeSourcesMixin. EMI builds
 * the player inventory it checks recipes against in this constructor, from the open screen's
 * handler input sources.
 */
@Pseudo
@Mixin(targets = "dev.emi.emi.api.recipe.EmiPlayerInventory", remap = false)
public abstract class EmiInventorySourcesMixin {
    /**
     * The same append as the other two ports, so the inventory EMI counts from holds the cache
     * views the recipe filler will offer.
     */
    @WrapOperation(method = "<init>(Lnet/minecraft/world/entity/player/Player;)V", at = @At(value = "INVOKE",
            target = "Ldev/emi/emi/api/recipe/handler/StandardRecipeHandler;getInputSources(Lnet/minecraft/world/inventory/AbstractContainerMenu;)Ljava/util/List;"),
            remap = false)
    private List<Slot> fmp$sources(StandardRecipeHandler<?> handler, AbstractContainerMenu menu,
                                   Operation<List<Slot>> original) {
        // The native sources are fetched first and passed on whole, so cache views come only after
        // the real slots.
        return EmiSourcePreview.append(handler, menu, original.call(handler, menu));
    }
}
