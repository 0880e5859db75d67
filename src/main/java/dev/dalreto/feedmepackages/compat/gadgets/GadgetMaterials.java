/*
 * Lets gadgets draw materials from a player's cache. On the server thread, fill tries to cover a
 * list of required stacks through a MaterialTransaction, and count adds cached stock to the
 * gadget's own count. On a client, count instead sums stacks from a supplier registered through
 * clientSources. Placement snapshots a gadget placement so a rejected one can be put back.
 */
package dev.dalreto.feedmepackages.compat.gadgets;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.consumption.MaterialTransaction;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/** Gadgets adapter that lets gadgets draw materials from the cache. */
public final class GadgetMaterials {
    /**
     * Starts as an empty list, so client-side counts add nothing until a supplier is registered.
     */
    private static Supplier<List<ItemStack>> clientSources = List::of;

    private GadgetMaterials() {}
    public static void clientSources(Supplier<List<ItemStack>> source) { clientSources = Objects.requireNonNull(source); }
    public static boolean enabled() { return OptionalMixins.gadgetsCompatible() && FmpConfig.gadgetsEnabled(); }
    /**
     * Adds an active AccessGate check to the conditions that fill and count apply.
     */
    public static boolean guard(Player player) { return enabled() && player instanceof ServerPlayer server && server.getServer().isSameThread() && AccessGate.resolve(server).active(); }

    public static void fill(Player player, List<ItemStack> remaining, boolean simulate) {
        if (remaining.isEmpty() || !enabled() || !(player instanceof ServerPlayer server) || !server.getServer().isSameThread()) return;
        var tx = MaterialTransaction.open(server).orElse(null);
        if (tx == null) return;
        // Works all-or-nothing. The first empty stack, non-positive count or amount the cache
        // cannot supply returns before any commit and leaves remaining untouched.
        for (ItemStack material : remaining) if (material.isEmpty() || material.getCount() <= 0 || !tx.takeCache(material, material.getCount())) return;
        // Clearing remaining tells the caller everything is covered. In simulate mode commit is
        // never called, because the check short-circuits.
        if (simulate || tx.commit()) remaining.clear();
    }

    public static int count(Player player, ItemStack prototype, int nativeCount) {
        if (prototype.isEmpty() || !OptionalMixins.gadgetsCompatible() || player.isSpectator()) return nativeCount;
        long cached = 0L;
        if (player instanceof ServerPlayer server) {
            if (!enabled() || !server.getServer().isSameThread()) return nativeCount;
            // Uses the cache amount from a freshly opened transaction, or 0 when none can be
            // opened.
            cached = MaterialTransaction.open(server).map(tx -> tx.cacheAvailable(prototype)).orElse(0);
        } else if (player.level().isClientSide) {
            for (ItemStack stack : clientSources.get()) {
                // Only stacks with the same item and components count, so stacks carrying
                // different data are skipped.
                if (ItemStack.isSameItemSameComponents(stack, prototype)) cached += stack.getCount();
            }
        }
        // Negative native counts count as 0, and the sum is clamped. For example, 2,000,000,000
        // native plus 500,000,000 cached gives 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, nativeCount) + cached);
    }

    /** Snapshot of a gadget placement that can be rolled back when it is rejected. */
    public record Placement(BlockSnapshot before, Level level, BlockState placedState, BlockEntity placedEntity) {
        public void restoreIfOwned() {
            // Restores only if the block entity and state at that position are still the ones this
            // placement produced. With no placed entity, nothing is restored.
            if (placedEntity == null || level.getBlockEntity(before.getPos()) != placedEntity
                    || !level.getBlockState(before.getPos()).equals(placedState)) return;
            // A failed restore is only logged; the caller gets no signal.
            if (!before.restore()) FeedMePackages.LOGGER.error("FMP could not restore rejected gadget placement at {}", before.getPos());
        }
    }
}
