/*
 * Carries out one panel request against the player's open cache and reports a Result. execute
 * checks the player, access, slot and cursor, hands fluid-related actions to FluidActions, and
 * refuses while crafting or a fluid action holds the cache. It then edits a copy of the item state
 * and publishes it with a replace against the revision read at the start. settings does the same
 * for the control box, picking the fluid or item side by which cell is filtered. admit is the
 * common gate for anything that could be stored.
 */
package dev.dalreto.feedmepackages.interaction;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidPickup;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.FluidCellControls;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PanelPackets;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * What the logistics panel can do to a cache cell. Fluid actions, and any action on a slot whose
 * fluid cell is filtered, go to FluidActions; the item actions are handled here.
 */
public final class CacheActions {
    private CacheActions() {}

    /** Sent by ordinal, so new actions are only ever appended. */
    public enum Action {
        SET_GHOST, CLEAR_FILTER, THRESHOLDS, RESET_REQUEST, TAKE, DEPOSIT,
        SET_FLUID_GHOST, TAKE_FLUID, PLACE_FLUID, DEPOSIT_FLUID, FILL_FLUID, MAID_PICKUP
    }

    /** Sent by ordinal, so new results are only ever appended. */
    public enum Result {
        OK, STALE, INVALID_REQUEST, READ_ONLY, FILTER_OCCUPIED, INVALID_ITEM, DENIED, DUPLICATE_FILTER,
        MISSING_MATERIAL, NO_SPACE
    }

    /**
     * template is an encoded item or fluid key; first and second carry the action's numbers (the
     * amount to take, the group thresholds, the inventory slot and hold sequence of a place, or 1 to
     * switch a maid's pickup on and 0 to switch it off).
     */
    public record Intent(Action action, int slot, String template, int first, int second, UUID session) {}

    /**
     * Puts the stack on the player's cursor. In creative the client owns the cursor, so the stack
     * is sent to it, tagged with the session and sequence of the action.
     */
    public static void cursor(ServerPlayer player, ItemStack cursor, boolean creative, UUID session, int sequence) {
        if (creative) PanelPackets.cursor(player, cursor, session, sequence);
        else player.containerMenu.setCarried(cursor);
    }

