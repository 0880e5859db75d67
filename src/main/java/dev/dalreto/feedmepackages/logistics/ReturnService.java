/*
 * Ships a cell's surplus back to the cache's return address, with at most one parcel per check.
 * check picks the first slot that send can ship, and send sizes the cargo and finds a transport
 * with a carrier. launch records an escrow before the carrier leaves the inventory, then
 * dispatches and settles by outcome. Sent cargo is finished out of the cache, a refusal refunds
 * the carrier and backs the bearer off, and an uncertain result keeps the escrow, which blocks
 * further returns for that cache. Two static maps shared by every call track caches mid-dispatch
 * and bearers in backoff.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.compat.TransportDispatch;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.LogisticsSignal;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;
import dev.dalreto.feedmepackages.storage.ReturnEscrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;

/**
 * Sends surplus above a cell's upper threshold to the cache's return address. The cargo is held
 * in escrow while the courier launches: a sent parcel leaves the cache, a parcel that was not sent
 * stays, and an unknown outcome waits for an operator.
 */
public final class ReturnService {
	private ReturnService() {}

	/** After a courier refused a launch, the bearer waits this many ticks before trying again. */
	private static final int RETRY_TICKS = 200;
	/**
	 * Cache ids with a dispatch in progress; launch adds the id before sending and always removes
	 * it afterwards.
	 */
	private static final Set<UUID> OPERATING = new HashSet<>();
	/**
	 * Bearer UUID to the server tick before which no new return is tried.
	 */
	private static final Map<UUID, Integer> RETRY_AT = new HashMap<>();

	public static boolean operating(MinecraftServer server, UUID cacheId) {
		return OPERATING.contains(cacheId);
	}

	/**
	 * Drops the bearer's backoff, so the next check may try again at once.
	 */
	public static void forget(LivingEntity entity) {
		RETRY_AT.remove(entity.getUUID());
	}

	/** An operator settled the escrow; the cell shows the departure once the parcel is gone. */
	public static void recovered(ReturnEscrow hold, boolean sent) {
		// A refund needs no signal, because the cell never lost its stock.
		if (sent) LogisticsSignals.publish(hold.handle().cacheId(), hold.slot(), LogisticsSignal.Kind.DEPARTURE);
	}

	/**
	 * Gives a rejected escrow's carrier back to its inventory slot and ends the escrow; the cargo
	 * never left the cache. False while the bearer is away or the slot is taken.
	 */
	public static boolean retryRefund(MinecraftServer server, ReturnEscrow rejected) {
		var ledger = CacheLedger.get(server);
		var current = ledger.returnEscrow(rejected.handle().cacheId());
		// Acts only on a rejected escrow that is still the one the ledger holds for its cache.
		if (!rejected.rejected() || current == null || !current.id().equals(rejected.id())) return false;
		// A negative inventory slot means the carrier was a cache item, so only the escrow has to
		// end.
		if (rejected.inventorySlot() >= 0) {
			// A maid's inventory is not reached from here; only a player's own slot is refilled.
			var player = rejected.maidSource() ? null : server.getPlayerList().getPlayer(rejected.handle().playerId());
			if (player == null) return false;
			var inventory = player.getInventory();
			var present = inventory.getItem(rejected.inventorySlot());
			var carrier = rejected.carrier();
			// The carrier fills an empty slot, or joins a matching stack that has room for one
			// more; otherwise the escrow stays.
			if (present.isEmpty()) inventory.setItem(rejected.inventorySlot(), carrier);
			else if (ItemStack.isSameItemSameComponents(present, carrier) && present.getCount() < present.getMaxStackSize()) present.grow(1);
			else return false;
			inventory.setChanged();
		}
		ledger.releaseReturn(current);
		return true;
	}

	/**
	 * The periodic driver: a rejected escrow is refunded when it can be; otherwise, with active
	 * access and no escrow, one surplus cell is returned.
	 */
	public static void check(LogisticsEndpoint endpoint) {
		var bearer = endpoint.entity();
		var server = bearer.getServer();
		var access = endpoint.access();
		// Nothing happens without a server or a cache handle.
		if (server == null || access.handle() == null) return;
		var handle = access.handle();
		var ledger = CacheLedger.get(server);
		var held = ledger.returnEscrow(handle.cacheId());
		// While any escrow is held no new return starts; a rejected one is just offered its refund
		// again.
		if (held != null) {
			if (held.rejected()) retryRefund(server, held);
			return;
		}
		if (!access.active() || OPERATING.contains(handle.cacheId())
			|| RETRY_AT.getOrDefault(bearer.getUUID(), 0) > server.getTickCount()) return;
		var address = ledger.returnAddress(handle.cacheId());
		// A cache with no return address never sends.
		if (address.isEmpty()) return;
		var record = ledger.find(handle.cacheId());
		for (int slot = 0; slot < record.state().cells().size(); slot++) {
			// The first slot that launches ends this check, so a pass sends at most one parcel.
			if (send(endpoint, record, slot, address)) return;
		}
	}

