/*
 * Short-circuits the courier helper's player capacity check and its package delivery methods. When
 * BiotechCompatibility.ready() holds and ReceiveService accepts, the helper returns true without
 * running; otherwise the original code decides.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.logistics.LogisticsEndpoint;
import dev.dalreto.feedmepackages.logistics.ReceiveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets FMP's receive service accept Biotech courier deliveries to players. */
@Pseudo
@Mixin(targets = {
		"com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierHelper",
		"com.yision.allay.logistics.courier.AllayCourierHelper"}, remap = false)
public abstract class BiotechReceiveMixin {
	@Inject(method = "canReceiveDelivery", at = @At("HEAD"), cancellable = true, remap = false)
	private static void fmp$capacity(ServerPlayer player, ItemStack box, CallbackInfoReturnable<Boolean> result) {
		// A false answer from canReceive never forces false; it only lets the original capacity
		// check run.
		if (BiotechCompatibility.ready() && ReceiveService.canReceive(LogisticsEndpoint.player(player), box))
			result.setReturnValue(true);
	}

	@Inject(method = {"deliverPackage", "deliverPackageOnly"}, at = @At("HEAD"), cancellable = true, remap = false)
	private static void fmp$receive(ServerPlayer player, ItemStack box, CallbackInfoReturnable<Boolean> result) {
		// receive gets a copy, so the caller's package stack is not modified by it whether or not
		// it accepts. This one handler serves both injected method names.
		if (BiotechCompatibility.ready() && ReceiveService.receive(player, box.copy()))
			result.setReturnValue(true);
	}
}
