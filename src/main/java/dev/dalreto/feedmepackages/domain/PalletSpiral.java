/*
 * Turns a pointer circling a centre into a fractional position over size items, with PER_TURN
 * items per full revolution. Each move adds the wrapped change in pointer angle divided by STEP,
 * then wraps the position into [0, size). phase is kept so the item at position sits under the
 * pointer angle. reset clears tracking, so the first move afterwards only records the pointer.
 */
package dev.dalreto.feedmepackages.domain;

public final class PalletSpiral {
    public static final int PER_TURN = 6;
    /**
     * Integer arithmetic: 6 × 8 / 3 = 16.
     */
    public static final int VISUAL_PER_TURN = PER_TURN * 8 / 3;
    public static final double STEP = Math.PI * 2.0 / PER_TURN;
    public static final double VISUAL_STEP = Math.PI * 2.0 / VISUAL_PER_TURN;
    private int size;
    private double position, phase, lastX, lastY;
    private boolean tracking;

    public PalletSpiral(int size, int selected) { reset(size, selected); }

    public void reset(int size, int selected) {
        if (size < 0) throw new IllegalArgumentException("Negative item count");
        this.size = size;
        // An empty list clamps to 0.
        position = Math.clamp(selected, 0, Math.max(0, size - 1));
        phase = -position * STEP;
        tracking = false;
    }

    public double position() { return position; }

    public double phase() { return phase; }

    /**
     * Rounding can reach size, for example 5.6 with 6 items rounds to 6, which floorMod maps back
     * to 0.
     */
    public int selected() { return size > 0 ? Math.floorMod(Math.round(position), size) : -1; }

    public void move(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IllegalArgumentException("Invalid spiral pointer");
        // A pointer at the origin has no angle, so tracking stops and the next move starts fresh
        // instead of jumping.
        if (size == 0 || x == 0.0 && y == 0.0) { tracking = false; return; }
        var pointer = Math.atan2(y, x);
        if (tracking && !crossesCenter(x, y)) {
            var delta = pointer - Math.atan2(lastY, lastX);
            // Reduces delta to the range −π..π, so moving from 179° to −179° counts as +2°, not
            // −358°.
            delta = Math.atan2(Math.sin(delta), Math.cos(delta));
            // A delta of π/3 advances exactly one item.
            position = wrap(position + delta / STEP, size);
        }
        phase = pointer - position * STEP;
        lastX = x;
        lastY = y;
        tracking = true;
    }

    static double wrap(double value, int size) {
        if (size == 0) return 0.0;
        var wrapped = value % size;
        if (wrapped < 0.0) wrapped += size;
        // A tiny negative remainder plus size can round to exactly size, which is mapped to 0.
        return wrapped >= size ? 0.0 : wrapped;
    }

    private boolean crossesCenter(double x, double y) {
        var previous = Math.hypot(lastX, lastY);
        var current = Math.hypot(x, y);
        var px = lastX / previous;
        var py = lastY / previous;
        var cx = x / current;
        var cy = y / current;
        // True when the pointer flipped to the exact opposite direction, where the turn has no
        // sign, so that move adds nothing to position.
        return px * cx + py * cy < 0.0 && Math.abs(px * cy - py * cx) <= 8.0 * Math.ulp(1.0);
    }
}
