/*
 * Adds extra TaCZ ammo to the item handler a gun draws from. ready() resolves the ammo and
 * ammo-box interfaces and the fit check once, and accepts uses them to pick loose ammo that fits a
 * gun. For players, append wraps the native handler in Sources, which keeps the native slots and
 * adds virtual slots after them. On the server those slots are backed by a MaterialTransaction's
 * cache; on the client they come from the supplier installed through clientSources, which also
 * feeds clientHints. Maid actors are handed to MaidInventorySource instead. A reflective error
 * sets failed, turning the port off for good.
 */
package dev.dalreto.feedmepackages.compat.tacz;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidInventorySource;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.storage.CacheHandle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

public final class TaczMaterials {
    private record Api(Class<?> ammo, Class<?> box, Method matches) { }

    private static Api api;

    private static boolean attempted;

    /**
     * volatile because append reads it outside the synchronized ready().
     */
    private static volatile boolean failed;

    /**
     * Yields no stacks until clientSources installs a supplier; it is read afresh on every call.
     */
    private static Supplier<List<ItemStack>> clientSources = List::of;

    private TaczMaterials() {
    }

    public static void clientSources(Supplier<List<ItemStack>> sources) {
        clientSources = Objects.requireNonNull(sources);
    }

    /**
     * synchronized so the one-time lookup runs once across threads. It needs the tacz mod loaded
     * and the mixin check passing.
     */
    public static synchronized boolean ready() {
        if (!ModList.get().isLoaded("tacz") || !OptionalMixins.taczCompatible() || failed) return false;

        if (!attempted) {
            attempted = true;

            try {
                var ammo = Class.forName("com.tacz.guns.api.item.IAmmo");
                api = new Api(
                    ammo,
                    Class.forName("com.tacz.guns.api.item.IAmmoBox"),
                    ammo.getMethod("isAmmoOfGun", ItemStack.class, ItemStack.class)
                );
            } catch (ReflectiveOperationException | LinkageError exception) {
                unavailable(exception);
            }
        }

        return api != null && !failed;
    }

    private static void unavailable(Throwable cause) {
        if (!failed) {
            FeedMePackages.LOGGER.warn("FMP TaCZ material port disabled: public ammo API failed", cause);
        }

        failed = true;
    }

    /**
     * Accepts only non-empty loose ammo. Anything that is also an ammo box is refused. Copies go
     * to the reflective call so the caller's stacks are left as they were.
     */
    private static boolean accepts(ItemStack gun, ItemStack stack) {
        if (stack.isEmpty() || !api.ammo.isInstance(stack.getItem()) || api.box.isInstance(stack.getItem())) return false;

        try {
            return (boolean) api.matches.invoke(stack.getItem(), gun.copy(), stack.copy());
        } catch (ReflectiveOperationException | LinkageError exception) {
            unavailable(exception);
            return false;
        }
    }

    public static List<ItemStack> clientHints(ItemStack gun) {
        if (!ready() || gun.isEmpty()) return List.of();

        return clientSources.get().stream()
            .filter(stack -> accepts(gun, stack))
            .map(ItemStack::copy)
            .toList();
    }

    /**
     * Chooses the handler the gun reloads from, with requested capping each candidate's share. The
     * server path needs the config enabled, the server thread and an open transaction. The client
     * path uses the client supplier. Any unmet check returns original unchanged.
     */
    public static Object append(final LivingEntity actor, final ItemStack gun, final Object original, final int requested) {
        if (MaidCompatibility.isMaid(actor) && original instanceof IItemHandler inventory && requested > 0 && !gun.isEmpty()
            && FmpConfig.taczAmmoEnabled() && ready()) {
            return MaidInventorySource.ammo(actor, inventory, stack -> accepts(gun, stack), requested);
        }

        if (!(actor instanceof Player player) || !(original instanceof IItemHandler nativeHandler) || requested <= 0
            || gun.isEmpty() || player.isSpectator() || !ready()) {
            return original;
        }

        var segments = new ArrayList<Segment>();
        CacheHandle handle = null;
        int slots = nativeHandler.getSlots();

        if (player instanceof ServerPlayer server) {
            if (!FmpConfig.taczAmmoEnabled() || !server.getServer().isSameThread()) return original;

            var transaction = MaterialTransaction.open(server).orElse(null);
            if (transaction == null) return original;

            handle = transaction.handle();
            for (var candidate : transaction.candidates(stack -> accepts(gun, stack))) {
                // Limited by both requested and the cache's current stock. Example: requested 30
                // with 100 cached gives a 30-item, one-slot segment.
                var amount = Math.min(requested, transaction.cacheAvailable(candidate));
                slots = append(segments, slots, candidate, amount);
            }
        } else if (player.level().isClientSide) {
            for (var candidate : clientSources.get()) {
                if (accepts(gun, candidate)) {
                    slots = append(segments, slots, candidate, Math.min(requested, candidate.getCount()));
                }
            }
        } else {
            return original;
        }

        // accepts may have set failed while segments were built; the wrapper is dropped then.
        return failed ? original : new Sources(player, nativeHandler, handle, segments, slots);
    }

