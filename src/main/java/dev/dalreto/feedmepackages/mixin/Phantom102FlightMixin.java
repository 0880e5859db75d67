/*
 * Adds maid delivery to Phantom's courier task for this version. At the start of
 * resolveFlightTarget the task logs diagnostics, clears fmp$maid, and, if the gate allows, picks a
 * maid recipient for the outbound leg or a carrier recipient on a return to the source player; a
 * native flight target for that maid then replaces Phantom's own. fmp$maid is set only when that
 * target was built, and it drives the availability, landing and finish hooks. fmp$tracked serves
 * only the start and stop log lines. The extra per-task state is written in save and read back in
 * load.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomFlight;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.Phantom102Gate;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskState;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Phantom 1.0.2 courier tasks fly to and deliver to a maid recipient, on the outbound
 * leg as well as when a carrier returns to its maid sender.
 */
@Pseudo
@Mixin(targets = "com.yision.phantom.logistics.courier.AirCourierTask", remap = false)
public abstract class Phantom102FlightMixin implements PhantomMaidTaskAccess {
    @Unique
    private final PhantomMaidTaskState fmp$state = new PhantomMaidTaskState();

    /**
     * Maid being flown to; set only when a native target was built and cleared at the start of
     * every resolveFlightTarget.
     */
    @Unique
    private LivingEntity fmp$maid;
    /**
     * Last maid resolved, set even when no target could be built; when the recipient disappears it
     * is logged once as "stopped tracking" and then cleared.
     */
    @Unique
    private LivingEntity fmp$tracked;

    @Override
    public PhantomMaidTaskState fmp$maidState() {
        return fmp$state;
    }

    @Inject(method = "save", at = @At("RETURN"), remap = false)
    private void fmp$save(HolderLookup.Provider provider, CompoundTag tag,
            CallbackInfoReturnable<CompoundTag> cir) {
        fmp$state.write(cir.getReturnValue());
    }

    @Inject(method = "load", at = @At("RETURN"), remap = false)
    private static void fmp$load(HolderLookup.Provider provider, CompoundTag tag,
            CallbackInfoReturnable<Object> cir) {
        if (cir.getReturnValue() instanceof PhantomMaidTaskAccess access) {
            access.fmp$maidState().read(tag);
        }
    }

    @Unique
    private boolean fmp$enabled() {
        // Both the version gate and the OptionalMixins flag must hold; they are checked again on
        // each call rather than cached.
        return Phantom102Gate.usable(true)
                && OptionalMixins.phantom102FlightCompatible();
    }

