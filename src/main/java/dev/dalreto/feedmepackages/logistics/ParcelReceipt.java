/*
 * Carries a parcel's intake result; the returned stack is copied on construction and on every
 * read, so no holder shares the stack instance.
 */
package dev.dalreto.feedmepackages.logistics;

import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** A received parcel: the record to publish, what goes back to the receiver, and how much moved in. */
public record ParcelReceipt(CacheRecord record, ItemStack returned, int moved) {
	public ParcelReceipt {
		Objects.requireNonNull(record);
		returned = returned.copy();
	}

	@Override
	public ItemStack returned() {
		// Each call hands out a fresh copy, so changing the result leaves the receipt unchanged.
		return returned.copy();
	}
}
