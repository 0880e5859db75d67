package dev.dalreto.feedmepackages.compat.maid;

/** Pure decision rule for ending a maid return trip. */
public final class ReturnDecision {
    private ReturnDecision() {}

    /** True only when the return is recorded, the maid is reachable and the item is resolved. */
    public static boolean mayEnd(final boolean recorded, final boolean maidReachable, final boolean itemResolved) {
        // Any false input keeps the trip open.
        return recorded && maidReachable && itemResolved;
    }
}
