/*
 * Wraps client-side MultiPlayerGameMode.useItemOn and useItem. When PalletUse.intercept accepts
 * the player and hand, the original call runs inside PalletUse.perform; otherwise it runs
 * unchanged.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.consumption.PalletUse;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MultiPlayerGameMode.class)
public abstract class PalletNativeClientMixin {

    @WrapMethod(method = "useItemOn")
    private InteractionResult fmp$predictMaterial(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            Operation<InteractionResult> original) {
        if (!PalletUse.intercept(player, hand)) return original.call(player, hand, hit);
        // The client methods take no stack parameter, so the lambda ignores the material and
        // repeats the original arguments. The server mixin, by contrast, passes the material in
        // place of the held stack.
        return PalletUse.perform(player, material -> original.call(player, hand, hit));
    }

    @WrapMethod(method = "useItem")
    private InteractionResult fmp$predictUse(Player player, InteractionHand hand,
            Operation<InteractionResult> original) {
        if (!PalletUse.intercept(player, hand)) return original.call(player, hand);
        // Same flow as useItemOn, for clicks that hit no block.
        return PalletUse.perform(player, material -> original.call(player, hand));
    }
}
