/*
 * Hands a Create package to the maid it is addressed to, for a player who owns that maid and is in
 * the same level. Sealed parcels go to ReceiveService at the maid's endpoint. Other item envelopes
 * are unpacked slot by slot into matching writable cells of the maid's cache. The package is used
 * up only when at least one item was stored, and items that could not be stored go back to the
 * player. The result is 1 when handled and 0 otherwise.
 */
package dev.dalreto.feedmepackages.compat.maid;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.logistics.ParcelEnvelope;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;

/** In-place destination gate; a package remains untouched whenever the transfer cannot be completed. */
public final class MaidPackageHandover {
    private MaidPackageHandover() {}

    public static boolean addressedTo(final ItemStack stack, final LivingEntity maid) {
        // The package address must equal the maid's address exactly.
        return maid != null && stack != null && !stack.isEmpty() && PackageItem.isPackage(stack)
            && PackageItem.getAddress(stack).equals(MaidAccess.address(maid));
    }

    public static int deliver(final ServerPlayer player, final LivingEntity maid, final ItemStack packageStack) {
        // The player's UUID must equal the maid's owner UUID.
        if (player == null || !addressedTo(packageStack, maid) || !(maid instanceof TamableAnimal pet)
            || !player.getUUID().equals(pet.getOwnerUUID()) || maid.level() != player.level()) { return 0; }

        if (packageStack.has(FmpRegistries.PARCEL_SEAL.get()) || packageStack.has(FmpRegistries.FLUID_PARCEL_SEAL.get())) {
            // Either seal kind is handled by ReceiveService, and 1 is returned only when it
            // reports success.
            return ReceiveService.receive(MaidAccess.endpoint(maid), packageStack) ? 1 : 0;
        }
        // Only packages accepted as item envelopes are unpacked into the cache.
        if (!ParcelEnvelope.items(packageStack)) { return 0; }
        final var access = MaidAccess.resolve(maid);
        if (!access.active()) { return 0; }
        final var ledger = CacheLedger.get(player.getServer());
        // Snapshot whose revision is later passed to the ledger with the edited state.
        final var before = ledger.find(access.handle().cacheId());
        final var contents = PackageItem.getContents(packageStack);
        final var edit = before.state().edit();
        final var leftovers = new ArrayList<ItemStack>();
        int stored = 0;
        for (int slot = 0; slot < contents.getSlots(); slot++) {
            final var offered = contents.getStackInSlot(slot);
            if (offered.isEmpty()) { continue; }
            final ItemVariantKey key;
            try { key = ItemVariantKey.of(offered, player.registryAccess()); }
            catch (final IllegalArgumentException unsupported) { leftovers.add(offered.copy()); continue; }
            final int cell = before.state().find(key);
            // Stores only into an existing cell for this key that is writable and admitted by
            // policy. Otherwise 0 is inserted and the whole stack becomes a leftover. With 64
            // offered and 40 inserted, 24 go back.
            final int inserted = cell >= 0 && before.state().writable(cell)
                && CachePolicy.admits(key, player.registryAccess()) ? edit.insert(cell, key, offered.getCount()) : 0;
            stored += inserted;
            if (inserted < offered.getCount()) {
                leftovers.add(offered.copyWithCount(offered.getCount() - inserted));
            }
        }
        // With nothing stored, return before any ledger write or shrink, so the package stays as
        // it was.
        if (stored == 0) { return 0; }
        ledger.replace(access.handle(), before.state().revision(), before.withState(edit.finish()));
        // Removes one package from the held stack.
        packageStack.shrink(1);
        for (final var leftover : leftovers) {
            // Leftovers that do not fit in the inventory are dropped by the player.
            if (!player.getInventory().add(leftover)) { player.drop(leftover, false); }
        }
        return 1;
    }
}
