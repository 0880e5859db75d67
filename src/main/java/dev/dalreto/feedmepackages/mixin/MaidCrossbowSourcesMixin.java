/*
 * Widens the native crossbow ammo check so ammo reachable through an FMP material source also
 * counts.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.compat.maid.MaidMaterialSource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(
    targets = "com.github.tartaricacid.touhoulittlemaid.entity.task.TaskCrossBowAttack",
    remap = false)
public abstract class MaidCrossbowSourcesMixin {
  /** Also counts ammo the maid can draw from an FMP material source. */
  @WrapMethod(method = "hasArrow", remap = false)
  private boolean fmp$hasArrow(
      @Coerce LivingEntity maid,
      Operation<Boolean> original) {
    // The material source is only opened when the native check finds nothing.
    if (original.call(maid)) return true;
    var weapon = maid.getMainHandItem();
    // A main-hand item that is not a projectile weapon never counts as having ammo.
    if (!(weapon.getItem() instanceof ProjectileWeaponItem projectile)) return false;
    var source = MaidMaterialSource.open(maid);
    // A null source means false; otherwise any candidate among the weapon's supported held
    // projectiles is enough.
    return source != null
        && !source.candidates(projectile.getSupportedHeldProjectiles(weapon)).isEmpty();
  }
}
