/*
 * Hooks ItemStack so that pallet items use their selected material, and so that world-placement
 * materials always shrink when consumed.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.consumption.WorldPlacement;
import dev.dalreto.feedmepackages.item.PocketPalletItem;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes pallet stacks through the selected material. World-placement materials are consumed even
 * in creative mode.
 */
@Mixin(ItemStack.class)
public abstract class PalletStackMixin {

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void fmp$selectedMaterial(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Setting the return value cancels the vanilla useOn body, so PalletService.use alone
        // produces the result for any stack whose item is a PocketPalletItem.
        if (((ItemStack) (Object) this).getItem() instanceof PocketPalletItem) {
            cir.setReturnValue(PalletService.use(context));
        }
    }

    @Inject(method = "consume", at = @At("HEAD"), cancellable = true)
    private void fmp$cacheEvenInCreative(int amount, LivingEntity user, CallbackInfo ci) {
        ItemStack stack = (ItemStack) (Object) this;
        // This shrinks directly and skips the vanilla consume, which leaves the stack untouched
        // for users with infinite materials. For example, consuming 1 from a stack of 16 always
        // leaves 15, whoever the user is, including null.
        if (WorldPlacement.material(stack)) { stack.shrink(amount); ci.cancel(); }
    }
}
