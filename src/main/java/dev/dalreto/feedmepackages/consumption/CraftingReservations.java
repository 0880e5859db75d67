/*
 * Tracks, per player, what the latest cache-backed fill of a crafting menu put into each grid
 * slot. It also sums reservations held elsewhere, so the same cache units are not offered twice.
 * FILLS keeps one record per player. settle trims that record against the live grid before each
 * read, dropping units that were crafted or moved, and the whole record once its menu is no longer
 * the player's. OPERATING is a per-cache nesting counter that operate and beginGridEdit raise for
 * the length of a change. epoch advances after changes so that earlier offers can be told apart.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.interaction.CursorReservations;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps crafting and other cache uses from spending the same stock twice. A cache-backed grid
 * fill takes its units out of the cache at once; the units it put into each grid slot stay
 * recorded until they are crafted or moved, so that cancelling the fill gives the rest back.
 */
public final class CraftingReservations {
    private CraftingReservations() {}

    /** Closing never throws a checked exception and may be repeated. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Returned when no grid edit is tracked; closing it does nothing.
     */
    private static final Scope NONE = () -> {};

    /** What one fill put into one grid slot from one cache cell. */
    record Supplied(int cell, ItemVariantKey variant, int count) {}

    /**
     * menu is compared by identity, so a different menu object never matches an older fill.
     */
    private record Fill(AbstractContainerMenu menu, UUID cache, Map<Integer, Supplied> slots) {}

    /**
     * Weak keys let the entry of a player object that is no longer referenced elsewhere be
     * dropped.
     */
    private static final Map<ServerPlayer, Fill> FILLS = new WeakHashMap<>();
    /**
     * Counts nested changes per cache. The entry is removed when its count reaches zero, so
     * containsKey means at least one change is running.
     */
    private static final Map<UUID, Integer> OPERATING = new HashMap<>();
    /**
     * The local part of epoch(); operate, supplied, and a cancel that returned units each bump it.
     */
    private static long epoch;

    /** True while a crafting change on the cache is running; readers back off meanwhile. */
    public static boolean operating(UUID cache) {
        return OPERATING.containsKey(cache);
    }

    /**
     * Units of a cache cell held by other uses: a pallet placement in progress, open native-use
     * leases and panel cursor picks. The third argument is not used.
     */
    public static int reservedCache(UUID cache, int cell, Object except) {
        // The three reservation sources are summed for the same cell; a fill subtracts the total
        // from the cell's amount.
        return WorldPlacement.reserved(cache, cell) + CacheUseLease.reserved(cache, cell)
                + CursorReservations.reserved(cache, cell);
    }

    /** Inventory units are moved into the grid when a fill runs, so none stay held in a slot. */
    public static int reservedInventory(ServerPlayer player, int slot) {
        return 0;
    }

    /** Moves whenever any reservation changes, so an offer made earlier can be recognized as stale. */
    public static long epoch() {
        // The sum of the three counters changes whenever any of them moves.
        return epoch + WorldPlacement.epoch() + CacheUseLease.epoch();
    }

    /**
     * Marks the player's cache as operating during a foreign edit of the grid; afterwards the
     * recorded fill forgets units that the edit moved away.
     */
    public static Scope beginGridEdit(ServerPlayer player, AbstractContainerMenu menu) {
        // An unsupported menu, or a player without active cache access, gets NONE, so callers can
        // always close the scope.
        if (!CraftingService.supported(menu)) return NONE;
        var access = AccessGate.resolve(player);
        if (!access.active()) return NONE;
        UUID cache = access.handle().cacheId();
        // The counter is raised here and stays raised until close; the closed flag keeps a second
        // close from lowering it twice.
        OPERATING.merge(cache, 1, Integer::sum);
        return new Scope() {
            private boolean closed;

            @Override
            public void close() {
                if (closed) return;
                closed = true;
                if (OPERATING.merge(cache, -1, Integer::sum) <= 0) OPERATING.remove(cache);
                // After the edit, settle trims the fill record to what the grid still holds.
                settle(player, menu);
            }
        };
    }

    /** Runs a fill of the player's grid as one crafting change of that cache. */
    static <T> T operate(UUID cache, java.util.function.Supplier<T> change) {
        OPERATING.merge(cache, 1, Integer::sum);
        try {
            // finally lowers the counter and advances epoch even when the change throws.
            return change.get();
        } finally {
            if (OPERATING.merge(cache, -1, Integer::sum) <= 0) OPERATING.remove(cache);
            epoch++;
        }
    }

    /** What the current fill of the menu put into each grid slot from the cache; empty for another menu or cache. */
    static Map<Integer, Supplied> filled(ServerPlayer player, AbstractContainerMenu menu, UUID cache) {
        // Settled first, so the map holds only units still in the grid.
        settle(player, menu);
        var fill = FILLS.get(player);
        return fill != null && fill.menu() == menu && fill.cache().equals(cache) ? fill.slots() : Map.of();
    }

