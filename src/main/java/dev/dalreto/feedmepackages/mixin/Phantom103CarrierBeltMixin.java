/*
 * Lets a returning carrier on a belt launch toward a maid instead of a player, deferring to the
 * original hook whenever the maid logic does not apply.
 */
package dev.dalreto.feedmepackages.mixin;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomBeltLaunch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierBeltHooks", remap = false)
public abstract class Phantom103CarrierBeltMixin {
	@Inject(method = "launchReturningCarrierToPlayer", at = @At("HEAD"), cancellable = true, remap = false)
	private static void fmp$returnCarrier(BeltBlockEntity belt, TransportedItemStack stack, CallbackInfoReturnable<Boolean> cir) {
		// A null result means the stack is not the maid's case and the original method runs; any
		// non-null Boolean replaces its return value and skips it.
		var result = MaidPhantomBeltLaunch.launchCarrierIfMaid(belt, stack);
		if (result != null)
			cir.setReturnValue(result);
	}
}
