/*
 * Lets a caller see what the player's item cache can spare and take materials from it in one
 * all-or-nothing step. open checks access and that no crafting reservation or fluid action holds
 * the cache, then keeps the record it read. candidates, cacheAvailable and takeCache all measure
 * against that record, minus crafting reservations, minus what this transaction has already
 * staged. commit checks the same conditions again, requires the ledger to still hold that exact
 * record, and writes every take with a single replace. The static copies and insert helpers let
 * callers test whether results fit an inventory without touching the real one.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Draws materials from the player's worn cache for integrations: takes are staged and applied
 * together by commit, against the record they were read from.
 */
public final class MaterialTransaction {
    private final ServerPlayer player;
    private final CacheHandle handle;
    private final CacheRecord before;
    /**
     * Cell slot to the total amount staged for it. Insertion order is kept, so commit extracts in
     * the order cells were first taken from.
     */
    private final Map<Integer, Integer> staged = new LinkedHashMap<>();
    /**
     * Set by the first commit whatever its outcome, so a transaction commits at most once and
     * every take after that fails.
     */
    private boolean done;

    private MaterialTransaction(ServerPlayer player, CacheHandle handle, CacheRecord before) {
        this.player = player;
        this.handle = handle;
        this.before = before;
    }

    /** Empty unless access is active and no crafting or fluid change holds the cache. */
    public static Optional<MaterialTransaction> open(ServerPlayer player) {
        var access = AccessGate.resolve(player);
        if (!access.active()) return Optional.empty();
        var cache = access.handle().cacheId();
        if (CraftingReservations.operating(cache) || FluidActions.operating(cache)) return Optional.empty();
        // Every later free count, and the identity check in commit, is measured against the record
        // read here.
        return Optional.of(new MaterialTransaction(player, access.handle(), CacheLedger.get(player.getServer()).find(cache)));
    }

    /** The refill of a crafting upgrade also needs crafting from the cache to be on. */
    public static Optional<MaterialTransaction> openCrafting(ServerPlayer player) {
        return CraftingService.enabled(player) ? open(player) : Optional.empty();
    }

    /** A mutable list of copies. */
    public static List<ItemStack> copies(List<ItemStack> stacks) {
        var copies = new ArrayList<ItemStack>(stacks.size());
        for (var stack : stacks) copies.add(stack.copy());
        return copies;
    }

    /**
     * Simulates putting the stack into a list of copies: same stacks first, then empty entries.
     * True when all of it fits; the list is changed either way.
     */
    public static boolean insert(List<ItemStack> inventory, ItemStack stack, int maxStackSize) {
        if (stack.isEmpty()) return true;
        int left = stack.getCount();
        // The smaller of the caller's limit and the item's own stack size; for example, a limit of
        // 64 with an item that stacks to 16 gives 16.
        int limit = Math.min(maxStackSize, stack.getMaxStackSize());
        for (var present : inventory) {
            if (left == 0) break;
            if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack)) continue;
            // Negative when a present stack is already above the limit, which is why only a
            // positive move is applied.
            int moved = Math.min(left, limit - present.getCount());
            if (moved > 0) {
                present.grow(moved);
                left -= moved;
            }
        }
        for (int i = 0; i < inventory.size() && left > 0; i++) {
            if (!inventory.get(i).isEmpty()) continue;
            int moved = Math.min(left, limit);
            // Example: with 100 left and a limit of 64, the first empty entry gets 64 and the next
            // one 36.
            inventory.set(i, stack.copyWithCount(moved));
            left -= moved;
        }
        return left == 0;
    }

    public CacheHandle handle() {
        return handle;
    }

    /** One unit of every filtered cell with something free that the predicate accepts. */
    public List<ItemStack> candidates(Predicate<ItemStack> accepts) {
        var result = new ArrayList<ItemStack>();
        for (int cell = 0; cell < before.state().cells().size(); cell++) {
            var filter = before.state().cells().get(cell).filter();
            // Unfiltered cells are skipped, and so are cells whose whole amount is reserved or
            // staged.
            if (filter == null || free(cell) <= 0) continue;
            try {
                var prototype = filter.stack(player.registryAccess(), 1);
                // The predicate gets a copy, so changes it makes never reach the prototype that is
                // returned.
                if (accepts.test(prototype.copy())) result.add(prototype);
            } catch (IllegalArgumentException unreadable) {
                // A filter that no longer decodes offers nothing.
            }
        }
        return result;
    }

    /** What the matching cell can still give in this transaction; the prototype's count is ignored. */
    public int cacheAvailable(ItemStack prototype) {
        int cell = cell(prototype);
        return cell < 0 ? 0 : free(cell);
    }

    /** All or nothing: false, with nothing staged, when the amount is not free. */
    public boolean takeCache(ItemStack prototype, int amount) {
        int cell = cell(prototype);
        // A take never spans cells: the whole amount must be free in the one cell that matches the
        // prototype.
        if (done || amount <= 0 || cell < 0 || free(cell) < amount) return false;
        // Repeated takes from one cell add up, and free subtracts the running total: two takes of
        // 30 from a cell with 64 free leave 4, so a third take of 30 fails.
        staged.merge(cell, amount, Integer::sum);
        return true;
    }

    /**
     * Applies every staged take in one replace. False, with nothing changed, when access, the
     * record or the cache's business changed, or when a take came up short. Single use.
     */
    public boolean commit() {
        if (done) return false;
        done = true;
        // With nothing staged there is nothing to write, so the ledger is not consulted and the
        // commit succeeds.
        if (staged.isEmpty()) return true;
        var access = AccessGate.resolve(player);
        var ledger = CacheLedger.get(player.getServer());
        // The ledger's record is compared by reference with the one read at open, so only that
        // exact record passes.
        if (!access.active() || !handle.equals(access.handle()) || ledger.find(handle.cacheId()) != before
                || CraftingReservations.operating(handle.cacheId()) || FluidActions.operating(handle.cacheId())) return false;
        var edit = before.state().edit();
        for (var take : staged.entrySet()) {
            // A short extract means the cell holds less than was staged. Returning here leaves the
            // ledger untouched, because the edit is only a working copy.
            if (edit.extract(take.getKey(), take.getValue()) != take.getValue()) return false;
        }
        // Hands replace the revision read at open together with the new record built from the
        // edited state.
        ledger.replace(handle, before.state().revision(), before.withState(edit.finish()));
        return true;
    }

    private int free(int cell) {
        // Computed as a long so the amount minus reservations and staged totals cannot overflow
        // before it is clamped to 0..Integer.MAX_VALUE.
        long free = (long) before.state().cells().get(cell).amount()
                - CraftingReservations.reservedCache(handle.cacheId(), cell, null) - staged.getOrDefault(cell, 0);
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, free));
    }

    private int cell(ItemStack prototype) {
        if (prototype.isEmpty()) return -1;
        try {
            // ItemVariantKey.of throws IllegalArgumentException for a stack it cannot key; that is
            // treated the same as no matching cell.
            return before.state().find(ItemVariantKey.of(prototype, player.registryAccess()));
        } catch (IllegalArgumentException unsupported) {
            return -1;
        }
    }
}
