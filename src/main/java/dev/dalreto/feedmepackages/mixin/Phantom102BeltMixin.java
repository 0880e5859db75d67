/*
 * Gates the belt launch of a courier box behind three checks, run in order: the maid compat is
 * enabled, OptionalMixins reports the belt hooks compatible, and launchIfMaid actually launches
 * the box. Only when all three pass does the injection return true and skip Phantom's own
 * launchPackageCourier.
 */
package dev.dalreto.feedmepackages.mixin;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomBeltLaunch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Launches a courier box leaving a belt toward its maid when it is addressed to one; otherwise
 * Phantom's own belt launch runs unchanged.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierBeltHooks", remap = false)
public abstract class Phantom102BeltMixin {
    @Inject(method = "launchPackageCourier", at = @At("HEAD"), cancellable = true, remap = false)
    private static void fmp$launchForMaid(BeltBlockEntity belt,
            TransportedItemStack transported, CallbackInfoReturnable<Boolean> cir) {
        if (!PhantomMaidCompat.enabled()) {
            return;
        }
        if (!OptionalMixins.phantom102BeltCompatible()) {
            return;
        }
        // launchIfMaid does the launching itself; it is reached only after both gates pass, and a
        // false result leaves the box to Phantom's launch.
        if (!MaidPhantomBeltLaunch.launchIfMaid(belt, transported)) {
            return;
        }
        cir.setReturnValue(Boolean.TRUE);
    }
}
