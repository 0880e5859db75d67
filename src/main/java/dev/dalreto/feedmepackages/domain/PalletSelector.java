/*
 * Tracks a choice in a ring of size entries as an unbounded long anchor. drag accumulates
 * fractional cells in raw and moves the anchor once raw strays past THRESHOLD, step moves it by
 * one, and advance eases position toward the anchor with a critically damped spring. selected
 * reduces the anchor modulo size, giving -1 for an empty ring.
 */
package dev.dalreto.feedmepackages.domain;

public final class PalletSelector {
    public static final double THRESHOLD = 0.58;
    private int size;
    private long anchor;
    private double raw, position, velocity;

    public PalletSelector(int size, int selected) { reset(size, selected); }

    public void reset(int count, int selected) {
        size = Math.max(0, count); anchor = size == 0 ? 0 : Math.floorMod(selected, size);
        raw = position = anchor; velocity = 0.0;
    }

    public void drag(double cells) {
        if (size == 0 || !Double.isFinite(cells)) return;
        // The clamp bounds how far a single drag call can push raw.
        raw += Math.clamp(cells, -10000.0, 10000.0);
        // Anchor 0: raw 0.7 gives ceil(0.12) = 1, raw 1.5 keeps 1, and raw 1.6 gives ceil(1.02) =
        // 2, so raw must pass 0.58 beyond the anchor before it moves.
        if (raw - anchor > THRESHOLD) anchor = (long) Math.ceil(raw - THRESHOLD);
        else if (raw - anchor < -THRESHOLD) anchor = (long) Math.floor(raw + THRESHOLD);
    }

    public void step(int direction) {
        if (size <= 0) return;
        anchor += Integer.signum(direction);
        // Resetting raw makes later drags measure from the new anchor.
        raw = anchor;
    }

    public void advance(double seconds) {
        // Critically damped spring pulling the position toward the anchor.
        var timestep = Math.clamp(seconds, 0.0, 0.08);
        var offset = position - anchor;
        var term = velocity + 60.0 * offset;
        var decay = Math.exp(-60.0 * timestep);
        position = anchor + (offset + term * timestep) * decay;
        velocity = (velocity - 60.0 * term * timestep) * decay;
        // Near rest the spring is stopped exactly on the anchor, so position settles on a whole
        // value.
        if (Math.abs(position - anchor) < 0.001 && Math.abs(velocity) < 0.025) { position = anchor; velocity = 0.0; }
    }

    public int selected() { return size == 0 ? -1 : Math.floorMod(anchor, size); }

    public long anchor() { return anchor; }

    public double position() { return position; }
}
