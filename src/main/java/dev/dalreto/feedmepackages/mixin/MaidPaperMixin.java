/*
 * Hooks the cardboard plane's tick and arrival and hands both to MaidCouriers, which can take over
 * delivery.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.maid.MaidCouriers;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.kreidev.cmpackagecouriers.plane.CardboardPlane", remap = false)
public abstract class MaidPaperMixin {
  @Inject(method = "tick", at = @At("HEAD"), remap = false)
  private void fmp$trackMaid(MinecraftServer server, CallbackInfo ci) {
    // Runs at the head of every tick, before the plane's own logic.
    MaidCouriers.paperTick(this, server);
  }

  @Inject(
      method = "onReachedTarget",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private void fmp$deliverMaid(MinecraftServer server, CallbackInfo ci) {
    // When paperArrive returns true, the native arrival handling is skipped entirely.
    if (MaidCouriers.paperArrive(this, server)) ci.cancel();
  }
}
