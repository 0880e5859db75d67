/*
 * Server-side code that lets a recipe fill draw items from the player's cache by adding one extra
 * slot to the candidate slot list. append checks config, server thread, menu type and validity,
 * and the wanted count, then resolves access and takes a snapshot of the cache record. It finds
 * the first cell whose filter builds the same item and components as the wanted stack, and appends
 * a Source slot holding the unreserved amount. Source stays usable only while that snapshot, the
 * owner's menu and access handle, and the reservation epoch are all unchanged. On take, it
 * extracts the taken amount from the snapshot's state and writes it back to the ledger against the
 * snapshot's revision.
 */
package dev.dalreto.feedmepackages.compat.emi;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;

public final class EmiCacheSources {
    private EmiCacheSources() {
    }

    /**
     * Clamps the available amount into the range zero to limit, so the cast cannot overflow. For
     * example, available 100 and limit 16 gives 16, and available -3 gives 0.
     */
    private static int batch(long available, int limit) {
        return (int) Math.max(0, Math.min(available, limit));
    }

    public static boolean supported(AbstractContainerMenu menu) {
        return menu instanceof InventoryMenu || menu instanceof CraftingMenu || menu instanceof StonecutterMenu;
    }

    /** Appends at most one disposable server-owned candidate per cache. */
    public static List<Slot> append(Player player, List<Slot> original, ItemStack wanted) {
        // The wanted count must lie between 1 and min(64, max stack size). For an item that stacks
        // to 16, a request for 20 returns the original list unchanged.
        if (!FmpConfig.emiCraftingEnabled() || !(player instanceof ServerPlayer server)
                || !server.getServer().isSameThread() || !supported(player.containerMenu)
                || !player.containerMenu.stillValid(player) || wanted.isEmpty()
                || wanted.getCount() < 1 || wanted.getCount() > Math.min(64, wanted.getMaxStackSize())) return original;
        AccessGate.Result access = AccessGate.resolve(server);
        // Nothing is offered while reservations are operating on this cache.
        if (!access.active() || !CraftingService.enabled(server)
                || CraftingReservations.operating(access.handle().cacheId())) return original;
        CacheRecord record = CacheLedger.get(server.getServer()).find(access.handle().cacheId());
        // The first cell whose prototype matches ends the search. If that cell has nothing left
        // after reservations, later cells are never checked.
        for (int slot = 0; slot < record.state().cells().size(); slot++) {
            Cell<ItemVariantKey> cell = record.state().cells().get(slot);
            if (cell.filter() == null || cell.amount() <= 0) continue;
            ItemStack prototype;
            // A one-item prototype is built from the filter only for comparison, and cells whose
            // filter cannot be read are skipped.
            try { prototype = cell.filter().stack(server.registryAccess(), 1); }
            catch (IllegalArgumentException unreadable) { continue; }
            if (ItemStack.isSameItemSameComponents(wanted, prototype)) {
                // Subtracts the amount already reserved from the cell. For example, amount 40,
                // reserved 30 and wanted 16 gives 10.
                int count = batch(cell.amount() - CraftingReservations.reservedCache(access.handle().cacheId(), slot, null), wanted.getCount());
                if (count <= 0) return original;
                List<Slot> sources = new ArrayList<>(original);
                sources.add(new Source(server, access.handle(), record, slot, prototype.copyWithCount(count)));
                return sources;
            }
        }
        return original;
    }

    /**
     * A one-slot container holding a copy of the offered stack backs this slot, and the fields
     * record the state it was offered against.
     */
    private static final class Source extends Slot {
        private final ServerPlayer owner;
        private final CacheHandle handle;
        private final CacheRecord before;
        private final AbstractContainerMenu menu;
        private final ItemStack offered;
        private final int cell;
        /**
         * Reservation epoch at creation; pickup is refused once it moves on.
         */
        private final long epoch;
        /**
         * Set after a successful take so the same source cannot be taken twice.
         */
        private boolean spent;

        Source(ServerPlayer owner, CacheHandle handle, CacheRecord before, int cell, ItemStack offered) {
            super(new SimpleContainer(offered.copy()), 0, 0, 0);
            this.owner = owner;
            this.handle = handle;
            this.before = before;
            this.cell = cell;
            this.offered = offered.copy();
            this.menu = owner.containerMenu;
            this.epoch = CraftingReservations.epoch();
            // An index of -1 keeps this slot from claiming a position in the menu's slot list.
            this.index = -1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            AccessGate.Result access = AccessGate.resolve(owner);
            // The ledger record is compared by identity, so any replacement of the record, even
            // with equal contents, blocks pickup.
            return !spent && player == owner && owner.getServer().isSameThread()
                    && FmpConfig.emiCraftingEnabled() && owner.containerMenu == menu && menu.stillValid(owner)
                    && access.active() && handle.equals(access.handle())
                    && CacheLedger.get(owner.getServer()).find(handle.cacheId()) == before
                    && CraftingReservations.epoch() == epoch;
        }

        @Override
        public void onTake(Player player, ItemStack ignoredNativeSnapshot) {
            ItemStack remainder = getItem();
            // The taken amount is what left the backing container. For example, offered 10 with
            // remainder 4 gives 6.
            int amount = offered.getCount() - remainder.getCount();
            if (!mayPickup(player) || amount < 1 || amount > offered.getCount()
                    || (!remainder.isEmpty() && !ItemStack.isSameItemSameComponents(offered, remainder))) {
                throw new IllegalStateException("EMI cache source changed during native collection");
            }
            // Remove the taken amount from the cache record this source was offered from.
            CacheEdit<ItemVariantKey> edit = before.state().edit();
            // A partial extraction aborts before the ledger is touched.
            if (edit.extract(cell, amount) != amount) {
                throw new IllegalStateException("EMI cache source no longer available");
            }
            // The write is made against the snapshot's revision.
            CacheLedger.get(owner.getServer()).replace(handle, before.state().revision(), before.withState(edit.finish()));
            spent = true;
        }
    }
}