	private static boolean send(LogisticsEndpoint endpoint, CacheRecord record, int slot, String address) {
		var bearer = endpoint.entity();
		var registries = bearer.registryAccess();
		var state = record.state();
		var cell = state.cells().get(slot);
		var variant = cell.filter();
		// Only a filtered cell with stock can have surplus.
		if (variant == null || cell.amount() <= 0) return false;
		// Sums what open orders for this variant, at the cell's current filter revision, still
		// expect.
		long pending = state.orders().values().stream()
			.filter(order -> order.variant().equals(variant) && order.filterRevision() == cell.filterRevision())
			.mapToLong(order -> order.remaining()).sum();
		// Stock held for crafting stays; a parcel carries at most nine stacks.
		int free = Math.max(0, cell.amount() - CraftingReservations.reservedCache(state.id(), slot, null));
		// For a stack size of 64 this is 576; an overflow throws instead of wrapping.
		int cargo = Math.multiplyExact(9, variant.stackSize());
		// The pending total is capped at Integer.MAX_VALUE before it is narrowed to int.
		int amount = cell.settings().returnable(cell.amount(), cargo, free, (int) Math.min(Integer.MAX_VALUE, pending));
		if (amount == 0) return false;
		// Transports are tried in RETURNS order; the first with a carrier whose dispatch check
		// passes is used.
		for (var transport : TransportDispatch.RETURNS) {
			var carrier = carrier(bearer, record, transport);
			if (carrier == null) continue;
			// A fresh box is built for each transport tried, so a failed check leaves nothing
			// behind.
			var box = box(variant, amount, address, registries);
			if (!TransportDispatch.canDispatch(transport, bearer, box)) continue;
			launch(endpoint, record, slot, amount, carrier, transport, box, address);
			return true;
		}
		return false;
	}

	/** The carrier's place: an inventory slot of a player, or a cache slot. */
	private record Carrier(ItemStack stack, int inventorySlot, int cacheSlot) {}

	private static Carrier carrier(LivingEntity bearer, CacheRecord record, String transport) {
		// A player's own inventory is searched first, and the carrier taken from it is a one-item
		// copy.
		if (bearer instanceof ServerPlayer player) {
			var items = player.getInventory().items;
			for (int slot = 0; slot < items.size(); slot++) {
				if (TransportDispatch.carrier(transport, items.get(slot))) return new Carrier(items.get(slot).copyWithCount(1), slot, -1);
			}
		}
		// Otherwise the first stocked cache cell whose filter item counts as a carrier is used.
		var cells = record.state().cells();
		for (int slot = 0; slot < cells.size(); slot++) {
			var cell = cells.get(slot);
			if (cell.filter() == null || cell.amount() < 1) continue;
			var stack = cell.filter().stack(bearer.registryAccess(), 1);
			if (TransportDispatch.carrier(transport, stack)) return new Carrier(stack, -1, slot);
		}
		return null;
	}

	private static ItemStack box(ItemVariantKey variant, int amount, String address, net.minecraft.core.HolderLookup.Provider registries) {
		var stacks = new ArrayList<ItemStack>();
		// Example: 150 with a stack size of 64 packs stacks of 64, 64 and 22.
		for (int left = amount; left > 0; left -= variant.stackSize()) {
			stacks.add(variant.stack(registries, Math.min(left, variant.stackSize())));
		}
		var box = PackageItem.containing(stacks);
		PackageItem.addAddress(box, address);
		return box;
	}

	private static void launch(LogisticsEndpoint endpoint, CacheRecord record, int slot, int amount, Carrier carrier,
			String transport, ItemStack box, String address) {
		var bearer = endpoint.entity();
		var server = bearer.getServer();
		var ledger = CacheLedger.get(server);
		var handle = endpoint.access().handle();
		// For a tamed non-player bearer this is the owner's UUID; for players and other bearers it
		// is null.
		UUID maidOwner = bearer instanceof ServerPlayer ? null : bearer instanceof TamableAnimal pet ? pet.getOwnerUUID() : null;
		// The escrow gets a new random id and the record revision read before dispatch; it starts
		// out not rejected.
		var hold = new ReturnEscrow(UUID.randomUUID(), handle, record.state().revision(), slot, record.state().cells().get(slot).filter(),
			amount, carrier.stack(), carrier.inventorySlot(), carrier.cacheSlot(), transport, address, false, maidOwner);
		// The escrow is written first, so a crash during the launch leaves it for recovery.
		ledger.holdReturn(hold);
		// The player's carrier is taken only after the escrow holds its copy.
		if (carrier.inventorySlot() >= 0) ((ServerPlayer) bearer).getInventory().removeItem(carrier.inventorySlot(), 1);
		OPERATING.add(handle.cacheId());
		TransportDispatch.Result result;
		try {
			result = TransportDispatch.send(transport, bearer, box);
		} catch (RuntimeException failure) {
			// A thrown dispatch counts as uncertain, since the parcel may already have left.
			result = new TransportDispatch.Result(TransportDispatch.Outcome.UNCERTAIN, transport, failure);
		} finally {
			// Cleared on every path, so a failed dispatch never leaves the cache marked as busy.
			OPERATING.remove(handle.cacheId());
		}
		switch (result.outcome()) {
			case SENT -> {
				ledger.finishReturn(hold, bearer.registryAccess());
				LogisticsSignals.publish(handle.cacheId(), slot, LogisticsSignal.Kind.DEPARTURE);
				if (bearer instanceof ServerPlayer player) {
					FmpAdvancement.AUTO_RETURN.award(player);
					// This advancement is given only when the return address is the bearer's own
					// endpoint address.
					if (address.equals(endpoint.address())) FmpAdvancement.RETURN_TO_SELF.award(player);
				}
			}
			case NOT_SENT -> {
				// The cargo never left; the carrier goes back where it came from.
				retryRefund(server, ledger.rejectReturn(hold));
				// Example: refused at tick 1000, the bearer may try again from tick 1200.
				RETRY_AT.put(bearer.getUUID(), server.getTickCount() + RETRY_TICKS);
			}
			// The escrow is left in place, so check returns early for this cache until an operator
			// settles it.
			case UNCERTAIN -> FeedMePackages.LOGGER.error("FMP return {} outcome uncertain; held for operator recovery",
				hold.id(), result.failure());
		}
	}
}
