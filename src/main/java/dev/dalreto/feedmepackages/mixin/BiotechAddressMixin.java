/*
 * Intercepts the courier dispatch service's package-target lookup at its head. When
 * BiotechCompatibility.reservedAddress accepts the package, the target comes from
 * BiotechCompatibility.resolve and the original lookup is skipped; any other package falls through
 * to the original method. The mixin is pseudo and names the dispatch service under two package
 * names, so it applies to whichever class is present.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Resolves packages carrying a reserved address through FMP instead of Biotech's dispatch lookup. */
@Pseudo
@Mixin(targets = {
		"com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierDispatchService",
		"com.yision.allay.logistics.courier.AllayCourierDispatchService"}, remap = false)
public abstract class BiotechAddressMixin {
	// Both descriptors are listed because the return type lives in a different package for each
	// target class; only the one matching the loaded class applies. Remapping is off so these
	// names are used as they stand.
	@Inject(method = {
			"resolvePackageTarget(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/function/Predicate;)"
					+ "Lcom/nobodiiiii/createbiotech/content/allay/logistics/courier/AllayCourierTarget;",
			"resolvePackageTarget(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/function/Predicate;)"
					+ "Lcom/yision/allay/logistics/courier/AllayCourierTarget;"}, at = @At("HEAD"), cancellable = true,
			remap = false)
	private static void fmp$recipient(ServerLevel level, ItemStack box, Vec3 origin,
									  ResourceKey<Level> dimension, BlockPos port, Predicate<?> acceptedPort,
									  CallbackInfoReturnable<Object> result) {
		// Setting the return value cancels the original lookup. Only the level, package and origin
		// are passed on, so the dimension, port and port predicate play no part for reserved
		// addresses.
		if (BiotechCompatibility.reservedAddress(box))
			result.setReturnValue(BiotechCompatibility.resolve(level, box, origin));
	}
}
