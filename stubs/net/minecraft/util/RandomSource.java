// Stand-in for Minecraft's RandomSource (not served here): a seeded random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    void setSeed(long seed);
    int nextInt(int bound);
    float nextFloat();

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long next) { random.setSeed(next); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public float nextFloat() { return random.nextFloat(); }
        };
    }
}
