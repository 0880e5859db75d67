package dev.dalreto.feedmepackages.domain;

import java.util.Objects;

/** Retained group stock thresholds and fine settings of a cell. */
public record CellControls(int minimum, int maximum, CellSettings settings) {
	public CellControls {
		// -1 is the only negative value allowed, and the order of minimum and maximum is checked
		// only when both are set.
		if (minimum < -1 || maximum < -1 || minimum >= 0 && maximum >= 0 && minimum > maximum) throw new IllegalArgumentException("Invalid retained controls");
		Objects.requireNonNull(settings);
	}

	public static CellControls of(Cell<?> cell) {
		return new CellControls(cell.minimum(), cell.maximum(), cell.settings());
	}

	/** Lowers the retained thresholds and fine controls to fit the given capacity. */
	public CellControls bounded(CacheCapacity capacity, MaterialVariant filter) {
		int integralMaximum = capacity.items(filter);
		// Math.min keeps a -1 threshold at -1 unless the capacity is smaller. Batch, pending limit
		// and return batch are not lowered.
		return new CellControls(
			Math.min(minimum, capacity.groups()), Math.min(maximum, capacity.groups()),
			new CellSettings(
				Math.min(settings.lower(), integralMaximum), Math.min(settings.upper(), integralMaximum),
				settings.batch(), settings.pendingLimit(), settings.returnBatch()));
	}

	/** Rejects source controls without a filter or beyond the largest capacity. */
	public void validate(MaterialVariant filter) {
		// The group limit matches the capacity used for the item check on the next line.
		if (filter == null || minimum > CacheCapacity.MAX_GROUPS || maximum > CacheCapacity.MAX_GROUPS) throw new IllegalArgumentException("Invalid retained control source");
		settings.validate(filter, new CacheCapacity(1, CacheCapacity.MAX_GROUPS).items(filter));
	}

	/** Applies retained controls without changing the destination filter or amount. */
	public <K extends MaterialVariant> Cell<K> apply(Cell<K> cell) {
		// Filter, amount and filter revision come from the destination cell.
		return new Cell<>(cell.filter(), cell.amount(), minimum, maximum, cell.filterRevision(), settings);
	}
}
