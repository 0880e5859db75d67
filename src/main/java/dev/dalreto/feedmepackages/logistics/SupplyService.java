/*
 * Fills the filtered slots of a cache by requesting packages from its logistics network. tick
 * resumes receiving on every tick, and once every 20 entity ticks calls request for each slot,
 * choosing fluid mode when that slot's fluid cell has a filter. request plans a dispatch, reserves
 * the planned amount as an order through ledger.replace, sends, and then confirms the order with
 * the unsent remainder. If the send stage throws, the reservation stays and the planned amount is
 * reported.
 */
package dev.dalreto.feedmepackages.logistics;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.domain.FluidCellControls;
import dev.dalreto.feedmepackages.domain.LogisticsSignal;
import dev.dalreto.feedmepackages.domain.MaterialVariant;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class SupplyService {
	private SupplyService() {}

	public static String address(ServerPlayer player) {
		return "@" + player.getGameProfile().getName();
	}

	public static void tick(ServerPlayer player) {
		tick(LogisticsEndpoint.player(player));
	}

	/**
	 * Access is read a second time after ReceiveService.resume instead of reusing the first
	 * result.
	 */
	public static void tick(LogisticsEndpoint endpoint) {
		LivingEntity entity = endpoint.entity();
		AccessGate.Result access = endpoint.access();
		// Skip while a crafting or fluid action is working on the same cache.
		if (access.active()
			&& (CraftingReservations.operating(access.handle().cacheId())
				|| FluidActions.operating(access.handle().cacheId()))) return;
		ReceiveService.resume(endpoint);
		// Only every 20th tick of the entity reaches the request loop, which is once a second at
		// the standard 20 ticks per second.
		if (entity.tickCount % 20 != 0) return;
		access = endpoint.access();
		if (!access.active() || access.handle().networkId() == null
			|| !endpoint.mayRequest(access.handle().networkId())) return;
		var handle = access.handle();
		CacheLedger cacheLedger = CacheLedger.get(entity.getServer());
		// The loop indexes fluid cells with the item cell count, so the fluid side needs at least
		// as many cells or get throws; the record is looked up again on each iteration.
		int slots = cacheLedger.find(handle.cacheId()).state().cells().size();
		for (int slot = 0; slot < slots; slot++) {
			if (cacheLedger.find(handle.cacheId()).fluids().state().cells().get(slot).filter() != null) {
				request(endpoint, handle, slot, true);
			} else {
				request(endpoint, handle, slot, false);
			}
		}
	}

	/**
	 * Returns the amount counted as requested: 0 when any check fails, planned minus unsent after
	 * a confirmed send, or planned when the dispatch outcome is unknown.
	 */
	static int request(LogisticsEndpoint endpoint, CacheHandle handle, int slot, boolean fluid) {
		LivingEntity entity = endpoint.entity();
		AccessGate.Result access = endpoint.access();
		if (!access.active() || !handle.equals(access.handle())
			|| handle.networkId() == null || !endpoint.mayRequest(handle.networkId())) return 0;
		CacheLedger ledger = CacheLedger.get(entity.getServer());
		CacheRecord before = ledger.find(handle.cacheId());
		CacheState<? extends MaterialVariant> state = fluid ? before.fluids().state() : before.state();
		if (slot < 0 || slot >= state.cells().size() || state.cells().get(slot).filter() == null
			|| !state.writable(slot) || !CachePolicy.admits(state.cells().get(slot).filter(), entity.registryAccess())) return 0;
		ItemStack template;
		String encodedFilter;
		if (fluid) {
			FluidVariantKey filter = before.fluids().state().cells().get(slot).filter();
			// No new request is made while residual material of this filter is still held for the
			// cache.
			if (before.fluids().hasResidual(filter)) return 0;
			template = FluidPackages.requestKey(filter.stack(entity.registryAccess(), 1));
			encodedFilter = filter.encoded();
		} else {
			ItemVariantKey filter = before.state().cells().get(slot).filter();
			if (!before.residual(filter).isEmpty()) return 0;
			template = filter.stack(entity.registryAccess(), 1);
			encodedFilter = filter.encoded();
		}
		if (template.isEmpty()) return 0;
		int wanted = state.requestable(slot);
		// Combined item and fluid orders are capped at 1024 per cache.
		if (wanted == 0 || before.state().orders().size() + before.fluids().state().orders().size() >= 1024) return 0;
		Cell<?> targeted = state.cells().get(slot);
		if (fluid && targeted.settings().batch() > FluidCellControls.maximum(FluidPackages.capacity())) return 0;

		PackageDispatch.Plan requests;
		long plannedTotal;
		try {
			requests = PackageDispatch.prepare(handle.networkId(), template, wanted, endpoint.address(), fluid);
			// A null plan or a thrown exception happens before any reservation, so returning 0
			// leaves the ledger unchanged.
			if (requests == null) return 0;
			plannedTotal = requests.remaining();
		} catch (RuntimeException unavailable) {
			FeedMePackages.LOGGER.warn(
				"FMP request planning failed before dispatch; no reservation was created", unavailable);
			return 0;
		}
		// Reject plans below one batch or above what the cell can take.
		if (plannedTotal < targeted.settings().batch() || plannedTotal > wanted) return 0;
		// With batch 16 and wanted 64, a plan of 8 is rejected and one of 64 accepted; the cast is
		// lossless because plannedTotal never exceeds the int wanted.
		int planned = (int) plannedTotal;
		// Revalidate access and the cache record before reserving.
		access = endpoint.access();
		if (!access.active() || !handle.equals(access.handle())
			|| ledger.find(handle.cacheId()) != before
			|| !endpoint.mayRequest(handle.networkId())) return 0;
		UUID order = UUID.randomUUID();
		CacheRecord reserved;
		if (fluid) {
			CacheEdit<FluidVariantKey> edit = before.fluids().state().edit();
			// The reservation is recorded before anything is sent, so a later failure still leaves
			// the amount reserved.
			edit.request(slot, order, entity.getUUID(), planned, true);
			reserved = before.withFluids(before.fluids().withState(edit.finish()));
		} else {
			CacheEdit<ItemVariantKey> edit = before.state().edit();
			edit.request(slot, order, entity.getUUID(), planned, true);
			reserved = before.withState(edit.finish());
		}
		// Replaces against the revision read at the start, pairing the reservation with the state
		// that was checked.
		ledger.replace(access.handle(), state.revision(), reserved);
		// The seal carries the cache id, requester, order id, encoded filter, the targeted cell's
		// filter revision and the endpoint address.
		ParcelSeal route = new ParcelSeal(UUID.randomUUID(), state.id(),
			entity.getUUID(), order, encodedFilter, targeted.filterRevision(), endpoint.address(), false, "");
		// The scope is closed after the send and confirmation whether or not they succeed; the
		// fluid scope reports the units it sealed.
		try (DispatchScope scope = fluid
			? DispatchScope.fluid(ledger, entity.registryAccess(), route)
			: new DispatchScope(ledger, entity.registryAccess(), route)) {
			requests.send();
			long unsentTotal = requests.remaining();
			// The unsent remainder must fit the reservation, and sealed fluid must match what was sent.
			if (unsentTotal < 0 || unsentTotal > planned
				|| fluid && scope.fluidUnits() != planned - unsentTotal) {
				throw new IllegalStateException("Native dispatch did not agree with its sealed output");
			}
			int unsent = (int) unsentTotal;
			// The record is read again, since the send may have replaced it, and the confirmation
			// uses that record's revision.
			CacheRecord current = ledger.find(state.id());
			CacheRecord confirmed;
			if (fluid) {
				CacheEdit<FluidVariantKey> edit = current.fluids().state().edit();
				edit.confirmDispatch(order, unsent);
				confirmed = current.withFluids(current.fluids().withState(edit.finish()));
			} else {
				CacheEdit<ItemVariantKey> edit = current.state().edit();
				edit.confirmDispatch(order, unsent);
				confirmed = current.withState(edit.finish());
			}
			ledger.replace(access.handle(), current.state().revision(), confirmed);
			// The request signal is only published when something was sent: with planned 64 and
			// unsent 16 the method returns 48.
			if (planned > unsent) LogisticsSignals.publish(state.id(), slot, LogisticsSignal.Kind.REQUEST);
			return planned - unsent;
		} catch (RuntimeException unknownOutcome) {
			// Unknown outcome must not make accepted items requestable again.
			LogisticsSignals.publish(state.id(), slot, LogisticsSignal.Kind.REQUEST);
			FeedMePackages.LOGGER.error("FMP dispatch outcome uncertain for request {}; manual reset may be needed", order, unknownOutcome);
			// Reporting the full planned amount matches the reservation, which may remain
			// unconfirmed because confirmDispatch may not have run.
			return planned;
		}
	}
}
