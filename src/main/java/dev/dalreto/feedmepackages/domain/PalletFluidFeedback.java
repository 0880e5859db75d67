/*
 * Tracks one press of the fluid feed from the time of its last success or cancel, and derives
 * compression and jet size from that time on each query. Both events first capture the current
 * compression, so a new press or a retraction starts from wherever the previous one was instead of
 * snapping.
 */
package dev.dalreto.feedmepackages.domain;

/** Press and jet timing of the fluid feed, with a quick retraction when cancelled. */
public final class PalletFluidFeedback {
	public static final double DURATION = 0.24;
	private static final double TRAVEL = 0.08;
	private static final double RETRACT_DURATION = 0.06;

	/**
	 * Negative infinity makes the age infinite, so pose is REST and the jet is zero until the
	 * first event.
	 */
	private double since = Double.NEGATIVE_INFINITY;
	private double carriedCompression;
	private boolean retracting;

	public void success(double now) { carriedCompression = pose(now).compression(); since = now; retracting = false; }

	/** A cancelled press retracts without a jet. */
	public void cancel(double now) { carriedCompression = pose(now).compression(); since = now; retracting = true; }

	public void reset() { since = Double.NEGATIVE_INFINITY; carriedCompression = 0.0; retracting = false; }

	public double jetRadius(double now) {
		double t = (now - since) / DURATION;
		if (retracting || t <= 0 || t >= 1) return 0.0;
		// A parabola over the press: zero at both ends and 1/32 at its midpoint, 0.12 seconds in.
		return 4 * t * (1 - t) / 32.0;
	}

	public Pose pose(double now) {
		double age = Math.max(0.0, now - since);
		if (!Double.isFinite(age) || age >= (retracting ? RETRACT_DURATION : DURATION)) return Pose.REST;
		double travel = Math.clamp(age / TRAVEL, 0.0, 1.0);
		travel = travel * 2 - travel * travel;
		// A press eases to full compression within 0.08 seconds, holds until 0.208, then falls to
		// zero over the last 0.032; a retraction smoothsteps the carried value down to zero within
		// 0.06.
		double compression = retracting ? carriedCompression * (1.0 - smooth(age / RETRACT_DURATION)) : age < TRAVEL ? carriedCompression + (1 - carriedCompression) * travel : age <= 0.208 ? 1.0 : Math.clamp((DURATION - age) / 0.032, 0, 1);
		return new Pose(compression);
	}

	private static double smooth(double value) { value = Math.clamp(value, 0, 1); return value * value * (3 - 2 * value); }

	public record Pose(double compression) {
		public static final Pose REST = new Pose(0.0);

		/** Offsets of the middle and tip segments. */
		public double middle() { return 0.375 * compression; }
		public double tip() { return 0.75 * compression; }
		public boolean active() { return compression > 0; }
	}
}
