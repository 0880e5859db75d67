// Stand-in for Minecraft's Util (not served here): the monotonic millisecond clock.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds from a monotonic clock, so wall-clock changes do not move it. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
