/*
 * Reserves one item of a cache slot for a player's native use, then either spends it or releases
 * it. reserve() checks access and blocks slots busy with crafting or fluid work, and the static
 * LIVE set tracks open leases by identity so reserved() can count unspent ones per slot. The epoch
 * counter goes up on every reserve, spend and close, so callers can notice that lease state
 * changed. A lease should be closed after use (it is AutoCloseable), and spent() may be called at
 * most once before that.
 */
package dev.dalreto.feedmepackages.consumption;

import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CacheUseLease implements AutoCloseable {
	private static final Set<CacheUseLease> LIVE = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Plain static, with no locking; reserve() only proceeds on the server thread.
	 */
	private static long epoch;
	public final ServerPlayer player;
	public final CacheHandle handle;
	public final int slot;
	public final ItemVariantKey key;
	/**
	 * The slot's filter revision when reserved; owned() rejects the lease once it changes, even if
	 * the key is the same.
	 */
	private final long filterRevision;
	private boolean closed, spent;

	private CacheUseLease(ServerPlayer player, CacheHandle handle, int slot, ItemVariantKey key, long revision) {
		this.player = player;
		this.handle = handle;
		this.slot = slot;
		this.key = key;
		filterRevision = revision;
	}

	public static Optional<CacheUseLease> reserve(ServerPlayer player, ItemStack prototype) {
		AccessGate.Result access = AccessGate.resolve(player);
		if (!access.active() || !player.getServer().isSameThread()
				|| CraftingReservations.operating(access.handle().cacheId())
				|| FluidActions.operating(access.handle().cacheId())) return Optional.empty();
		var record = CacheLedger.get(player.getServer()).find(access.handle().cacheId());
		var key = ItemVariantKey.of(prototype, player.registryAccess());
		int slot = record.state().find(key);
		if (slot < 0) return Optional.empty();
		var cell = record.state().cells().get(slot);
		// The slot needs more items than crafting has reserved: 3 items with 3 reserved gives no
		// lease, and 4 with 3 reserved gives one.
		if (cell.amount() <= CraftingReservations.reservedCache(access.handle().cacheId(), slot, null))
			return Optional.empty();
		var lease = new CacheUseLease(player, access.handle(), slot, key, cell.filterRevision());
		LIVE.add(lease);
		epoch++;
		return Optional.of(lease);
	}

	public static long epoch() { return epoch; }

	public static int reserved(UUID cache, int slot) {
		// Spent leases stay in LIVE until closed, so they are skipped here to avoid counting an
		// item twice once it has been extracted.
		return (int) LIVE.stream().filter(l -> !l.spent && l.handle.cacheId().equals(cache) && l.slot == slot).count();
	}

	public boolean valid() {
		AccessGate.Result access = AccessGate.resolve(player);
		return !closed && !spent && player.isAlive() && !player.isSpectator() && access.active()
				&& handle.equals(access.handle()) && owned();
	}

	private boolean owned() {
		var record = CacheLedger.get(player.getServer()).find(handle.cacheId());
		if (record == null || slot >= record.state().cells().size()) return false;
		var cell = record.state().cells().get(slot);
		// Passes when the filter and its revision are unchanged and the slot still covers crafting
		// reservations.
		return key.equals(cell.filter()) && filterRevision == cell.filterRevision()
				&& cell.amount() >= CraftingReservations.reservedCache(handle.cacheId(), slot, null);
	}

	public void spent() {
		if (closed || spent || !owned()) throw new IllegalStateException("Native cache use lost its reserved item");
		var ledger = CacheLedger.get(player.getServer());
		var record = ledger.find(handle.cacheId());
		var edit = record.state().edit();
		// Extracts exactly one item from an edit copy of the state; any other result throws before
		// the ledger is touched.
		if (edit.extract(slot, 1) != 1) throw new IllegalStateException("Native cache use underflow");
		// Stores the edited state together with the revision it was built from.
		ledger.replace(handle, record.state().revision(), record.withState(edit.finish()));
		spent = true;
		epoch++;
	}

	public boolean consumed() { return spent; }

	@Override
	public void close() {
		if (!closed) {
			// Closing is idempotent; only the first call removes the lease and bumps epoch.
			LIVE.remove(this);
			closed = true;
			epoch++;
		}
	}
}
