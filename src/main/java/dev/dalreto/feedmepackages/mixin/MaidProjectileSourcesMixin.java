/*
 * Lets FMP replace the projectile that the maid's native lookup picks for a weapon.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.consumption.AmmoService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid",
    remap = false)
public abstract class MaidProjectileSourcesMixin {
  @Inject(method = "getProjectile", at = @At("RETURN"), cancellable = true, remap = false)
  private void fmp$projectile(
      ItemStack weapon, CallbackInfoReturnable<ItemStack> cir) {
    // Runs at every return and always sets the value; the native pick is passed in so
    // maidCandidate can keep it or replace it.
    cir.setReturnValue(AmmoService.maidCandidate(
        (LivingEntity) (Object) this, weapon, cir.getReturnValue()));
  }
}
