/*
 * Decides, on the server thread, whether the pendant a player wears grants access to a cache, and
 * returns a status with the handle and the list of terminals. resolve runs its checks in a fixed
 * order and returns the first failure: the player's life, the Curios inventory, a single
 * non-cosmetic pendant in an active necklace slot, then the stack itself, then the ledger's locks,
 * the identity and any return escrow. Its first call on a pendant with no identity also writes a
 * new cache id onto that stack. Only an active result synchronizes policy and awards advancements.
 */
package dev.dalreto.feedmepackages.service;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.item.PendantItem;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/** Decides whether a player reaches a cache through the pendant worn in the necklace slot. */
public final class AccessGate {
    private AccessGate() {}

    public enum Status {
        ACTIVE,
        NOT_WORN,
        MULTIPLE_TERMINALS,
        INVALID_IDENTITY,
        STORAGE_LOCKED,
        RETURN_HELD,
        RETURN_REFUND
    }

    /** A worn pendant; cosmetic is true for one in a cosmetic slot, which never grants access. */
    public record Terminal(int index, ItemStack stack, UUID cache, UUID network, boolean cosmetic) {}

    /** The handle is set for ACTIVE and for a cache whose return is held; otherwise it is null. */
    public record Result(Status status, CacheHandle handle, List<Terminal> terminals) {
        public Result {
            // The list is copied, so a caller that later edits its own list cannot change a
            // result.
            terminals = List.copyOf(terminals);
        }

        public boolean active() {
            return status == Status.ACTIVE;
        }
    }

    private static Result unavailable(Status status) {
        return new Result(status, null, List.of());
    }

    /** The same rule as MaidAccess.resolve, for the player's own necklace slot. */
    public static Result resolve(ServerPlayer player) {
        // A dead or removed player counts as wearing nothing, and this is decided before the
        // thread check.
        if (!player.isAlive() || player.isRemoved()) return unavailable(Status.NOT_WORN);
        if (!player.getServer().isSameThread()) throw new IllegalStateException("Player access outside server thread");
        var handler = CuriosApi.getCuriosInventory(player).orElse(null);
        if (handler == null) return unavailable(Status.NOT_WORN);
        // Pendants in cosmetic slots are never counted.
        var found = handler.findCurios(stack -> stack.getItem() instanceof PendantItem).stream()
                .filter(result -> !result.slotContext().cosmetic()).toList();
        if (found.isEmpty()) return unavailable(Status.NOT_WORN);
        // Two counted pendants are refused outright rather than one being picked, even if both
        // would be valid.
        if (found.size() != 1) return unavailable(Status.MULTIPLE_TERMINALS);
        var context = found.getFirst().slotContext();
        var stack = found.getFirst().stack();
        // A pendant in any slot other than necklace, or in a necklace slot that Curios reports as
        // inactive, counts as not worn.
        if (!context.identifier().equals("necklace") || !handler.isSlotActive("necklace", context.index())) return unavailable(Status.NOT_WORN);
        // A stacked pendant or a preview pendant cannot carry an identity.
        if (stack.getCount() != 1 || stack.getOrDefault(FmpRegistries.PREVIEW.get(), false)) return unavailable(Status.INVALID_IDENTITY);
        var ledger = CacheLedger.get(player.getServer());
        // The storage-wide lock is checked before an identity can be created, because
        // createOrdinary throws while the ledger has a problem.
        if (ledger.problem().isPresent()) return unavailable(Status.STORAGE_LOCKED);
        UUID cache = stack.get(FmpRegistries.IDENTITY.get());
        // The first resolve of a pendant without an identity creates an ordinary cache and writes
        // its UUID onto the worn stack.
        if (cache == null) {
            cache = ledger.createOrdinary();
            stack.set(FmpRegistries.IDENTITY.get(), cache);
        }
        // A cache id whose group was isolated at load stays locked, even though the stack names
        // it.
        if (ledger.problem(cache).isPresent()) return unavailable(Status.STORAGE_LOCKED);
        // A cache that is unknown or personal, or a retired cache whose receipt does not match the
        // one on the stack, gives INVALID_IDENTITY.
        if (!ledger.ordinaryEntry(cache, stack.get(FmpRegistries.RETIREMENT_RECEIPT.get()))) return unavailable(Status.INVALID_IDENTITY);
        var handle = new CacheHandle(cache, player.getUUID(), stack.get(FmpRegistries.NETWORK.get()));
        var terminals = List.of(new Terminal(context.index(), stack, cache, handle.networkId(), false));
        // A rejected escrow maps to RETURN_REFUND and any other escrow to RETURN_HELD; both stop
        // before synchronize runs.
        var escrow = ledger.returnEscrow(cache);
        // While a return is held, the cache keeps its capacity and only the handle is given.
        if (escrow != null) return new Result(escrow.rejected() ? Status.RETURN_REFUND : Status.RETURN_HELD, handle, terminals);
        CachePolicy.synchronize(ledger, handle);
        // Wearing a working pendant is the first step of the mod's advancements; a full cache the last.
        FmpAdvancement.ROOT.award(player);
        // The level is read from the stored record after synchronize has run, so any capacity
        // change synchronize made is already visible here.
        if (ledger.find(cache).state().level() == 5) FmpAdvancement.MAX_LEVEL.award(player);
        return new Result(Status.ACTIVE, handle, terminals);
    }
}
