/*
 * Exposes cache cells as extra inventory slots to foreign crafting-transfer code and turns one
 * confirmed placement into a ledger debit. countView and preview only wrap an inventory for
 * counting. prepare checks config, access, reservations and the target slot, then returns a
 * Transfer whose View holds a single trimmed cache offer. The foreign code edits that View,
 * optionally reporting backpack reads and writes, then calls place(), which totals what was taken
 * from inventory, cache and backpack and publishes only when the total equals the requested count.
 * close() passes a transfer with unplaced backpack removals to the transfer context, and
 * returnPublishedNativeDebits hands those items back.
 */
package dev.dalreto.feedmepackages.compat.fxntstorage;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Lets foreign crafting-transfer code draw recipe inputs from the player's cache.
 *
 * <p>The ledger is debited only for a placement into the prepared slot.  If the
 * native placement throws, the debit is rolled back while the destination is
 * still empty; after an unrecognized destination change the debit stays, so no
 * item can be duplicated.
 */
public final class FxntMaterials {
    private FxntMaterials() {}

    /**
     * Clamps a long availability into 0..limit as an int: 300 available with limit 128 gives 128,
     * and a negative balance after reservations gives 0.
     */
    private static int batch(long available, int limit) {
        return (int) Math.max(0L, Math.min(available, limit));
    }

    /**
     * Cell index in the cache, or -1 for preview hints, plus a stack copied on construction and on
     * every read, so no holder can change an offer's count through it.
     */
    public record Offer(int cell, ItemStack stack) {
        public Offer {
            stack = stack.copy();
        }

        public ItemStack stack() {
            return stack.copy();
        }
    }

    /**
     * Yields offers for each non-empty filtered cell: the cell's amount minus what crafting
     * reservations hold, capped by sourceLimit, split into stack-sized offers tagged with the cell
     * index.
     */
    private static List<Offer> available(ServerPlayer player, CacheRecord record, List<Ingredient> wanted) {
        ArrayList<Offer> result = new ArrayList<>();
        for (int slot = 0; slot < record.state().cells().size(); slot++) {
            Cell<ItemVariantKey> cell = record.state().cells().get(slot);
            if (cell.filter() == null || cell.amount() <= 0) continue;
            try {
                ItemStack stack = cell.filter().stack(player.registryAccess(), 1);
                int free = batch(cell.amount()
                        - CraftingReservations.reservedCache(record.state().id(), slot, null),
                        sourceLimit(stack, wanted));
                addOffers(result, slot, stack, free);
            } catch (IllegalArgumentException unreadable) {
                // Unreadable stored data must not block other cells.
                FeedMePackages.LOGGER.debug("FMP skipped unreadable fxnt source cell {}", slot);
            }
        }
        return result;
    }

    private static int sourceLimit(ItemStack stack, List<Ingredient> wanted) {
        // At most nine matching inputs, each capped at one stack of up to 64 items.
        int inputs = (int) wanted.stream().filter(ingredient -> ingredient.test(stack)).count();
        // Three matching ingredients and a max stack size of 16 give 48; a stack matched by no
        // ingredient gets 0 and produces no offers.
        return Math.min(inputs, 9) * Math.min(stack.getMaxStackSize(), 64);
    }

    private static void addOffers(List<Offer> offers, int cell, ItemStack stack, int count) {
        // Split the count into offers of at most one stack each.
        while (count > 0) {
            int batch = Math.min(count, stack.getMaxStackSize());
            offers.add(new Offer(cell, stack.copyWithCount(batch)));
            count -= batch;
        }
    }

    /** Existing foreign menus observe cache items, but cannot alter cache state. */
    public static Inventory countView(Inventory original, List<Ingredient> wanted) {
        // Any failed precondition returns the original inventory unchanged, so foreign code sees
        // only the player's own items.
        if (!FmpConfig.fxntMaterialsEnabled() || !FxntTransferContext.cacheAllowed()
                || !(original.player instanceof ServerPlayer player) || wanted.isEmpty()) return original;
        AccessGate.Result access = AccessGate.resolve(player);
        if (!access.active() || !CraftingService.enabled(player)
                || CraftingReservations.operating(access.handle().cacheId())) return original;
        return new View(original, available(player, CacheLedger.get(player.getServer()).find(access.handle().cacheId()),
                wanted));
    }

    /** Availability-only view built from hinted stacks; its offers are not backed by a cache cell. */
    public static Inventory preview(Inventory original, List<ItemStack> hints, List<Ingredient> wanted) {
        // Each hint contributes at most its own count, still capped by sourceLimit; with no usable
        // hints the original inventory is returned.
        ArrayList<Offer> offers = new ArrayList<>();
        for (ItemStack stack : hints) {
            if (!stack.isEmpty()) addOffers(offers, -1, stack, Math.min(stack.getCount(), sourceLimit(stack, wanted)));
        }
        return offers.isEmpty() ? original : new View(original, offers);
    }

