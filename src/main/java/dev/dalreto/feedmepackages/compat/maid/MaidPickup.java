/*
 * Sends items a maid picks up into its cache. Each maid opts in through a boolean in its
 * persistent data. before must run ahead of the pickup to record the cache handle, the ground
 * stack and a copy of every pickup-inventory slot. after then takes that capture and whether the
 * pickup happened. It works out how much each slot grew with the ground item and inserts that
 * amount into the matching cache cell. It writes the ledger, then shrinks those slots by what the
 * cache took. The whole step is abandoned if the handle changed, the slot count changed or the
 * cache is busy.
 */
package dev.dalreto.feedmepackages.compat.maid;

import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Optional per-maid redirection of picked-up items into the maid's cache. */
public final class MaidPickup {
    /**
     * Persistent-data key holding the per-maid switch.
     */
    private static final String ENABLED = "create_feed_me_packages:pickup_to_cache";

    private MaidPickup() {}

    public static boolean enabled(final LivingEntity maid) {
        return maid != null && MaidCompatibility.isMaid(maid)
            && maid.getPersistentData().getBoolean(ENABLED);
    }

    public static void setEnabled(final LivingEntity maid, final boolean value) {
        // Throws unless the maid resolves to active access.
        if (!MaidAccess.resolve(maid).active()) { throw new IllegalStateException("Unavailable maid pickup target"); }
        maid.getPersistentData().putBoolean(ENABLED, value);
    }

    public record Capture(CacheHandle handle, ItemStack ground, List<ItemStack> before) {}

    public static Capture before(final LivingEntity maid, final ItemEntity ground, final boolean simulate) {
        // A null capture turns after into a no-op; this happens on simulated or client-side
        // pickups, when the switch is off, or for dead or delayed ground items.
        if (simulate || maid.level().isClientSide || !enabled(maid) || !ground.isAlive() || ground.hasPickUpDelay()) { return null; }
        final var access = MaidAccess.resolve(maid);
        if (!access.active() || busy(access.handle())) { return null; }
        final var inventory = MaidCompatibility.pickupInventory(maid);
        final var stacks = new ArrayList<ItemStack>();
        // Copies keep the snapshot fixed while the real slots change.
        for (int slot = 0; slot < inventory.getSlots(); slot++) { stacks.add(inventory.getStackInSlot(slot).copy()); }
        return new Capture(access.handle(), ground.getItem().copy(), List.copyOf(stacks));
    }

    private static boolean busy(final CacheHandle handle) {
        return CraftingReservations.operating(handle.cacheId()) || FluidActions.operating(handle.cacheId());
    }

    public static void after(final LivingEntity maid, final Capture capture, final boolean pickedUp) {
        if (capture == null || !pickedUp || !enabled(maid)) { return; }
        final var access = MaidAccess.resolve(maid);
        if (!access.active() || !capture.handle().equals(access.handle()) || busy(access.handle())) { return; }
        final var inventory = MaidCompatibility.pickupInventory(maid);
        // A different slot count means snapshot indices no longer match the slots.
        if (inventory.getSlots() != capture.before().size()) { return; }
        final var ledger = CacheLedger.get(maid.getServer());
        final var record = ledger.find(access.handle().cacheId());
        final ItemVariantKey key;
        try { key = ItemVariantKey.of(capture.ground(), maid.registryAccess()); }
        catch (final IllegalArgumentException unsupported) { return; }
        final int cell = record.state().find(key);
        if (cell < 0 || !record.state().writable(cell) || !CachePolicy.admits(key, maid.registryAccess())) { return; }
        final var edit = record.state().edit();
        final var changed = new LinkedHashMap<Integer, ItemStack>();
        int remaining = capture.ground().getCount();
        for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            final var before = capture.before().get(slot);
            var actual = inventory.getStackInSlot(slot);
            // A slot counts only if it now holds the ground item and was empty before or held the
            // same item.
            if (!ItemStack.isSameItemSameComponents(actual, capture.ground())
                || !before.isEmpty() && !ItemStack.isSameItemSameComponents(before, actual)) { continue; }
            // Growth is capped by what is left of the ground stack: a slot that went from 10 to 42
            // with 40 remaining adds 32, leaving 8 for later slots.
            final int added = Math.min(remaining, actual.getCount() - before.getCount());
            if (added <= 0) { continue; }
            remaining -= added;
            final int moved = edit.insert(cell, key, added);
            // The slot drops by what the cache accepted, so 42 with 32 moved becomes 10. A partial
            // insert leaves the rest in the slot.
            if (moved > 0) { changed.put(slot, actual.copyWithCount(actual.getCount() - moved)); }
        }
        // The policy is checked again before committing, and nothing is written when no slot
        // changed.
        if (changed.isEmpty() || !CachePolicy.admits(key, maid.registryAccess())) { return; }
        // The ledger is written before the slots shrink, so the slots are only changed once the
        // edited state has been handed to the ledger.
        ledger.replace(access.handle(), record.state().revision(), record.withState(edit.finish()));
        changed.forEach(inventory::setStackInSlot);
    }
}
