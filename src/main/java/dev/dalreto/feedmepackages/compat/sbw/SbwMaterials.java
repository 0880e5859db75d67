/*
 * Lets a Superb Warfare gun draw ammunition from the player's material cache alongside its own
 * ammo sources. operator finds the single live, non-fake player who controls the gun: either the
 * player holding its stack, or the only seated user of that gun in a vehicle that supplies its own
 * ammo. append then wraps the native item handler so that cache slots follow the native ones. Guns
 * that ever received cache slots are remembered in SUPPLIED, so refreshCount keeps clearing their
 * cached backup ammo. On the server, counts and extractions open a fresh MaterialTransaction on
 * every call; clients read stacks from the supplier set by clientSources.
 */
package dev.dalreto.feedmepackages.compat.sbw;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.ammo.AmmoBoxItem;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.IItemHandler;

public final class SbwMaterials {
    private SbwMaterials() {}

    /**
     * Client source of cache stacks. It defaults to an empty list, so clients offer no cache slots
     * until clientSources installs a supplier.
     */
    private static Supplier<List<ItemStack>> client = List::of;

    public static void clientSources(Supplier<List<ItemStack>> value) {
        client = Objects.requireNonNull(value);
    }

    /**
     * Weak-keyed set: a GunData drops out once nothing else references it, and the synchronized
     * wrapper lets several threads share it.
     */
    private static final Set<GunData> SUPPLIED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Returns null when no single eligible player operates the gun. The hand check compares stack
     * identity with gun.stack, so an equal copy held in hand does not count.
     */
    public static Player operator(GunData gun, Entity supplier) {
        if (supplier instanceof Player player) {
            return !(player instanceof FakePlayer) && player.isAlive() && !player.isSpectator()
                    && (player.getMainHandItem() == gun.stack || player.getOffhandItem() == gun.stack) ? player : null;
        }
        // A non-player supplier qualifies only as a live vehicle that is its own ammo supplier.
        if (!(supplier instanceof VehicleEntity vehicle) || !vehicle.isAlive() || vehicle.getAmmoSupplier() != vehicle) return null;
        // A vehicle gun only has an operator when exactly one seated player uses it.
        Player result = null;
        for (int seat = 0; seat < vehicle.getOrderedPassengers().size(); seat++) {
            if (vehicle.getGunData(seat) != gun || !(vehicle.getNthEntity(seat) instanceof Player player) || player instanceof FakePlayer
                    || player.getVehicle() != vehicle || !player.isAlive() || player.isSpectator()) continue;
            // A second eligible seat means the gun is shared, so nobody counts as its operator.
            if (result != null) return null;
            result = player;
        }
        return result;
    }

    public static void refreshCount(GunData gun, Entity entity) {
        Player player = operator(gun, entity);
        // Setting -1 discards the cached backup ammo so that it is recounted. This happens for any
        // gun that was supplied before, even after its operator left, or while the operator's
        // access gate is active.
        if (SUPPLIED.contains(gun) || player instanceof ServerPlayer server && AccessGate.resolve(server).active())
            gun.cachedBackupAmmo = -1;
    }

