/*
 * Holds one validated, immutable side of a cache and answers read questions about it: which slot
 * has a filter, whether a slot is writable, and how much to request. The compact constructor
 * copies the cells and maps into unmodifiable, sorted forms and rejects inconsistent content, so
 * every instance has passed these checks. Changes go through edit, whose CacheEdit builds the next
 * state with finish; withRevision copies the state under another revision.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Immutable snapshot of one side, items or fluids, of a cache. Retained ceilings mark cells that
 * hold more than the current capacity allows, and requested controls keep the controls a resize
 * had to lower.
 */
public record CacheState<K extends MaterialVariant>(UUID id, int level, long revision, List<Cell<K>> cells, Map<UUID, SupplyOrder<K>> orders,
	CacheCapacity capacity, Map<Integer, Integer> retainedCeilings, Map<Integer, CellControls> requestedControls) {
	/**
	 * A cap on stored supply orders, enforced here and by CacheEdit.request before an order is
	 * added.
	 */
	static final int MAX_ORDERS = 1024;

	public CacheState {
		Objects.requireNonNull(id);
		Objects.requireNonNull(capacity);
		// Called only for its check of the level; the result is discarded.
		CacheLevel.of(level);
		if (revision < 0) throw new IllegalArgumentException("Negative cache revision");
		cells = List.copyOf(cells);
		// Sorted copies keep iteration, and so saved output, in the same order for equal content.
		orders = Collections.unmodifiableMap(new TreeMap<>(orders));
		retainedCeilings = Collections.unmodifiableMap(new TreeMap<>(retainedCeilings));
		requestedControls = Collections.unmodifiableMap(new TreeMap<>(requestedControls));
		if (orders.size() > MAX_ORDERS) throw new IllegalArgumentException("Too many supply orders");
		// Each key must equal its order's id, since settle and removal look orders up by that id.
		orders.forEach((key, order) -> { if (!key.equals(order.id())) throw new IllegalArgumentException("Order stored under another id"); });
		// find returns one slot per variant, so a filter may appear only once.
		var filters = new HashSet<K>();
		for (var cell : cells) if (cell.filter() != null && !filters.add(cell.filter())) throw new IllegalArgumentException("Duplicate cell filter");
		int count = cells.size();
		retainedCeilings.forEach((slot, ceiling) -> { if (slot < 0 || slot >= count || ceiling < 0) throw new IllegalArgumentException("Invalid retained ceiling"); });
		for (var entry : requestedControls.entrySet()) {
			if (entry.getKey() < 0 || entry.getKey() >= count) throw new IllegalArgumentException("Invalid requested controls slot");
			// Only a filtered cell has controls worth restoring.
			entry.getValue().validate(cells.get(entry.getKey()).filter());
		}
	}

	/** A state without capacity rules takes the default capacity of its level. */
	public CacheState(UUID id, int level, long revision, List<Cell<K>> cells, Map<UUID, SupplyOrder<K>> orders) {
		this(id, level, revision, cells, orders, CacheCapacity.defaults(level), Map.of(), Map.of());
	}

	public CacheEdit<K> edit() {
		return new CacheEdit<>(this);
	}

	/** Slot filtered with the variant, or -1. */
	public int find(K variant) {
		// A linear scan. The duplicate check in the constructor makes the first match the only
		// one.
		for (int slot = 0; slot < cells.size(); slot++) if (variant.equals(cells.get(slot).filter())) return slot;
		return -1;
	}

	/** Slots beyond the capacity and cells held above it by a retained ceiling are read-only. */
	public boolean writable(int slot) {
		return slot >= 0 && slot < cells.size() && slot < capacity.slots() && !retainedCeilings.containsKey(slot);
	}

	/** Amount to request now for a filtered, writable cell, or zero. */
	public int requestable(int slot) {
		var cell = cells.get(slot);
		var filter = cell.filter();
		if (filter == null || !writable(slot)) return 0;
		long pending = pending(slot);
		// Starts from what the cell's settings allow for its amount and pending total, then is cut
		// by the limits below.
		long wanted = cell.settings().requestable(cell.amount(), pending);
		// Outstanding orders already claim part of the room and of the pending limit.
		wanted = Math.min(wanted, (long) capacity.items(filter) - cell.amount() - pending);
		// A negative pending limit means unbounded and skips this cut.
		if (cell.settings().pendingLimit() >= 0) wanted = Math.min(wanted, cell.settings().pendingLimit() - pending);
		// A request is never smaller than one batch.
		return wanted < cell.settings().batch() ? 0 : (int) wanted;
	}

	public CacheState<K> withRevision(long revision) {
		return new CacheState<>(id, level, revision, cells, orders, capacity, retainedCeilings, requestedControls);
	}

	/** Orders still waiting for this cell's current filter; those of an earlier filter revision do not count. */
	private long pending(int slot) {
		var cell = cells.get(slot);
		return orders.values().stream()
			.filter(order -> order.variant().equals(cell.filter()) && order.filterRevision() == cell.filterRevision())
			.mapToLong(SupplyOrder::remaining).sum();
	}
}
