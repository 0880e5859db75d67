package dev.dalreto.feedmepackages.domain;

/** A sequenced logistics event of a cell; sequence zero means no event. */
public record LogisticsSignal(long sequence, Kind kind) {
	public static final LogisticsSignal NONE = new LogisticsSignal(0, Kind.NONE);

	public enum Kind { NONE, REQUEST, ARRIVAL, DEPARTURE }

	public LogisticsSignal {
		if (sequence < 0) throw new IllegalArgumentException("Invalid logistics signal");
		if (kind == null) throw new IllegalArgumentException("Invalid logistics signal");
		// Sequence zero goes with kind NONE and with nothing else.
		if (sequence == 0 != (kind == Kind.NONE)) throw new IllegalArgumentException("Invalid logistics signal");
	}
}