    /** Copy of the player inventory with reserved slots hidden and cache offers appended. */
    public static final class View extends Inventory {
        private final Inventory original;
        private final List<ItemStack> before;
        private final List<ItemStack> values;
        private final List<Offer> offers;
        /**
         * Inventory slots reserved for crafting when the view was built; they are shown empty and
         * never count as changed.
         */
        private final BitSet reserved = new BitSet();

        private View(Inventory original, List<Offer> offers) {
            super(original.player);
            this.original = original;
            this.offers = List.copyOf(offers);
            before = new ArrayList<>();
            values = new ArrayList<>();
            for (int slot = 0; slot < original.getContainerSize(); slot++) {
                ItemStack stack = original.getItem(slot);
                // before keeps the real stack even for reserved slots, so the snapshot reflects
                // the inventory rather than the hidden empty.
                before.add(stack.copy());
                if (original.player instanceof ServerPlayer server
                        && CraftingReservations.reservedInventory(server, slot) > 0) reserved.set(slot);
                values.add(reserved.get(slot) ? ItemStack.EMPTY : stack.copy());
            }
            for (Offer offer : offers) values.add(offer.stack());
        }

        @Override
        public int getContainerSize() {
            return values.size();
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot >= 0 && slot < values.size() ? values.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot >= 0 && slot < values.size()) values.set(slot, stack.copy());
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            // Splits the stored stack in place; an out-of-range slot yields an empty stack.
            return getItem(slot).split(Math.max(0, count));
        }

        /**
         * Valid only for inventory slots below before.size(); offer slots are compared in place()
         * instead.
         */
        private boolean changed(int slot) {
            return !reserved.get(slot) && !ItemStack.matches(before.get(slot), values.get(slot));
        }

        /**
         * False if any slot this view changed has moved in the real inventory since the snapshot,
         * which makes place() abandon the transfer.
         */
        private boolean current() {
            for (int slot = 0; slot < before.size(); slot++) {
                if (changed(slot) && !ItemStack.matches(before.get(slot), original.getItem(slot))) return false;
            }
            return true;
        }

        /**
         * Writes each changed slot's new count onto the live stack in the real inventory, clearing
         * the slot when it reached zero; place() has already checked that every change is a
         * decrease of the same item.
         */
        private void publish() {
            for (int slot = 0; slot < before.size(); slot++) {
                ItemStack next = values.get(slot);
                if (!changed(slot)) continue;
                original.getItem(slot).setCount(next.getCount());
                if (next.isEmpty()) original.setItem(slot, ItemStack.EMPTY);
            }
            original.setChanged();
        }

