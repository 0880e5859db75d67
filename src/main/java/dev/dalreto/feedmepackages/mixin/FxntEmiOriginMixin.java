/*
 * In four fxntstorage EMI recipe handlers, the payload that craft sends to the server goes through
 * ClientTransferOrigin.send, tagged with the EMI viewer. The original send is passed in as a
 * callback, so whether and when the packet is actually sent is decided inside
 * ClientTransferOrigin.send.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.client.ClientTransferOrigin;
import dev.dalreto.feedmepackages.network.TransferOrigin;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {
        "net.fxnt.fxntstorage.compat.emi.EMIInventoryRecipeHandler",
        "net.fxnt.fxntstorage.compat.emi.EMICraftingRecipeHandler",
        "net.fxnt.fxntstorage.compat.emi.EMIStonecuttingRecipeHandler",
        "net.fxnt.fxntstorage.compat.emi.EMIBackpackCraftingRecipeHandler"
}, remap = false)
public abstract class FxntEmiOriginMixin {
    @WrapOperation(method = "craft", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/network/PacketDistributor;sendToServer(Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V"),
            remap = false)
    private void fmp$origin(CustomPacketPayload packet, CustomPacketPayload[] rest, Operation<Void> original) {
        // Both the first payload and the varargs rest are handed to the original unchanged; only
        // the timing of the call is delegated.
        ClientTransferOrigin.send(TransferOrigin.Viewer.EMI, () -> original.call(packet, rest));
    }
}
