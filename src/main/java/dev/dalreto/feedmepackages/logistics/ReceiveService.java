/*
 * Takes in a sealed parcel in two phases. intake works out the cache's next record against the
 * current ledger state and writes nothing. receive then commits that record, uses up the box and
 * signals the arrival, while canReceive runs only the first phase. Fluid parcels are priced by
 * FluidReceipt.simulate. Item parcels are authenticated, checked against the seal's filter target,
 * and inserted into a cell, with any overflow kept as a residual. resume later offers those
 * residuals again and picks up parcels a player carried in.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FmpAdvancement;
import dev.dalreto.feedmepackages.domain.LogisticsSignal;
import dev.dalreto.feedmepackages.fluid.FluidReceipt;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.CachePolicy;
import dev.dalreto.feedmepackages.storage.CacheHandle;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Takes sealed parcels into the cache of the endpoint they were sealed for. A refused parcel is
 * left exactly as it was; a received one is used up.
 */
public final class ReceiveService {
	private ReceiveService() {}

	/** What a parcel would do to the cache, worked out without writing anything. */
	private record Intake(CacheHandle handle, long revision, ParcelReceipt receipt, int slot) {}

	/**
	 * Wraps the player as their own endpoint, so the same rules apply as for any other receiver.
	 */
	public static boolean receive(ServerPlayer player, ItemStack box) {
		return receive(LogisticsEndpoint.player(player), box);
	}

	/**
	 * Runs exactly the checks receive runs, so true means receive would accept the box now.
	 */
	public static boolean canReceive(LogisticsEndpoint endpoint, ItemStack box) {
		return intake(endpoint, box, false) != null;
	}

	public static boolean receive(LogisticsEndpoint endpoint, ItemStack box) {
		var intake = intake(endpoint, box, false);
		if (intake == null) return false;
		var entity = endpoint.entity();
		// The new record is written under the revision intake read it from, before the box changes
		// at all.
		CacheLedger.get(entity.getServer()).replace(intake.handle(), intake.revision(), intake.receipt().record());
		// The box is used up only after the ledger write, and intake accepts only a count of 1, so
		// this empties it.
		box.shrink(1);
		LogisticsSignals.publish(intake.handle().cacheId(), intake.slot(), LogisticsSignal.Kind.ARRIVAL);
		if (entity instanceof ServerPlayer player) FmpAdvancement.FIRST_DELIVERY.award(player);
		return true;
	}

	/**
	 * Material left over from earlier parcels is offered to its cell again, and a player's own
	 * inventory is searched for parcels sealed for them, which the player carried in.
	 */
	public static void resume(LogisticsEndpoint endpoint) {
		var access = endpoint.access();
		// Without active access there is no cache to offer to.
		if (!access.active()) return;
		var entity = endpoint.entity();
		var ledger = CacheLedger.get(entity.getServer());
		var handle = access.handle();
		// The residual map is read once, but the record is fetched again on every pass, because
		// each replace produces a new record and revision.
		for (var residual : ledger.find(handle.cacheId()).residuals().entrySet()) {
			var before = ledger.find(handle.cacheId());
			var variant = residual.getKey();
			int slot = before.state().find(variant);
			// A residual with no cell for its variant, or one the policy refuses, stays where it
			// is.
			if (slot < 0 || !CachePolicy.admits(variant, entity.registryAccess())) continue;
			var edit = before.state().edit();
			// insert returns what fitted. Nothing fitting leaves the residual untouched and writes
			// nothing.
			int inserted = edit.insert(slot, variant, residual.getValue().getCount());
			if (inserted == 0) continue;
			// Example: a residual of 40 with 25 fitting keeps 15; when all 40 fit, the kept stack
			// has count 0.
			var left = residual.getValue().copyWithCount(residual.getValue().getCount() - inserted);
			ledger.replace(handle, before.state().revision(), before.withState(edit.finish()).withResidual(variant, left));
			LogisticsSignals.publish(handle.cacheId(), slot, LogisticsSignal.Kind.ARRIVAL);
		}
		for (var residual : ledger.find(handle.cacheId()).fluids().residuals().entrySet()) {
			var before = ledger.find(handle.cacheId());
			// Here the residual itself is offered, with the final-pickup flag set, unlike the
			// parcel path.
			var receipt = FluidReceipt.simulate(entity, handle, residual.getValue(), true);
			if (receipt == null) continue;
			ledger.replace(handle, before.state().revision(), receipt.record());
			// The signal's slot is looked up in the fluid state from before the write.
			LogisticsSignals.publish(handle.cacheId(), before.fluids().state().find(residual.getKey()), LogisticsSignal.Kind.ARRIVAL);
		}
		if (entity instanceof ServerPlayer player) {
			var items = player.getInventory().items;
			// An index loop, so a slot emptied by receive can be reset in place.
			for (int slot = 0; slot < items.size(); slot++) {
				var stack = items.get(slot);
				if (sealOf(stack) != null && receive(endpoint, stack)) {
					// Reset to the shared EMPTY stack once the parcel is used up.
					if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
					FmpAdvancement.HUMAN_COURIER.award(player);
				}
			}
		}
	}

