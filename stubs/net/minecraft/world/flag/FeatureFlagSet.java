// Stand-in for Minecraft's FeatureFlagSet (not served here): a set of feature flags, by name; an item needs
// all of its flags enabled in the level.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());
    /** What a plain world enables. */
    public static final FeatureFlagSet VANILLA = of("vanilla");

    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) { this.flags = Set.copyOf(flags); }

    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }

    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }

    @Override public boolean equals(Object other) { return other instanceof FeatureFlagSet set && flags.equals(set.flags); }
    @Override public int hashCode() { return flags.hashCode(); }
    @Override public String toString() { return flags.toString(); }
}