    public static Result execute(ServerPlayer player, Intent intent, ItemStack carried, boolean creative, int sequence) {
        // Only a player who really has infinite materials owns their cursor.
        if (creative && !player.hasInfiniteMaterials()) return Result.INVALID_REQUEST;
        if (intent.action() == Action.MAID_PICKUP) {
            // Only on the owner's maid menu, and only while her cache is open.
            var maid = PanelAccess.maid(player);
            if (maid == null || !MaidAccess.resolve(maid).active()) return Result.INVALID_REQUEST;
            // Any non-zero first switches pickup on.
            MaidPickup.setEnabled(maid, intent.first() != 0);
            return Result.OK;
        }
        var access = PanelAccess.resolve(player);
        if (!access.active()) return Result.STALE;
        var handle = access.handle();
        var ledger = CacheLedger.get(player.getServer());
        var before = ledger.find(handle.cacheId());
        int slot = intent.slot();
        // The item side's length bounds the slot for both sides, since resize keeps the two sides
        // the same length.
        if (slot < 0 || slot >= before.state().cells().size()) return Result.INVALID_REQUEST;
        // In survival the cursor must be what the client says it is.
        if (!creative && !ItemStack.matches(carried, player.containerMenu.getCarried())) return Result.STALE;
        // Dispatched before the crafting and fluid-operation check, so that check below applies
        // only to item actions.
        if (FluidActions.handles(before, slot, intent.action())) {
            return FluidActions.execute(player, handle, before, intent, carried, creative, sequence);
        }
        if (CraftingReservations.operating(handle.cacheId()) || FluidActions.operating(handle.cacheId())) return Result.STALE;
        var state = before.state();
        var cell = state.cells().get(slot);
        // Read-only slots still give out what they hold and accept a reset.
        if (!state.writable(slot) && intent.action() != Action.TAKE && intent.action() != Action.RESET_REQUEST) return Result.READ_ONLY;
        var edit = state.edit();
        var registries = player.registryAccess();
        switch (intent.action()) {
            case SET_GHOST -> {
                // A ghost filter needs an empty cursor and an empty cell; the variant comes from
                // the template, not from a held item.
                if (!carried.isEmpty()) return Result.INVALID_REQUEST;
                if (cell.amount() != 0) return Result.FILTER_OCCUPIED;
                ItemVariantKey variant;
                try {
                    variant = ItemVariantKey.decode(intent.template(), registries);
                } catch (IllegalArgumentException invalid) {
                    return Result.INVALID_ITEM;
                }
                // A one-unit stack of the variant goes through the same admission as a deposited
                // item.
                var refused = admit(player, variant.stack(registries, 1));
                if (refused != null) return refused;
                int existing = state.find(variant);
                // Refiltering a slot to the variant it already has passes here, and edit.filter
                // then returns without a change.
                if (existing >= 0 && existing != slot) return Result.DUPLICATE_FILTER;
                edit.filter(slot, variant);
            }
            case CLEAR_FILTER -> {
                if (cell.amount() != 0) return Result.FILTER_OCCUPIED;
                edit.filter(slot, null);
            }
            // Allowed on read-only slots, so a shrunk cache can still drop its orders.
            case RESET_REQUEST -> edit.reset(slot);
            case THRESHOLDS -> {
                try {
                    // fromGroups derives the lower and upper settings from the group numbers. Any
                    // IllegalArgumentException or ArithmeticException here discards the edit
                    // before anything is published.
                    var packed = CellSettings.fromGroups(cell.filter(), intent.first(), intent.second());
                    // Thresholds and settings are both written so the two forms of the limits
                    // agree, and thresholds also checks the groups against capacity.
                    edit.thresholds(slot, intent.first(), intent.second());
                    edit.settings(slot, new CellSettings(packed.lower(), packed.upper(), cell.settings().batch(),
                        cell.settings().pendingLimit(), cell.settings().returnBatch()));
                } catch (IllegalArgumentException | ArithmeticException invalid) {
                    return Result.INVALID_REQUEST;
                }
            }
            case TAKE -> {
                if (!carried.isEmpty() || cell.filter() == null || intent.first() < 1) return Result.INVALID_REQUEST;
                // Amounts reserved for crafting cannot be taken: 40 held with 30 reserved leaves
                // 10.
                int free = cell.amount() - CraftingReservations.reservedCache(handle.cacheId(), slot, null);
                // At most one stack of the filter: asking for 64 of an item that stacks to 16,
                // with 10 free, takes 10.
                int amount = Math.min(Math.min(intent.first(), cell.filter().stackSize()), free);
                if (amount <= 0) return Result.MISSING_MATERIAL;
                var taken = cell.filter().stack(registries, amount);
                if (edit.extract(slot, amount) != amount) return Result.STALE;
                publish(ledger, handle, before, edit.finish());
                cursor(player, taken, creative, intent.session(), sequence);
                player.containerMenu.broadcastChanges();
                return Result.OK;
            }
            case DEPOSIT -> {
                if (carried.isEmpty()) return Result.INVALID_REQUEST;
                ItemVariantKey variant;
                try {
                    variant = ItemVariantKey.of(carried, registries);
                } catch (IllegalArgumentException invalid) {
                    return Result.INVALID_ITEM;
                }
                var refused = admit(player, carried);
                if (refused != null) return refused;
                // Depositing into an empty cell first sets its filter to the held item, since
                // insert requires a matching filter.
                if (cell.filter() == null) {
                    int existing = state.find(variant);
                    if (existing >= 0) return Result.DUPLICATE_FILTER;
                    edit.filter(slot, variant);
                } else if (!cell.filter().equals(variant)) {
                    return Result.FILTER_OCCUPIED;
                }
                // Only the accepted part leaves the cursor: 64 carried with room for 20 leaves 44
                // on the cursor.
                int inserted = edit.insert(slot, variant, carried.getCount());
                // A full cell accepts 0 and the edit is discarded, which also discards a filter
                // just set above.
                if (inserted == 0) return Result.NO_SPACE;
                publish(ledger, handle, before, edit.finish());
                cursor(player, carried.copyWithCount(carried.getCount() - inserted), creative, intent.session(), sequence);
                player.containerMenu.broadcastChanges();
                return Result.OK;
            }
            default -> {
                return Result.INVALID_REQUEST;
            }
        }
        // Reached by the filter, reset and threshold actions, which leave the cursor alone.
        publish(ledger, handle, before, edit.finish());
        return Result.OK;
    }

