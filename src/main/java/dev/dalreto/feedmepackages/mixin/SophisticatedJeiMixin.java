/*
 * Hooks the start and the end of transferRecipe in Sophisticated Core's JEI crafting transfer
 * handler. The head hook may answer a maximum transfer itself through
 * SophisticatedJei.augmentMaximum, which cancels the native handler. The return hook sees the
 * native answer and may replace an error with success through SophisticatedJei.fallback. When the
 * head hook cancels, the method returns from its head, so the return hook does not run for that
 * call. Both hooks only ever set null, which JEI reads as success.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedJei;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * JEI transfers into a Sophisticated crafting upgrade, staged from the cache by
 * SophisticatedTransfer. The recipe viewer packages moved between versions, so both names of the
 * handler are listed; inspectSophisticatedJei rejects the one that is absent.
 */
@Pseudo
@Mixin(targets = {
	"net.p3pp3rf1y.sophisticatedcore.compat.recipeviewers.jei.CraftingContainerRecipeTransferHandlerBase",
	"net.p3pp3rf1y.sophisticatedcore.compat.jei.CraftingContainerRecipeTransferHandlerBase"}, remap = false)
public abstract class SophisticatedJeiMixin {
	// One descriptor is shared by both injections, and @Unique keeps the constant from clashing
	// with members of the target. The menu parameter is declared there as StorageContainerMenuBase
	// but received as AbstractContainerMenu through @Coerce.
	@Unique
	private static final String TRANSFER = "transferRecipe(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;"
		+ "Lnet/minecraft/world/item/crafting/RecipeHolder;Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;"
		+ "Lnet/minecraft/world/entity/player/Player;ZZ)Lmezz/jei/api/recipe/transfer/IRecipeTransferError;";

	/**
	 * A maximum transfer is taken over before the native one runs, but only when the cache adds
	 * sets to what the upgrade and inventory alone could craft. Null tells JEI the transfer is
	 * done (or, when not transferring, possible).
	 */
	@Inject(method = TRANSFER, at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$maximum(@Coerce AbstractContainerMenu menu, RecipeHolder<?> recipe, IRecipeSlotsView slots,
							 Player player, boolean maximum, boolean transfer,
							 CallbackInfoReturnable<IRecipeTransferError> result) {
		// The maximum flag is tested first, so a plain transfer never reaches augmentMaximum. When
		// augmentMaximum returns false, the native handler runs as usual.
		if (maximum && SophisticatedJei.augmentMaximum(menu, recipe, player, transfer))
			result.setReturnValue(null);
	}

	/**
	 * Consulted only when the native handler refused. If the cache makes the recipe craftable the
	 * refusal is replaced with null, and with transfer set the staged request has been sent.
	 */
	@Inject(method = TRANSFER, at = @At("RETURN"), cancellable = true, remap = false)
	private void fmp$fallback(@Coerce AbstractContainerMenu menu, RecipeHolder<?> recipe, IRecipeSlotsView slots,
							  Player player, boolean maximum, boolean transfer,
							  CallbackInfoReturnable<IRecipeTransferError> result) {
		// A null native result means the handler already succeeded, so fallback is skipped. Both
		// flags are passed on, so fallback can tell a check from a real transfer.
		if (result.getReturnValue() != null && SophisticatedJei.fallback(menu, recipe, player, maximum, transfer))
			result.setReturnValue(null);
	}
}
