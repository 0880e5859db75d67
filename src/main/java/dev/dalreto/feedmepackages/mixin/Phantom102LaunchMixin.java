/*
 * Takes over the destination lookup for a courier box. At the start of resolvePackageTarget, if
 * the maid compat is enabled and flight support is ready, MaidPhantomLaunch is asked for a native
 * flight target for the box. A non-null target becomes the result and Phantom's lookup is skipped;
 * null lets Phantom resolve the destination itself.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomLaunch;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies Phantom 1.0.2 with a native flight target for a maid when it resolves the
 * destination of a package addressed to one.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierDispatchService", remap = false)
public abstract class Phantom102LaunchMixin {
    @Inject(method = "resolvePackageTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private static void fmp$resolveMaidTarget(ServerLevel level, ItemStack box, Vec3 origin,
            @Coerce Object dimension, @Coerce Object portPos, CallbackInfoReturnable<Object> cir) {
        if (!PhantomMaidCompat.enabled()) {
            return;
        }
        if (!PhantomMaidCompat.flightReady()) {
            return;
        }
        // The origin, dimension and port position arguments are unused; only the server from the
        // level and the box decide the maid target.
        Object target = MaidPhantomLaunch.nativeTargetFor(level.getServer(), box);
        if (target != null) {
            cir.setReturnValue(target);
        }
    }
}
