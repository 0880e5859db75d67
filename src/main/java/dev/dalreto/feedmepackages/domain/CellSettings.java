package dev.dalreto.feedmepackages.domain;

/** Integral stock thresholds and batch controls of a cell. */
public record CellSettings(int lower, int upper, int batch, int pendingLimit, int returnBatch) {
	private static final int DEFAULT_BATCH = 1;
	public static final int UNBOUNDED_PENDING = -1;
	private static final int DEFAULT_RETURN_BATCH = 1;

	public CellSettings(int lower, int upper, int batch, int pendingLimit) { this(lower, upper, batch, pendingLimit, DEFAULT_RETURN_BATCH); }

	public CellSettings {
		// -1 leaves a threshold unset. Both batches must be at least 1, and the pending limit is
		// -1 or positive but never zero.
		if (lower < -1 || upper < -1 || batch < DEFAULT_BATCH || returnBatch < DEFAULT_RETURN_BATCH || pendingLimit < UNBOUNDED_PENDING || pendingLimit == 0 || lower >= 0 && upper >= 0 && lower > upper) throw new IllegalArgumentException("Invalid cell controls");
	}

	public static CellSettings fromGroups(MaterialVariant filter, int minimum, int maximum) {
		int multiplier = filter == null ? 1 : filter.stackSize();
		// Group counts become item counts, for example 2 groups of a 64 stack give 128. A null
		// filter counts as a stack of 1, negative groups map to -1, and overflow throws
		// ArithmeticException.
		return new CellSettings(minimum < 0 ? UNBOUNDED_PENDING : Math.multiplyExact(minimum, multiplier), maximum < 0 ? UNBOUNDED_PENDING : Math.multiplyExact(maximum, multiplier), DEFAULT_BATCH, UNBOUNDED_PENDING);
	}

	/** Rejects controls that do not fit the filter or the capacity. */
	public void validate(MaterialVariant filter, int capacity) {
		if (filter == null) {
			// An unfiltered cell accepts only the all-default settings.
			if (!equals(new CellSettings(UNBOUNDED_PENDING, UNBOUNDED_PENDING, DEFAULT_BATCH, UNBOUNDED_PENDING))) throw new IllegalArgumentException("Unfiltered controls");
			return;
		}
		int multiplier = filter.stackSize();
		// The pending limit is capped at nine stacks, for example 576 items for a 64 stack.
		int maximumPendingItems = Math.multiplyExact(9, multiplier);
		if (lower > capacity || upper > capacity || batch > filter.batchLimit() || returnBatch > filter.batchLimit() || pendingLimit > maximumPendingItems) throw new IllegalArgumentException("Cell controls outside capacity");
	}

	/** Amount to request for the shortage below the lower threshold, or zero if it would reach the upper one. */
	public int requestable(int effectiveAmount, long pending) {
		if (effectiveAmount < 0 || pending < 0) throw new IllegalArgumentException("Negative stock");
		// Long arithmetic keeps the sum with pending from overflowing. For example, lower 100,
		// amount 30 and pending 20 give a shortage of 50.
		long shortage = lower < 0 ? 0 : Math.max(0L, (long) lower - effectiveAmount - pending);
		if (shortage == 0) return 0;
		// Never less than one batch.
		long requested = Math.max(shortage, batch);
		// A request that would reach one return batch above the upper threshold is dropped. With
		// upper 120 and return batch 1, 30 + 20 + 64 = 114 stays below 121, so 64 is requested.
		if (upper >= 0 && effectiveAmount + pending + requested >= (long) upper + returnBatch) return 0;
		return Math.toIntExact(requested);
	}

	/** A unit batch needs no gap. Larger batches keep one full batch of hysteresis. */
	public static int minimumStockGap(int batch, int returnBatch) { return batch == 1 ? 0 : Math.max(batch, returnBatch); }

	/** An unbounded upper threshold never conflicts. */
	public boolean conflicting() { return lower > 0 && upper >= 0 && (long) upper - lower < minimumStockGap(batch, returnBatch); }

	/** Surplus above the upper threshold that fits the cargo and transfer amount, or zero below one return batch. */
	public int returnable(int effectiveAmount, int cargo, int transferAmount, int requestCost) {
		if (effectiveAmount < 0 || cargo < 0 || transferAmount < 0 || requestCost < 0) throw new IllegalArgumentException("Negative return input");
		if (upper < 0) return 0;
		// The excess is never more than effectiveAmount, so the int cast cannot overflow.
		int excess = (int) Math.max(0L, (long) effectiveAmount - upper - requestCost);
		int returned = Math.min(excess, Math.min(cargo, transferAmount));
		// A surplus smaller than one return batch is not returned.
		return returned < returnBatch ? 0 : returned;
	}
}
