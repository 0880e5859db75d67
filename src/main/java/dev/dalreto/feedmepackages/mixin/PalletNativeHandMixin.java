/*
 * Lets PalletUse override what Player reports in an equipment slot and stop writes to that slot.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.consumption.PalletUse;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PalletNativeHandMixin {

    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void fmp$readLease(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> ci) {
        // A non-null result replaces the slot's real stack for this read. Null lets the vanilla
        // lookup run.
        ItemStack lease = PalletUse.hand((Player) (Object) this, slot);
        if (lease != null) ci.setReturnValue(lease);
    }

    @Inject(method = "setItemSlot", at = @At("HEAD"), cancellable = true)
    private void fmp$returnToLease(EquipmentSlot slot, ItemStack stack, CallbackInfo ci) {
        // A true result cancels the write, so the real slot keeps its current stack.
        if (PalletUse.hand((Player) (Object) this, slot, stack)) ci.cancel();
    }
}
