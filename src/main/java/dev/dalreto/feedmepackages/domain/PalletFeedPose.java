/*
 * Gives the tray offset, jaw and gate angles and cargo depth of one feed gesture as a pure
 * function of its age in seconds, so callers keep no animation state. interrupted covers the first
 * 0.03 seconds of a restarted gesture by easing the previous pose toward clamped jaws and an open
 * gate, then hands over to at.
 */
package dev.dalreto.feedmepackages.domain;

/** Animates one tray while interruptions continue the current gesture. */
public record PalletFeedPose(double tray, double jaws, double gate, double cargoZ, boolean cargo) {
	public static final double DURATION = 0.35;

	/** Blends a live pose into the opened jaws and gate during the first 0.03 seconds. */
	public static PalletFeedPose interrupted(PalletFeedPose from, double carriedAge, boolean next) {
		if (from == null || carriedAge < 0.0 || carriedAge >= 0.03) return at(carriedAge, next);
		double blend = smooth(carriedAge / 0.03);
		return new PalletFeedPose(from.tray * (1.0 - blend), from.jaws + (0.9 - from.jaws) * blend, from.gate + (-90.0 - from.gate) * blend, 3.1, false);
	}

	public static PalletFeedPose at(double age, boolean next) {
		if (age < 0.0 || age >= DURATION) return new PalletFeedPose(0.0, 0.0, 0.0, -14.0, next);
		// Phases run in order: clamp by 0.03, tray out by 0.18, jaws open by 0.21, tray back by
		// 0.32, gate reopens by 0.35; cargoZ follows only the outward stroke and so ends at -14.
		double clampPhase = smooth(age / 0.03);
		double jawsOpenPhase = smooth((age - 0.18) / 0.03);
		double gatePhase = smooth((age - 0.32) / 0.03);
		double trayPhase = smooth((age - 0.03) / 0.15);
		double trayReleasePhase = smooth((age - 0.21) / 0.11);
		return new PalletFeedPose(-17.1 * trayPhase * (1.0 - trayReleasePhase), 0.9 * clampPhase * (1.0 - jawsOpenPhase), -90.0 * clampPhase * (1.0 - gatePhase), 3.1 - 17.1 * trayPhase, next && age >= 0.03);
	}

	private static double smooth(double value) { value = Math.clamp(value, 0.0, 1.0); return value * value * (3.0 - 2.0 * value); }
}