    /**
     * Writes a cell's settings from the control box. The filter and its revision must still be
     * the ones the box was opened on. Group thresholds follow the item thresholds, rounded down.
     */
    public static Result settings(ServerPlayer player, int slot, String filter, long filterRevision, CellSettings next) {
        var access = PanelAccess.resolve(player);
        if (!access.active()) return Result.STALE;
        var handle = access.handle();
        var ledger = CacheLedger.get(player.getServer());
        var before = ledger.find(handle.cacheId());
        if (slot < 0 || slot >= before.state().cells().size()) return Result.INVALID_REQUEST;
        if (CraftingReservations.operating(handle.cacheId()) || FluidActions.operating(handle.cacheId())) return Result.STALE;
        // Both sides share the slot index, and a filtered fluid cell takes precedence over the
        // item cell.
        var fluid = before.fluids().state().cells().get(slot);
        var item = before.state().cells().get(slot);
        boolean isFluid = fluid.filter() != null;
        var cell = isFluid ? fluid : item;
        // The encoded filter and its revision must both match, so a box opened before a refilter
        // is stale, even if the slot now has the same variant again.
        if (cell.filter() == null || !(isFluid ? fluid.filter().encoded() : item.filter().encoded()).equals(filter)
            || cell.filterRevision() != filterRevision) return Result.STALE;
        // Both sides must be writable, whichever one is edited.
        if (!before.state().writable(slot) || !before.fluids().state().writable(slot)) return Result.READ_ONLY;
        if (isFluid && !FluidCellControls.accepts(next, fluid.settings(), FluidPackages.capacity())) return Result.INVALID_REQUEST;
        int unit = cell.filter().stackSize();
        try {
            if (isFluid) {
                var edit = before.fluids().state().edit();
                // Thresholds become group counts by integer division: with a unit of 16, a lower
                // threshold of 40 gives 2 groups, and -1 stays unset.
                edit.thresholds(slot, next.lower() < 0 ? -1 : next.lower() / unit, next.upper() < 0 ? -1 : next.upper() / unit);
                edit.settings(slot, next);
                // Only the fluid side changes, inside the same record, and the replace is still
                // guarded by the item state's revision.
                ledger.replace(handle, before.state().revision(), before.withFluids(before.fluids().withState(edit.finish())));
            } else {
                var edit = before.state().edit();
                edit.thresholds(slot, next.lower() < 0 ? -1 : next.lower() / unit, next.upper() < 0 ? -1 : next.upper() / unit);
                edit.settings(slot, next);
                ledger.replace(handle, before.state().revision(), before.withState(edit.finish()));
            }
        } catch (IllegalArgumentException invalid) {
            return Result.INVALID_REQUEST;
        }
        return Result.OK;
    }

    /** A pendant or an item that refuses nesting is never stored, and the refusal is an advancement. */
    private static Result admit(ServerPlayer player, ItemStack stack) {
        // Returns null when the stack may be stored, which callers read as no refusal.
        var rejected = FmpAdvancement.rejectedItem(stack);
        if (rejected != null) {
            rejected.award(player);
            return Result.DENIED;
        }
        try {
            return CachePolicy.admits(ItemVariantKey.of(stack, player.registryAccess()), player.registryAccess()) ? null : Result.DENIED;
        } catch (IllegalArgumentException invalid) {
            return Result.INVALID_ITEM;
        }
    }

    private static void publish(CacheLedger ledger, CacheHandle handle, CacheRecord before, CacheState<ItemVariantKey> next) {
        // Every item-side write here goes through the revision read at the start of the request.
        ledger.replace(handle, before.state().revision(), before.withState(next));
    }
}
