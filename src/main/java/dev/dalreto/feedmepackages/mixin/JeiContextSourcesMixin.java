/*
 * Lets JeiCacheSources fill a recipe transfer from its own sources before JEI measures the
 * player's inventory, for the handler method that also receives a transfer context. When fill
 * reports that it handled the transfer, the injection sets null as the return value, which JEI
 * treats as no error, so the method returns before getInventoryState runs.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.jei.JeiCacheSources;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.library.transfer.BasicRecipeTransferHandler", remap = false)
public abstract class JeiContextSourcesMixin {

    @Inject(method = "transferRecipeInternal(Lnet/minecraft/world/inventory/AbstractContainerMenu;Ljava/lang/Object;Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;Lnet/minecraft/world/entity/player/Player;ZZLmezz/jei/api/recipe/transfer/IRecipeTransferContext;)Lmezz/jei/api/recipe/transfer/IRecipeTransferError;",
            at = @At(value = "INVOKE",
                    target = "Lmezz/jei/library/transfer/BasicRecipeTransferHandler;getInventoryState(Ljava/util/Collection;Ljava/util/Collection;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/inventory/AbstractContainerMenu;Lmezz/jei/api/recipe/transfer/IRecipeTransferInfo;)Lmezz/jei/library/transfer/BasicRecipeTransferHandler$InventoryState;"),
            cancellable = true,
            remap = false)
    private void fmp$cacheSources(AbstractContainerMenu menu,
                                  Object recipe,
                                  IRecipeSlotsView slots,
                                  Player player,
                                  boolean maximum,
                                  boolean transfer,
                                  @Coerce Object context,
                                  CallbackInfoReturnable<IRecipeTransferError> cir) {
        // maximum and transfer are forwarded as received; when fill returns false, JEI carries on
        // with its own inventory check.
        if (JeiCacheSources.fill(menu, recipe, player, maximum, transfer)) {
            cir.setReturnValue(null);
        }
    }
}
