/*
 * Widens the answer of hasAmmoToConsume in a client gun animation context whose class may be
 * absent. The shadowed currentGunItem is handed to TaczClientSources.animationAmmo, which has the
 * last word only when the native check said no.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.dalreto.feedmepackages.compat.tacz.TaczClientSources;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The client animation state machine asks whether there is ammo to reload with before it plays a
 * reload. Cache ammo counts too, so the animation is not skipped when only the cache holds it.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.animation.statemachine.GunAnimationStateContext", remap = false)
public abstract class TaczAnimationSourcesMixin {
    /**
     * The gun being animated. The shape check requires this field.
     */
    @Shadow
    private ItemStack currentGunItem;

    /**
     * A native yes stays yes; otherwise animationAmmo decides for the local player's held gun.
     */
    @ModifyReturnValue(method = "hasAmmoToConsume()Z", at = @At("RETURN"), remap = false)
    private boolean fmp$cacheAmmo(boolean original) {
        // The || short-circuits: when original is true, animationAmmo is never called, so guns
        // with inventory ammo never trigger a cache lookup here.
        return original || TaczClientSources.animationAmmo(currentGunItem);
    }
}
