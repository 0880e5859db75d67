/*
 * Decides whether a package box may be opened into a cache. recognized allows a single box whose
 * changed components all belong to a fixed set of logistics kinds. items narrows that to a
 * non-fluid package holding at least one stack. ParcelAuthentication.valid requires items.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.FactoryLogistics;
import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Recognizes package boxes that may be opened into a cache: one box whose every component is a
 * kind the logistics pipeline writes.
 */
public final class ParcelEnvelope {
	private ParcelEnvelope() {}

	public static boolean recognized(ItemStack box) {
		// Exactly one box is required, so a stack of several packages is refused.
		if (!PackageItem.isPackage(box) || box.getCount() != 1) return false;
		// Only components that differ from the item's defaults appear in the patch.
		for (var change : box.getComponentsPatch().entrySet()) {
			var type = change.getKey();
			// A removed default is not something the pipeline does.
			if (change.getValue().isEmpty()) return false;
			// Custom data passes only when FactoryLogistics judges it to be order metadata alone.
			// Any other component type rejects the box.
			boolean known = type == AllDataComponents.PACKAGE_CONTENTS || type == AllDataComponents.PACKAGE_ADDRESS
				|| type == AllDataComponents.PACKAGE_ORDER_DATA
				|| type == FmpRegistries.PARCEL_SEAL.get() || type == FmpRegistries.FLUID_PARCEL_SEAL.get()
				|| FluidPackages.isContentsComponent(type)
				|| type == DataComponents.CUSTOM_DATA && FactoryLogistics.onlyOrderMetadata((CustomData) change.getValue().get());
			if (!known) return false;
		}
		return true;
	}

	/** A plain item package: recognized, not a fluid package, and holding something. */
	public static boolean items(ItemStack box) {
		// Fluid-family packages and boxes carrying a fluid seal are not item packages, even if
		// recognized.
		if (!recognized(box) || FluidPackages.isFamily(box) || box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())) return false;
		var contents = PackageItem.getContents(box);
		for (int slot = 0; slot < contents.getSlots(); slot++) {
			// The first non-empty slot is enough. A box with only empty slots returns false.
			if (!contents.getStackInSlot(slot).isEmpty()) return true;
		}
		return false;
	}
}
