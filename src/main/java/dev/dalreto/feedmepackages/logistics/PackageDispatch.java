/*
 * Turns a request for one item or fluid template into a deferred Plan. Items go to
 * FactoryLogistics first, when it returns a plan. Otherwise Create's LogisticsManager finds
 * packagers, and the plan is refused if any of them is busy. send hands the found requests to
 * Create in a single call.
 */
package dev.dalreto.feedmepackages.logistics;

import com.google.common.collect.Multimap;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import dev.dalreto.feedmepackages.compat.FactoryLogistics;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/** Plans a package request on a Create logistics network and sends it later, all or nothing. */
public final class PackageDispatch {
	private PackageDispatch() {}

	/** A planned request; preparing one has no lasting effect until send. */
	public interface Plan {
		/** Before send, the planned amount; after it, the amount that was not sent. */
		long remaining();

		void send();
	}

	/**
	 * Null when nothing can be requested now. Item requests go through Factory Logistics when it
	 * replaces Create's pipeline; otherwise Create's own packagers are asked.
	 */
	public static Plan prepare(UUID networkId, ItemStack template, int amount, String address, boolean fluid) {
		if (!fluid) {
			// A null from FactoryLogistics falls through to Create's own packagers.
			Plan factory = FactoryLogistics.prepare(networkId, template, amount, address);
			if (factory != null) return factory;
		}
		// The order holds one entry: the template at count 1 with amount carried by the
		// BigItemStack.
		var order = PackageOrderWithCrafts.simple(List.of(new BigItemStack(template.copyWithCount(1), amount)));
		Multimap<PackagerBlockEntity, PackagingRequest> requests =
			LogisticsManager.findPackagersForRequest(networkId, order, null, address);
		// No packager can serve the order, so there is nothing to plan.
		if (requests.isEmpty()) return null;
		// One busy packager rejects the whole plan, so a request never goes to only some of them.
		for (var packager : requests.keySet()) {
			if (packager.isTooBusyFor(LogisticallyLinkedBehaviour.RequestType.RESTOCK)) return null;
		}
		// The list is copied, but the request objects are shared, so remaining reads their counts
		// at the time it is called.
		var snapshot = List.copyOf(requests.values());
		return new Plan() {
			@Override
			public long remaining() {
				long total = 0;
				for (var request : snapshot) {
					// Sums with addExact, so a negative count or an overflowing total throws
					// instead of giving a wrong number.
					if (request.getCount() < 0) throw new IllegalStateException("Negative packaging request");
					total = Math.addExact(total, request.getCount());
				}
				return total;
			}

			@Override
			public void send() {
				// Sends the same map found in prepare. Packager business is not checked again
				// here.
				LogisticsManager.performPackageRequests(requests);
			}
		};
	}
}
