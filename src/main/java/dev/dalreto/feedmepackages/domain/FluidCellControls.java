package dev.dalreto.feedmepackages.domain;

/** Bucket-based validation for fluid controls. */
public final class FluidCellControls {
	public static final int BUCKET = 1000, GROUP = 8000;
	private FluidCellControls() {}

	/** Largest whole-bucket amount that fits the package, at least 1. */
	public static int maximum(int capacityMillibuckets) { return Math.max(1, capacityMillibuckets / BUCKET * BUCKET); }

	/**
	 * A batch is either a single millibucket or a positive whole number of buckets.
	 */
	public static boolean batch(int amount) { return amount == 1 || amount >= BUCKET && amount % BUCKET == 0; }
	/**
	 * Thresholds may be -1 or any whole number of buckets, zero included.
	 */
	private static boolean threshold(int amount) { return amount == CellSettings.UNBOUNDED_PENDING || amount >= 0 && amount % BUCKET == 0; }

	/** Accepts whole-bucket settings whose batches fit the package unless they are unchanged. */
	public static boolean accepts(CellSettings next, CellSettings committed, int capacityMillibuckets) {
		// For example, 2500 mB gives 2000, and 500 mB gives 1, which admits only a batch of 1.
		int maximum = maximum(capacityMillibuckets);
		// An unchanged batch passes even when it exceeds the current package maximum. The pending
		// limit must stay unbounded.
		return threshold(next.lower()) && threshold(next.upper()) && batch(next.batch()) && batch(next.returnBatch()) && next.pendingLimit() == CellSettings.UNBOUNDED_PENDING && !next.conflicting() && (next.batch() == committed.batch() || next.batch() <= maximum) && (next.returnBatch() == committed.returnBatch() || next.returnBatch() <= maximum);
	}
}
