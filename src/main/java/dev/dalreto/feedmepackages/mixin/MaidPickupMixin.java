/*
 * Wraps the maid's native item pickup so FMP sees the state before it and the result after it.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.compat.maid.MaidPickup;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Captures state before the native pickup and reports its outcome afterwards. */
@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidPickupMixin {
  @WrapMethod(method = "pickupItem", remap = false)
  private boolean fmp$afterNativePickup(
      ItemEntity ground, boolean simulate, Operation<Boolean> original) {
    // The cast goes through Object because the mixin class is not statically a subtype of
    // LivingEntity.
    var maid = (LivingEntity) (Object) this;
    // The capture must be taken before the native call changes the inventory or the ground item.
    var capture = MaidPickup.before(maid, ground, simulate);
    boolean result = original.call(ground, simulate);
    MaidPickup.after(maid, capture, result);
    // The native result is returned unchanged.
    return result;
  }
}
