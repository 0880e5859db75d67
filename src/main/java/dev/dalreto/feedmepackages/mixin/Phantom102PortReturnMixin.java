package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomPortReturn;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the maid compat take over a stored carrier's return before Phantom 1.0.2 queues it
 * for a player; when it declines, Phantom's own return runs unchanged.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.block.phantomport.PhantomPortReturnQueue", remap = false)
public abstract class Phantom102PortReturnMixin {
    /**
     * takeOver receives the queue instance itself. Returning TRUE reports the return as queued and
     * skips Phantom's player queueing.
     */
    @Inject(method = "tryQueueStoredReturnCarrierToPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$portReturnToMaid(UUID playerId, CallbackInfoReturnable<Boolean> cir) {
        if (!PhantomMaidCompat.enabled()) {
            return;
        }
        if (!OptionalMixins.phantom102PortReturnCompatible()) {
            return;
        }
        if (!MaidPhantomPortReturn.takeOver(this, playerId)) {
            return;
        }
        cir.setReturnValue(Boolean.TRUE);
    }
}
