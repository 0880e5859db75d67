/*
 * Applies the route helper's landing override to the task's own landingTarget, checking this task
 * instance directly. The task class is listed under both of its package names.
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

/** Lands maid-targeted courier tasks at the maid's position when no port is involved. */
@Pseudo
@Mixin(targets = {
		"com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierTask",
		"com.yision.allay.logistics.courier.AllayCourierTask"}, remap = false)
public abstract class BiotechTaskLandingMixin {
	@Inject(method = "landingTarget", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$landing(@Coerce Object arrivalPort, ServerPlayer targetPlayer, CallbackInfoReturnable<Vec3> result) {
		// With no arrival port and a targeted task, the original is cancelled and position(this,
		// false) is returned; a non-null port always leaves the original landing in place.
		if (arrivalPort == null && BiotechMaidFlight.targetsMaid(this))
			result.setReturnValue(BiotechMaidFlight.position(this, false));
	}
}
