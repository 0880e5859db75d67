/*
 * Holds a validated slot and group count for a cache, built from level defaults or explicit
 * values, widened by links, and turned into an item total per material variant.
 */
package dev.dalreto.feedmepackages.domain;

public record CacheCapacity(int slots, int groups)
{
    public static final int MAX_SLOTS = 128;
    public static final int MAX_GROUPS = 268_435;
    public static final int SLOTS_PER_LINK = 5;

    public CacheCapacity
    {
        if ((slots < 1) || (groups < 1) || (groups > MAX_GROUPS))
            throw new IllegalArgumentException("Unsupported cache capacity");
    }

    /**
     * Only this factory caps slots at MAX_SLOTS, so a capacity made by expanded may go past it.
     */
    public static CacheCapacity configured(final int slots, final int groups)
    {
        if (slots > MAX_SLOTS)
            throw new IllegalArgumentException("Base slot configuration exceeds " + MAX_SLOTS);
        return new CacheCapacity(slots, groups);
    }

    public CacheCapacity expanded(final int linkCount)
    {
        // Widened to long so the sum cannot wrap; for example, 9 slots with 3 links gives 9 + 15 =
        // 24.
        final var capacityWithLinks = this.slots + ((long) linkCount * SLOTS_PER_LINK);
        if ((linkCount < 0) || (capacityWithLinks > Integer.MAX_VALUE))
            throw new IllegalArgumentException("Unrepresentable expanded capacity");
        return new CacheCapacity((int) capacityWithLinks, this.groups);
    }

    public static CacheCapacity defaults(final int level)
    {
        final var value = CacheLevel.of(level);
        return CacheCapacity.configured(value.slots(), value.groupCapacity());
    }

    public int items(final MaterialVariant variant)
    {
        // Throws ArithmeticException on overflow instead of wrapping.
        return Math.multiplyExact(this.groups, variant.stackSize());
    }
}
