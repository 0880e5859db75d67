/*
 * Animates a pallet between two end states, 0.0 and 1.0, moving linearly at one unit per DURATION
 * seconds from wherever it was when retargeted. pose turns that progress into offsets through
 * smoothstep windows. Callers pass the current time to target and to each later pose call, and
 * snap jumps to a state with no animation.
 */
package dev.dalreto.feedmepackages.domain;

public final class PalletMorph {
    public static final double DURATION = 0.3;
    private double from, target, since;

    public void snap(boolean toBlock) { from = target = toBlock ? 1.0 : 0.0; since = 0.0; }

    public void target(boolean toBlock, double now) {
        var value = toBlock ? 1.0 : 0.0;
        if (value == target) return;
        // Starting from the current progress lets a reversal continue smoothly: at 0.4 heading to
        // 1, retargeting to 0 takes 0.4 × 0.3 = 0.12 s.
        from = progress(now); target = value; since = now;
    }

    public double progress(double now) {
        if (from == target) return target;
        var time = Math.max(0.0, now - since) / DURATION;
        return target > from ? Math.min(target, from + time) : Math.max(target, from - time);
    }

    public Pose pose(double now) { return at(progress(now)); }

    public static Pose at(double progress) {
        // A NaN or infinite progress yields the 0.0 pose.
        var value = Double.isFinite(progress) ? Math.clamp(progress, 0.0, 1.0) : 0.0;
        return new Pose(value, 17.0 * ease(value, 0.12, 0.48),
            18.7 * (1.0 - ease(value, 0.55, 1.0)), -90.0 * ease(value, 0.02, 0.12));
    }

    public record Pose(double progress, double itemOffset, double fluidOffset, double gate) {
        public boolean itemReady() { return progress == 0.0; }

        public boolean itemVisible() { return progress < 0.48; }

        public boolean fluidVisible() { return progress > 0.55; }

        public boolean trayVisible() { return progress < 0.12; }
    }

    /**
     * Smoothstep over [start, end]: value 0.3 in the 0.12–0.48 window gives t = 0.5, so the output
     * is 0.5 and itemOffset is 8.5.
     */
    private static double ease(double value, double start, double end) {
        var progress = Math.clamp((value - start) / (end - start), 0.0, 1.0);
        return progress * progress * (3.0 - 2.0 * progress);
    }
}