	/** A fluid seal takes precedence over a plain parcel seal when a box carries both. */
	private static ParcelSeal sealOf(ItemStack box) {
		// Anything that is not a Create package has no seal.
		if (!PackageItem.isPackage(box)) return null;
		var fluid = box.get(FmpRegistries.FLUID_PARCEL_SEAL.get());
		return fluid != null ? fluid : box.get(FmpRegistries.PARCEL_SEAL.get());
	}

	private static Intake intake(LogisticsEndpoint endpoint, ItemStack box, boolean finalPickup) {
		var seal = sealOf(box);
		var entity = endpoint.entity();
		// Refused unless the box holds one sealed package, sealed for this very entity and still
		// addressed where the seal says.
		if (seal == null || box.getCount() != 1 || !seal.playerId().equals(entity.getUUID())
			|| !seal.address().equals(PackageItem.getAddress(box))) return null;
		var access = endpoint.access();
		if (!access.active()) return null;
		var handle = access.handle();
		var ledger = CacheLedger.get(entity.getServer());
		var before = ledger.find(handle.cacheId());
		// A fluid parcel is priced whole by FluidReceipt.simulate; this branch only finds the
		// fluid slot to signal.
		if (box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())) {
			var receipt = FluidReceipt.simulate(entity, handle, box, finalPickup);
			if (receipt == null) return null;
			int slot;
			try {
				// An unreadable variant refuses the parcel instead of throwing.
				slot = before.fluids().state().find(FluidVariantKey.decode(seal.variant(), entity.registryAccess()));
			} catch (IllegalArgumentException unreadable) {
				return null;
			}
			return new Intake(handle, before.state().revision(), receipt, slot);
		}
		var registries = entity.registryAccess();
		// Only item parcels are checked against the proof here.
		if (!ParcelAuthentication.valid(ledger, registries, box, seal)) return null;
		ItemVariantKey variant;
		try {
			variant = ItemVariantKey.decode(seal.variant(), registries);
		} catch (IllegalArgumentException unreadable) {
			return null;
		}
		// The seal's filter revision must still resolve to this very cache.
		var target = ledger.itemParcelTarget(seal.cacheId(), variant, seal.filterRevision());
		if (target == null || !target.cacheId().equals(handle.cacheId())) return null;
		// The variant must still have a cell in this cache.
		int slot = before.state().find(variant);
		if (slot < 0) return null;
		int total = 0;
		var contents = PackageItem.getContents(box);
		// The amount is the sum over every slot of the package's contents.
		for (int i = 0; i < contents.getSlots(); i++) total += contents.getStackInSlot(i).getCount();
		var edit = before.state().edit();
		// A variant the policy refuses inserts nothing, so the whole parcel becomes leftover.
		int inserted = CachePolicy.admits(variant, registries) ? edit.insert(slot, variant, total) : 0;
		// Example: 100 items with 64 fitting leaves 36.
		int left = total - inserted;
		// A parcel that would leave material behind is refused while that variant already has some.
		if (left > 0 && !before.residual(variant).isEmpty()) return null;
		// The first arrival records the full parcel, not what fitted.
		if (!seal.arrived()) edit.arrived(seal.requestId(), total);
		var record = before.withState(edit.finish());
		// The leftover is kept as one stack of the variant with the leftover count.
		if (left > 0) record = record.withResidual(variant, variant.stack(registries, 1).copyWithCount(left));
		// Nothing goes back to the receiver; moved counts only what entered the cell.
		return new Intake(handle, before.state().revision(), new ParcelReceipt(record, ItemStack.EMPTY, inserted), slot);
	}
}
