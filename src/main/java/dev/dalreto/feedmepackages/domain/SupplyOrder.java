/*
 * One pending request held as an immutable value keyed by its id. CacheEdit replaces it with a new
 * SupplyOrder as parts are confirmed or arrive, and removes it once nothing remains.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.Objects;
import java.util.UUID;

/** An outstanding package request for one filter of a cell; uncertain until its dispatch is confirmed. */
public record SupplyOrder<K extends MaterialVariant>(UUID id, UUID player, K variant, long filterRevision, int remaining, boolean uncertain) {
	public SupplyOrder {
		Objects.requireNonNull(id);
		Objects.requireNonNull(player);
		Objects.requireNonNull(variant);
		// A fully delivered or fully unsent order is dropped, so a stored one always waits for
		// something.
		if (filterRevision < 0 || remaining < 1) throw new IllegalArgumentException("Invalid supply order");
	}
}
