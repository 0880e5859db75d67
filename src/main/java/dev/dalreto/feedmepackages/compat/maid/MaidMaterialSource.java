/*
 * Lets server-side code read and spend crafting materials held in a maid's cache. open keeps the
 * cache handle the maid resolves to, and every later read or change goes through current. current
 * gives no record when access is inactive, when the maid now resolves to a different handle, or
 * while a crafting reservation or fluid action is operating on that cache. candidates lists
 * one-item prototypes of stocked cells and available reports stock minus reservations. take
 * removes items and hands the edited state back to the ledger together with the revision it was
 * based on.
 */
package dev.dalreto.feedmepackages.compat.maid;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Material source backed by a maid's cache; access is re-checked before every read and mutation. */
public final class MaidMaterialSource {
    private final LivingEntity maid;
    private final CacheHandle handle;

    private MaidMaterialSource(final LivingEntity maid, final CacheHandle handle) {
        this.maid = maid;
        this.handle = handle;
    }

    public static MaidMaterialSource open(final LivingEntity maid) {
        // Null on the client side and for non-maids, so callers must handle a null source.
        if (maid.level().isClientSide || !MaidCompatibility.isMaid(maid)) { return null; }
        final var access = MaidAccess.resolve(maid);
        return access.active() ? new MaidMaterialSource(maid, access.handle()) : null;
    }

    private CacheRecord current() {
        final var access = MaidAccess.resolve(maid);
        // Comparing handles makes the source report nothing once the maid points at another cache,
        // instead of reading a cache other than the one opened.
        if (!access.active() || !this.handle.equals(access.handle())) { return null; }
        // While another operation works on this cache, reads return nothing and take fails.
        if (CraftingReservations.operating(this.handle.cacheId()) || FluidActions.operating(this.handle.cacheId())) {
            return null;
        }
        return CacheLedger.get(maid.getServer()).find(this.handle.cacheId());
    }

    public List<ItemStack> candidates(final Predicate<ItemStack> accepts) {
        final var record = this.current();
        if (record == null) { return List.of(); }
        final var result = new ArrayList<ItemStack>();
        for (final var cell : record.state().cells()) {
            // Cells with no filter or a non-positive amount are skipped.
            if (cell.filter() == null || cell.amount() <= 0) { continue; }
            final var stack = cell.filter().stack(this.maid.registryAccess(), 1);
            // The predicate gets a copy, so a predicate that changes its argument cannot alter the
            // stack added to the result.
            if (!stack.isEmpty() && accepts.test(stack.copy()) && this.available(stack) > 0) {
                result.add(stack);
            }
        }
        return result;
    }

    private int index(final CacheRecord record, final ItemStack prototype) {
        // Returns -1 for a missing record, an empty prototype, or an item whose key cannot be
        // built.
        if (record == null || prototype.isEmpty()) { return -1; }
        try { return record.state().find(ItemVariantKey.of(prototype, this.maid.registryAccess())); }
        catch (final IllegalArgumentException unsupported) { return -1; }
    }

    public int available(final ItemStack prototype) {
        final var record = this.current();
        final var cell = this.index(record, prototype);
        // Stored amount minus this cell's reservations, clamped at zero: 10 stored with 4 reserved
        // gives 6, while 3 stored with 5 reserved gives 0.
        return cell < 0 ? 0 : Math.max(0, record.state().cells().get(cell).amount()
            - CraftingReservations.reservedCache(this.handle.cacheId(), cell, null));
    }

    public boolean take(final ItemStack prototype, final int amount) {
        if (amount <= 0) { return false; }
        final var record = this.current();
        final var cell = this.index(record, prototype);
        // Uses the same free count as available, so asking for 7 when 6 are free returns false and
        // changes nothing.
        if (cell < 0 || record.state().cells().get(cell).amount()
            - CraftingReservations.reservedCache(this.handle.cacheId(), cell, null) < amount) { return false; }
        final var edit = record.state().edit();
        edit.extract(cell, amount);
        // The revision read before editing is passed with the new state.
        CacheLedger.get(this.maid.getServer()).replace(this.handle,
            record.state().revision(), record.withState(edit.finish()));
        FmpAdvancement.maidWorked(this.maid);
        return true;
    }
}