    /**
     * Returns nativeSource unchanged whenever no cache slots can be offered. If nativeSource is
     * null, the cache handler is returned on its own.
     */
    public static IItemHandler append(IItemHandler nativeSource, GunData gun, Entity supplier) {
        if (!FmpConfig.sbwEnabled()) return nativeSource;
        Player player = operator(gun, supplier);
        if (player == null) return nativeSource;
        List<ItemStack> prototypes;
        if (player instanceof ServerPlayer server) {
            // Transactions are opened only on the server thread; calls from other threads see
            // native ammo only.
            if (!server.getServer().isSameThread()) return nativeSource;
            MaterialTransaction tx = MaterialTransaction.open(server).orElse(null);
            if (tx == null) return nativeSource;
            // Only items with a positive cached count become slots, and this list fixes the slot
            // order for the handler's lifetime.
            prototypes = tx.candidates(s -> !(s.getItem() instanceof AmmoBoxItem)).stream().filter(s -> tx.cacheAvailable(s) > 0).toList();
        } else if (player.level().isClientSide && supplier == player) prototypes = client.get();
        else return nativeSource;
        // Ammo boxes are filtered again so the client list follows the same rule. Copies keep the
        // prototypes apart from the source stacks.
        prototypes = prototypes.stream().filter(s -> !(s.getItem() instanceof AmmoBoxItem)).map(ItemStack::copy).toList();
        if (prototypes.isEmpty()) return nativeSource;
        // Recorded before returning so that refreshCount keeps invalidating this gun's count from
        // now on.
        SUPPLIED.add(gun);
        CacheSource extra = new CacheSource(gun, supplier, player, prototypes);
        return nativeSource == null ? extra : new Sources(nativeSource, extra);
    }

    // Native slots come first, cache slots follow them.
    private record Sources(IItemHandler nativeSource, IItemHandler cache) implements IItemHandler {
        /**
         * Example with 3 native slots and 2 cache slots: slot 1 maps to native slot 1, and slot 4
         * maps to cache slot 1.
         */
        private IItemHandler source(int slot) { return slot < nativeSource.getSlots() ? nativeSource : cache; }
        private int index(int slot) { return slot < nativeSource.getSlots() ? slot : slot - nativeSource.getSlots(); }
        @Override public int getSlots() { return nativeSource.getSlots() + cache.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return source(slot).getStackInSlot(index(slot)); }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return source(slot).extractItem(index(slot), amount, simulate); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return source(slot).insertItem(index(slot), stack, simulate); }
        @Override public int getSlotLimit(int slot) { return source(slot).getSlotLimit(index(slot)); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return source(slot).isItemValid(index(slot), stack); }
    }

    /**
     * Read-only view of the cache with one slot per prototype. It rejects every insertion.
     */
    private record CacheSource(GunData gun, Entity supplier, Player player, List<ItemStack> prototypes) implements IItemHandler {
        @Override public int getSlots() { return prototypes.size(); }
        @Override public ItemStack getStackInSlot(int slot) {
            // The slot turns empty as soon as the operator changes, so a handler kept after the
            // player leaves or swaps hands yields nothing.
            if (slot < 0 || slot >= prototypes.size() || operator(gun, supplier) != player) return ItemStack.EMPTY;
            ItemStack prototype = prototypes.get(slot);
            if (player instanceof ServerPlayer server) {
                MaterialTransaction tx = MaterialTransaction.open(server).orElse(null);
                // The count is read live from the cache rather than from the prototype, so it
                // follows what is available right now.
                int count = tx == null ? 0 : tx.cacheAvailable(prototype);
                return count > 0 ? prototype.copyWithCount(count) : ItemStack.EMPTY;
            }
            // On the client the prototype's own count is shown unchanged.
            return prototype.copy();
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack current = getStackInSlot(slot);
            // Negative amounts clamp to zero. For example, a request for 20 against 12 available
            // takes 12.
            int taken = Math.min(Math.max(0, amount), current.getCount());
            if (taken == 0) return ItemStack.EMPTY;
            if (simulate) return current.copyWithCount(taken);
            // Clients may simulate but never really extract.
            if (!(player instanceof ServerPlayer server)) return ItemStack.EMPTY;
            MaterialTransaction tx = MaterialTransaction.open(server).orElse(null);
            // The operator is checked again after the transaction opens. If taking or committing
            // fails, nothing is returned and the gun gets no ammo.
            if (tx == null || operator(gun, supplier) != player || !tx.takeCache(current, taken) || !tx.commit()) return ItemStack.EMPTY;
            FmpAdvancement.CACHE_AMMO.award(server);
            return current.copyWithCount(taken);
        }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    }
}