        /**
         * First checks that every changed slot still holds exactly what publish() wrote and throws
         * before touching anything if not; only then puts back the snapshot count, or a copy of
         * the snapshot stack where the slot was emptied.
         */
        private void restore() {
            for (int slot = 0; slot < before.size(); slot++) {
                if (changed(slot) && !ItemStack.matches(values.get(slot), original.getItem(slot))) {
                    throw new IllegalStateException("Foreign transfer changed inventory during placement");
                }
            }
            for (int slot = 0; slot < before.size(); slot++) {
                if (!changed(slot)) continue;
                ItemStack live = original.getItem(slot);
                if (live.isEmpty()) original.setItem(slot, before.get(slot).copy());
                else live.setCount(before.get(slot).getCount());
            }
            original.setChanged();
        }
    }

    /**
     * Ties one prepared placement to the player, cache record, reservation epoch, open menu and
     * target slot captured at preparation; place() proceeds only while all of them still hold.
     */
    public static final class Transfer implements AutoCloseable {
        private final ServerPlayer player;
        private final CacheHandle handle;
        private final CacheLedger ledger;
        private final CacheRecord before;
        private final long epoch;
        private final Slot target;
        private final AbstractContainerMenu menu;
        private final int requested;
        private final View view;
        private final IItemHandlerModifiable backpack;
        /**
         * Backpack slot contents recorded by read(), keyed by slot and consumed by the matching
         * wrote().
         */
        private final Map<Integer, ItemStack> reads = new HashMap<>();
        /**
         * Backpack removals accepted by wrote(); place() counts them towards the requested amount.
         */
        private final List<ItemStack> removed = new ArrayList<>();
        private boolean placed;
        private boolean closed;
        private boolean uncertainDestination;
        private boolean nativeReturned;

        private Transfer(ServerPlayer player, CacheHandle handle, CacheRecord before, Slot target,
                int requested, View view, IItemHandlerModifiable backpack) {
            this.player = player;
            this.handle = handle;
            this.before = before;
            this.target = target;
            this.requested = requested;
            this.view = view;
            this.ledger = CacheLedger.get(player.getServer());
            this.epoch = CraftingReservations.epoch();
            this.menu = player.containerMenu;
            this.backpack = backpack;
        }

        public Inventory inventory() {
            return view;
        }

        public boolean placed() {
            return placed;
        }

        public void read(IItemHandlerModifiable source, int slot, ItemStack stack) {
            // Ignored for any other handler and after close.
            if (source == backpack && !closed) reads.put(slot, stack.copy());
        }

        public void wrote(IItemHandlerModifiable source, int slot, ItemStack intendedRemainder) {
            // A write counts only after a read of the same slot and while the slot still holds the
            // same item. Read 32 with intended remainder 20 and live 20 gives expected and actual
            // 12, recorded if requested is at least 12; live 15 gives actual 17, above expected,
            // and is ignored.
            if (source != backpack || closed) return;
            ItemStack old = reads.remove(slot);
            if (old == null || old.isEmpty()) return;
            ItemStack live = source.getStackInSlot(slot);
            if ((!live.isEmpty() && !ItemStack.isSameItemSameComponents(old, live))
                    || (!intendedRemainder.isEmpty()
                    && !ItemStack.isSameItemSameComponents(old, intendedRemainder))) {
                return; // Another interaction changed the slot; ignore this write.
            }
            int expected = old.getCount() - intendedRemainder.getCount();
            int actual = old.getCount() - live.getCount();
            if (actual > 0 && actual <= expected && expected <= requested) removed.add(old.copyWithCount(actual));
        }

        @Override
        public void close() {
            // Idempotent; only backpack removals are handed on here, because cache and inventory
            // debits happen inside place(), which rolls them back itself.
            if (closed) return;
            closed = true;
            if (!placed && !uncertainDestination && !removed.isEmpty()) {
                // Items already taken from the backpack are handed back later.
                FxntTransferContext.deferFailed(this);
            }
        }

        /** Returns items removed from the backpack once, unless placed or the destination is uncertain. */
        void returnPublishedNativeDebits() {
            // The flag limits the return to once; after a placement or an uncertain destination
            // the removed items are kept.
            if (nativeReturned || placed || uncertainDestination) return;
            nativeReturned = true;
            for (ItemStack stack : removed) player.getInventory().placeItemBackInInventory(stack.copy());
        }

        public void place(Slot destination, ItemStack stack, Consumer<ItemStack> nativePlacement) {
            // Returns without changing anything when any captured context differs: slot, menu,
            // target emptiness, stack size, access handle, ledger record identity, reservation
            // epoch or the real inventory behind the view.
            if (closed || placed || destination != target || player.containerMenu != menu
                    || !menu.stillValid(player) || !target.getItem().isEmpty()
                    || stack.getCount() != requested) return;
            AccessGate.Result access = AccessGate.resolve(player);
            if (!access.active() || !handle.equals(access.handle())
                    || ledger.find(handle.cacheId()) != before || epoch != CraftingReservations.epoch()
                    || !view.current()) return;

            // The edit starts from the captured record's state and is published only after every
            // source checks out.
            CacheEdit<ItemVariantKey> edit = before.state().edit();
            int used = 0;
            for (int slot = 0; slot < view.before.size(); slot++) {
                ItemStack old = view.before.get(slot);
                ItemStack next = view.values.get(slot);
                // An inventory slot may only shrink, and only for the same item as the placed
                // stack.
                if (!view.changed(slot)) continue;
                if ((!next.isEmpty() && !ItemStack.isSameItemSameComponents(old, next))
                        || next.getCount() > old.getCount()
                        || !ItemStack.isSameItemSameComponents(old, stack)) return;
                used += old.getCount() - next.getCount();
            }
            for (int i = 0; i < view.offers.size(); i++) {
                Offer offer = view.offers.get(i);
                ItemStack rest = view.values.get(view.before.size() + i);
                int taken = offer.stack.getCount() - rest.getCount();
                if (taken < 0 || taken > offer.stack.getCount()
                        || (taken > 0 && !ItemStack.isSameItemSameComponents(offer.stack, stack))
                        || (!rest.isEmpty() && !ItemStack.isSameItemSameComponents(offer.stack, rest))) return;
                // A short extraction from the cell aborts before anything is published.
                if (edit.extract(offer.cell, taken) != taken) return;
                used += taken;
            }
            for (ItemStack physical : removed) {
                if (!ItemStack.isSameItemSameComponents(physical, stack)) return;
                used += physical.getCount();
            }
            // Requested 16 is met by 10 from an inventory slot, 6 from an offer and none from the
            // backpack; a total of 15 or 17 aborts.
            if (used != requested) return;

            // The cache debit is published first, then the inventory, and only then does the
            // native placement run, so a throwing placement is handled by the branches below.
            CacheRecord published = before.withState(edit.finish());
            ledger.replace(handle, before.state().revision(), published);
            view.publish();
            try {
                nativePlacement.accept(stack);
                placed = true;
            } catch (RuntimeException | Error failed) {
                // The stack reached the slot despite the exception, so the debit stands.
                if (ItemStack.matches(target.getItem(), stack)) {
                    placed = true;
                } else if (target.getItem().isEmpty() && ledger.find(handle.cacheId()) == published) {
                    view.restore();
                    // The restored state gets a revision one past the published one, e.g. 8
                    // becomes 9, so the ledger revision keeps rising.
                    CacheState<ItemVariantKey> restored = before.state().withRevision(published.state().revision() + 1L);
                    ledger.replace(handle, published.state().revision(), before.withState(restored));
                } else {
                    // The destination changed in an unrecognized way; a refund
                    // could duplicate items, so the debit stays.
                    uncertainDestination = true;
                    FeedMePackages.LOGGER.error("FMP foreign transfer failed after an "
                            + "unrecognized destination mutation; refusing a duplicate refund");
                }
                // The failure is rethrown in every branch.
                throw failed;
            }
        }
    }

    /**
     * Without a backpack, offers smaller than the shortfall are skipped.
     */
    public static Transfer prepare(Ingredient ingredient, int index, int amount,
            Inventory inventory, List<Slot> destinations) {
        return prepare(ingredient, index, amount, inventory, null, destinations);
    }

    public static Transfer prepare(Ingredient ingredient, int index, int amount,
            Inventory inventory, IItemHandlerModifiable backpack, List<Slot> destinations) {
        // Returns null whenever the cache is not needed or cannot be used; amount must be 1..64
        // and index must select a destination.
        if (!FmpConfig.fxntMaterialsEnabled() || !FxntTransferContext.cacheAllowed()
                || !(inventory.player instanceof ServerPlayer player)
                || amount < 1 || amount > 64 || index < 0 || index >= destinations.size()) return null;
        Slot target = destinations.get(index);
        // Only an empty slot owned by the open menu can be tied to this single placement.
        if (!player.containerMenu.slots.contains(target) || !target.getItem().isEmpty()) return null;
        AccessGate.Result access = AccessGate.resolve(player);
        if (!access.active() || !CraftingService.enabled(player)
                || CraftingReservations.operating(access.handle().cacheId())) return null;
        CacheRecord record = CacheLedger.get(player.getServer()).find(access.handle().cacheId());
        List<Offer> offers = available(player, record, List.of(ingredient));

        // Count what the inventory already supplies; reserved slots or mixed variants abort.
        ItemStack chosen = ItemStack.EMPTY;
        int remaining = amount;
        // Scanning stops once the amount is covered; a reserved slot met before then, or a second
        // matching variant, aborts.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (CraftingReservations.reservedInventory(player, slot) > 0) return null;
            if (stack.isEmpty() || !ingredient.test(stack)) continue;
            if (chosen.isEmpty()) chosen = stack;
            if (!ItemStack.isSameItemSameComponents(chosen, stack)) return null;
            remaining -= Math.min(remaining, stack.getCount());
        }
        if (remaining == 0) return null; // The inventory alone covers the amount.
        for (Offer offer : offers) {
            // With a backpack, an offer smaller than the shortfall is still taken, since backpack
            // removals reported later can supply the rest.
            if (offer.stack.getCount() < remaining && backpack == null) continue;
            if (!chosen.isEmpty() && !ItemStack.isSameItemSameComponents(chosen, offer.stack)) continue;
            // A size or slot rejection on the first otherwise suitable offer ends preparation
            // instead of trying later offers.
            if (amount > offer.stack.getMaxStackSize()
                    || amount > target.getMaxStackSize(offer.stack)
                    || !target.mayPlace(offer.stack)) return null;
            // Amount 16 with 10 already in the inventory leaves 6, so a 64-item offer is trimmed
            // to 6 in the view.
            View view = new View(inventory, List.of(new Offer(offer.cell,
                    offer.stack.copyWithCount(Math.min(remaining, offer.stack.getCount())))));
            // record becomes the snapshot that place() compares with the ledger by identity.
            return new Transfer(player, access.handle(), record, target, amount, view, backpack);
        }
        return null;
    }
}
