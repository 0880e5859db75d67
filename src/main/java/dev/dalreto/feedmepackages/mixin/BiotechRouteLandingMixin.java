/*
 * Overrides the port route helper's landing target for tasks that BiotechMaidFlight.targetsMaid
 * accepts, but only when no arrival port is given. The position then comes from
 * BiotechMaidFlight.position with false; every other case keeps the original landing.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.biotech.BiotechMaidFlight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lands maid-targeted couriers at the maid's position when no port is involved. */
@Pseudo
@Mixin(targets = "com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierPortRoute", remap = false)
public abstract class BiotechRouteLandingMixin {
	@Inject(method = "landingTarget", at = @At("HEAD"), cancellable = true, remap = false)
	private static void fmp$landing(@Coerce Object task, @Coerce Object arrivalPort,
									ServerPlayer targetPlayer, CallbackInfoReturnable<Vec3> result) {
		// This static helper receives the task as an argument, so both task and port are coerced
		// to Object. Because the null check comes first, a task with a port is never passed to
		// targetsMaid.
		if (arrivalPort == null && BiotechMaidFlight.targetsMaid(task))
			result.setReturnValue(BiotechMaidFlight.position(task, false));
	}
}
