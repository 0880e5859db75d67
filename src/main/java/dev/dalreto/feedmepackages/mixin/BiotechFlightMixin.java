/*
 * Adds three UUID fields to the courier task class and exposes them through BiotechTaskLink. It
 * also hooks the task's save, load, creation, target resolution, waypoint, arrival, delivery and
 * carrier-return steps. Creation hands the new task to BiotechCompatibility.markTarget, and save
 * and load pass the task and its tag to BiotechMaidFlight. Each later flight step asks
 * BiotechMaidFlight.targetsMaid whether to take over. When it is false, the original code runs
 * unchanged.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.compat.biotech.BiotechMaidFlight;
import dev.dalreto.feedmepackages.compat.biotech.BiotechTaskLink;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stores FMP's targets on Biotech courier tasks and routes maid-targeted flights through FMP. */
@Pseudo
@Mixin(targets = {
		"com.nobodiiiii.createbiotech.content.allay.logistics.courier.AllayCourierTask",
		"com.yision.allay.logistics.courier.AllayCourierTask"}, remap = false)
public abstract class BiotechFlightMixin implements BiotechTaskLink {
	// Unique fields cannot clash with the target class's own fields; they stay null on a task
	// until set through the BiotechTaskLink setters.
	@Unique private UUID fmp$target;
	@Unique private UUID fmp$source;
	@Unique private UUID fmp$owner;

	@Override
	public UUID fmp$target() { return fmp$target; }

	@Override
	public UUID fmp$source() { return fmp$source; }

	@Override
	public UUID fmp$owner() { return fmp$owner; }

	@Override
	public void fmp$target(UUID value) { fmp$target = value; }

	@Override
	public void fmp$source(UUID value) { fmp$source = value; }

	@Override
	public void fmp$owner(UUID value) { fmp$owner = value; }

	// Runs at return, after the original save has finished, and hands BiotechMaidFlight.save the
	// tag the method returned rather than the root argument.
	@Inject(method = "save", at = @At("RETURN"), remap = false)
	private void fmp$save(HolderLookup.Provider registries, CompoundTag root, CallbackInfoReturnable<CompoundTag> result) {
		BiotechMaidFlight.save(this, result.getReturnValue());
	}

	// load is static and builds the task, so the hook inspects the returned object. The pattern
	// test skips a null result or any object that is not a BiotechTaskLink.
	@Inject(method = "load", at = @At("RETURN"), remap = false)
	private static void fmp$load(HolderLookup.Provider registries, CompoundTag tag, CallbackInfoReturnable<Object> result) {
		if (result.getReturnValue() instanceof BiotechTaskLink task)
			BiotechMaidFlight.load(task, tag);
	}

	// Runs after every task built by forPackageToPlayer. Only the new task, level and package are
	// used; the type argument is coerced because its class is never referenced here.
	@Inject(method = "forPackageToPlayer", at = @At("RETURN"), remap = false)
	private static void fmp$maidTarget(UUID allay, ItemStack box, ServerLevel level,
									   UUID deliveryId, ResourceKey<Level> dimension, Vec3 recipientHint, Vec3 sourceHint,
									   ResourceKey<Level> sourceDimension, BlockPos sourcePort, UUID sourceNetwork,
									   UUID sourcePlayer, @Coerce Object type, CallbackInfoReturnable<Object> result) {
		BiotechCompatibility.markTarget(result.getReturnValue(), level, box);
	}

	// For targeted tasks the original resolution never runs, and BiotechMaidFlight.resolve
	// supplies the result.
	@Inject(method = "resolveTarget", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$loadedMaid(MinecraftServer server, CallbackInfoReturnable<Object> result) {
		if (BiotechMaidFlight.targetsMaid(this))
			result.setReturnValue(BiotechMaidFlight.resolve(this, server));
	}

	// Takes over only when there is no target port, so port-based waypoints stay with the original
	// logic; position gets true here but false in both landingTarget hooks.
	@Inject(method = "nearTargetWaypoint", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$approach(@Coerce Object targetPort, ServerPlayer player, CallbackInfoReturnable<Vec3> result) {
		if (targetPort == null && BiotechMaidFlight.targetsMaid(this))
			result.setReturnValue(BiotechMaidFlight.position(this, true));
	}

	@Inject(method = "hasReachedPlayer", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$arrival(ServerPlayer player, Vec3 targetPos, CallbackInfoReturnable<Boolean> result) {
		if (BiotechMaidFlight.targetsMaid(this))
			result.setReturnValue(BiotechMaidFlight.reached(this, targetPos));
	}

	// One @At per target package. Coercing the mission, return mode and result to Object avoids
	// linking to either package's classes.
	@WrapOperation(method = "doFinishDeliveryAt", remap = false, at = {
			@At(value = "INVOKE", remap = false,
					target = "Lcom/nobodiiiii/createbiotech/content/allay/logistics/courier/AllayCourierDeliveryService;finishDelivery("
							+ "Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/world/item/ItemStack;"
							+ "Lcom/nobodiiiii/createbiotech/content/allay/entity/courier/AllayCourierEntity$Mission;"
							+ "Lcom/nobodiiiii/createbiotech/content/allay/logistics/courier/AllayCourierReturnMode;"
							+ "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Ljava/util/UUID;"
							+ "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)"
							+ "Lcom/nobodiiiii/createbiotech/content/allay/logistics/courier/AllayCourierDeliveryService$DeliveryResult;"),
			@At(value = "INVOKE", remap = false,
					target = "Lcom/yision/allay/logistics/courier/AllayCourierDeliveryService;finishDelivery("
							+ "Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/world/item/ItemStack;"
							+ "Lcom/yision/allay/entity/courier/AllayCourierEntity$Mission;"
							+ "Lcom/yision/allay/logistics/courier/AllayCourierReturnMode;"
							+ "Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Ljava/util/UUID;"
							+ "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)"
							+ "Lcom/yision/allay/logistics/courier/AllayCourierDeliveryService$DeliveryResult;")})
	@Coerce
	private Object fmp$delivery(MinecraftServer server, ItemStack box, @Coerce Object mission, @Coerce Object returnMode,
								ResourceKey<Level> targetDimension, BlockPos targetRegistryPort, UUID targetRegistryId,
								UUID incomingDeliveryId, ServerLevel targetLevel, Vec3 targetPos, Vec3 returnTarget,
								Operation<Object> original) {
		// For targeted tasks finishDelivery is skipped and only targetLevel and returnTarget reach
		// deliver. Otherwise every argument is forwarded unchanged.
		return BiotechMaidFlight.targetsMaid(this)
				? BiotechMaidFlight.deliver(this, server, targetLevel, returnTarget)
				: original.call(server, box, mission, returnMode, targetDimension, targetRegistryPort, targetRegistryId,
					incomingDeliveryId, targetLevel, targetPos, returnTarget);
	}

	// The && order means startReturn is never called unless ready() holds, and a false result lets
	// the original return run.
	@Inject(method = "startCarrierReturn", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$return(MinecraftServer server, CallbackInfo info) {
		if (BiotechCompatibility.ready() && BiotechMaidFlight.startReturn(this, server)) info.cancel();
	}
}
