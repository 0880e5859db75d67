/*
 * Wraps one block placement taken from a pallet cache cell. `use` builds a fresh `UseOnContext`
 * around the given material, stores a `Lease` in a thread-local and calls the item's own `useOn`.
 * Placement hooks then call `observed` to record the amount used and the captured snapshots, and
 * call `veto`, which checks player, access and ledger state before extracting from the cache and
 * marking the lease committed. `epoch` rises when a use starts, when it commits and when it ends.
 * Without a commit, the snapshots are restored newest first.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/// Boundary around one pallet placement attempt. The cache cell is reserved for
/// the duration of `useOn`, and the extraction is committed from inside it while
/// the block-snapshot capture is still open. If nothing was committed, the
/// captured snapshots are restored (unless a native cancellation already rolled
/// them back) and nothing is consumed.
public final class WorldPlacement {
    private WorldPlacement() {}

    /**
     * One lease per thread; `use` refuses to start while a lease is set.
     */
    private static final ThreadLocal<Lease> CURRENT = new ThreadLocal<>();
    /**
     * A static counter, unlike the per-thread lease. Its value changes whenever a placement
     * starts, commits or finishes.
     */
    private static long epoch;

    private static final class Lease {
        final ServerPlayer player;
        final CacheHandle handle;
        final int cell;
        final ItemVariantKey key;
        final ItemStack tool, material, prototype;
        /**
         * `offered` is the stack count at the start, and `consumed` is later derived from it.
         * `prototype` keeps the item and components, so a changed remainder can be detected.
         */
        final int offered;
        final UseOnContext context;
        int consumed;
        boolean observed, validResult, committed, nativeRollback;
        List<BlockSnapshot> snapshots = List.of();

        Lease(ServerPlayer player, CacheHandle handle, int cell, ItemVariantKey key,
                ItemStack material, UseOnContext context) {
            this.player = player;
            this.handle = handle;
            this.cell = cell;
            this.key = key;
            this.material = material;
            this.offered = material.getCount();
            this.prototype = material.copyWithCount(1);
            this.tool = player.getMainHandItem();
            this.context = context;
        }
    }

    public static long epoch() { return epoch; }

    /**
     * Reports the full offered count as held only for the matching cache and cell, and only before
     * commit. After commit it reports 0, because the extraction is already in the ledger.
     */
    public static int reserved(UUID cache, int cell) {
        Lease lease = CURRENT.get();
        return lease == null || lease.committed
                || !lease.handle.cacheId().equals(cache) || lease.cell != cell
                ? 0 : lease.offered;
    }

    public static boolean material(ItemStack stack) { Lease lease = CURRENT.get(); return lease != null && lease.material == stack; }
    public static boolean context(UseOnContext context) { Lease lease = CURRENT.get(); return lease != null && lease.context == context; }

    public static InteractionResult use(ServerPlayer player, CacheHandle handle, int cell,
            ItemVariantKey key, ItemStack material, UseOnContext original) {
        Level level = player.level();
        // A snapshot capture that is already running or has leftovers means another placement is
        // in progress.
        if (CURRENT.get() != null || level.captureBlockSnapshots || !level.capturedBlockSnapshots.isEmpty()) {
            return PalletService.failed(player, "busy");
        }
        var hit = new BlockHitResult(original.getClickLocation(),
                original.getClickedFace(), original.getClickedPos(), original.isInside());
        // The hand item in the context is replaced by `material`, so `useOn` consumes from the
        // cache stack and not from the pallet.
        UseOnContext context = new UseOnContext(level, player, original.getHand(), material, hit);
        Lease lease = new Lease(player, handle, cell, key, material, context);
        CURRENT.set(lease);
        epoch++;
        boolean returned = false;
        try {
            InteractionResult result = material.useOn(context);
            returned = true;
            // The native result passes through only after a commit. `FAIL` becomes "denied" and
            // any other uncommitted result becomes "no_placement".
            if (!lease.committed) return PalletService.failed(player, result == InteractionResult.FAIL ? "denied" : "no_placement");
            return result;
        } finally {
            try {
                // The restore is skipped only when `useOn` returned after a native cancellation
                // that `veto` saw. If `useOn` threw, the snapshots are restored anyway.
                if (!lease.committed && !(returned && lease.nativeRollback)) {
                    // Falls back to the live captured list when `observed` never ran.
                    List<BlockSnapshot> snapshots = lease.snapshots.isEmpty()
                            ? List.copyOf(level.capturedBlockSnapshots) : lease.snapshots;
                    level.captureBlockSnapshots = false;
                    level.capturedBlockSnapshots.clear();
                    // Goes newest first, so later changes are undone before the ones they built
                    // on.
                    for (int i = snapshots.size() - 1; i >= 0; i--) {
                        level.restoringBlockSnapshots = true;
                        try {
                            BlockSnapshot snapshot = snapshots.get(i);
                            // also send the restored state to clients
                            snapshot.restore(snapshot.getFlags() | 2);
                        } finally {
                            level.restoringBlockSnapshots = false;
                        }
                    }
                }
            } finally {
                // Always clears the capture state and the lease, even if a restore throws.
                level.captureBlockSnapshots = false;
                level.capturedBlockSnapshots.clear();
                CURRENT.remove();
                epoch++;
            }
        }
    }

    /**
     * Ignores contexts from other placements. For example, offered 64 with 63 left gives consumed
     * 1, which is valid only if the action consumed and the remainder is empty or still the same
     * item and components.
     */
    public static void observed(UseOnContext context, InteractionResult result) {
        Lease lease = CURRENT.get();
        if (lease == null || lease.context != context) return;
        lease.observed = true;
        lease.consumed = lease.offered - lease.material.getCount();
        lease.snapshots = List.copyOf(context.getLevel().capturedBlockSnapshots);
        lease.validResult = result.consumesAction()
                && lease.consumed > 0 && lease.consumed <= lease.offered
                && (lease.material.isEmpty()
                        || ItemStack.isSameItemSameComponents(lease.prototype, lease.material));
    }

    /// Decides whether the placement event of the current use is canceled.
    /// Commits the extraction and returns `false` when the consumed amount is
    /// still available in the cache cell; otherwise returns `true` so the
    /// placement is rolled back.
    public static boolean veto(UseOnContext context, boolean alreadyCanceled) {
        Lease lease = CURRENT.get();
        if (lease == null || lease.context != context) return alreadyCanceled;
        // Set before any check, so every `true` return below counts as a native rollback. It is
        // reset only on commit.
        lease.nativeRollback = true;
        if (alreadyCanceled) return true;
        if (lease.committed || !lease.observed || !lease.validResult
                || !PalletService.holding(lease.player)
                || lease.player.getMainHandItem() != lease.tool
                || lease.player.level() != context.getLevel()) return true;
        var access = AccessGate.resolve(lease.player);
        if (!access.active() || !access.handle().equals(lease.handle)) return true;
        var ledger = CacheLedger.get(lease.player.getServer());
        CacheRecord record = ledger.find(lease.handle.cacheId());
        if (record == null || lease.cell >= record.state().cells().size()) return true;
        Cell<ItemVariantKey> cell = record.state().cells().get(lease.cell);
        // `others` is the cell's reservation total less this lease's offered count. For example,
        // with amount 10, `others` 8 and consumed 3, the check 10 − 8 = 2 < 3 vetoes.
        int others = CraftingReservations.reservedCache(lease.handle.cacheId(), lease.cell, null) - lease.offered;
        if (!lease.key.equals(cell.filter()) || cell.amount() - others < lease.consumed) return true;
        CacheEdit<ItemVariantKey> edit = record.state().edit();
        // A partial extraction vetoes the placement, and the unfinished edit is never stored.
        if (edit.extract(lease.cell, lease.consumed) != lease.consumed) return true;
        // The replacement is made against the revision that was read, and only then is the lease
        // marked committed.
        ledger.replace(lease.handle, record.state().revision(), record.withState(edit.finish()));
        lease.committed = true;
        lease.nativeRollback = false;
        epoch++;
        return false;
    }
}
