/*
 * Lays cache cells out in rows under a column limit: columnsFor caps the row width at the cell
 * count, and rowsFor divides by that width, rounding up.
 */
package dev.dalreto.feedmepackages.domain;

/** Row and column counts of the cache grid under a column limit. */
public final class CacheGrid {
	private CacheGrid() {}

	/** Rows needed for count cells; the last row may be partial. */
	public static int rowsFor(int count, int columns) {
		// Example: 10 cells with a limit of 4 give 4 columns and 3 rows; 0 cells give 1 column and
		// 0 rows.
		return Math.ceilDiv(count, columnsFor(count, columns));
	}

	/** Columns of a full row: the limit, fewer if there are fewer cells, and never below 1 since callers divide by it. */
	public static int columnsFor(int count, int columns) {
		if (count < 0 || columns < 1) throw new IllegalArgumentException("Invalid cache grid");
		return Math.max(1, Math.min(columns, count));
	}
}