    /**
     * Adds ceil(amount / maxStackSize) virtual slots from start and returns the next free index.
     * Example: amount 100, size 64 gives (100 + 63) / 64 = 2 slots, so start 41 returns 43. The
     * slot count is capped so start + slots fits an int, and the stored amount is trimmed to what
     * the kept slots hold.
     */
    private static int append(List<Segment> segments, int start, ItemStack stack, int amount) {
        if (amount <= 0) return start;

        var size = stack.getMaxStackSize();
        var count = (long) amount + size - 1L;
        int slots = (int) Math.min(count / size, Integer.MAX_VALUE - (long) start);
        if (slots > 0) {
            segments.add(new Segment(
                stack.copyWithCount(1),
                start,
                slots,
                size,
                (int) Math.min(amount, (long) slots * size)
            ));
        }

        return start + slots;
    }

    /**
     * prototype is a one-item template. at gives a slot's share, with full stacks first and the
     * remainder last. For size 64 and amount 100 from slot 41: slot 41 gives 64, slot 42 gives 36.
     * Long math keeps the product from overflowing.
     */
    private record Segment(ItemStack prototype, int start, int slots, int size, int amount) {
        int at(int slot) {
            return (int) Math.min(size, amount - (long) (slot - start) * size);
        }
    }

    /**
     * Serves native slots from original, less crafting reservations, and virtual slots from the
     * segments.
     */
    private static final class Sources implements IItemHandler {
        private final Player player;

        private final IItemHandler original;

        private final CacheHandle handle;

        private final List<Segment> segments;

        private final int slots;

        /**
         * Per virtual slot, what this instance already took, so repeated reads shrink.
         */
        private final Map<Integer, Integer> extracted = new HashMap<>();

        Sources(Player player, IItemHandler original, CacheHandle handle, List<Segment> segments, int slots) {
            this.player = player;
            this.original = original;
            this.handle = handle;
            this.segments = List.copyOf(segments);
            this.slots = slots;
        }

        @Override
        public int getSlots() {
            return slots;
        }

        /**
         * Out-of-range slots throw. Null means a native slot, since segments begin at the native
         * slot count.
         */
        private Segment segment(int slot) {
            if (slot < 0 || slot >= slots) throw new IndexOutOfBoundsException(slot);

            for (var segment : segments) {
                if (slot >= segment.start && slot - segment.start < segment.slots) return segment;
            }

            return null;
        }

        /**
         * Matches by identity among the server player's main items, so only a live stack returned
         * by original gets its reservation; anything else counts 0.
         */
        private int reserved(ItemStack stack) {
            if (!(player instanceof ServerPlayer server) || stack.isEmpty()) return 0;

            for (int i = 0; i < server.getInventory().items.size(); i++) {
                if (server.getInventory().items.get(i) == stack) return CraftingReservations.reservedInventory(server, i);
            }

            return 0;
        }

        /**
         * Opens a fresh transaction per call and accepts it only if its cache handle equals the
         * one captured in append. Otherwise virtual slots read empty and yield nothing. On the
         * client this always returns null.
         */
        private MaterialTransaction transaction() {
            if (!(player instanceof ServerPlayer server) || !FmpConfig.taczAmmoEnabled() || !TaczMaterials.ready()) return null;

            var tx = MaterialTransaction.open(server).orElse(null);
            return tx == null || !tx.handle().equals(handle) ? null : tx;
        }

        private int remaining(int slot, Segment segment) {
            return Math.max(0, segment.at(slot) - extracted.getOrDefault(slot, 0));
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            var segment = segment(slot);
            if (segment == null) {
                var stack = original.getStackInSlot(slot);
                int reserve = reserved(stack);
                if (reserve <= 0) return stack;
                // Any reservation hides an ammo box entirely rather than lowering its count.
                if (TaczMaterials.api.box.isInstance(stack.getItem())) return ItemStack.EMPTY;

                return stack.copyWithCount(Math.max(0, stack.getCount() - reserve));
            }

            int amount = remaining(slot, segment);
            // Server reads are also capped by live cache stock; the client shows the snapshot less
            // extractions.
            if (player instanceof ServerPlayer) {
                var tx = transaction();
                amount = tx == null ? 0 : Math.min(amount, tx.cacheAvailable(segment.prototype));
            }

            return segment.prototype.copyWithCount(amount);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Virtual slots refuse insertion by handing the stack back.
            return segment(slot) == null ? original.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0) return ItemStack.EMPTY;

            var segment = segment(slot);
            if (segment == null) {
                var stack = original.getStackInSlot(slot);
                // Native extraction leaves the reserved part in place.
                return original.extractItem(slot, Math.min(amount, Math.max(0, stack.getCount() - reserved(stack))), simulate);
            }

            var tx = transaction();
            if (tx == null) return ItemStack.EMPTY;

            int take = Math.min(amount, Math.min(remaining(slot, segment), tx.cacheAvailable(segment.prototype)));
            // A simulation only checks amounts. A real take needs both takeCache and commit to
            // succeed, else nothing is returned and extracted is unchanged.
            if (take <= 0 || !simulate && (!tx.takeCache(segment.prototype, take) || !tx.commit())) return ItemStack.EMPTY;

            if (!simulate) {
                extracted.merge(slot, take, Integer::sum);
                // The cast holds because transaction() returns null for non-server players.
                FmpAdvancement.CACHE_AMMO.award((ServerPlayer) player);
            }

            return segment.prototype.copyWithCount(take);
        }

        @Override
        public int getSlotLimit(int slot) {
            var segment = segment(slot);
            // Virtual slots report the prototype's max stack size.
            return segment == null ? original.getSlotLimit(slot) : segment.size;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Virtual slots accept no item.
            return segment(slot) == null && original.isItemValid(slot, stack);
        }
    }
}
