/*
 * Validates a single cell's fields on construction, so every Cell has a non-negative amount and
 * revision, valid thresholds and settings. An unfiltered cell must also hold nothing and have no
 * thresholds. empty builds the default unfiltered cell.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.Objects;

/** One cache slot: its filter, stored amount, group thresholds and fine settings. */
public record Cell<K extends MaterialVariant>(K filter, int amount, int minimum, int maximum, long filterRevision, CellSettings settings) {
	/**
	 * The settings every empty cell carries; CacheEdit.filter gives them to a newly filtered cell
	 * as well.
	 */
	private static final CellSettings DEFAULTS = new CellSettings(CellSettings.UNBOUNDED_PENDING, CellSettings.UNBOUNDED_PENDING, 1, CellSettings.UNBOUNDED_PENDING);

	public Cell {
		Objects.requireNonNull(settings);
		// Thresholds follow the CellControls rule: -1 or more, ordered only when both are set.
		if (amount < 0 || filterRevision < 0 || minimum < -1 || maximum < -1 || minimum >= 0 && maximum >= 0 && minimum > maximum) throw new IllegalArgumentException("Invalid cell");
		if (filter == null) {
			// An unfiltered cell holds nothing and has no controls. Its filter revision may still
			// be above zero after a filter was cleared.
			if (amount != 0 || minimum != -1 || maximum != -1) throw new IllegalArgumentException("Invalid unfiltered cell");
			// Settings are checked against no filter and a capacity of 0, as CacheEdit.settings
			// does for an unfiltered cell.
			settings.validate(null, 0);
		}
	}

	/** Equal to every other empty cell, so codecs can skip and refill it. */
	public static <K extends MaterialVariant> Cell<K> empty() {
		return new Cell<>(null, 0, -1, -1, 0, DEFAULTS);
	}
}