    @Inject(method = "startCarrierReturn", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$returnToDispatcher(MinecraftServer server, CallbackInfo ci) {
        // The gate is checked first, so returnCarrierToMaid is never called while the compat is
        // disabled.
        if (fmp$enabled()
                && MaidPhantomTasks.returnCarrierToMaid(this, server)) {
            ci.cancel();
        }
    }

    @Inject(method = "resolveFlightTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$trackMaid(MinecraftServer server, CallbackInfoReturnable<Object> cir) {
        String registry = MaidPhantomTasks.registryState(this);
        UUID playerSlot = MaidPhantomTasks.targetId(this);
        boolean maidAddressed = playerSlot != null
                && MaidPhantomTasks.maidByEntity(server, playerSlot) != null;
        // Logging runs before the gate, so tasks with a non-"NONE" registry state or a maid as
        // target are still noted while the compat is disabled.
        if (!"NONE".equals(registry) || maidAddressed) {
            MaidPhantomTasks.note("task seen: mission="
                    + MaidPhantomTasks.missionName(this) + " boxEmpty="
                    + MaidPhantomTasks.boxIsEmpty(this) + " undelivered="
                    + MaidPhantomTasks.undeliveredReturn(this) + " target="
                    + playerSlot + " targetIsMaidAddress=" + maidAddressed
                    + " registry=" + registry + " returnsToSourcePlayer="
                    + MaidPhantomTasks.returnsToSourcePlayer(this) + " phase="
                    + MaidPhantomTasks.phaseName(this));
        }
        // Cleared before the gate so that a maid from an earlier call cannot steer the other hooks
        // once the compat turns off or the recipient goes away.
        fmp$maid = null;
        if (!fmp$enabled()) {
            return;
        }
        var maid = MaidPhantomTasks.maidRecipient(server, this);
        String leg = "outbound";
        // The carrier recipient is considered only on the return leg; leg is used only in the log
        // line.
        if (maid == null && MaidPhantomTasks.returnsToSourcePlayer(this)) {
            maid = MaidPhantomTasks.carrierRecipient(server, this);
            leg = "return";
        }
        if (maid == null) {
            if (fmp$tracked != null) {
                MaidPhantomTasks.note("stopped tracking "
                        + fmp$tracked.getUUID() + " at phase "
                        + MaidPhantomTasks.phaseName(this)
                        + " undeliveredReturn="
                        + MaidPhantomTasks.undeliveredReturn(this));
                fmp$tracked = null;
            }
            return;
        }
        fmp$tracked = maid;
        MaidPhantomTasks.note("tracking " + maid.getUUID() + " (" + leg
                + ") phase=" + MaidPhantomTasks.phaseName(this));
        Object target = MaidPhantomFlight.flightTarget(maid);
        // With no target, fmp$maid stays null and Phantom's own resolution runs, although
        // fmp$tracked already names the maid.
        if (target == null) {
            MaidPhantomTasks.note("no native flight target could be built for "
                    + maid.getUUID());
            return;
        }
        fmp$maid = maid;
        // The dimension is followed only when the maid's level is a ServerLevel; the target is
        // returned either way.
        if (maid.level() instanceof ServerLevel level) {
            MaidPhantomTasks.followDimension(this, level);
        }
        cir.setReturnValue(target);
    }

    @Inject(method = "isDestinationAvailable", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$maidAvailable(@Coerce Object target, CallbackInfoReturnable<Boolean> cir) {
        // This hook can only force true; a missing, removed or dead maid leaves the decision to
        // Phantom's own check.
        LivingEntity maid = fmp$maid;
        if (maid == null || maid.isRemoved() || !maid.isAlive()) {
            return;
        }
        // The outbound leg needs an active maid; the return leg accepts any living maid.
        if (!MaidPhantomTasks.returnsToSourcePlayer(this)
                && !MaidAccess.resolve(maid).active()) {
            return;
        }
        cir.setReturnValue(Boolean.TRUE);
    }

    @Inject(method = "tickLanding", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$landOnMaid(MinecraftServer server, ServerLevel currentLevel,
            @Coerce Object target, CallbackInfo ci) {
        LivingEntity maid = fmp$maid;
        // Lands on the maid only when it is in the level being ticked and the task's position
        // counts as reached; cancelling only after a successful hand-over lets a failed one
        // continue with Phantom's landing.
        if (maid == null || currentLevel == null || maid.level() != currentLevel) {
            return;
        }
        if (!MaidPhantomFlight.reached(maid, MaidPhantomTasks.position(this))) {
            return;
        }
        MaidPhantomTasks.note("reached " + maid.getUUID() + " at phase "
                + MaidPhantomTasks.phaseName(this));
        if (fmp$handOver(server)) {
            ci.cancel();
        }
    }

    @Inject(method = "doFinishDeliveryAt", at = @At("HEAD"), cancellable = true, remap = false)
    private void fmp$deliverAtMaid(MinecraftServer server, ServerLevel level,
            CallbackInfo ci) {
        // Unlike the arrival hook, this requires fmp$maid to be set before any hand-over is tried.
        if (fmp$maid != null && fmp$handOver(server)) {
            ci.cancel();
        }
    }

    @Unique
    private boolean fmp$handOver(MinecraftServer server) {
        LivingEntity maid = fmp$maid;
        if (maid == null || server == null) {
            return false;
        }
        if (MaidPhantomTasks.returnsToSourcePlayer(this)) {
            ItemStack carrier = MaidPhantomTasks.nativeCarrier();
            if (carrier == null || carrier.isEmpty()) {
                MaidPhantomTasks.note("the native carrier item could not be created");
                return false;
            }
            if (!MaidPhantomTasks.handCarrierTo(maid, carrier)) {
                return false;
            }
            MaidPhantomTasks.note("carrier handed to " + maid.getUUID());
            MaidPhantomTasks.endTask(this);
            return true;
        }
        return MaidPhantomTasks.handOver(this, maid, server);
    }
}
