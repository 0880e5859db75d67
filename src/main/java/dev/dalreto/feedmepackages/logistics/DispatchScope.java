/*
 * Keeps a static chain of open dispatch scopes. Constructing a scope makes it the top, and close
 * restores the one it replaced. onCreated reads only the top scope and seals a new package box
 * with that scope's route when address and contents match. Fluid scopes also add up the sealed
 * amount.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * While a request is being sent on the server thread, seals every box made for it with the
 * request's route. Boxes of other orders, or made while no scope is open, are left alone.
 */
public class DispatchScope implements AutoCloseable {
	/**
	 * Top of the chain of scopes. It is null when no request is being sent.
	 */
	private static DispatchScope open;

	private final CacheLedger ledger;
	private final HolderLookup.Provider registries;
	private final ParcelSeal route;
	private final boolean fluid;
	/**
	 * The scope that was on top when this one opened, restored on close.
	 */
	private final DispatchScope outer;
	private long fluidUnits;

	public DispatchScope(CacheLedger ledger, HolderLookup.Provider registries, ParcelSeal route) {
		this(ledger, registries, route, false);
	}

	private DispatchScope(CacheLedger ledger, HolderLookup.Provider registries, ParcelSeal route, boolean fluid) {
		this.ledger = ledger;
		this.registries = registries;
		this.route = route;
		this.fluid = fluid;
		// Opening a scope is a side effect of construction, so each scope must be closed,
		// typically with try-with-resources.
		outer = open;
		open = this;
	}

	public static DispatchScope fluid(CacheLedger ledger, HolderLookup.Provider registries, ParcelSeal route) {
		return new DispatchScope(ledger, registries, route, true);
	}

	/** The mB sealed into fluid boxes while this scope was open. */
	public long fluidUnits() {
		return fluidUnits;
	}

	@Override
	public void close() {
		// The chain is restored only when this scope is on top. Closing out of order, or closing
		// twice, leaves open unchanged.
		if (open == this) open = outer;
	}

	/** Called for every box a packager creates; only a box of the open request is sealed. */
	public static void onCreated(ItemStack box) {
		var scope = open;
		// A box is skipped unless its address matches the route. It is also skipped if it already
		// has either seal, so an existing seal is never replaced.
		if (scope == null || !PackageItem.isPackage(box) || !scope.route.address().equals(PackageItem.getAddress(box))
			|| box.has(FmpRegistries.PARCEL_SEAL.get()) || box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())) return;
		try {
			if (scope.fluid) {
				var contents = FluidPackages.read(box);
				// Empty fluid contents, or a fluid of another variant, leave the box unsealed.
				if (contents.isEmpty() || !FluidVariantKey.of(contents, scope.registries).encoded().equals(scope.route.variant())) return;
				ParcelAuthentication.applyFluid(scope.ledger, scope.registries, box, scope.route);
				// Only sealed boxes add to fluidUnits. For example, two matching 1000 mB boxes
				// give 2000.
				scope.fluidUnits += contents.getAmount();
			} else {
				var contents = PackageItem.getContents(box);
				boolean any = false;
				for (int slot = 0; slot < contents.getSlots(); slot++) {
					var stack = contents.getStackInSlot(slot);
					if (stack.isEmpty()) continue;
					// One stack of another variant leaves the whole box unsealed.
					if (!ItemVariantKey.of(stack, scope.registries).encoded().equals(scope.route.variant())) return;
					any = true;
				}
				// A box with only empty slots is not sealed.
				if (any) ParcelAuthentication.apply(scope.ledger, scope.registries, box, scope.route);
			}
		} catch (IllegalArgumentException foreign) {
			// Contents that cannot be keyed cannot belong to this request.
		}
	}
}
