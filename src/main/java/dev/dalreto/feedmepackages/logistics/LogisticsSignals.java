/*
 * Stores, per cache and slot, the last published signal kind with a counter that grows by one per
 * publish. Readers compare sequences to spot new events. The map is concurrent, and it is shared
 * statically by all caches.
 */
package dev.dalreto.feedmepackages.logistics;

import dev.dalreto.feedmepackages.domain.LogisticsSignal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest logistics event of each cache cell. Sequences only grow, so the panel starts a pulse
 * whenever the sequence it sees has moved on.
 */
public final class LogisticsSignals {
	private LogisticsSignals() {}

	/**
	 * The key identifying one cell, made of the cache id and the slot index.
	 */
	private record Cell(UUID cache, int slot) {}

	private static final Map<Cell, LogisticsSignal> SIGNALS = new ConcurrentHashMap<>();

	public static void publish(UUID cache, int slot, LogisticsSignal.Kind kind) {
		// The first publish stores sequence 1. Each later one stores the previous sequence plus
		// one with the new kind, so publishing twice gives 2 and the latest kind.
		SIGNALS.merge(new Cell(cache, slot), new LogisticsSignal(1, kind),
			(before, next) -> new LogisticsSignal(before.sequence() + 1, kind));
	}

	public static LogisticsSignal get(UUID cache, int slot) {
		// A cell never published reads as NONE.
		return SIGNALS.getOrDefault(new Cell(cache, slot), LogisticsSignal.NONE);
	}
}
