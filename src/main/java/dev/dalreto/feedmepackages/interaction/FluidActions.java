/*
 * Applies a player's panel actions to a cache's fluid cells: setting and clearing fluid or item
 * filters, editing thresholds, taking fluid as a pending hold, pouring a hold into an inventory
 * container, filling the carried container, and draining a carried container into a cell.
 * TAKE_FLUID only records a per-player Held reservation, and reserved() sums those holds so other
 * paths leave that fluid alone until place() spends it or cancel() drops it. Each transfer first
 * simulates on item copies and checks that only the expected fluid changed. It then rechecks that
 * the panel, menu, cursor and ledger record are unchanged, writes the new record through the
 * ledger, and only after that commits the inventory or cursor change. While a transfer runs, the
 * cache id sits in OPERATING, which makes execute() and worldUse() refuse other work on the same
 * cache.
 */
package dev.dalreto.feedmepackages.interaction;

import com.simibubi.create.content.fluids.transfer.GenericItemFilling;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.FluidCellControls;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PalletNetwork;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheFluids;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Stateless entry points only; all shared state lives in the static maps below and is keyed by
 * player or cache id.
 */
public final class FluidActions {
    private FluidActions() {}

    /**
     * Client-facing view of a player's current hold: the cell slot, the encoded fluid variant, the
     * amount still held and the sequence the hold was created with; NONE uses slot -1 to mean no
     * hold.
     */
    public record Preview(int slot, String template, int amount, int sequence) {
        public static final Preview NONE = new Preview(-1, "", 0, 0);
    }

    /**
     * A reservation made by TAKE_FLUID. The menu is weakly referenced so a closed menu is not kept
     * alive, and the filter revision lets validate() detect a filter that was changed and set back
     * to the same fluid.
     */
    private record Held(CacheHandle handle, UUID session, WeakReference<AbstractContainerMenu> menu, int slot,
                        FluidVariantKey variant, long revision, int amount, int sequence) {}

    /**
     * At most one hold per player; the weak keys let entries go once a player object is no longer
     * referenced elsewhere.
     */
    private static final Map<ServerPlayer, Held> HELD = new WeakHashMap<>();
    /**
     * Cache ids with a transfer in progress; every path adds the id before simulating and removes
     * it in a finally block.
     */
    private static final Set<UUID> OPERATING = new HashSet<>();
    /**
     * Identity set of item types already logged by capabilityFailure, so each item type produces
     * at most one warning.
     */
    private static final Set<Item> WARNED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static boolean operating(UUID cache) {
        return OPERATING.contains(cache);
    }

    /**
     * Nothing was extracted when the hold was taken, so dropping the entry is enough to make its
     * fluid available again.
     */
    public static void cancel(ServerPlayer player) {
        HELD.remove(player);
    }

    /**
     * Scans every player's hold, so a cell's reservation is the total over all players; for
     * example, holds of 250 and 500 on slot 2 of the same cache give 750.
     */
    public static long reserved(UUID cache, int slot) {
        return HELD.values().stream().filter(h -> h.handle().cacheId().equals(cache) && h.slot() == slot)
                .mapToLong(Held::amount).sum();
    }

    /**
     * Validates first so a hold that has gone stale is cancelled instead of being shown to the
     * client.
     */
    public static Preview preview(ServerPlayer player) {
        validate(player);
        var held = HELD.get(player);
        return held == null ? Preview.NONE : new Preview(held.slot(), held.variant().encoded(), held.amount(), held.sequence());
    }

    /**
     * Cancels the hold when the panel is closed or points at another cache, the menu was replaced,
     * something is on the cursor, the record is gone or the slot no longer exists.
     */
    public static void validate(ServerPlayer player) {
        var held = HELD.get(player);
        if (held == null) return;
        var access = PanelAccess.resolve(player);
        var record = CacheLedger.get(player.getServer()).find(held.handle().cacheId());
        if (!access.active() || !held.handle().equals(access.handle())
                || held.menu().get() != player.containerMenu || !player.containerMenu.getCarried().isEmpty()
                || record == null || held.slot() >= record.fluids().state().cells().size()) {
            cancel(player);
            return;
        }
        // The hold is also dropped when the cell's filter or filter revision changed, or when the
        // cell now holds less than all holds on it reserve together.
        var cell = record.fluids().state().cells().get(held.slot());
        if (!held.variant().equals(cell.filter()) || held.revision() != cell.filterRevision()
                || cell.amount() < reserved(held.handle().cacheId(), held.slot())) cancel(player);
    }

