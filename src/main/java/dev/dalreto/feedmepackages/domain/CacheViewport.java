package dev.dalreto.feedmepackages.domain;

/** Scroll clamps for the cache grid. */
public final class CacheViewport {
	/**
	 * The SIZE / COLUMNS quotient, six visible rows, is used for the last scroll position even
	 * when a smaller column count is passed.
	 */
	public static final int SIZE = 36;
	public static final int COLUMNS = 6;

	private CacheViewport() {}

	/** First slot of the last scroll position. */
	public static int lastFirst(int count) {
		return lastFirst(count, COLUMNS);
	}

	/** First slot of the last scroll position for a limited column count. */
	public static int lastFirst(int count, int columns) { return Math.max(0, CacheGrid.rowsFor(count, columns) - SIZE / COLUMNS) * CacheGrid.columnsFor(count, columns); }

	/** Clamps a requested first slot into the scroll range and onto a row boundary. */
	public static int first(int count, int requested) {
		return first(count, requested, COLUMNS);
	}

	/** Clamps a requested first slot into the scroll range and onto a row boundary for a limited column count. */
	public static int first(int count, int requested, int columns) {
		int fullColumns = CacheGrid.columnsFor(count, columns);
		// Negative requests count as zero, and the result is rounded down to a row start, for
		// example 13 becomes 12 with six columns, then capped at the last position.
		return Math.clamp(Math.max(0, requested) / fullColumns * fullColumns, 0, lastFirst(count, columns));
	}
}
