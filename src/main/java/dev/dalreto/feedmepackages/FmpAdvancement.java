/*
 * Names the mod's advancements and grants them to server players, with static helpers that decide
 * which advancement a maid's work or an item stack triggers. maidWorked and maidWearsMax find the
 * maid's online owner and award on that player's behalf. rejectedItem sorts out stacks that a
 * cache refuses, and rejectedTemplate turns a registry name into such a stack.
 */
package dev.dalreto.feedmepackages;

import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.item.PendantItem;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.Locale;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

public enum FmpAdvancement {
    ROOT,
    FIRST_DELIVERY,
    AUTO_RETURN,
    POCKET_PALLET,
    CACHE_AMMO,
    MAID_LOGISTICS,
    MAX_LEVEL,
    SELF_REFERENCE,
    HUMAN_COURIER,
    RETURN_TO_SELF,
    MAID_BOSS,
    FORBIDDEN_NESTING;

    /**
     * For example FIRST_DELIVERY resolves to create_feed_me_packages:first_delivery, so renaming a
     * constant changes which advancement it points at.
     */
    private final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "create_feed_me_packages", name().toLowerCase(Locale.ROOT));

    /**
     * False both when the advancement is already done and when the server has no advancement under
     * this id.
     */
    private boolean unfinished(ServerPlayer player) {
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        return advancement != null
                && !player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /** Grants a pending achievement. Fake players never receive advancements. */
    public void award(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement != null
                && !player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            // Grants the criterion named "triggered", so the advancement's data must define a
            // criterion of that name for this to complete it.
            player.getAdvancements().award(advancement, "triggered");
        }
    }

    public static void maidWorked(LivingEntity maid) {
        // Only tamed maids with a recorded owner count, and the owner must be online to be found.
        if (maid instanceof TamableAnimal pet && MaidCompatibility.isMaid(maid)
                && pet.getOwnerUUID() != null) {
            ServerPlayer owner = maid.getServer().getPlayerList().getPlayer(pet.getOwnerUUID());
            if (owner != null) MAID_LOGISTICS.award(owner);
        }
    }

    public static void maidWearsMax(TamableAnimal maid, AccessGate.Result equipped) {
        CacheLedger ledger = CacheLedger.get(maid.getServer());
        // equipped must carry a handle, since its cache id is read without a check; the award
        // needs the maid's cache at level 5.
        if (ledger.find(equipped.handle().cacheId()).state().level() != 5
                || maid.getOwnerUUID() == null) return;
        ServerPlayer owner = maid.getServer().getPlayerList().getPlayer(maid.getOwnerUUID());
        if (owner == null || !MAID_BOSS.unfinished(owner)) return;
        AccessGate.Result own = AccessGate.resolve(owner);
        // The owner qualifies by wearing no pendant or by wearing one whose cache is below level
        // 5; any other status without a handle grants nothing.
        if (own.status() == AccessGate.Status.NOT_WORN
                || (own.handle() != null
                && ledger.find(own.handle().cacheId()).state().level() < 5)) {
            MAID_BOSS.award(owner);
        }
    }

    public static ItemStack rejectedTemplate(String name) {
        ResourceLocation key = ResourceLocation.tryParse(name);
        if (key == null) return ItemStack.EMPTY;
        ItemStack candidate = BuiltInRegistries.ITEM.getOptional(key)
                .map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
        // Yields the item's default stack only when it would be rejected, so unknown, unparsable
        // or accepted names all give EMPTY.
        return rejectedItem(candidate) == null ? ItemStack.EMPTY : candidate;
    }

    public static FmpAdvancement rejectedItem(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Pendants are checked first, so a pendant reports SELF_REFERENCE even if it also cannot
        // fit inside containers.
        if (stack.getItem() instanceof PendantItem) return SELF_REFERENCE;
        return stack.getItem().canFitInsideContainerItems() ? null : FORBIDDEN_NESTING;
    }
}
