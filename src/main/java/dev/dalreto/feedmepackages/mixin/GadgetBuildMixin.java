/*
 * Hooks the build and exchange ticks of a building gadget's server handler so that a block placed
 * under a GadgetMaterials guard can be undone when the real item take then fails. The three hooks
 * share locals through @Share, so a flag or placement set by one is read by the others within the
 * same run of build or exchange. Order inside the target matters: the simulated take must set the
 * guard before setBlockAndUpdate runs, or no snapshot is taken and nothing can be restored.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.dalreto.feedmepackages.compat.gadgets.GadgetMaterials;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Three injections into the gadget's build and exchange ticks. `paid` asks GadgetMaterials whether
// the player's take is guarded during the simulated removeStacksFromInventory call and flags a
// guarded real take that fails. `temporary` snapshots the cell before setBlockAndUpdate writes it
// and records the placement while guarded. `rejectUnpaid` runs after the second
// removeStacksFromInventory call; when the guarded take failed it restores the recorded placement
// and cancels the rest of the tick.
@Pseudo
@Mixin(targets = "com.direwolf20.buildinggadgets2.common.events.ServerTickHandler", remap = false)
public abstract class GadgetBuildMixin {

    /**
     * Full descriptors pin both target methods; they take the same build list and player, so every
     * hook below applies to build and exchange alike.
     */
    private static final String BUILD =
            "build(Lcom/direwolf20/buildinggadgets2/common/events/ServerBuildList;Lnet/minecraft/world/entity/player/Player;)V";
    private static final String EXCHANGE =
            "exchange(Lcom/direwolf20/buildinggadgets2/common/events/ServerBuildList;Lnet/minecraft/world/entity/player/Player;)V";
    /**
     * The boolean parameter is the simulate flag that fmp$paid branches on; fmp$rejectUnpaid
     * anchors on the second call to this target (ordinal 1).
     */
    private static final String REMOVE =
            "Lcom/direwolf20/buildinggadgets2/util/BuildingUtils;removeStacksFromInventory" +
            "(Lnet/minecraft/world/entity/player/Player;Ljava/util/List;ZLnet/minecraft/core/GlobalPos;Lnet/minecraft/core/Direction;)Z";

    @SuppressWarnings("all")
    @WrapOperation(method = {BUILD, EXCHANGE}, at = @At(value = "INVOKE", target = REMOVE), remap = false)
    private static boolean fmp$paid(Player player, List<ItemStack> needed, boolean simulate, GlobalPos bound,
                                    Direction face, Operation<Boolean> original,
                                    @Share("fmp$guard") LocalBooleanRef guard,
                                    @Share("fmp$failed") LocalBooleanRef failed) {
        // Only the simulated call decides the guard, so the real call that follows reuses that
        // decision instead of asking GadgetMaterials again.
        if (simulate) {
            guard.set(GadgetMaterials.guard(player));
        }
        // The original take always runs, and its result is returned unchanged, so the gadget's own
        // checks see the same outcome.
        boolean result = original.call(player, needed, simulate, bound, face);
        // An unguarded failure never sets the flag, so fmp$rejectUnpaid leaves such ticks alone.
        if (!simulate && guard.get() && !result) {
            failed.set(true);
        }
        return result;
    }

    /**
     * Captures what the cell held before the write so that fmp$rejectUnpaid has something to put
     * back.
     */
    @SuppressWarnings("all")
    @WrapOperation(method = {BUILD, EXCHANGE},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate" +
                    "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"),
            remap = false)
    private static boolean fmp$temporary(Level level, BlockPos pos, BlockState state,
                                         Operation<Boolean> original,
                                         @Share("fmp$guard") LocalBooleanRef guard,
                                         @Share("fmp$placement") LocalRef<GadgetMaterials.Placement> placement) {
        // Snapshotted before the write, while the old contents still stand.
        BlockSnapshot before = guard.get() ? BlockSnapshot.create(level.dimension(), level, pos) : null;
        boolean result = original.call(level, pos, state);
        // Only a successful guarded write is recorded; each one replaces the shared placement, so
        // only the latest placement in this run can be restored.
        if (result && before != null) {
            // The block entity is read after the write, so it belongs to the newly placed block.
            placement.set(new GadgetMaterials.Placement(before, level, state,
                level.getBlockEntity(pos)));
        }
        return result;
    }

    /**
     * Shifted after the real take returns, so fmp$paid has already set the failed flag for that
     * take by the time this runs.
     */
    @SuppressWarnings("all")
    @Inject(method = {BUILD, EXCHANGE},
            at = @At(value = "INVOKE", target = REMOVE, ordinal = 1, shift = At.Shift.AFTER),
            cancellable = true, remap = false)
    private static void fmp$rejectUnpaid(@Coerce Object batch, Player player, CallbackInfo callback,
                                         @Share("fmp$failed") LocalBooleanRef failed,
                                         @Share("fmp$placement") LocalRef<GadgetMaterials.Placement> placement) {
        if (!failed.get()) {
            return;
        }
        // The placement is null when no guarded write succeeded before the take; the tick is then
        // cancelled without restoring anything.
        if (placement.get() != null) {
            placement.get().restoreIfOwned();
        }
        // Cancelling stops the rest of this tick whether or not a restore happened.
        callback.cancel();
    }
}
