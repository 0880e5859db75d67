/*
 * Runs a non-block material chosen for the pocket pallet through the game's own item-use code as
 * if it were held in the main hand, with at most one open session per player on each thread.
 * `perform` builds a `Use` that holds a one-item copy of the selection and, on the server, a cache
 * lease. While `HAND` is set, the two `hand` accessors send main-hand reads and writes to that
 * copy. `nativeTick` and `tick` keep a multi-tick use open only while the session stays valid, and
 * `settle`, reached from `perform`, the tick hooks or `forget`, ends the session and on the server
 * pays for changed material.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.interaction.InventoryTransfer;
import dev.dalreto.feedmepackages.item.PocketPalletItem;
import dev.dalreto.feedmepackages.network.PalletNetwork;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EnderEyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/// Per-use item authorization lifetime. Authorization, material snapshot, ledger
/// lease, start, completion/cancellation and finish all belong to one logical use;
/// on the client a freshly started use is kept alive for a few ticks until
/// `player.isUsingItem()` confirms it. A new start while a previous use is still
/// open is rejected, so the sequence is cleared by a single completion or
/// cancellation rather than by generic input state.
public final class PalletUse {
    private PalletUse() {}

    /**
     * Keyed by object identity, so each `Player` instance has at most one open `Use`; `perform`
     * refuses to start while an entry exists.
     */
    private static final ThreadLocal<Map<Player, Use>> SESSIONS = ThreadLocal.withInitial(IdentityHashMap::new);
    /**
     * Set only while native code runs inside `perform` or `nativeTick`. A non-null value makes
     * `intercept` return false and `nativeTick` pass straight through, so a nested call is not
     * redirected a second time.
     */
    private static final ThreadLocal<Use> HAND = new ThreadLocal<>();
    /// Installed by the client package.
    private static Supplier<ItemStack> clientSelection = () -> ItemStack.EMPTY;

    public static void clientSelection(Supplier<ItemStack> selection) { clientSelection = selection; }

    /**
     * Empty and damageable stacks are refused. The `getClass() == Item.class` test matches only
     * plain items, so an `Item` subclass passes only through one of the other tests, such as a
     * food component.
     */
    public static boolean supported(ItemStack stack) {
        Item item = stack.getItem();
        return !stack.isEmpty() && !stack.isDamageableItem() && (item instanceof BlockItem
                || item.getClass() == Item.class || item instanceof EnderEyeItem
                || item instanceof BucketItem || item instanceof MilkBucketItem
                || item instanceof PotionItem
                || stack.has(DataComponents.FOOD));
    }

    /**
     * On the server a fluid choice yields an empty stack, which `supported` then rejects. The
     * client reads whatever supplier was installed, which defaults to empty.
     */
    public static ItemStack selected(Player player) {
        if (player instanceof ServerPlayer server) {
            var choice = PalletService.choice(server);
            return choice != null && choice.fluid() == null
                    ? choice.key().stack(server.registryAccess(), 1) : ItemStack.EMPTY;
        }
        return clientSelection.get();
    }

    /// Blocks are left to the world-placement transaction. All other supported
    /// materials go through the authorized-use path on both sides.
    public static boolean intercept(Player player, InteractionHand hand) {
        return HAND.get() == null && hand == InteractionHand.MAIN_HAND
                && player.getMainHandItem().getItem() instanceof PocketPalletItem
                && !(selected(player).getItem() instanceof BlockItem)
                && supported(selected(player));
    }

    private static final class Use {
        final Player player;
        final ItemStack tool, original;
        final int hotbar;
        final CacheUseLease lease;
        ItemStack material;
        boolean settled, acknowledged;
        final int started;

        /**
         * `original` is a snapshot for later change detection, while `material` is the live stack
         * that native code may swap out through `hand(player, slot, value)`.
         */
        Use(Player player, ItemStack material, CacheUseLease lease) {
            this.player = player;
            this.started = player.tickCount;
            this.material = material; this.original = material.copy();
            this.lease = lease; this.tool = player.getMainHandItem();
            this.hotbar = player.getInventory().selected;
        }

        /**
         * A session ends once the player dies, turns spectator, switches hotbar slot, has the
         * pallet stack in that slot replaced (compared by identity), opens another menu, or the
         * lease lapses.
         */
        boolean valid() {
            return player.isAlive() && !player.isSpectator()
                    && player.getInventory().selected == hotbar
                    && player.getInventory().getItem(hotbar) == tool
                    && player.containerMenu == player.inventoryMenu
                    && (lease == null || lease.valid());
        }

        /**
         * `acknowledged` latches, so the client grace window closes for good once the use is seen.
         * For example, a use started at tick 100 stays pending through tick 109 and is no longer
         * pending from tick 110.
         */
        boolean pending() {
            if (player.isUsingItem()) acknowledged = true;
            return player.level().isClientSide && !acknowledged
                    && player.tickCount - started < 10
                    && player.getUseItem() == material
                    && material.getUseDuration(player) > 0;
        }

        /**
         * Idempotent through `settled`. Change is judged by item and components only: a one-item
         * copy that was eaten becomes empty, and a drunk milk bucket becomes a bucket. Either case
         * spends the lease, and any leftover goes back to the player.
         */
        void settle() {
            if (settled) return;
            try {
                boolean changed = material.isEmpty()
                        || !ItemStack.isSameItemSameComponents(original, material);
                if (changed && lease != null) {
                    lease.spent();
                    FmpAdvancement.POCKET_PALLET.award((ServerPlayer) player);
                    if (!material.isEmpty()) {
                        var plan = InventoryTransfer.insert(player.getInventory(), material, material.getCount());
                        // The inventory plan is committed only if the whole leftover fits.
                        // Otherwise a copy is handed to the player instead.
                        if (plan.moved() == material.getCount()) plan.commit(player.getInventory());
                        else ItemHandlerHelper.giveItemToPlayer(player, material.copy());
                    }
                    PalletNetwork.placed(
                            (ServerPlayer) player, lease.handle.cacheId(), lease.key.encoded(),
                            MaterialTransaction.open((ServerPlayer) player)
                                    .map(tx -> tx.cacheAvailable(original) > 0).orElse(false));
                }
            } finally {
                // The lease closes even if spending throws. The two-argument `remove` drops the
                // entry only while it still maps to this `Use`.
                if (lease != null) lease.close();
                settled = true;
                SESSIONS.get().remove(player, this);
            }
        }
    }

    /// Return only the session material for the pallet authorized by this use,
    /// or `null` when no such use is active for this player and slot.
    public static ItemStack hand(Player player, EquipmentSlot slot) {
        // Null tells the caller to read the real hand. The session material is exposed only during
        // a redirected call, for this player's main hand.
        Use use = HAND.get();
        return use != null && use.player == player && slot == EquipmentSlot.MAINHAND
                ? use.material : null;
    }

    /**
     * Returns true when the write was absorbed, so a remainder stack that native code puts in the
     * hand lands in `material`, where `settle` sees it.
     */
    public static boolean hand(Player player, EquipmentSlot slot, ItemStack value) {
        Use use = HAND.get();
        if (use != null && use.player == player && slot == EquipmentSlot.MAINHAND) {
            use.material = value; return true;
        }
        return false;
    }

    public static InteractionResult perform(Player player,
            Function<ItemStack, InteractionResult> nativeUse) {
        if (SESSIONS.get().containsKey(player)) return InteractionResult.FAIL;
        ItemStack material = selected(player);
        if (!supported(material) || material.getItem() instanceof BlockItem) return InteractionResult.FAIL;
        // Checked before a lease is reserved, so a spent bucket or bottle is sure to have a slot.
        if (player instanceof ServerPlayer && !roomForRemainder(player, material)) return InteractionResult.FAIL;
        CacheUseLease lease = player instanceof ServerPlayer server
                ? CacheUseLease.reserve(server, material).orElse(null) : null;
        if (player instanceof ServerPlayer && lease == null) return InteractionResult.FAIL;
        // The count of 1 limits native use to consuming at most one item per session.
        Use use = new Use(player, material.copyWithCount(1), lease);
        // Registered before `valid` runs so that `settle` on the failure path removes this same
        // entry.
        SESSIONS.get().put(player, use);
        if (!use.valid()) { use.settle(); return InteractionResult.FAIL; }
        HAND.set(use);
        try {
            return nativeUse.apply(use.material);
        } finally {
            HAND.remove();
            // The session stays open only if native code began a use with the session stack, such
            // as eating, or if a client start is still pending. Instant uses are settled right
            // away.
            if (!((player.isUsingItem() || use.pending()) && player.getUseItem() == use.material)) {
                use.settle();
            }
        }
    }

    /**
     * The remainder starts as the crafting remainder and is replaced by an empty bucket for
     * buckets and milk, and by a glass bottle for drinkable potions. Only one item is tested, and
     * the plan is never committed here.
     */
    private static boolean roomForRemainder(Player player, ItemStack item) {
        ItemStack remainder = item.getCraftingRemainingItem();
        if (item.getItem() instanceof BucketItem || item.getItem() instanceof MilkBucketItem)
            remainder = new ItemStack(Items.BUCKET);
        else if (item.getItem() instanceof PotionItem
                && !(item.getItem() instanceof ThrowablePotionItem))
            remainder = new ItemStack(Items.GLASS_BOTTLE);
        return remainder.isEmpty()
                || InventoryTransfer.insert(player.getInventory(), remainder, 1).moved() == 1;
    }

    public static void nativeTick(Player player, Runnable original) {
        Use use = SESSIONS.get().get(player);
        if (use == null || HAND.get() != null) {
            original.run();
            return;
        }
        // An invalid session is stopped and settled without running the native tick.
        if (!use.valid()) {
            player.stopUsingItem();
            use.settle();
            return;
        }
        HAND.set(use);
        try { original.run(); }
        finally {
            HAND.remove();
            // Settles once the native tick has ended the use, unless a client start is still
            // inside its grace window.
            if (!player.isUsingItem() && !use.pending()) use.settle();
        }
    }

    public static void tick(Player player) {
        Use use = SESSIONS.get().get(player);
        // Skipped while the native code of this same session is running, since `nativeTick`
        // settles it afterwards.
        if (use == null || HAND.get() == use) return;
        if (!use.valid() || !(player.isUsingItem() || use.pending())) { player.stopUsingItem(); use.settle(); }
    }

    public static void forget(Player player) {
        Use use = SESSIONS.get().get(player);
        if (use != null) { player.stopUsingItem(); use.settle(); }
    }
}
