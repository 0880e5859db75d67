/*
 * Wraps server-side ServerPlayerGameMode.useItemOn and useItem. When PalletUse.intercept accepts
 * the hand, the vanilla logic runs through PalletUse.perform with the stack it supplies.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.consumption.PalletUse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
public abstract class PalletNativeUseMixin {

    @WrapMethod(method = "useItemOn")
    private InteractionResult fmp$materialOn(ServerPlayer player, Level level, ItemStack held, InteractionHand hand,
            BlockHitResult hit, Operation<InteractionResult> original) {
        if (!PalletUse.intercept(player, hand)) return original.call(player, level, held, hand, hit);
        // Vanilla receives the material in the held-stack position. For example, if the player
        // holds a pallet and perform passes a block stack, vanilla uses that block against the
        // hit. The held argument is used only when the call is not intercepted.
        return PalletUse.perform(player, material -> original.call(player, level, material, hand, hit));
    }

    @WrapMethod(method = "useItem")
    private InteractionResult fmp$materialAir(ServerPlayer player, Level level, ItemStack held, InteractionHand hand,
            Operation<InteractionResult> original) {
        if (!PalletUse.intercept(player, hand)) return original.call(player, level, held, hand);
        // Same substitution as useItemOn, for use in the air with no block hit.
        return PalletUse.perform(player, material -> original.call(player, level, material, hand));
    }
}
