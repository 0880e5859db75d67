/*
 * Stages changes to one cache side and turns them into a new immutable CacheState through finish,
 * whose revision is one above the source's. The constructor copies the cell list and every map, so
 * edits never reach the source. Each change replaces a Cell record and keeps retainedCeilings and
 * requestedControls in step: filter and thresholds drop requested controls, extract drops a
 * ceiling once the content fits again, and resize recomputes both. nextFilterRevision hands out
 * fresh revisions that tie supply orders to one filtering of a cell.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

/**
 * Mutable working copy of a cache state. Quantity methods return what they moved; invalid
 * arguments throw IllegalArgumentException. The source state never changes.
 */
public final class CacheEdit<K extends MaterialVariant> {
	private final UUID id;
	private int level;
	private final long revision;
	private final ArrayList<Cell<K>> cells;
	private final HashMap<UUID, SupplyOrder<K>> orders;
	private CacheCapacity capacity;
	private final HashMap<Integer, Integer> retainedCeilings;
	private final HashMap<Integer, CellControls> requestedControls;
	/**
	 * The next filter revision to hand out; it only grows while the edit lives.
	 */
	private long nextFilterRevision;

	CacheEdit(CacheState<K> state) {
		id = state.id();
		level = state.level();
		revision = state.revision();
		cells = new ArrayList<>(state.cells());
		orders = new HashMap<>(state.orders());
		capacity = state.capacity();
		retainedCeilings = new HashMap<>(state.retainedCeilings());
		requestedControls = new HashMap<>(state.requestedControls());
		// Above the state revision, which only grows, and above every revision still in use, so a
		// refiltered slot never reuses a value that an old seal or order may carry.
		long highest = revision;
		for (var cell : cells) highest = Math.max(highest, cell.filterRevision());
		for (var order : orders.values()) highest = Math.max(highest, order.filterRevision());
		// Example: state revision 5 with a cell at filter revision 9 gives 10.
		nextFilterRevision = highest + 1;
	}

	/** Accepts up to the free room of the slot and returns the amount taken. */
	public int insert(int slot, K variant, int amount) {
		var cell = cell(slot);
		// The variant must equal the cell's filter, so insert never sets a filter; callers set it
		// first with filter.
		if (amount < 0 || variant == null || !variant.equals(cell.filter())) throw new IllegalArgumentException("Insert does not match the cell");
		// A retained ceiling caps a cell that is over capacity at what it held when capacity fell.
		long limit = retainedCeilings.containsKey(slot) ? retainedCeilings.get(slot) : allowance(slot, cell);
		// The room is clamped to 0..amount. With limit 64 and 50 held, an insert of 20 accepts 14;
		// with 70 already held, nothing is accepted.
		int accepted = Math.clamp(limit - cell.amount(), 0, amount);
		if (accepted > 0) cells.set(slot, new Cell<>(cell.filter(), cell.amount() + accepted, cell.minimum(), cell.maximum(), cell.filterRevision(), cell.settings()));
		return accepted;
	}

	/** Removes up to the amount and returns what was removed. The filter stays at amount 0. */
	public int extract(int slot, int amount) {
		var cell = cell(slot);
		if (amount < 0) throw new IllegalArgumentException("Negative extract");
		// Asking for more than the cell holds removes only what is there, so callers compare the
		// return value with their request.
		int removed = Math.min(amount, cell.amount());
		if (removed == 0) return 0;
		var next = new Cell<>(cell.filter(), cell.amount() - removed, cell.minimum(), cell.maximum(), cell.filterRevision(), cell.settings());
		cells.set(slot, next);
		// Once the content fits the capacity again, the cell is no longer held read-only.
		if (next.amount() <= allowance(slot, next)) retainedCeilings.remove(slot);
		return removed;
	}

	/** Sets or, with null, clears the filter of a cell that holds nothing. */
	public void filter(int slot, K variant) {
		var cell = cell(slot);
		if (Objects.equals(variant, cell.filter())) return;
		if (cell.amount() != 0) throw new IllegalArgumentException("Cell is occupied");
		// All checks run before the cell is replaced, so a call that throws leaves the edit
		// unchanged.
		if (variant != null && find(variant) >= 0) throw new IllegalArgumentException("Duplicate filter");
		// Every change takes a new revision, even back to an earlier key. Orders of the old
		// revision stay until they arrive or are reset, but no longer count for this cell.
		// Controls are reset, since thresholds and settings of one variant may not fit another.
		cells.set(slot, new Cell<>(variant, 0, -1, -1, nextFilterRevision++, Cell.<K>empty().settings()));
		requestedControls.remove(slot);
		retainedCeilings.remove(slot);
	}

	/** Drops every outstanding order for the slot's filter so the cell may request again. */
	public void reset(int slot) {
		var filter = cell(slot).filter();
		// Orders match by variant only, so orders left from an earlier filter revision of the same
		// variant are dropped too.
		if (filter != null) orders.values().removeIf(order -> order.variant().equals(filter));
	}

	/** Group thresholds, -1 for unset. */
	public void thresholds(int slot, int minimum, int maximum) {
		var cell = cell(slot);
		// The CellControls constructor checks the range and order.
		var controls = new CellControls(minimum, maximum, cell.settings());
		// The unset value -1 always passes, and capacity.groups is the largest group count a
		// threshold may name.
		if (minimum > capacity.groups() || maximum > capacity.groups()) throw new IllegalArgumentException("Thresholds exceed capacity");
		cells.set(slot, new Cell<>(cell.filter(), cell.amount(), controls.minimum(), controls.maximum(), cell.filterRevision(), cell.settings()));
		// Controls chosen now replace any that a smaller capacity had lowered.
		requestedControls.remove(slot);
	}

