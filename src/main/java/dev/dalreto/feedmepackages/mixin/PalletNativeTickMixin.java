/*
 * Wraps LivingEntity.updatingUsingItem so that, for players, PalletUse.nativeTick decides whether
 * and when the vanilla update runs.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.consumption.PalletUse;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
public abstract class PalletNativeTickMixin {

    @WrapMethod(method = "updatingUsingItem")
    private void fmp$nativeDuration(Operation<Void> original) {
        // For non-player entities the original runs directly with no PalletUse involvement.
        if ((Object) this instanceof Player player) {
            PalletUse.nativeTick(player, () -> original.call());
        } else {
            original.call();
        }
    }
}
