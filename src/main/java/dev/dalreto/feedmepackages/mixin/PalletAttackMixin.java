/*
 * Injects at the head of Minecraft.continueAttack. When the attack button is held while a
 * PalletScreen is open, it stops any block breaking in progress and cancels the rest of the
 * method.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.client.PalletScreen;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops held mining while the pallet selection screen is open, client-side only. */
@Mixin(Minecraft.class)
public abstract class PalletAttackMixin {

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void fmp$pauseMiningDuringSelection(boolean leftClick, CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        if (leftClick && minecraft.screen instanceof PalletScreen) {
            // gameMode may be null, so the stop call is guarded; the cancel happens either way.
            if (minecraft.gameMode != null) minecraft.gameMode.stopDestroyBlock();
            ci.cancel();
        }
    }
}