    /**
     * Having no hold is treated as success, but a session or sequence mismatch is STALE, so a late
     * release from an older take cannot drop a newer hold.
     */
    public static CacheActions.Result release(ServerPlayer player, UUID session, int sequence) {
        var held = HELD.get(player);
        if (held == null) return CacheActions.Result.OK;
        if (!held.session().equals(session) || held.sequence() != sequence) return CacheActions.Result.STALE;
        cancel(player);
        return CacheActions.Result.OK;
    }

    /**
     * Fluid-specific actions are always routed here, and any other action only when its slot is
     * inside the fluid state and that fluid cell has a filter.
     */
    public static boolean handles(CacheRecord record, int slot, CacheActions.Action action) {
        return switch (action) {
            case SET_FLUID_GHOST, TAKE_FLUID, PLACE_FLUID, DEPOSIT_FLUID, FILL_FLUID -> true;
            default -> slot >= 0 && slot < record.fluids().state().cells().size()
                    && record.fluids().state().cells().get(slot).filter() != null;
        };
    }

    /**
     * Expects before to be the record the caller just read; most branches build the next record
     * from it and pass its item-state revision to ledger.replace.
     */
    public static CacheActions.Result execute(ServerPlayer player, CacheHandle handle, CacheRecord before,
                                              CacheActions.Intent intent, ItemStack carried, boolean creative, int sequence) {
        int slot = intent.slot();
        CacheState<FluidVariantKey> state = before.fluids().state();
        // Slot bounds are checked against the fluid state; the item state may have fewer cells,
        // which is handled by itemCell below.
        if (slot < 0 || slot >= state.cells().size()) return CacheActions.Result.INVALID_REQUEST;
        // A transfer already running on this cache makes any new action on it STALE.
        if (operating(handle.cacheId())) return CacheActions.Result.STALE;
        // On a read-only slot only filter and threshold writes and deposits are refused; take,
        // place, fill and request resets still go through.
        if (!state.writable(slot) || !before.state().writable(slot)) switch (intent.action()) {
            case SET_FLUID_GHOST, DEPOSIT_FLUID, SET_GHOST, CLEAR_FILTER, THRESHOLDS -> { return CacheActions.Result.READ_ONLY; }
            default -> { }
        }
        var cell = state.cells().get(slot);
        var ledger = CacheLedger.get(player.getServer());
        // A slot beyond the item state counts as an empty item cell.
        var itemCell = slot < before.state().cells().size() ? before.state().cells().get(slot) : Cell.<ItemVariantKey>empty();
        return switch (intent.action()) {
            // The fluid filter may only change when both the fluid cell and the item cell on this
            // slot are empty and the cursor is empty.
            case SET_FLUID_GHOST -> {
                if (!carried.isEmpty()) yield CacheActions.Result.INVALID_REQUEST;
                if (cell.amount() != 0 || itemCell.amount() != 0) yield CacheActions.Result.FILTER_OCCUPIED;
                FluidVariantKey variant;
                try { variant = FluidVariantKey.decode(intent.template(), player.registryAccess()); }
                catch (IllegalArgumentException invalid) { yield CacheActions.Result.INVALID_ITEM; }
                if (!CachePolicy.admits(variant, player.registryAccess())) yield CacheActions.Result.DENIED;
                int existing = state.find(variant);
                // A fluid may be the filter of only one slot in the cache; re-setting the same
                // slot is allowed.
                if (existing >= 0 && existing != slot) yield CacheActions.Result.DUPLICATE_FILTER;
                var edit = state.edit();
                edit.filter(slot, variant);
                CacheFluids nextFluids = before.fluids().withState(edit.finish());
                CacheRecord after;
                // When the slot has an item filter, both states are rewritten together so the slot
                // ends with the fluid filter only.
                if (itemCell.filter() != null) {
                    var itemEdit = before.state().edit();
                    itemEdit.filter(slot, null);
                    after = before.withStates(itemEdit.finish(), nextFluids);
                } else {
                    after = before.withFluids(nextFluids);
                }
                ledger.replace(handle, before.state().revision(), after);
                yield CacheActions.Result.OK;
            }
            // Taking moves no fluid; it records a hold that place() later spends, after checking
            // that this player has no hold and the slot is not reserved for a cursor.
            case TAKE_FLUID -> {
                validate(player);
                if (cell.filter() == null || !carried.isEmpty() || CursorReservations.reserved(handle.cacheId(), slot) != 0
                        || HELD.containsKey(player) || sequence < 1
                        || intent.first() < 1 || intent.first() > FluidCellControls.GROUP) yield CacheActions.Result.INVALID_REQUEST;
                // Clamps the request to what other holds leave free: a cell of 1000 with 800
                // already held and a request of 500 gives min(500, 200) = 200.
                int amount = (int) Math.min(intent.first(), Math.max(0L, cell.amount() - reserved(handle.cacheId(), slot)));
                if (amount == 0) yield CacheActions.Result.MISSING_MATERIAL;
                HELD.put(player, new Held(handle, intent.session(), new WeakReference<>(player.containerMenu),
                        slot, cell.filter(), cell.filterRevision(), amount, sequence));
                yield CacheActions.Result.OK;
            }
            case PLACE_FLUID -> place(player, handle, before, intent);
            case DEPOSIT_FLUID -> deposit(player, handle, before, intent, carried, creative, sequence);
            case FILL_FLUID -> fillCursor(player, handle, before, intent, carried, creative, sequence);
            // Setting an item filter clears the fluid filter of the same slot; only the fluid
            // cell's amount is checked here.
            case SET_GHOST -> {
                if (!carried.isEmpty()) yield CacheActions.Result.INVALID_REQUEST;
                if (cell.amount() != 0) yield CacheActions.Result.FILTER_OCCUPIED;
                ItemVariantKey variant;
                try { variant = ItemVariantKey.decode(intent.template(), player.registryAccess()); }
                catch (IllegalArgumentException invalid) { yield CacheActions.Result.INVALID_ITEM; }
                if (!CachePolicy.admits(variant, player.registryAccess())) yield CacheActions.Result.DENIED;
                int existing = before.state().find(variant);
                if (existing >= 0 && existing != slot) yield CacheActions.Result.DUPLICATE_FILTER;
                var itemEdit = before.state().edit();
                itemEdit.filter(slot, variant);
                var fluidEdit = state.edit();
                fluidEdit.filter(slot, null);
                ledger.replace(handle, before.state().revision(), before.withStates(itemEdit.finish(), before.fluids().withState(fluidEdit.finish())));
                yield CacheActions.Result.OK;
            }
            // The three setting edits share one fluid-state edit and one ledger write.
            case CLEAR_FILTER, THRESHOLDS, RESET_REQUEST -> {
                var edit = state.edit();
                if (intent.action() == CacheActions.Action.CLEAR_FILTER) {
                    // A filter can only be cleared from an empty cell.
                    if (cell.amount() != 0) yield CacheActions.Result.FILTER_OCCUPIED;
                    edit.filter(slot, null);
                } else if (intent.action() == CacheActions.Action.RESET_REQUEST) {
                    edit.reset(slot);
                } else {
                    try {
                        // Converts the two group values into lower and upper bounds; the batch and
                        // return batch are kept and the pending limit is reset to unbounded.
                        var packed = CellSettings.fromGroups(cell.filter(), intent.first(), intent.second());
                        CellSettings next = new CellSettings(packed.lower(), packed.upper(), cell.settings().batch(), CellSettings.UNBOUNDED_PENDING,
                                cell.settings().returnBatch());
                        // The new settings must be accepted relative to the old ones and the fluid
                        // package capacity; any conversion error also ends as INVALID_REQUEST.
                        if (!FluidCellControls.accepts(next, cell.settings(), FluidPackages.capacity())) yield CacheActions.Result.INVALID_REQUEST;
                        // The raw group values and the derived settings are both stored on the
                        // cell.
                        edit.thresholds(slot, intent.first(), intent.second());
                        edit.settings(slot, next);
                    } catch (IllegalArgumentException invalid) { yield CacheActions.Result.INVALID_REQUEST; }
                }
                ledger.replace(handle, before.state().revision(), before.withFluids(before.fluids().withState(edit.finish())));
                yield CacheActions.Result.OK;
            }
            default -> CacheActions.Result.INVALID_REQUEST;
        };
    }

