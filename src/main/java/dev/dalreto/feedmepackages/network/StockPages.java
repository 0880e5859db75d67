/*
 * Splits an outgoing list into index ranges of at most PAGE entries, and joins incoming pages back
 * into one value. split and collect are stateless helpers. accept keeps the pages and a running
 * entry count between calls, so all pages of one sequence must go through the same instance in
 * offset order.
 */
package dev.dalreto.feedmepackages.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Sends a long list as pages of at most 128 entries and puts the pages back together on the
 * client, in order and only from one sequence.
 */
public final class StockPages<T> {
	/** The same cap as the page codec. */
	static final int PAGE = 128;
	/** A hostile peer cannot make the client keep more than this many entries. */
	private static final int MAXIMUM = 1 << 16;

	private final List<T> parts = new ArrayList<>();
	/**
	 * Entries received so far in the current sequence, which is also the offset the next page must
	 * carry.
	 */
	private int count;

	public void clear() {
		parts.clear();
		count = 0;
	}

	/**
	 * Offset 0 starts a new sequence. A page continues one only at the next offset and when
	 * continues accepts it; otherwise everything collected is dropped. The last page returns the
	 * combined value.
	 */
	public T accept(T page, int offset, boolean last, int entries, BiPredicate<T, T> continues, Function<List<T>, T> combine) {
		if (offset == 0) clear();
		// Example: after two pages of 128 entries, count is 256, so a page at offset 200 resets
		// and yields null. The long cast keeps count + entries from overflowing before it is
		// compared with MAXIMUM.
		if (offset != count || !parts.isEmpty() && !continues.test(parts.get(parts.size() - 1), page)
			|| (long) count + entries > MAXIMUM) {
			clear();
			return null;
		}
		parts.add(page);
		count += entries;
		if (!last) return null;
		// The combiner gets an unmodifiable copy, so the clear that follows cannot empty the list
		// it was given.
		var whole = combine.apply(List.copyOf(parts));
		clear();
		return whole;
	}

	/** Cuts [0, size) into consecutive pages; the last one ends at size. */
	public static <T> List<T> split(int size, BiFunction<Integer, Integer, T> page) {
		var pages = new ArrayList<T>();
		// For size 300 this gives [0,128), [128,256) and [256,300); size 0 gives no pages.
		for (int from = 0; from < size; from += PAGE) pages.add(page.apply(from, Math.min(size, from + PAGE)));
		return pages;
	}

	public static <T, E> List<E> collect(List<T> parts, Function<T, List<E>> getter) {
		var all = new ArrayList<E>();
		for (var part : parts) all.addAll(getter.apply(part));
		return all;
	}
}
