/*
 * Adds maid delivery to Phantom's courier task. At the start of resolveTarget the task looks for a
 * maid recipient, then a carrier recipient; when one is found it is cached in fmp$maid, the task
 * follows the maid's dimension, and a target around the maid replaces Phantom's own. The wrapped
 * landing, cruise and completion-distance calls switch to maid-based values only while fmp$maid is
 * set and both port and player are null. Arrival and finishing try a hand-over and cancel
 * Phantom's handling only when it succeeds. The extra per-task state is written in save and read
 * back in load.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomFlight;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskState;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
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
 * Lets Phantom 1.0.0 courier tasks fly to and deliver to a maid recipient.
 *
 * <p>While a maid is tracked, flight targets that name neither a port nor a player are
 * replaced by targets around the maid.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierTask", remap = false)
public abstract class Phantom100FlightMixin implements PhantomMaidTaskAccess {
    /**
     * Per-task state, reachable through PhantomMaidTaskAccess by the helper classes and persisted
     * alongside the task's own data.
     */
    @Unique
    private final PhantomMaidTaskState fmp$state = new PhantomMaidTaskState();

    /**
     * Maid chosen by the latest resolveTarget call; it is not saved, so it stays null after
     * loading until resolveTarget runs again.
     */
    @Unique
    private LivingEntity fmp$maid;

    @Override
    public PhantomMaidTaskState fmp$maidState() {
        return fmp$state;
    }

    @Inject(method = "save", at = @At("RETURN"), remap = false)
    private void fmp$save(HolderLookup.Provider registry, CompoundTag tag,
            CallbackInfoReturnable<CompoundTag> cir) {
        // Writes into the tag that save returns, so the extra entries end up in the same compound
        // as the task's own data.
        fmp$state.write(cir.getReturnValue());
    }

    @Inject(method = "load", at = @At("RETURN"), remap = false)
    private static void fmp$load(HolderLookup.Provider registry, CompoundTag tag,
            CallbackInfoReturnable<Object> cir) {
        if (cir.getReturnValue() instanceof PhantomMaidTaskAccess access) {
            access.fmp$maidState().read(tag);
        }
    }

    @Inject(method = "resolveTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$target(MinecraftServer server, CallbackInfoReturnable<Object> cir) {
        // Recomputed on every call: a maid recipient takes precedence over a carrier recipient,
        // and when neither exists fmp$maid is null, the original resolution runs and the wrapped
        // calls below pass through.
        fmp$maid = MaidPhantomTasks.maidRecipient(server, this);
        if (fmp$maid == null) {
            fmp$maid = MaidPhantomTasks.carrierRecipient(server, this);
        }
        if (fmp$maid == null) {
            return;
        }
        // The dimension is moved to the maid's level before the target is returned.
        MaidPhantomTasks.followDimension(this, (ServerLevel) fmp$maid.level());
        cir.setReturnValue(MaidPhantomFlight.classicTarget(fmp$maid));
    }

    /**
     * method = "*" wraps this call in every method of the task; a null port and null player mean
     * the original target names neither, which is the only case taken over.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightTargets;landingTarget(Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightProfile;Lcom/yision/phantom/block/phantomport/PhantomPortBlockEntity;Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/phys/Vec3;"), remap = false)
    private Vec3 fmp$landing(@Coerce Object profile, @Coerce Object port, ServerPlayer player,
            Operation<Vec3> original) {
        return fmp$maid != null && port == null && player == null
                ? MaidPhantomFlight.landing(fmp$maid) : original.call(profile, port, player);
    }

    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightTargets;cruiseTarget(Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightProfile;Lcom/yision/phantom/block/phantomport/PhantomPortBlockEntity;Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/phys/Vec3;"), remap = false)
    private Vec3 fmp$cruise(@Coerce Object profile, @Coerce Object port, ServerPlayer player,
            Operation<Vec3> original) {
        return fmp$maid != null && port == null && player == null
                ? MaidPhantomFlight.cruise(fmp$maid) : original.call(profile, port, player);
    }

    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightTargets;completionDistance(Lcom/yision/phantom/logistics/courier/flight/AirCourierFlightProfile;Lcom/yision/phantom/block/phantomport/PhantomPortBlockEntity;Lnet/minecraft/server/level/ServerPlayer;)D"), remap = false)
    private double fmp$distance(@Coerce Object profile, @Coerce Object port, ServerPlayer player,
            Operation<Double> original) {
        // The maid case uses a single completion distance from MaidPhantomFlight instead of one
        // derived from the profile.
        return fmp$maid != null && port == null && player == null
                ? MaidPhantomFlight.completionDistance() : original.call(profile, port, player);
    }

    @Inject(method = "tickLanding", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$arrive(MinecraftServer server, ServerLevel level, CallbackInfo ci) {
        // Falls through to Phantom's landing tick unless a maid is tracked, is in the level being
        // ticked, and the task's position counts as reached.
        if (fmp$maid == null || fmp$maid.level() != level
                || !MaidPhantomFlight.reached(fmp$maid, MaidPhantomTasks.position(this))) {
            return;
        }
        // Cancels only after a successful hand-over, so a failed delivery still lands the Phantom
        // way.
        if (fmp$deliver(server)) {
            ci.cancel();
        }
    }

    @Inject(method = "doFinishDeliveryAt", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$finish(MinecraftServer server, ServerLevel level, CallbackInfo ci) {
        // Does not check fmp$maid; fmp$deliver looks the recipients up again from the server.
        if (fmp$deliver(server)) {
            ci.cancel();
        }
    }

    @Unique
    private boolean fmp$deliver(MinecraftServer server) {
        var maid = MaidPhantomTasks.maidRecipient(server, this);
        if (maid != null) {
            return MaidPhantomTasks.handOver(this, maid, server);
        }
        maid = MaidPhantomTasks.carrierRecipient(server, this);
        if (maid == null) {
            return false;
        }
        ItemStack carrier = MaidPhantomTasks.nativeCarrier();
        return carrier != null && !carrier.isEmpty()
                && MaidPhantomTasks.handCarrierTo(maid, carrier)
                ? MaidPhantomTasks.endTask(this) : false;
    }

    @Inject(method = "startCarrierReturn", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$return(MinecraftServer server, CallbackInfo ci) {
        // The carrier return is taken over only when returnCarrierToMaid reports it handled;
        // otherwise Phantom starts its own return.
        if (MaidPhantomTasks.returnCarrierToMaid(this, server)) {
            ci.cancel();
        }
    }
}