	public void settings(int slot, CellSettings next) {
		var cell = cell(slot);
		Objects.requireNonNull(next);
		// An unfiltered cell validates its settings against a capacity of 0.
		next.validate(cell.filter(), cell.filter() == null ? 0 : capacity.items(cell.filter()));
		cells.set(slot, new Cell<>(cell.filter(), cell.amount(), cell.minimum(), cell.maximum(), cell.filterRevision(), next));
		requestedControls.remove(slot);
	}

	/** Reserves an order for the slot's current filter and filter revision. */
	public void request(int slot, UUID order, UUID player, int amount, boolean uncertain) {
		var cell = cell(slot);
		// An order id already in use is refused rather than overwriting the order it names.
		if (cell.filter() == null || orders.containsKey(order)) throw new IllegalArgumentException("Invalid supply request");
		if (orders.size() >= CacheState.MAX_ORDERS) throw new IllegalArgumentException("Too many supply orders");
		// The amount is not checked here; the SupplyOrder constructor rejects anything below 1.
		orders.put(order, new SupplyOrder<>(order, player, cell.filter(), cell.filterRevision(), amount, uncertain));
	}

	/** Settles a dispatch: the unsent part is released and the rest is certain. */
	public void confirmDispatch(UUID order, int unsent) {
		if (unsent < 0) throw new IllegalArgumentException("Negative unsent amount");
		var current = orders.get(order);
		// A reset may have dropped the order while it was being sent.
		if (current == null) return;
		// Example: remaining 10 with 3 unsent keeps an order of 7, now certain; with 10 unsent the
		// order is removed.
		settle(current, current.remaining() - (long) unsent, false);
	}

	/** Counts a delivered parcel against its order; unknown orders are ignored. */
	public void arrived(UUID order, int amount) {
		if (amount < 0) throw new IllegalArgumentException("Negative arrival");
		var current = orders.get(order);
		if (current == null) return;
		// Keeps the order's certainty. Remaining 7 and an arrival of 10 gives -3, which removes
		// the order, so an over-delivery simply ends it.
		settle(current, current.remaining() - (long) amount, current.uncertain());
	}

	/** Raises the level by one and applies the capacity of the new level. */
	public void upgrade(CacheCapacity capacity) {
		level = CacheLevel.of(level + 1).level();
		resize(capacity);
	}

	/**
	 * Applies a capacity. The cell list only grows, so content is never dropped and the item and
	 * fluid sides keep the same length. Cells beyond the slot count or above the item limit become
	 * read-only, and controls above the capacity are lowered until it grows back.
	 */
	public void resize(CacheCapacity capacity) {
		this.capacity = Objects.requireNonNull(capacity);
		while (cells.size() < capacity.slots()) cells.add(Cell.empty());
		for (int slot = 0; slot < cells.size(); slot++) {
			var cell = cells.get(slot);
			if (cell.filter() == null) continue;
			// The controls the player chose are kept, and the cell gets them bounded to the
			// capacity. They come back in full once bounding no longer changes them.
			var requested = requestedControls.getOrDefault(slot, CellControls.of(cell));
			var bounded = requested.bounded(capacity, cell.filter());
			cell = bounded.apply(cell);
			cells.set(slot, cell);
			// While bounding changes the controls, the original request is stored. Once a larger
			// capacity leaves them unchanged, the entry is removed and the cell keeps the full
			// controls.
			if (bounded.equals(requested)) requestedControls.remove(slot);
			else requestedControls.put(slot, requested);
			// The first shrink records the held amount as the ceiling; a later one keeps it.
			if (cell.amount() > allowance(slot, cell)) retainedCeilings.putIfAbsent(slot, cell.amount());
			else retainedCeilings.remove(slot);
		}
	}

	public CacheState<K> finish() {
		// The CacheState constructor copies the list and re-sorts the maps, so this edit's own
		// collections are never shared with the result.
		return new CacheState<>(id, level, revision + 1, cells, orders, capacity, retainedCeilings, requestedControls);
	}

	private void settle(SupplyOrder<K> order, long remaining, boolean uncertain) {
		// Zero or less removes the order, matching SupplyOrder's rule that a stored order always
		// waits for at least 1.
		if (remaining <= 0) orders.remove(order.id());
		else orders.put(order.id(), new SupplyOrder<>(order.id(), order.player(), order.variant(), order.filterRevision(), (int) remaining, uncertain));
	}

	private Cell<K> cell(int slot) {
		if (slot < 0 || slot >= cells.size()) throw new IllegalArgumentException("Invalid cell slot: " + slot);
		return cells.get(slot);
	}

	private int find(K variant) {
		for (int slot = 0; slot < cells.size(); slot++) if (variant.equals(cells.get(slot).filter())) return slot;
		return -1;
	}

	/** What the capacity lets the cell hold; nothing beyond the slot count. */
	private int allowance(int slot, Cell<K> cell) {
		// Slots past the capacity and unfiltered cells allow 0, so any content there counts as
		// over capacity.
		return slot >= capacity.slots() || cell.filter() == null ? 0 : capacity.items(cell.filter());
	}
}
