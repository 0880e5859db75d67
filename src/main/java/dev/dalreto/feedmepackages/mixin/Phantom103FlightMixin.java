/*
 * Adds maid delivery to the courier task: each task carries its own maid state, which is saved,
 * loaded, marked when a task is created for a maid recipient, and then consulted while the task
 * flies. The static factory hooks mark new tasks, and the instance hooks ask the flight helper to
 * override the target lookup, the flight target and the final delivery. Each override returns null
 * when it does not apply, and the original call then runs unchanged. So a task that was never
 * marked behaves exactly as the courier's own code would.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskState;
import dev.dalreto.feedmepackages.compat.maid.phantom.v103.Phantom103Flight;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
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

/**
 * Implementing the interface on the target class lets other code cast any courier task to reach
 * its maid state.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierTask", remap = false)
public abstract class Phantom103FlightMixin implements PhantomMaidTaskAccess {
	/**
	 * Each task instance owns one state object, created with the task, so tasks never share it.
	 */
	@Unique
	private final PhantomMaidTaskState fmp$state = new PhantomMaidTaskState();

	@Override
	public PhantomMaidTaskState fmp$maidState() {
		return fmp$state;
	}

	/**
	 * Runs after the original save, writing the maid fields into the tag that save returned.
	 */
	@Inject(method = "save", at = @At("RETURN"), remap = false)
	private void fmp$save(HolderLookup.Provider registry, CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
		fmp$state.write(cir.getReturnValue());
	}

	/**
	 * Load is a static factory returning Object, so the new task is reached through the interface
	 * cast; a null or foreign result is skipped.
	 */
	@Inject(method = "load", at = @At("RETURN"), remap = false)
	private static void fmp$load(HolderLookup.Provider registry, CompoundTag tag, CallbackInfoReturnable<Object> cir) {
		if (cir.getReturnValue() instanceof PhantomMaidTaskAccess task)
			task.fmp$maidState().read(tag);
	}

	/**
	 * Marks the task only when the maid found by the package's address has the same UUID as the
	 * recipient the courier was given, so a name match alone is not enough.
	 */
	@Inject(method = "forPackageToPlayer", at = @At("RETURN"), remap = false)
	private static void fmp$markRecipient(UUID id, ItemStack box, ServerLevel level, UUID recipient, ResourceKey<Level> dimension, Vec3 position, Vec3 direction, Vec3 motion, ResourceKey<Level> sourceDimension, BlockPos sourcePort, UUID hudPlayer, UUID hudEntry, UUID source, CallbackInfoReturnable<Object> cir) {
		if (!Phantom103Flight.enabled())
			return;
		var maid = MaidAccess.find(level.getServer(), PackageItem.getAddress(box));
		if (maid != null && maid.getUUID().equals(recipient))
			MaidPhantomTasks.remember(cir.getReturnValue(), maid);
	}

	/**
	 * A non-null state from the flight helper replaces the service's target check for this task;
	 * null falls through to the original call with the same arguments.
	 */
	@WrapOperation(method = "prepareFlightTarget", at = @At(value = "INVOKE", target = "Lcom/yision/phantom/logistics/courier/AirCourierDeliveryService;targetState(Lnet/minecraft/server/MinecraftServer;Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Lnet/minecraft/world/item/ItemStack;)Lcom/yision/phantom/logistics/courier/AirCourierDeliveryService$TargetState;"), remap = false)
	private @Coerce Object fmp$availability(MinecraftServer server, @Coerce Object mission, ResourceKey<Level> dimension, BlockPos port, UUID recipient, ItemStack box, Operation<Object> original) {
		var state = Phantom103Flight.availability(this, server);
		return state != null ? state : original.call(server, mission, dimension, port, recipient, box);
	}

	/**
	 * Here the recipient UUID is looked up as a maid entity rather than through a package address,
	 * and the task is marked for return.
	 */
	@Inject(method = "forCarrierReturnToPlayer", at = @At("RETURN"), remap = false)
	private static void fmp$markCarrier(UUID id, ServerLevel level, UUID recipient, ResourceKey<Level> dimension, Vec3 spawn, Vec3 source, Vec3 destination, CallbackInfoReturnable<Object> cir) {
		if (!Phantom103Flight.enabled())
			return;
		var maid = MaidPhantomTasks.maidByEntity(level.getServer(), recipient);
		if (maid != null)
			MaidPhantomTasks.rememberReturn(cir.getReturnValue(), maid);
	}

	/**
	 * A non-null target cancels the original resolution, so the courier follows the maid; null
	 * lets it resolve normally.
	 */
	@Inject(method = "resolveFlightTarget", at = @At("HEAD"), cancellable = true, remap = false)
	private void fmp$followMaid(MinecraftServer server, CallbackInfoReturnable<Object> cir) {
		var target = Phantom103Flight.flightTarget(this, server);
		if (target != null)
			cir.setReturnValue(target);
	}

	/**
	 * The boxed result doubles as a signal: null runs the service's own delivery, while true or
	 * false replaces it.
	 */
	@WrapOperation(method = "doFinishDelivery", at = @At(value = "INVOKE", target = "Lcom/yision/phantom/logistics/courier/AirCourierDeliveryService;finishDelivery(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/world/item/ItemStack;Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Ljava/util/UUID;Ljava/util/UUID;)Z"), remap = false)
	private boolean fmp$deliver(MinecraftServer server, ItemStack box, @Coerce Object mission, ResourceKey<Level> sourceDimension, BlockPos sourcePort, UUID source, ResourceKey<Level> targetDimension, BlockPos targetPort, UUID target, UUID hudPlayer, UUID hudEntry, Operation<Boolean> original) {
		var delivered = Phantom103Flight.deliver(this, server);
		return delivered != null ? delivered : original.call(server, box, mission, sourceDimension, sourcePort, source, targetDimension, targetPort, target, hudPlayer, hudEntry);
	}

	/**
	 * Runs at the head without cancelling, so the helper adjusts the task before the original
	 * return logic reads it.
	 */
	@Inject(method = "startCarrierReturn", at = @At("HEAD"), remap = false)
	private void fmp$returnToDispatcher(MinecraftServer server, CallbackInfo ci) {
		Phantom103Flight.prepareReturn(this);
	}
}
