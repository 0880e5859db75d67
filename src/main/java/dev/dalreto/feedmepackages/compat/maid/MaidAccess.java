/*
 * Lets a tamed maid use a cache through a pendant worn in its necklace slot. resolve checks the
 * entity, the Curios slot and the pendant stack, then the cache ledger, and gives a blank pendant
 * a new cache identity. It returns a status, a handle and a terminal. Addresses take the form of
 * the prefix plus the maid's UUID. find only returns a maid whose resolve is active, and the
 * endpoint reports access through resolve as well.
 */
package dev.dalreto.feedmepackages.compat.maid;

import com.simibubi.create.Create;

import dev.dalreto.feedmepackages.item.PendantItem;
import dev.dalreto.feedmepackages.logistics.LogisticsEndpoint;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

import top.theillusivec4.curios.api.CuriosApi;

/** Identity, network and access adapter for maids wearing a pendant. */
public final class MaidAccess {
    /** Prefix of logistics addresses that target a single maid by UUID. */
    public static final String ADDRESS_PREFIX = "FMP-Maid/";
    private MaidAccess() {}
    /**
     * Failure results carry no handle and no terminals.
     */
    private static AccessGate.Result unavailable(AccessGate.Status status) { return new AccessGate.Result(status, null, List.of()); }

    public static AccessGate.Result resolve(LivingEntity maid) {
        // Non-maids, untamed or ownerless pets, client-side entities, dead or removed entities,
        // and entities that are not the level's registered instance for that UUID all report
        // NOT_WORN.
        if (!MaidCompatibility.enabled() || !MaidCompatibility.isMaid(maid) || !(maid instanceof TamableAnimal pet)
                || !pet.isTame() || pet.getOwnerUUID() == null || !(maid.level() instanceof ServerLevel level)
                || !maid.isAlive() || maid.isRemoved() || level.getEntity(maid.getUUID()) != maid) return unavailable(AccessGate.Status.NOT_WORN);
        // Once the entity checks pass, calling off the server thread throws instead of returning a
        // status.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Maid access outside server thread");
        var handler = CuriosApi.getCuriosInventory(maid).orElse(null);
        if (handler == null) return unavailable(AccessGate.Status.NOT_WORN);
        // Pendants in cosmetic slots are ignored; a pendant in any other slot counts here.
        var found = handler.findCurios(stack -> stack.getItem() instanceof PendantItem).stream().filter(result -> !result.slotContext().cosmetic()).toList();
        if (found.isEmpty()) return unavailable(AccessGate.Status.NOT_WORN);
        // More than one pendant is reported instead of picking one.
        if (found.size() != 1) return unavailable(AccessGate.Status.MULTIPLE_TERMINALS);
        var result = found.getFirst();
        var context = result.slotContext();
        var stack = result.stack();
        // A pendant is only accepted in an active necklace slot.
        if (!context.identifier().equals("necklace") || !handler.isSlotActive("necklace", context.index())) return unavailable(AccessGate.Status.NOT_WORN);
        // A stacked or preview pendant is rejected as an invalid identity.
        if (stack.getCount() != 1 || stack.getOrDefault(FmpRegistries.PREVIEW.get(), false)) return unavailable(AccessGate.Status.INVALID_IDENTITY);
        var ledger = CacheLedger.get(level.getServer());
        // A ledger-wide problem locks storage before the pendant's identity is read or created.
        if (!ledger.problem().isEmpty()) return unavailable(AccessGate.Status.STORAGE_LOCKED);
        UUID cache = stack.get(FmpRegistries.IDENTITY.get());
        // The first resolution of a blank pendant creates an ordinary cache and writes its UUID
        // onto the stack, so later calls reuse it.
        if (cache == null) { cache = ledger.createOrdinary(); stack.set(FmpRegistries.IDENTITY.get(), cache); }
        if (!ledger.problem(cache).isEmpty()) return unavailable(AccessGate.Status.STORAGE_LOCKED);
        ledger.find(cache);
        // The cache must be an ordinary entry that accepts the stack's retirement receipt, if it
        // has one.
        if (!ledger.ordinaryEntry(cache, stack.get(FmpRegistries.RETIREMENT_RECEIPT.get()))) return unavailable(AccessGate.Status.INVALID_IDENTITY);
        var handle = new CacheHandle(cache, maid.getUUID(), stack.get(FmpRegistries.NETWORK.get()));
        var escrow = ledger.returnEscrow(cache);
        // A pending return escrow takes precedence, giving RETURN_REFUND if rejected and
        // RETURN_HELD otherwise, and skips policy synchronization.
        if (escrow != null) return new AccessGate.Result(escrow.rejected() ? AccessGate.Status.RETURN_REFUND : AccessGate.Status.RETURN_HELD, handle,
                List.of(new AccessGate.Terminal(context.index(), stack, cache, handle.networkId(), false)));
        CachePolicy.synchronize(ledger, handle);
        return new AccessGate.Result(AccessGate.Status.ACTIVE, handle, List.of(new AccessGate.Terminal(context.index(), stack, cache, handle.networkId(), false)));
    }

    public static String address(LivingEntity maid) { return ADDRESS_PREFIX + maid.getUUID(); }

    public static UUID recipient(String address) {
        if (address == null || !address.startsWith(ADDRESS_PREFIX)) return null;
        try {
            var recipient = UUID.fromString(address.substring(ADDRESS_PREFIX.length()));
            // Comparing against the rebuilt canonical string rejects spellings UUID.fromString
            // accepts but toString never produces, such as uppercase hex.
            return address.equals(ADDRESS_PREFIX + recipient) ? recipient : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static LivingEntity find(MinecraftServer server, String address) {
        var recipient = recipient(address);
        // Off the server thread this returns null, whereas resolve would throw.
        if (recipient == null || !server.isSameThread()) return null;
        // Searches every level and returns the first entity with that UUID that resolves as
        // active.
        for (var level : server.getAllLevels()) {
            if (level.getEntity(recipient) instanceof LivingEntity maid && resolve(maid).active()) return maid;
        }
        return null;
    }

    /** Logistics endpoint backed by a maid; requests respect the owner's network lock. */
    public static LogisticsEndpoint endpoint(LivingEntity maid) {
        return new LogisticsEndpoint() {
            @Override
            public LivingEntity entity() { return maid; }
            @Override
            public AccessGate.Result access() { return MaidAccess.resolve(maid); }
            @Override
            public String address() { return MaidAccess.address(maid); }
            @Override
            public boolean mayRequest(UUID network) {
                // Maids without an owner may never request. Unknown, ownerless or unlocked
                // networks allow any owned maid, while locked networks only allow a maid with the
                // same owner.
                if (!(maid instanceof TamableAnimal pet) || pet.getOwnerUUID() == null) return false;
                var addressable = Create.LOGISTICS.logisticsNetworks.get(network);
                return addressable == null || addressable.owner == null || !addressable.locked
                        || addressable.owner.equals(pet.getOwnerUUID());
            }
        };
    }
}