    /**
     * Records what a fill put into the grid. A fill counts the units an earlier fill left there
     * again, so its record replaces the earlier one.
     */
    static void supplied(ServerPlayer player, AbstractContainerMenu menu, UUID cache, Map<Integer, Supplied> slots) {
        // An empty fill clears the record instead of keeping an empty one.
        if (slots.isEmpty()) FILLS.remove(player);
        else FILLS.put(player, new Fill(menu, cache, new LinkedHashMap<>(slots)));
        epoch++;
    }

    /** The units of each grid slot that the current fill supplied from the cache, for the panel. */
    public static Map<Integer, Integer> supplied(ServerPlayer player, AbstractContainerMenu menu) {
        settle(player, menu);
        var fill = FILLS.get(player);
        var counts = new LinkedHashMap<Integer, Integer>();
        // Only the counts reach the panel; a fill for another menu gives an empty map.
        if (fill != null && fill.menu() == menu) fill.slots().forEach((slot, supplied) -> counts.put(slot, supplied.count()));
        return counts;
    }

    /**
     * Gives the units a fill supplied and that are still in the grid back to their cells, and
     * forgets the fill. Units that cannot go back stay in the grid.
     */
    public static void cancel(ServerPlayer player, AbstractContainerMenu menu) {
        settle(player, menu);
        // The record is removed before any check, so a cancel forgets the fill even when nothing
        // goes back.
        var fill = FILLS.remove(player);
        if (fill == null || fill.menu() != menu || !CraftingService.supported(menu)) return;
        var access = AccessGate.resolve(player);
        // Units go back only while the player still has active access to the same cache the fill
        // drew from.
        if (!access.active() || !access.handle().cacheId().equals(fill.cache())) return;
        var ledger = CacheLedger.get(player.getServer());
        var before = ledger.find(fill.cache());
        var edit = before.state().edit();
        var grid = CraftingService.grid(menu);
        var returned = new HashMap<Integer, Integer>();
        for (var entry : fill.slots().entrySet()) {
            var supplied = entry.getValue();
            // A cell that no longer exists, or that now filters a different variant, takes nothing
            // back.
            if (supplied.cell() >= before.state().cells().size()
                    || !supplied.variant().equals(before.state().cells().get(supplied.cell()).filter())) continue;
            // Only the units the cell accepts, as counted by insert, are later removed from the
            // grid slot.
            int moved = edit.insert(supplied.cell(), supplied.variant(), supplied.count());
            if (moved > 0) returned.put(entry.getKey(), moved);
        }
        if (returned.isEmpty()) return;
        // The new cell state is written to the ledger first; afterwards each grid slot gives up
        // exactly the units that went back.
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
        returned.forEach((slot, moved) -> grid.getItem(slot).shrink(moved));
        menu.broadcastChanges();
        epoch++;
    }

    /**
     * Units that left a grid slot, by crafting or by a move, were already paid for, so the fill
     * record shrinks to what the slot still holds.
     */
    private static void settle(ServerPlayer player, AbstractContainerMenu menu) {
        var fill = FILLS.get(player);
        if (fill == null) return;
        // A fill whose menu is neither the player's open menu nor their inventory menu, or whose
        // menu no longer has a grid, is dropped whole.
        if (fill.menu() != player.containerMenu && fill.menu() != player.inventoryMenu || !CraftingService.supported(fill.menu())) {
            FILLS.remove(player);
            return;
        }
        var grid = CraftingService.grid(fill.menu());
        var kept = new LinkedHashMap<Integer, Supplied>();
        fill.slots().forEach((slot, supplied) -> {
            // A slot index past the end of the grid counts as empty.
            ItemStack present = slot < grid.getContainerSize() ? grid.getItem(slot) : ItemStack.EMPTY;
            boolean same = !present.isEmpty() && supplied.variant().equals(key(present, player));
            // A slot keeps at most what the fill supplied, and nothing if its item is now another
            // variant. For example, 8 supplied with 5 left after a craft keeps 5.
            int count = same ? Math.min(supplied.count(), present.getCount()) : 0;
            if (count > 0) kept.put(slot, new Supplied(supplied.cell(), supplied.variant(), count));
        });
        if (kept.isEmpty()) FILLS.remove(player);
        else FILLS.put(player, new Fill(fill.menu(), fill.cache(), kept));
    }

    /**
     * An item that cannot be keyed gives null, which never equals a recorded variant, so its slot
     * is dropped.
     */
    private static ItemVariantKey key(ItemStack stack, ServerPlayer player) {
        try {
            return ItemVariantKey.of(stack, player.registryAccess());
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }
}
