/*
 * Maps cache levels 1 to 5 to fixed slot counts and capacities; any other level is rejected.
 */
package dev.dalreto.feedmepackages.domain;

public record CacheLevel(int level, int slots, int capacity) {
    public static CacheLevel of(final int level) {
        return switch (level) {
            case 1 -> new CacheLevel(1, 9, 128);
            case 2 -> new CacheLevel(2, 16, 256);
            case 3 -> new CacheLevel(3, 24, 512);
            case 4 -> new CacheLevel(4, 30, 1_024);
            case 5 -> new CacheLevel(5, 36, 2_048);
            default -> throw new IllegalArgumentException("Invalid cache level: " + level);
        };
    }

    public int groupCapacity() {
        // Integer division by 64; for example, level 3 gives 512 / 64 = 8 groups.
        return this.capacity / 64;
    }
}
