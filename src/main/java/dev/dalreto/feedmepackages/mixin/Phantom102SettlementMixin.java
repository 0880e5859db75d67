/*
 * Lets a package addressed to a maid count as receivable when the courier service checks a player
 * target, and otherwise leaves the courier's own answer in place. The head hook runs a chain of
 * guards: the compat feature and version gates, a reflective read of the target's player id, a
 * maid lookup by that id, and a reflective dimension rule check. Only when all of them pass and
 * the maid can take the stack is the result forced to true. Any failed guard returns without
 * touching the callback, so the original method still decides.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets this mixin name a class that may be absent at build time, which is why the target
 * and its helper types are reached through strings and reflection.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierDispatchService", remap = false)
public abstract class Phantom102SettlementMixin {
	private static final String PLAYER_TARGET = "com.yision.phantom.logistics.courier.AirCourierTarget$PlayerTarget";
	private static final String DIMENSION_RULES = "com.yision.phantom.logistics.courier.AirCourierDimensionRules";

	/**
	 * Because this hook can only set true, it can widen acceptance to maids but never rejects a
	 * package the original would accept.
	 */
	@Inject(method = "canReceivePackageTarget", at = @At("HEAD"), cancellable = true, remap = false)
	private static void fmp$maidCanReceivePackage(ServerLevel level, @Coerce Object target, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
		if (!PhantomMaidCompat.enabled())
			return;
		if (!OptionalMixins.phantom102Compatible())
			return;

		var maidId = fmp$playerTargetId(target);
		if (maidId == null)
			return;
		// The maid is found by the address prefix joined with the UUID's string form, so it must
		// match how maid addresses are built elsewhere.
		var maid = MaidAccess.find(level.getServer(), MaidAccess.ADDRESS_PREFIX + maidId);
		if (maid == null)
			return;
		if (!fmp$dimensionAllowed(level, maid))
			return;
		if (MaidCompatibility.canReceive(maid, stack))
			cir.setReturnValue(true);
	}

	/**
	 * The class name must match exactly, so a subclass of the player target type yields null. A
	 * missing method, an invocation error or a non-UUID result also yields null.
	 */
	private static UUID fmp$playerTargetId(Object target) {
		if (target == null || !target.getClass().getName().equals(PLAYER_TARGET))
			return null;
		try {
			Method playerId = target.getClass().getMethod("playerId");
			return playerId.invoke(target) instanceof UUID id ? id : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Any reflection failure, or a null or non-Boolean result from the static rule, counts as not
	 * allowed, so the original check decides.
	 */
	private static boolean fmp$dimensionAllowed(ServerLevel level, LivingEntity maid) {
		try {
			Class<?> rules = Class.forName(DIMENSION_RULES);
			Method canTarget = rules.getMethod("canTarget", ServerLevel.class, ResourceKey.class);
			return Boolean.TRUE.equals(canTarget.invoke(null, level, maid.level().dimension()));
		} catch (Throwable ignored) {
			return false;
		}
	}
}