    /**
     * Spends the player's hold by filling the container in a main inventory slot; intent.first
     * names that slot, intent.second must equal the hold's sequence and the template must encode
     * the item currently there.
     */
    private static CacheActions.Result place(ServerPlayer player, CacheHandle handle, CacheRecord before,
                                             CacheActions.Intent intent) {
        validate(player);
        var held = HELD.get(player);
        var inventory = player.getInventory();
        int target = intent.first();
        if (held == null || !held.session().equals(intent.session()) || held.slot() != intent.slot()
                || held.sequence() != intent.second() || !held.handle().equals(handle)) {
            return CacheActions.Result.STALE;
        }
        // Only the 36 main inventory slots can receive the filled container.
        if (target < 0 || target >= 36) return CacheActions.Result.INVALID_REQUEST;
        ItemStack actual = inventory.getItem(target);
        var original = actual.copy();
        // The target needs more items than crafting reservations claim on that slot, so at least
        // one container is free to fill.
        if (actual.isEmpty() || actual.getCount() <= CraftingReservations.reservedInventory(player, target)) {
            return CacheActions.Result.MISSING_MATERIAL;
        }
        try {
            // The template comparison makes sure the client saw the same item that is in the slot
            // now.
            if (!ItemVariantKey.of(actual, player.registryAccess()).encoded().equals(intent.template())) {
                return CacheActions.Result.STALE;
            }
        } catch (IllegalArgumentException invalid) {
            return CacheActions.Result.INVALID_ITEM;
        }
        OPERATING.add(handle.cacheId());
        try {
            // fill works on a one-item copy, so the real stack stays untouched until the plan
            // commits.
            Filled transfer = fill(actual, held.variant(), held.amount(), player);
            if (transfer == null) return CacheActions.Result.NO_SPACE;
            var baseline = new ArrayList<ItemStack>();
            // Snapshot of the 36 main slots, used both as the plan's baseline and as the starting
            // point for the next layout.
            for (int i = 0; i < 36; i++) baseline.add(inventory.getItem(i).copy());
            List<ItemStack> next;
            // A single container is replaced in place; from a larger stack the filled container
            // must go to other slots in full, and one item is then removed from the target.
            if (actual.getCount() == 1) {
                next = new ArrayList<>(baseline);
                next.set(target, transfer.container());
            } else {
                var insertion = InventoryTransfer.insertAll(inventory, List.of(transfer.container()), Set.of(target));
                if (insertion.moved() != transfer.container().getCount()) return CacheActions.Result.NO_SPACE;
                next = insertion.after();
                next.get(target).shrink(1);
            }
            var plan = new InventoryTransfer.Plan(baseline, next, transfer.amount());
            var ledger = CacheLedger.get(player.getServer());
            // Everything is checked again after simulating: the same hold object, menu and empty
            // cursor, an unchanged ledger record, an unchanged target stack, a plan that still
            // matches the live inventory and the reservation margin.
            if (HELD.get(player) != held || held.menu().get() != player.containerMenu
                    || !player.containerMenu.getCarried().isEmpty() || !stable(player, handle, before)
                    || !ItemStack.matches(original, inventory.getItem(target)) || !plan.stillValid(inventory)
                    || actual.getCount() <= CraftingReservations.reservedInventory(player, target)) return CacheActions.Result.STALE;
            var edit = before.fluids().state().edit();
            // Fails as STALE unless the cell yields exactly the amount the container took.
            if (edit.extract(held.slot(), transfer.amount()) != transfer.amount()) return CacheActions.Result.STALE;
            // The cache is written before the inventory is committed.
            ledger.replace(handle, before.state().revision(), before.withFluids(before.fluids().withState(edit.finish())));
            plan.commit(inventory);
            // Any fluid left over stays held under the same sequence; for example, a 1000 hold
            // after a 250 bottle fill keeps 750 for the next place.
            int remaining = held.amount() - transfer.amount();
            if (remaining == 0) cancel(player);
            else HELD.put(player, new Held(handle, held.session(), held.menu(), held.slot(), held.variant(),
                    held.revision(), remaining, held.sequence()));
            player.containerMenu.broadcastChanges();
            return CacheActions.Result.OK;
        } finally {
            OPERATING.remove(handle.cacheId());
        }
    }

