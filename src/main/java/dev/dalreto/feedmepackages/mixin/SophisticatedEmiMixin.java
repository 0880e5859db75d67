/*
 * Extends the recipe viewer's crafting grid support for the storage mod so that its hints and
 * one-click crafting can draw on more items. Every hook is gated on the grid being a crafting
 * grid. The inventory hook replaces the returned inventory, the can-craft hook only upgrades a
 * false answer, and the craft hook tries the fill itself before the original craft runs.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedEmi;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.compat.recipeviewers.emi.EmiGridMenuInfo", remap = false)
public abstract class SophisticatedEmiMixin {
	/**
	 * Set by the target class; it is compared by reference against the vanilla crafting type.
	 */
	@Shadow
	@Final
	private RecipeType<?> recipeType;

	/**
	 * Runs after the original builds the inventory, so the helper receives it and returns the one
	 * the viewer uses.
	 */
	@Inject(method = "getInventory", at = @At("RETURN"), cancellable = true, remap = false)
	private void fmp$hints(AbstractContainerScreen<?> screen, CallbackInfoReturnable<EmiPlayerInventory> result) {
		if (recipeType == RecipeType.CRAFTING)
			result.setReturnValue(SophisticatedEmi.inventory(screen, result.getReturnValue()));
	}

	@Inject(method = "canCraft", at = @At("RETURN"), cancellable = true, remap = false)
	private void fmp$can(EmiRecipe recipe, EmiCraftContext<?> context, CallbackInfoReturnable<Boolean> result) {
		// The helper is asked only when the original said no, and it is passed false here, while
		// craft passes true.
		if (recipeType == RecipeType.CRAFTING && !result.getReturnValueZ() && SophisticatedEmi.fill(recipe, context, false))
			result.setReturnValue(true);
	}

	/**
	 * A successful fill cancels the original craft and reports success; on failure the original
	 * craft runs.
	 */
	@Inject(method = "craft", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$fill(EmiRecipe recipe, EmiCraftContext<?> context, CallbackInfoReturnable<Boolean> result) {
		if (recipeType == RecipeType.CRAFTING && SophisticatedEmi.fill(recipe, context, true))
			result.setReturnValue(true);
	}
}