    /**
     * Fills the carried container straight from a cell, up to the amount other holds leave free;
     * refused while this player has a hold.
     */
    private static CacheActions.Result fillCursor(ServerPlayer player, CacheHandle handle, CacheRecord before,
                                                  CacheActions.Intent intent, ItemStack carried, boolean creative, int sequence) {
        if (carried.isEmpty() || HELD.containsKey(player)) return CacheActions.Result.INVALID_ITEM;
        int slot = intent.slot();
        var cell = before.fluids().state().cells().get(slot);
        if (cell.filter() == null) return CacheActions.Result.INVALID_ITEM;
        // The free amount is clamped into int range before it is used as the fill limit.
        int available = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, cell.amount() - reserved(handle.cacheId(), slot)));
        if (available == 0) return CacheActions.Result.MISSING_MATERIAL;
        var original = carried.copy();
        var menu = player.containerMenu;
        OPERATING.add(handle.cacheId());
        try {
            Filled transfer = fill(original, cell.filter(), available, player);
            if (transfer == null) return CacheActions.Result.INVALID_ITEM;
            ItemStack cursor = transfer.container();
            InventoryTransfer.Plan insertion = null;
            // From a stack of several containers, one filled container must fit fully in the
            // inventory and the cursor keeps the rest; four empty buckets end as one filled bucket
            // in the inventory and three on the cursor.
            if (original.getCount() > 1) {
                insertion = InventoryTransfer.insert(player.getInventory(), transfer.container(), transfer.container().getCount());
                if (insertion.moved() != transfer.container().getCount()) return CacheActions.Result.NO_SPACE;
                cursor = original.copy();
                cursor.shrink(1);
            }
            // Fails early if the new cursor stack cannot be represented as an item variant.
            if (creative) ItemVariantKey.of(cursor, player.registryAccess());
            // In creative the carried stack comes with the request and the menu cursor must be
            // empty; otherwise the menu cursor must still equal the original stack.
            if (player.containerMenu != menu || !stable(player, handle, before)
                    || !ItemStack.matches(original, creative ? carried : menu.getCarried())
                    || creative && !menu.getCarried().isEmpty() || (insertion != null && !insertion.stillValid(player.getInventory()))) return CacheActions.Result.STALE;
            var edit = before.fluids().state().edit();
            // Fails as STALE unless the cell yields exactly the amount the simulation used.
            if (edit.extract(slot, transfer.amount()) != transfer.amount()) return CacheActions.Result.STALE;
            CacheLedger.get(player.getServer()).replace(handle, before.state().revision(), before.withFluids(before.fluids().withState(edit.finish())));
            // The inventory insert and the cursor update happen only after the ledger write.
            if (insertion != null) insertion.commit(player.getInventory());
            CacheActions.cursor(player, cursor, creative, intent.session(), sequence);
            menu.broadcastChanges();
            return CacheActions.Result.OK;
        } finally { OPERATING.remove(handle.cacheId()); }
    }

    /**
     * Drains a single carried container into the slot; a slot with an item filter refuses, and an
     * unfiltered fluid cell takes the drained fluid as its filter.
     */
    private static CacheActions.Result deposit(ServerPlayer player, CacheHandle handle, CacheRecord before,
                                               CacheActions.Intent intent, ItemStack carried, boolean creative, int sequence) {
        if (carried.isEmpty() || carried.getCount() != 1 || HELD.containsKey(player)) {
            return CacheActions.Result.INVALID_ITEM;
        }
        var original = carried.copy();
        var menu = player.containerMenu;
        int slot = intent.slot();
        if (slot < before.state().cells().size() && before.state().cells().get(slot).filter() != null) {
            return CacheActions.Result.FILTER_OCCUPIED;
        }
        var cell = before.fluids().state().cells().get(slot);
        OPERATING.add(handle.cacheId());
        try {
            // drain only touches a copy of the carried stack; the real cursor is replaced through
            // CacheActions.cursor once the cache is updated.
            Drained transfer = drain(carried, before, slot, creative, player.registryAccess());
            if (transfer.result() != CacheActions.Result.OK) return transfer.result();
            FluidVariantKey key = transfer.variant();
            // Same staleness rules as fillCursor: same menu, an unchanged record, the original
            // stack still on the cursor, or an empty menu cursor in creative.
            if (player.containerMenu != menu || !stable(player, handle, before)
                    || !ItemStack.matches(original, creative ? carried : menu.getCarried())
                    || creative && !menu.getCarried().isEmpty()) {
                return CacheActions.Result.STALE;
            }
            var edit = before.fluids().state().edit();
            if (cell.filter() == null) edit.filter(slot, key);
            // Insertion must accept the whole drained amount or nothing is written.
            if (edit.insert(slot, key, transfer.amount()) != transfer.amount()) return CacheActions.Result.STALE;
            CacheLedger.get(player.getServer()).replace(handle, before.state().revision(), before.withFluids(before.fluids().withState(edit.finish())));
            CacheActions.cursor(player, transfer.container(), creative, intent.session(), sequence);
            menu.broadcastChanges();
            return CacheActions.Result.OK;
        } finally { OPERATING.remove(handle.cacheId()); }
    }

    /**
     * Outcome of a drain simulation; refused() carries only a failure result, with no variant, an
     * empty container and zero amount.
     */
    private record Drained(CacheActions.Result result, FluidVariantKey variant, ItemStack container, int amount) {
        static Drained refused(CacheActions.Result result) {
            return new Drained(result, null, ItemStack.EMPTY, 0);
        }
    }

    private static Drained drain(ItemStack original, CacheRecord before, int slot, boolean creative,
                                 HolderLookup.Provider registries) {
        try {
            // Works on a copy so the caller's stack is never mutated.
            var handler = FluidUtil.getFluidHandler(original.copy()).orElse(null);
            if (handler == null) return Drained.refused(CacheActions.Result.INVALID_ITEM);
            var contents = totals(handler, registries);
            var cell = before.fluids().state().cells().get(slot);
            // With no filter, the fluid of the first non-empty tank is chosen, because totals
            // keeps tank order.
            FluidVariantKey key = cell.filter() != null ? cell.filter()
                    : contents.keySet().stream().findFirst().orElse(null);
            if (key == null || !contents.containsKey(key)) return Drained.refused(CacheActions.Result.INVALID_ITEM);
            if (!CachePolicy.admits(key, registries)) return Drained.refused(CacheActions.Result.DENIED);
            int existing = before.fluids().state().find(key);
            if (existing >= 0 && existing != slot) return Drained.refused(CacheActions.Result.DUPLICATE_FILTER);
            // Room left in the cell for this fluid: capacity 8000 with 7500 stored gives a limit
            // of 500.
            int limit = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0L, (long) before.state().capacity().items(key) - cell.amount()));
            if (limit == 0) return Drained.refused(CacheActions.Result.NO_SPACE);
            FluidStack drained = handler.drain(key.stack(registries, limit), IFluidHandler.FluidAction.EXECUTE);
            // A container that drains nothing within the limit leaves the cell untouched and
            // reports NO_SPACE.
            if (drained.isEmpty()) return Drained.refused(CacheActions.Result.NO_SPACE);
            // Containers that drain more than asked or a different fluid are refused.
            if (drained.getAmount() > limit || !key.equals(FluidVariantKey.of(drained, registries))) {
                return Drained.refused(CacheActions.Result.INVALID_ITEM);
            }
            var result = handler.getContainer().copy();
            // The emptied container must be one item, and its contents must differ from before
            // only by the drained fluid.
            if (result.getCount() > 1 || !delta(contents, totals(result, registries), key, -drained.getAmount())) {
                return Drained.refused(CacheActions.Result.INVALID_ITEM);
            }
            // In creative the result must be representable as an item variant; a failure throws
            // and ends as INVALID_ITEM below.
            if (creative && !result.isEmpty()) ItemVariantKey.of(result, registries);
            return new Drained(CacheActions.Result.OK, key, result, drained.getAmount());
        } catch (RuntimeException | LinkageError failure) {
            capabilityFailure(original, failure);
            return Drained.refused(CacheActions.Result.INVALID_ITEM);
        }
    }

    /**
     * Compares the ledger record by identity, so any write to the cache since before was read
     * makes the check fail.
     */
    private static boolean stable(ServerPlayer player, CacheHandle handle, CacheRecord before) {
        var access = PanelAccess.resolve(player);
        return access.active() && handle.equals(access.handle())
                && CacheLedger.get(player.getServer()).find(handle.cacheId()) == before;
    }

    /**
     * Wraps an in-world use that draws from a tank standing for the cell, and charges the cell
     * afterwards by how much the tank dropped.
     */
    public static InteractionResult worldUse(ServerPlayer player, CacheHandle handle, int slot, FluidVariantKey key,
                                             FluidTank source, BooleanSupplier operation) {
        var access = AccessGate.resolve(player);
        // OPERATING.add returns false while another transfer runs on this cache, which makes the
        // use fail without running.
        if (!access.active() || !handle.equals(access.handle()) || !OPERATING.add(handle.cacheId())) {
            return InteractionResult.FAIL;
        }
        int initial = source.getFluidAmount();
        boolean success = false;
        try {
            // The charge below runs in finally, so fluid used before an exception is still taken
            // from the cell.
            success = operation.getAsBoolean();
        } finally {
            try {
                int consumed = initial - source.getFluidAmount();
                if (consumed > 0) {
                    var ledger = CacheLedger.get(player.getServer());
                    var record = ledger.find(handle.cacheId());
                    var cell = record.fluids().state().cells().get(slot);
                    // The cell must still hold this fluid and enough unreserved fluid to cover
                    // what was used; otherwise an IllegalStateException is raised.
                    if (!key.equals(cell.filter()) || cell.amount() - reserved(handle.cacheId(), slot) < consumed) {
                        throw new IllegalStateException("Native fluid use lost its reserved contents");
                    }
                    var edit = record.fluids().state().edit();
                    edit.extract(slot, consumed);
                    ledger.replace(handle, record.state().revision(), record.withFluids(record.fluids().withState(edit.finish())));
                    // The last argument tells the network whether fluid is left in the cell after
                    // this use.
                    PalletNetwork.placed(player, handle.cacheId(), "fluid:" + key.encoded(), cell.amount() > consumed);
                }
            } finally { OPERATING.remove(handle.cacheId()); }
        }
        // CONSUME needs both a successful operation and an actual drop in the tank.
        return success && source.getFluidAmount() < initial ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    private record Filled(ItemStack container, int amount) {}

    /**
     * Simulates filling one container and returns the filled item with the amount used, or null
     * when the container cannot take this fluid cleanly.
     */
    private static Filled fill(ItemStack original, FluidVariantKey key, int amount, ServerPlayer player) {
        var registries = player.registryAccess();
        // Glass bottles are filled through Create's generic item filling.
        if (original.is(Items.GLASS_BOTTLE)) {
            FluidStack fluid = key.stack(registries, amount);
            int needed = GenericItemFilling.getRequiredAmountForItem(player.level(), original.copyWithCount(1), fluid.copy());
            if (needed <= 0 || needed > amount) return null;
            ItemStack bottle = original.copyWithCount(1);
            ItemStack result = GenericItemFilling.fillItem(player.level(), needed, bottle, fluid);
            // The bottle copy must be used up and the fluid must drop by exactly the required
            // amount: needing 250 out of 1000 must leave 750.
            if (result.isEmpty() || result.getCount() != 1 || !bottle.isEmpty() || amount - fluid.getAmount() != needed) return null;
            return new Filled(result, needed);
        }
        try {
            var handler = FluidUtil.getFluidHandler(original.copyWithCount(1)).orElse(null);
            if (handler == null) return null;
            var initial = totals(handler, registries);
            // Fills with EXECUTE on the one-item copy; the result must be a single item that
            // gained exactly the filled amount of this fluid and nothing else.
            int filled = handler.fill(key.stack(registries, amount), IFluidHandler.FluidAction.EXECUTE);
            var result = handler.getContainer().copy();
            if (filled < 1 || filled > amount || result.getCount() != 1
                    || !delta(initial, totals(result, registries), key, filled)) return null;
            return new Filled(result, filled);
        } catch (RuntimeException | LinkageError failure) {
            capabilityFailure(original, failure);
            return null;
        }
    }

    /**
     * Logs only the item's registry id and the exception's class name.
     */
    private static void capabilityFailure(ItemStack stack, Throwable failure) {
        if (WARNED.add(stack.getItem())) {
            FeedMePackages.LOGGER.warn("FMP fluid container refused: item={} failure={}",
                    BuiltInRegistries.ITEM.getKey(stack.getItem()), failure.getClass().getSimpleName());
        }
    }

    /**
     * An empty stack or an item without a fluid handler counts as containing no fluid.
     */
    private static Map<FluidVariantKey, Long> totals(ItemStack stack, HolderLookup.Provider registries) {
        return stack.isEmpty() ? Map.of()
                : FluidUtil.getFluidHandler(stack.copy()).map(h -> totals(h, registries)).orElse(Map.of());
    }

    private static Map<FluidVariantKey, Long> totals(IFluidHandlerItem handler, HolderLookup.Provider registries) {
        int tanks = handler.getTanks();
        // Tank counts outside 0 to 128 are rejected; the exception is caught by fill and drain,
        // which then refuse the container.
        if (tanks < 0 || tanks > 128) throw new IllegalArgumentException("Unsupported container tank count");
        var contents = new LinkedHashMap<FluidVariantKey, Long>();
        for (int i = 0; i < tanks; i++) {
            FluidStack fluid = handler.getFluidInTank(i);
            // Amounts of the same variant across tanks are summed with addExact, so an overflow
            // throws instead of wrapping.
            if (!fluid.isEmpty()) contents.merge(FluidVariantKey.of(fluid, registries), (long) fluid.getAmount(), Math::addExact);
        }
        return contents;
    }

    // Checks that only the given fluid changed, by exactly the given amount.
    private static boolean delta(Map<FluidVariantKey, Long> before, Map<FluidVariantKey, Long> after,
                                 FluidVariantKey key, int change) {
        // For example, before {water: 1000} with change -250 expects {water: 750}; with change
        // -1000 the key is removed, so an emptied container that reports no fluid still matches.
        var expected = new LinkedHashMap<FluidVariantKey, Long>(before);
        long amount = expected.getOrDefault(key, 0L) + change;
        // A change larger than what was present can never match.
        if (amount < 0) return false;
        if (amount == 0) expected.remove(key); else expected.put(key, amount);
        return expected.equals(after);
    }
}
